/*
 * Shows one archive entry in a modal dialog: a right-hand column of labels filled from the entry's
 * properties, plus a tax table, beside a content area. That area is either a paged image viewer or
 * a text tab with an optional image attachment tab. The constructors create every component, then
 * init builds the layout and restores size, position and zoom choices from user preferences;
 * saveSettings writes the same keys back. showEntry clears the labels, loads the entry and calls
 * showContent to pick and fill a card. It then fills the labels and table and opens the dialog,
 * reporting errors in message boxes rather than throwing them.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.util.UserPrefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveEntryInfoDialog extends JDialog {
    /**
     * Loaded once in the static block from Message.locale; the constructors read it when creating
     * both viewers, and every title and caption in buildLayout comes from it.
     */
    static ResourceBundle bundle;
    private final JTable archiveTable;
    private final JLabel receivedByGwLabel;
    private final JLabel invoiceNoLabel;
    private final JLabel docDateLabel;
    private final JLabel totalLabel;
    private final JLabel receiverLabel;
    private final JLabel statusLabel;
    private final JLabel lastUpdateLabel;
    private final JLabel docNumberLabel;
    private final JLabel subtotalLabel;
    private final JTextArea documentArea;
    private final JPanel cardPanel;
    private final CardLayout cardLayout;
    /**
     * Image viewer for the card used when the entry has a ps or pdf property; tiffZoom is its
     * toolbar, and that zoom choice is saved under ArchiveEntryInfoDlgZoom.
     */
    private final PageViewer tiffViewer;
    private final ViewerToolbar tiffZoom;
    /**
     * Second viewer, on the Attachment tab of the text card; showContent enables that tab only
     * when the entry names an attachment.
     */
    private final PageViewer attachmentViewer;
    private final ViewerToolbar attachmentZoom;
    /**
     * Model the table shows before any entry is loaded; showEntry replaces it with a model built
     * from the entry's properties.
     */
    TaxTableModel emptyModel;
    TaxTableModel propertiesModel;
    private JTabbedPane tabs;
    /**
     * Parent passed to init; it gets the wait cursor during loading and is the parent of every
     * error box.
     */
    Component owner;
    /**
     * Set by showEntry before it calls showContent, which reads it; with no entry set, showContent
     * fails on the first property read and ends in its outer error box.
     */
    private ArchiveEntry entry;
    private static Logger log;
    
    /**
     * Every final component is created before init, because buildLayout adds them to panels and
     * init restores their zoom settings; the Dialog-owner constructor below does the same.
     */
    public ArchiveEntryInfoDialog(final Frame owner) {
        super(owner);
        this.archiveTable = new JTable();
        this.receivedByGwLabel = new JLabel();
        this.invoiceNoLabel = new JLabel();
        this.docDateLabel = new JLabel();
        this.totalLabel = new JLabel();
        this.receiverLabel = new JLabel();
        this.statusLabel = new JLabel();
        this.lastUpdateLabel = new JLabel();
        this.docNumberLabel = new JLabel();
        this.subtotalLabel = new JLabel();
        this.documentArea = new JTextArea();
        this.cardPanel = new JPanel();
        this.cardLayout = new CardLayout();
        this.tiffViewer = new PageViewer(ArchiveEntryInfoDialog.bundle);
        this.tiffZoom = new ViewerToolbar(this.tiffViewer);
        this.attachmentViewer = new PageViewer(ArchiveEntryInfoDialog.bundle);
        this.attachmentZoom = new ViewerToolbar(this.attachmentViewer);
        this.emptyModel = new TaxTableModel();
        this.propertiesModel = new TaxTableModel(new Properties());
        this.init(owner);
    }
    
    public ArchiveEntryInfoDialog(final Dialog owner) {
        super(owner);
        this.archiveTable = new JTable();
        this.receivedByGwLabel = new JLabel();
        this.invoiceNoLabel = new JLabel();
        this.docDateLabel = new JLabel();
        this.totalLabel = new JLabel();
        this.receiverLabel = new JLabel();
        this.statusLabel = new JLabel();
        this.lastUpdateLabel = new JLabel();
        this.docNumberLabel = new JLabel();
        this.subtotalLabel = new JLabel();
        this.documentArea = new JTextArea();
        this.cardPanel = new JPanel();
        this.cardLayout = new CardLayout();
        this.tiffViewer = new PageViewer(ArchiveEntryInfoDialog.bundle);
        this.tiffZoom = new ViewerToolbar(this.tiffViewer);
        this.attachmentViewer = new PageViewer(ArchiveEntryInfoDialog.bundle);
        this.attachmentZoom = new ViewerToolbar(this.attachmentViewer);
        this.emptyModel = new TaxTableModel();
        this.propertiesModel = new TaxTableModel(new Properties());
        this.init(owner);
    }
    
    private void init(final Component owner) {
        // Preferences node Message; the keys read here match the ones saveSettings writes.
        final UserPrefs prefs = UserPrefs.getInstance("Message");
        this.owner = owner;
        // A failure while building the layout is only logged, so the dialog is still sized and
        // placed, possibly with missing parts.
        try {
            this.buildLayout();
        }
        catch (Exception e) {
            ArchiveEntryInfoDialog.log.error("Initializing", (Throwable)e);
        }
        Dimension dim = prefs.getDimension("ArchiveEntryInfoDlg");
        // No saved size: pack to the preferred size, then force the width to 500 while keeping the
        // packed height.
        if (dim == null) {
            this.pack();
            this.setSize(500, this.getSize().height);
        }
        else {
            this.setSize(dim);
        }
        Point loc = prefs.getPoint("ArchiveEntryInfoDlg");
        // No saved position: center on the screen. The size is clamped to the screen only for this
        // arithmetic, e.g. a height of 1200 on a 1080-pixel screen gives y = (1080 - 1080) / 2 = 0
        // rather than a negative value.
        if (loc == null) {
            final Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            dim = this.getSize();
            if (dim.height > screenDim.height) {
                dim.height = screenDim.height;
            }
            if (dim.width > screenDim.width) {
                dim.width = screenDim.width;
            }
            this.setLocation((screenDim.width - dim.width) / 2, (screenDim.height - dim.height) / 2);
        }
        else {
            this.setLocation(loc);
        }
        // Zoom choices are applied only if saved; otherwise each toolbar keeps its own default.
        String zoomSel = prefs.getString("ArchiveEntryInfoDlgZoom");
        if (zoomSel != null) {
            this.tiffZoom.setZoomSelection(zoomSel);
        }
        zoomSel = prefs.getString("AEInfoDlgAscAttachmentViewerZoom");
        if (zoomSel != null) {
            this.attachmentZoom.setZoomSelection(zoomSel);
        }
        EscapeCloser.installEscapeClose(this);
    }
    
    private void buildLayout() {
        // Modal, so setVisible(true) in showEntry blocks the caller until the dialog is closed.
        this.setModal(true);
        this.setTitle(ArchiveEntryInfoDialog.bundle.getString("ArchiveEntryInfoDlg_title"));
        this.getContentPane().setLayout(new BorderLayout());
        this.cardPanel.setLayout(this.cardLayout);
        this.archiveTable.setMinimumSize(new Dimension(45, 48));
        this.archiveTable.setModel(this.emptyModel);
        this.tiffViewer.setPreferredSize(new Dimension(300, 400));
        this.documentArea.setEditable(false);
        this.documentArea.setTabSize(8);
        final JPanel infoPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc1 = new GridBagConstraints();
        // Anchor 13 is GridBagConstraints.EAST, so captions in column 0 sit against the values;
        // gbc2 uses 17, WEST, for the value column.
        gbc1.anchor = 13;
        // Each caption and value pair reuses these two constraint objects and bumps gridy; a top
        // inset of 15 starts a group, 5 separates rows inside it, and a bottom inset of 10 closes
        // the General group.
        gbc1.insets = new Insets(15, 10, 0, 0);
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        final GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = 17;
        gbc2.insets = new Insets(15, 10, 0, 10);
        gbc2.gridx = 1;
        gbc2.gridy = 0;
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("ID_")), gbc1);
        infoPanel.add(this.invoiceNoLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        gbc1.insets = new Insets(5, 10, 0, 0);
        gbc2.insets = new Insets(5, 10, 0, 10);
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Status_")), gbc1);
        infoPanel.add(this.statusLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Received_by_GW_")), gbc1);
        infoPanel.add(this.receivedByGwLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        gbc1.insets = new Insets(5, 10, 10, 0);
        gbc2.insets = new Insets(5, 10, 10, 10);
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Updated_")), gbc1);
        infoPanel.add(this.lastUpdateLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        gbc1.insets = new Insets(15, 10, 0, 0);
        gbc2.insets = new Insets(15, 10, 0, 10);
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Receiver_")), gbc1);
        infoPanel.add(this.receiverLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        gbc1.insets = new Insets(5, 10, 0, 0);
        gbc2.insets = new Insets(5, 10, 0, 10);
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Doc_NO_")), gbc1);
        infoPanel.add(this.docNumberLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Doc_date_")), gbc1);
        infoPanel.add(this.docDateLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Subtotal_")), gbc1);
        infoPanel.add(this.subtotalLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        infoPanel.add(new JLabel(ArchiveEntryInfoDialog.bundle.getString("Total_")), gbc1);
        infoPanel.add(this.totalLabel, gbc2);
        ++gbc1.gridy;
        ++gbc2.gridy;
        final JScrollPane archiveTableScroll = new JScrollPane(this.archiveTable);
        // 20 is VERTICAL_SCROLLBAR_AS_NEEDED.
        archiveTableScroll.setVerticalScrollBarPolicy(20);
        archiveTableScroll.setPreferredSize(new Dimension(50, 70));
        // After the last pair gridy is 9, so the table takes row 9 across both columns (gridwidth
        // 2, with fill 1 meaning BOTH).
        gbc2.fill = 1;
        gbc2.insets = new Insets(10, 8, 10, 8);
        gbc2.gridwidth = 2;
        gbc2.gridx = 0;
        // The titled panels are empty frames laid over the label rows: General spans rows 0 to 3
        // (ID to Updated) and Details rows 4 to 9 (Receiver to the table). They are not opaque, so
        // the labels in the same cells stay visible.
        final JPanel gp = new JPanel();
        gp.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), "General"));
        gp.setOpaque(false);
        infoPanel.add(gp, new GridBagConstraints(0, 0, 2, 4, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        final JPanel dp = new JPanel();
        dp.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), "Details"));
        dp.setOpaque(false);
        infoPanel.add(dp, new GridBagConstraints(0, 4, 2, 6, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(archiveTableScroll, gbc2);
        // FlowLayout 1 is CENTER, so this zoom toolbar sits centered under the image; the
        // attachment toolbar below uses 0, LEFT, above its viewer.
        final JPanel tpnlp = new JPanel(new FlowLayout(1, 5, 0));
        tpnlp.add(this.tiffZoom);
        final JPanel tiffPanel = new JPanel(new BorderLayout());
        tiffPanel.add(tpnlp, "South");
        tiffPanel.add(new JScrollPane(this.tiffViewer), "Center");
        final JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(new JScrollPane(this.documentArea), "Center");
        this.tabs = new JTabbedPane();
        // Tab 0 is the text and tab 1 the attachment; showContent enables, disables and selects
        // them by these indexes, so the order must stay.
        this.tabs.add(ArchiveEntryInfoDialog.bundle.getString("title_Document"), textPanel);
        this.attachmentViewer.setPreferredSize(new Dimension(300, 400));
        final JPanel viewerPanel = new JPanel(new BorderLayout());
        viewerPanel.add(new JScrollPane(this.attachmentViewer), "Center");
        final JPanel northPnl = new JPanel(new FlowLayout(0));
        northPnl.add(this.attachmentZoom);
        viewerPanel.add(northPnl, "North");
        this.tabs.add(ArchiveEntryInfoDialog.bundle.getString("title_Attachment"), viewerPanel);
        // The card names txt and tiff are the ones showContent passes to cardLayout.show.
        this.cardPanel.add(this.tabs, "txt");
        this.cardPanel.add(tiffPanel, "tiff");
        final JPanel tiffPnl = new JPanel(new BorderLayout());
        tiffPnl.add(this.cardPanel, "Center");
        final JPanel docPanel = new JPanel(new BorderLayout());
        docPanel.add(infoPanel, "North");
        docPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        // The label column goes East of the content cards and stays at the top through its North
        // placement in docPanel.
        tiffPnl.add(docPanel, "East");
        this.getContentPane().add(tiffPnl, "Center");
    }
    
    void showEntry(final ArchiveEntry entry) {
        // Cursor 3 is WAIT_CURSOR, shown on the owner while the entry loads; both exit paths
        // restore the default cursor.
        this.owner.setCursor(Cursor.getPredefinedCursor(3));
        this.entry = entry;
        // Labels are cleared first so a failed load leaves no values from the previously shown
        // entry.
        this.invoiceNoLabel.setText("");
        this.statusLabel.setText("");
        this.lastUpdateLabel.setText("");
        this.receiverLabel.setText("");
        this.receivedByGwLabel.setText("");
        this.subtotalLabel.setText("");
        this.totalLabel.setText("");
        this.docDateLabel.setText("");
        this.docNumberLabel.setText("");
        try {
            // Any Throwable from loading or reading properties aborts: an error box (type 0,
            // ERROR_MESSAGE) is shown and the dialog is not opened.
            entry.complete();
            this.tiffViewer.reset();
            this.showContent();
            final Properties prop = entry.getProperties();
            this.invoiceNoLabel.setText(wrapHtml(prop.getProperty("invoiceNo")));
            // The second argument is true only when DownloadDate is present and non-empty; a
            // missing key defaults to empty text and counts as not downloaded.
            this.statusLabel.setText(wrapHtml(StatusDisplay.getStatusText(prop.getProperty("Status"), !prop.getProperty("DownloadDate", "").equals(""))));
            this.lastUpdateLabel.setText(wrapHtml(prop.getProperty("LastUpdate")));
            this.receiverLabel.setText(wrapHtml(prop.getProperty("ReceiverId")));
            this.receivedByGwLabel.setText(wrapHtml(prop.getProperty("RecvByGw")));
            this.subtotalLabel.setText(wrapHtml(prop.getProperty("SummarySubTotal")));
            this.totalLabel.setText(wrapHtml(prop.getProperty("SummaryTotal")));
            this.docDateLabel.setText(wrapHtml(prop.getProperty("TextDocDate")));
            this.docNumberLabel.setText(wrapHtml(prop.getProperty("TextInvoiceNo")));
            // A fresh table model is built from the same properties on every call.
            this.archiveTable.setModel(new TaxTableModel(prop));
        }
        catch (Throwable x) {
            this.owner.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this.owner, x.getMessage(), ArchiveEntryInfoDialog.bundle.getString("Error"), 0);
            return;
        }
        // The cursor is reset before setVisible, since the modal call does not return until the
        // dialog closes.
        this.owner.setCursor(Cursor.getDefaultCursor());
        this.setVisible(true);
    }
    
    private static String wrapHtml(final String name) {
        // Makes a value bold, e.g. 42 becomes <html><b>42</b></html>; a missing property stays
        // null, which leaves the label empty.
        return (name == null) ? null : ("<html><b>" + name + "</b></html>");
    }
    
    void showContent() {
        try {
            // A ps property, or failing that a pdf property, selects the image card; only its
            // presence matters, since the image shown is the first file whose name ends in .tif.
            String fileName = this.entry.getProperties().getProperty("ps");
            if (fileName == null) {
                fileName = this.entry.getProperties().getProperty("pdf");
            }
            if (fileName != null) {
                this.cardLayout.show(this.cardPanel, "tiff");
                try {
                    byte[] tiffData = null;
                    final HashMap<String, byte[]> contents = this.entry.getFileContents();
                    // HashMap order is unspecified, so with several .tif files which one is shown
                    // is not fixed.
                    final Iterator<Map.Entry<String, byte[]>> it = contents.entrySet().iterator();
                    while (it.hasNext()) {
                        final Map.Entry<String, byte[]> entry = it.next();
                        if (entry.getKey().endsWith(".tif")) {
                            tiffData = entry.getValue();
                            break;
                        }
                    }
                    // Throwing here sends a missing image through the same log, reset and
                    // error-box path as a loading failure.
                    if (tiffData == null) {
                        throw new Exception("Tiff file not found in archive");
                    }
                    this.tiffViewer.loadImage(tiffData);
                    this.tiffViewer.showPage(0);
                    this.tiffZoom.onZoomChanged();
                }
                catch (Throwable x) {
                    ArchiveEntryInfoDialog.log.error("Preview for archive entry {}", (Object)this.entry.entryId, (Object)x);
                    this.tiffViewer.reset();
                    JOptionPane.showMessageDialog(this.owner, x.getMessage(), ArchiveEntryInfoDialog.bundle.getString("Archive_Problem"), 0);
                }
                // Runs after both success and failure of the image load.
                this.tiffZoom.updateButtons();
            }
            else {
                try {
                    final HashMap<String, byte[]> contents2 = this.entry.getFileContents();
                    // The txt property names the file to show, decoded with the platform default
                    // charset. If the property is missing or names no file, get returns null, the
                    // String constructor throws, and the area is cleared with an error box.
                    this.documentArea.setText(new String(contents2.get(this.entry.getProperties().getProperty("txt"))));
                }
                catch (Exception x2) {
                    ArchiveEntryInfoDialog.log.error("Text for archive entry {}", (Object)this.entry.entryId, (Object)x2);
                    this.documentArea.setText((String)null);
                    JOptionPane.showMessageDialog(this.owner, x2.getMessage(), ArchiveEntryInfoDialog.bundle.getString("Archive_Problem"), 0);
                }
                // The attachment is looked up by exact file name, unlike the .tif suffix match
                // above; the text tab is already filled even when this part fails.
                final String attachmentFileName = this.entry.getProperties().getProperty("attachment");
                if (attachmentFileName != null) {
                    try {
                        byte[] attachmentData = null;
                        final HashMap<String, byte[]> contents3 = this.entry.getFileContents();
                        final Iterator<Map.Entry<String, byte[]>> it2 = contents3.entrySet().iterator();
                        while (it2.hasNext()) {
                            final Map.Entry<String, byte[]> entry2 = it2.next();
                            if (entry2.getKey().equals(attachmentFileName)) {
                                attachmentData = entry2.getValue();
                                break;
                            }
                        }
                        if (attachmentData == null) {
                            throw new Exception("Attachment file not found in archive");
                        }
                        this.attachmentViewer.loadImage(attachmentData);
                        this.attachmentViewer.showPage(0);
                        this.attachmentZoom.onZoomChanged();
                    }
                    catch (Throwable x) {
                        ArchiveEntryInfoDialog.log.error("Showing attachments for {}", (Object)this.entry.entryId, (Object)x);
                        this.attachmentViewer.reset();
                        JOptionPane.showMessageDialog(this.owner, x.getMessage(), ArchiveEntryInfoDialog.bundle.getString("Archive_Problem"), 0);
                    }
                    this.attachmentZoom.updateButtons();
                    this.tabs.setEnabledAt(1, true);
                }
                else {
                    // With no attachment the viewer is reset, tab 1 disabled and tab 0 selected,
                    // so a previous entry's attachment tab is not left open.
                    this.attachmentViewer.reset();
                    this.tabs.setEnabledAt(1, false);
                    this.tabs.setSelectedIndex(0);
                }
                // The text card is shown only after both tabs are filled.
                this.cardLayout.show(this.cardPanel, "txt");
            }
        }
        catch (Throwable x) {
            JOptionPane.showMessageDialog(this.owner, x.getMessage(), ArchiveEntryInfoDialog.bundle.getString("Error"), 0);
        }
    }
    
    /**
     * Writes the size, position and both zoom choices under the keys init reads, then syncs; any
     * Exception is swallowed, so a preferences failure never reaches the caller.
     */
    public void saveSettings() {
        try {
            final UserPrefs prefs = UserPrefs.getInstance("Message");
            prefs.putDimension(this.getSize(), "ArchiveEntryInfoDlg");
            prefs.putPoint(this.getLocation(), "ArchiveEntryInfoDlg");
            prefs.putString("ArchiveEntryInfoDlgZoom", this.tiffZoom.getZoomSelection());
            prefs.putString("AEInfoDlgAscAttachmentViewerZoom", this.attachmentZoom.getZoomSelection());
            prefs.sync();
        }
        catch (Exception ex) {}
    }
    
    static {
        // Runs at class initialization, before any constructor needs the bundle for its viewers;
        // the locale is read once, so later changes to Message.locale do not affect this class.
        ArchiveEntryInfoDialog.bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
        ArchiveEntryInfoDialog.log = LoggerFactory.getLogger((Class)ArchiveEntryInfoDialog.class);
    }
}
