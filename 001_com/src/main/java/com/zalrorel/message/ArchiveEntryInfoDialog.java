/*
 * Shows one archive entry in a modal dialog: a right-hand column of bold HTML labels and a tax
 * item table filled from the entry's properties, beside a card area that holds either a TIFF page
 * viewer or a tab pair of document text and an attached image. The constructors call initialize,
 * which builds the layout once and then restores size, position and both zoom levels from the
 * "Message" window settings; saveSettings writes the same keys back. Callers pass each entry to
 * showEntry, which loads it, refills the fields and lets showContent choose the card, and only
 * then makes the dialog visible, so a failure shows an error box instead of the dialog.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.utils.WindowSettings;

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

public class ArchiveEntryInfoDialog extends JDialog {
	/**
	 * Shared by every dialog instance and handed to both TIFF viewers; resolved once, for the
	 * locale held in Message.locale when the class is first loaded.
	 */
	static ResourceBundle messageBundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

    private final JTable itemTable = new JTable();
    private final JLabel receivedByGwLabel = new JLabel();
    private final JLabel invoiceNoLabel = new JLabel();
    private final JLabel docDateLabel = new JLabel();
    private final JLabel totalLabel = new JLabel();
    private final JLabel receiverLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JLabel lastUpdateLabel = new JLabel();
    private final JLabel docNoLabel = new JLabel();
    private final JLabel subtotalLabel = new JLabel();
    private final JTextArea documentTextArea = new JTextArea();
    private final JPanel cardPanel = new JPanel();
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Viewer for the scanned page on the "tiff" card; the navigator on the next line is its zoom
     * control, and that zoom level is saved under its own settings key.
     */
    private final TiffViewer tiffViewer = new TiffViewer(messageBundle);
    private final ZoomPanel tiffNavigator = new ZoomPanel(tiffViewer);
    /**
     * Second viewer and navigator pair, for the image named by the entry's "attachment" property
     * on the second tab, so it keeps a zoom level separate from the page viewer's.
     */
    private final TiffViewer attachmentViewer = new TiffViewer(messageBundle);
    private final ZoomPanel attachmentNavigator = new ZoomPanel(attachmentViewer);
    /**
     * Empty model installed at build time; showEntry replaces the table's model with a fresh one
     * built from each entry's properties.
     */
    TaxTableModel tableModel = new TaxTableModel();
    TaxTableModel defaultModel = new TaxTableModel(new java.util.Properties());
    /**
     * Tab 0 holds the document text and tab 1 the attachment; showContent enables, disables and
     * selects tabs by these indices.
     */
    private JTabbedPane tabbedPane;

    public ArchiveEntryInfoDialog(Dialog owner) {
        super(owner);
        initialize(owner);
    }

    public ArchiveEntryInfoDialog(Frame owner) {
        super(owner);
        initialize(owner);
    }

    /**
     * Owner passed to the constructor; it gets the wait cursor during loading and parents every
     * error message box.
     */
    Component parentComponent;
    private void initialize(Component owner) {
    	WindowSettings ws = WindowSettings.getInstance("Message");
        parentComponent = owner;

        // A layout exception is only printed, so the size and position steps below still run on
        // whatever was built.
        try {
            buildLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Dimension d = ws.getDimension("ArchiveEntryInfoDlg");
        // No saved size: pack to the preferred size, then keep that height but force the width to
        // 500 pixels.
        if (d == null) {
            pack();
            setSize(500, getSize().height);
        } else {
            setSize(d);
        }

        Point ls = ws.getPoint("ArchiveEntryInfoDlg");
        // No saved position: centre on the screen. getSize returns a copy, so clamping it only
        // affects the centring sums, never the dialog's real size; e.g. a 500x1200 dialog on a
        // 1920x1080 screen is placed at x 710, y 0.
        if (ls == null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().
                                   getScreenSize();
            d = getSize();
            if (d.height > screenSize.height) {
                d.height = screenSize.height;
            }
            if (d.width > screenSize.width) {
                d.width = screenSize.width;
            }
            setLocation( (screenSize.width - d.width) / 2,
                        (screenSize.height - d.height) / 2);
        } else {
            setLocation(ls);
        }

        // Zoom strings are restored only when present; the keys match the ones saveSettings
        // writes, one per navigator.
        String zoomValue = ws.getString("ArchiveEntryInfoDlgZoom");
        if (zoomValue != null) {
            tiffNavigator.setSelectedZoom(zoomValue);

        }
        zoomValue = ws.getString("AEInfoDlgAscAttachmentViewerZoom");
        if (zoomValue != null) {
            attachmentNavigator.setSelectedZoom(zoomValue);
        }

        EscapeCloser.installEscapeClose(this);
    }

    private void buildLayout() {
        // Modal, so the setVisible call at the end of showEntry blocks the caller until the dialog
        // is closed.
        setModal(true);
        setTitle(messageBundle.getString("ArchiveEntryInfoDlg_title"));

        getContentPane().setLayout(new BorderLayout());
        cardPanel.setLayout(cardLayout);

        itemTable.setMinimumSize(new Dimension(45, 48));
        itemTable.setModel(tableModel);

        tiffViewer.setPreferredSize(new Dimension(300, 400));

        documentTextArea.setEditable(false);
        documentTextArea.setTabSize(8);

        // right part
        JPanel p = new JPanel(new GridBagLayout());
        // Two constraint objects walk the info grid together: gbcl puts right-aligned captions in
        // column 0 and gbcc puts left-aligned values in column 1. Both gridy counters are bumped
        // after every row so the pair stays on the same row.
        GridBagConstraints gbcl = new GridBagConstraints();
        gbcl.anchor = GridBagConstraints.EAST;
        gbcl.insets = new Insets(15, 10, 0, 0);
        gbcl.gridx = 0;
        gbcl.gridy = 0;
        GridBagConstraints gbcc = new GridBagConstraints();
        gbcc.anchor = GridBagConstraints.WEST;
        gbcc.insets = new Insets(15, 10, 0, 10);
        gbcc.gridx = 1;
        gbcc.gridy = 0;
        p.add(new JLabel(messageBundle.getString("ID_")), gbcl);
        p.add(invoiceNoLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;
        // Later rows in a group use a 5-pixel top gap; the first row of a group uses 15 so the
        // groups stand apart.
        gbcl.insets = new Insets(5, 10, 0, 0);
        gbcc.insets = new Insets(5, 10, 0, 10);

        p.add(new JLabel(messageBundle.getString("Status_")), gbcl);
        p.add(statusLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        p.add(new JLabel(messageBundle.getString("Received_by_GW_")), gbcl);
        p.add(receivedByGwLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        // The Updated row also gets a 10-pixel bottom gap, closing the first group of rows 0 to 3.
        gbcl.insets = new Insets(5, 10, 10, 0);
        gbcc.insets = new Insets(5, 10, 10, 10);
        p.add(new JLabel(messageBundle. getString("Updated_")), gbcl);
        p.add(lastUpdateLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        // Receiver starts the second group at row 4, again with a 15-pixel top gap.
        gbcl.insets = new Insets(15, 10, 0, 0);
        gbcc.insets = new Insets(15, 10, 0, 10);
        p.add(new JLabel(messageBundle.getString("Receiver_")), gbcl);
        p.add(receiverLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        gbcl.insets = new Insets(5, 10, 0, 0);
        gbcc.insets = new Insets(5, 10, 0, 10);
        p.add(new JLabel(messageBundle.getString("Doc_NO_")), gbcl);
        p.add(docNoLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        p.add(new JLabel(messageBundle.getString("Doc_date_")), gbcl);
        p.add(docDateLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        p.add(new JLabel(messageBundle.getString("Subtotal_")), gbcl);
        p.add(subtotalLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        p.add(new JLabel(messageBundle.getString("Total_")), gbcl);
        p.add(totalLabel, gbcc);
        gbcl.gridy++;
        gbcc.gridy++;

        JScrollPane scrollPane1 = new JScrollPane(itemTable);
        scrollPane1.setVerticalScrollBarPolicy(JScrollPane.
                VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane1.setPreferredSize(new Dimension(50, 70));
        // After the Total row both counters stand at 9, so the item table goes in row 9, spanning
        // both columns and filling its cell.
        gbcc.fill = GridBagConstraints.BOTH;
        gbcc.insets = new Insets(10, 8, 10, 8);
        gbcc.gridwidth = 2;

        gbcc.gridx = 0;

        // Frame panels are added after the rows they surround and occupy the same cells: General
        // spans rows 0 to 3 and Details spans rows 4 to 9, including the table. Being non-opaque,
        // they draw only their titled borders, and the labels stay visible.
        JPanel gbTopPanel = new JPanel();
        gbTopPanel.setBorder(new TitledBorder(BorderFactory.
                                              createEtchedBorder(Color.
                white,
                new Color(142, 142, 142)), "General"));
        gbTopPanel.setOpaque(false);
        p.add(gbTopPanel,
              new GridBagConstraints(0, 0, 2, 4, 0.0, 0.0
                                     , GridBagConstraints.CENTER,
                                     GridBagConstraints.BOTH,
                                     new Insets(0, 0, 0, 0), 0, 0));
        JPanel gbBottomPanel = new JPanel();
        gbBottomPanel.setBorder(new TitledBorder(BorderFactory.
                                                 createEtchedBorder(Color.
                white,
                new Color(142, 142, 142)), "Details"));
        gbBottomPanel.setOpaque(false);
        p.add(gbBottomPanel,
              new GridBagConstraints(0, 4, 2, 6, 0.0, 0.0
                                     , GridBagConstraints.CENTER,
                                     GridBagConstraints.BOTH,
                                     new Insets(0, 0, 0, 0), 0, 0));

        p.add(scrollPane1, gbcc);

        // The page viewer's zoom control sits below it, centred.
        JPanel navigPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        navigPanel.add(tiffNavigator);

        JPanel tiffViewerPanel = new JPanel(new BorderLayout());
        tiffViewerPanel.add(navigPanel, BorderLayout.SOUTH);
        tiffViewerPanel.add(new JScrollPane(tiffViewer), BorderLayout.CENTER);

        JPanel documentTextPanel = new JPanel(new BorderLayout());
        documentTextPanel.add(new JScrollPane(documentTextArea),
                BorderLayout.CENTER);

        tabbedPane = new JTabbedPane();
        tabbedPane.add(messageBundle.getString("title_Document"), documentTextPanel);


        // attachment for asc

        attachmentViewer.setPreferredSize(new Dimension(300, 400));

        JPanel attachmentViewerPanel = new JPanel(new BorderLayout());
        attachmentViewerPanel.add(new JScrollPane(attachmentViewer), BorderLayout.CENTER);

        // The attachment's zoom control sits above its viewer, left-aligned, unlike the page
        // viewer's.
        JPanel additionalNavigPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        additionalNavigPanel.add(attachmentNavigator);

        attachmentViewerPanel.add(additionalNavigPanel, BorderLayout.NORTH);

        tabbedPane.add(messageBundle.getString("title_Attachment"), attachmentViewerPanel);
        // The card names "txt" and "tiff" are the keys showContent passes to cardLayout.show.
        cardPanel.add(tabbedPane, "txt");
        cardPanel.add(tiffViewerPanel, "tiff");

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(cardPanel, BorderLayout.CENTER);

        // The info column is pinned to the top of the east side, so extra height goes below it
        // rather than stretching the grid.
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(p, BorderLayout.NORTH);
        p2.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        textPanel.add(p2, BorderLayout.EAST);

        getContentPane().add(textPanel, BorderLayout.CENTER);
    }

    /**
     * Entry being shown; set by showEntry before showContent reads its properties and pages.
     */
    private ArchiveEntry entry;

    void showEntry(final ArchiveEntry entry) {
        // The wait cursor is set on the owner and is restored on both the error path and the
        // success path.
        parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.entry = entry;
        // Labels are cleared first so nothing from a previously shown entry remains if loading
        // fails part way.
        invoiceNoLabel.setText("");
        statusLabel.setText("");
        lastUpdateLabel.setText("");
        receiverLabel.setText("");
        receivedByGwLabel.setText("");
        subtotalLabel.setText("");
        totalLabel.setText("");
        docDateLabel.setText("");
        docNoLabel.setText("");

        try {
            // complete runs before anything reads the entry's properties or pages, and any
            // throwable from it or from the steps below aborts the whole display.
            entry.complete();
            tiffViewer.reset();
            showContent();
            java.util.Properties p = entry.getProperties();
            invoiceNoLabel.setText(wrapHtml(p.getProperty("invoiceNo")));
            // The second argument is true only when DownloadDate is set and non-empty; a missing
            // property counts as empty.
            statusLabel.setText(wrapHtml(MessageStatusLabels.statusText(p.getProperty("Status"),
					!p.getProperty("DownloadDate", "").equals(""))));
            lastUpdateLabel.setText(wrapHtml(p.getProperty("LastUpdate")));
            receiverLabel.setText(wrapHtml(p.getProperty("ReceiverId")));
            receivedByGwLabel.setText(wrapHtml(p.getProperty("RecvByGw")));
            subtotalLabel.setText(wrapHtml(p.getProperty("SummarySubTotal")));
            totalLabel.setText(wrapHtml(p.getProperty("SummaryTotal")));
            docDateLabel.setText(wrapHtml(p.getProperty("TextDocDate")));
            docNoLabel.setText(wrapHtml(p.getProperty("TextInvoiceNo")));
            // A new table model per entry, built from the same properties as the labels.
            itemTable.setModel(new TaxTableModel(p));
        } catch (Throwable ex) {
            // On any failure the cursor is restored, the message is reported, and the method
            // returns without showing the dialog.
            parentComponent.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(parentComponent, ex.getMessage(),
            		messageBundle.getString("Error"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        parentComponent.setCursor(Cursor.getDefaultCursor());
        // Called last, after all fields are filled; as the dialog is modal, it returns only when
        // the user closes it.
        setVisible(true);
    }

    /**
     * Makes a value bold through Swing's HTML label rendering, e.g. "123" becomes
     * "<html><b>123</b></html>"; null stays null, which setText shows as an empty label.
     */
    private static String wrapHtml(String s) {
        return s == null ? null : "<html><b>" + s + "</b></html>";
    }

    /**
     * Chooses the card by the entry's properties. When either "ps" or "pdf" is set, the TIFF card
     * is shown; otherwise the text tab is shown, plus the attachment tab when "attachment" is set.
     */
    void showContent() {
        try {
            // Only whether ps or pdf is set matters here; the value itself is not used to look up
            // a page.
            String txtKey = entry.getProperties().getProperty("ps");
            if (txtKey == null) {
                txtKey = entry.getProperties().getProperty("pdf");
            }
            if (txtKey != null) {
                cardLayout.show(cardPanel, "tiff");
                try {
                    // The first page whose name ends in ".tif" is used; HashMap order is
                    // unspecified, so which one wins among several such pages is not defined.
                    HashMap pages = entry.getPages();
                    byte[] tiffSource = null;
                    Iterator it = pages.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        if(((String)pair.getKey()).endsWith(".tif")) {
                        	tiffSource = (byte[]) pair.getValue();
                        	break;
                        }
                    }

                    if(tiffSource!=null){
                    	tiffViewer.setImageBytes(tiffSource);
                    } else {
                    	// A missing TIFF is thrown so it takes the same reset-and-report path as a
                    	// decoding failure.
                    	throw new Exception("Tiff file not found in archive");
                    }
                    tiffViewer.showPage(0);
                    tiffNavigator.onZoomChanged();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    tiffViewer.reset();
                    JOptionPane.showMessageDialog(parentComponent, ex.getMessage(),
                    		messageBundle.getString("Archive_Problem"), JOptionPane.ERROR_MESSAGE);
                }
                // Runs whether or not loading succeeded, so the navigator reflects the loaded or
                // the reset viewer.
                tiffNavigator.updateNavigation();
            } else {
                try {
                    HashMap pages = entry.getPages();
                    // The page named by the "txt" property is decoded with the platform default
                    // charset. A missing property or page gives a null array, whose String
                    // constructor throws; the handler below then empties the area.
                    documentTextArea.setText(new String((byte[]) pages.get(entry.
                            getProperties().getProperty("txt"))));
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    documentTextArea.setText(null);
                    JOptionPane.showMessageDialog(parentComponent, ex.getMessage(),
                    		messageBundle.getString("Archive_Problem"), JOptionPane.ERROR_MESSAGE);
                }
                String attachmentName = entry.getProperties().getProperty("attachment");
                if (attachmentName != null) {
                    try {
                        HashMap pages = entry.getPages();
                        byte[] attachment = null;
                        Iterator it = pages.entrySet().iterator();

						while (it.hasNext()) {
	                        Map.Entry pair = (Map.Entry) it.next();
	                        // The attachment is matched by exact page name, unlike the suffix
	                        // match used for the TIFF.
	                        if(((String)pair.getKey()).equals(attachmentName)) {
	                        	attachment = (byte[]) pair.getValue();
	                        	break;
	                        }
	                    }

                        if(attachment!=null){
                        	attachmentViewer.setImageBytes(attachment);
                        } else {
                        	throw new Exception("Attachment file not found in archive");
                        }
                        attachmentViewer.showPage(0);
                        attachmentNavigator.onZoomChanged();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        attachmentViewer.reset();
                        JOptionPane.showMessageDialog(parentComponent, ex.getMessage(),
                        		messageBundle.getString("Archive_Problem"), JOptionPane.ERROR_MESSAGE);
                    }
                    attachmentNavigator.updateNavigation();
                    // Tab 1 is enabled whenever the attachment property is set, even if loading it
                    // failed and the viewer was reset.
                    tabbedPane.setEnabledAt(1, true);
                } else {
                    attachmentViewer.reset();
                    // Without an attachment the tab is disabled and the text tab is selected, so a
                    // tab left selected by a previous entry does not stay on the empty viewer.
                    tabbedPane.setEnabledAt(1, false);
                    tabbedPane.setSelectedIndex(0);
                }
                // The text card is shown only after both tabs are filled.
                cardLayout.show(cardPanel, "txt");
            }
        } catch (Throwable ex) {
            // Catches failures outside the inner handlers, such as reading the entry's properties.
            JOptionPane.showMessageDialog(parentComponent, ex.getMessage(),
            		messageBundle.getString("Error"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Writes size, position and both zoom levels under the keys initialize reads; any exception
     * while storing or saving is discarded.
     */
    public void saveSettings()  {
    	try {
    		WindowSettings ws = WindowSettings.getInstance("Message");
            ws.putDimension(getSize(), "ArchiveEntryInfoDlg");
            ws.putPoint(getLocation(), "ArchiveEntryInfoDlg");
            ws.putString("ArchiveEntryInfoDlgZoom",
            		tiffNavigator.getSelectedZoom());
            ws.putString("AEInfoDlgAscAttachmentViewerZoom",
            		attachmentNavigator.getSelectedZoom());
            ws.save();
		} catch (Exception e) {
		}
    }
}
