/*
 * Shows an archive service's entries in a sortable table and lets the user filter, view, delete,
 * resend, export (to a zip or an .xls file) and import them, and run a two-step status exchange.
 * `setService` loads the unfiltered `entries` list, and `applyFilter` or `showEntries` copy a
 * sorted subset into the table model. Delete, export-with-delete and import change both the model
 * and `entries`, so the two stay in step. `createMenuBar` must run before `setService`, because
 * selecting the first row calls `onSelectionChanged`, which uses `resendAction`. The status upload
 * and download each run on a worker thread behind a modal wait dialog, and the upload starts a
 * countdown that later enables the download action.
 */
package com.zalrorel.message;

import com.a.d.BinaryFiles;
import com.a.c.b.Job;
import com.a.c.b.Job.ProgressListener;
import com.a.c.b.ProgressDialog;
import com.zalrorel.message.export.ExcelExporter;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.viperclients.common.util.IoUtils;
import com.zalrorel.viperclients.common.util.UserPrefs;
import com.zalrorel.xml.ElementFactory;
import com.zalrorel.xml.XmlElement;
import com.zalrorel.xml.XmlException;
import com.zalrorel.xml.XmlReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content panel of the "View-Archive" dialog. It allows browsing through archive
 * messages, viewing details, deleting messages, sending and downloading
 * status requests.
 */

public class ArchivePanel extends javax.swing.JPanel {

   /**
    * Loaded once for the class with `Message.locale`. Every menu label, mnemonic and dialog text
    * here is looked up by key, and a missing key makes `getString` throw
    * `MissingResourceException`.
    */
   static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

   TaxTableModel settings = new TaxTableModel(new Properties());

   /**
    * Static, so it is shared by every panel. It is set true only after `loadArchives` returns
    * normally, and the download worker resets it to false. Both writes happen on worker threads,
    * not on the event thread.
    */
   static boolean statusSent = false;

   public static final float[] ZOOM_LEVELS = new float[] { 0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f };

   /**
    * Pairs by index with `ZOOM_LEVELS`, so index 0 (0.25f) is shown as "  25% " and index 6 (3.0f)
    * as "  300% ".
    */
   final String[] ZOOM_LABELS = new String[] { "  25% ", "  50% ", "  75% ", "  100% ", "  150% ", "  200% ", "  300% " };

   JPanel outerPanel = new JPanel();

   BorderLayout outerLayout = new BorderLayout();

   JPanel middlePanel = new JPanel();

   BorderLayout middleLayout = new BorderLayout();

   JPanel innerPanel = new JPanel();

   BorderLayout innerLayout = new BorderLayout();

   JPanel tablePanel = new JPanel();

   BorderLayout tableLayout = new BorderLayout();

   Border bevelBorder;

   JScrollPane tableScroll = new JScrollPane();

   JTable entryTable = new JTable();

   /**
    * Holds only the rows on display, which are filtered and sorted, while `entries` keeps
    * everything the service returned. Table row indexes are model indexes here, because the table
    * has no row sorter.
    */
   ArchiveTableModel model = new ArchiveTableModel();

   /**
    * Bound to the table model when the panel is built, so `exportToXls` only has to pass the
    * target file.
    */
   private final ExcelExporter xlsExporter = new ExcelExporter(model);

   Border etchedBorder;

   TitledBorder generalTitledBorder;

   Border detailsBorder;

   TitledBorder detailsTitledBorder;

   /**
    * Undecorated modal wait dialog built by `createWaitDialog`. The upload and download flows
    * share it, and both change `statusLabel` before showing it.
    */
   javax.swing.JDialog statusDialog = null;

   javax.swing.JLabel statusLabel = new javax.swing.JLabel();

   /**
    * Cleared when an upload or download starts and set when its worker ends. Both the queued
    * "show" runnable and the focus listener read it, so a dialog that would appear after the work
    * is done is hidden again.
    */
   boolean statusDone = false;

   TaxTableModel preferences = new TaxTableModel();

   /**
    * Null until `setService` runs. Refresh, resend, the status flows and imported entries all use
    * it.
    */
   ArchiveSource service = null;

   /**
    * This field and the next two are created in `createMenuBar`. `onSelectionChanged`,
    * `requestStatus`, `startCountdown` and `downloadStatus` enable, disable and rename them.
    */
   Action uploadAction;

   Action downloadAction;

   Action resendAction;

   ArchiveEntryInfoDialog detailsDialog;

   ArchiveOwner owner;

   JLabel countLabel;

   /**
    * Distinct receiver ids of all entries, rebuilt by each `setService`. They are passed to the
    * filter dialog as its receiver choices.
    */
   private HashSet<String> receiverIds;

   /**
    * Entries returned by the service (unfiltered)
    */
   private List<ArchiveEntry> entries;

   /**
    * Current filter applied to the view
    */
   private ArchiveFilter filter;

   private FilterDialog filterDialog;

   private JTextField documentNoField;

   /**
    * Maps each gateway id of the last upload request to the set of sender keys sent for it.
    * `sendStatusRequests` replaces it on each successful upload.
    */
   HashMap<String, HashSet<String>> statusIdsByReceiver;

   /**
    * Countdown length in seconds before the download action is enabled. It is used when the system
    * property "status.wait" is missing or is not an integer.
    */
   private static final int DEFAULT_STATUS_WAIT = 20;

   private static Logger log = LoggerFactory.getLogger(ArchivePanel.class);

   Border compoundBorder;

   /**
    * Creates all components
    */
   public ArchivePanel(ArchiveOwner owner) {
      this.owner = owner;

      // A failure while building the components or the wait dialog is only logged, so the panel
      // may still appear, partly built.
      try {
         initComponents();
         createWaitDialog(owner.getWindow());
      }
      catch (Exception e) {
         log.error("Initializing", e);
      }

      // Rebinds Enter in the table's ancestor input map to an action name with no action, so the
      // table's built-in Enter handling no longer moves the selection. The key listener below then
      // uses Enter to open the details.
      disableKeys(this.entryTable, KeyEvent.VK_ENTER);
      final JTableHeader header = this.entryTable.getTableHeader();
      header.setReorderingAllowed(false);
      // Sort state lives in the listener and starts at column 0, ascending. Clicking the same
      // column again flips the order. Clicking a new column keeps the current direction: if column
      // 0 was just flipped to descending, a click on column 2 sorts column 2 descending.
      header.addMouseListener(new MouseAdapter() {
         int mSortColumn = 0;
         boolean mAscending = true;

         @Override
         public void mouseClicked(MouseEvent e) {
            TableColumnModel colModel = entryTable.getColumnModel();
            int viewColumn = colModel.getColumnIndexAtX(e.getX());
            TableColumn column = colModel.getColumn(viewColumn);
            int sortColumn = column.getModelIndex();
            if (sortColumn < 0) {
               return;
            }
            if (this.mSortColumn == sortColumn) {
               // same column clicked again: toggle the order
               this.mAscending = !this.mAscending;
            }
            else {
               this.mSortColumn = sortColumn;
            }
            model.sort(mSortColumn, mAscending);
         }
      });
      // A double-click opens the details of the selected row. Single selection mode makes that the
      // row that was clicked.
      entryTable.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
               showDetails();
            }
         }
      });
      // Acts on key release, and only when exactly one row is selected, which works together with
      // the Enter rebinding in `disableKeys`.
      this.entryTable.addKeyListener(new KeyAdapter() {
         public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER && entryTable.getSelectedRowCount() == 1) {
               showDetails();
            }
         }
      });
      // Puts an icon on every cell of view column 0, taken from the model row with the same index.
      // Any exception while fetching it is swallowed and the cell is drawn anyway. The icon is set
      // before calling super, which sets the text and colours but does not clear the icon.
      entryTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
         @Override
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            try {
               this.setIcon(((ArchiveTableModel)entryTable.getModel()).iconAt(row));
            }
            catch (Exception e) {
            }
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return this;
         }
      });
      // The owner window must be a `Frame` or a `Dialog`. Any other `Window` subtype makes this
      // cast throw.
      if (owner.getWindow() instanceof Frame) {
         this.detailsDialog = new ArchiveEntryInfoDialog((Frame)owner.getWindow());
      }
      else {
         this.detailsDialog = new ArchiveEntryInfoDialog((Dialog)owner.getWindow());
      }
   }

   /**
    * Creates the menu bar.
    * @return The created menu bar
    */
   public JMenuBar createMenuBar() {
      // Builds the File, View and Tools menus. It also creates the three action fields used
      // elsewhere, so it has to run before any selection change reaches `onSelectionChanged`.
      JMenuBar menuBar = new JMenuBar();

      JMenu menu = new JMenu(messages.getString("DlgArchive_FileMenu"));
      // The mnemonic is the first character of the localized string, so an empty value throws
      // `StringIndexOutOfBoundsException`.
      menu.setMnemonic(messages.getString("DlgArchive_FileMenu_Mnemonic").charAt(0));
      JMenuItem item;

      item = new JMenuItem(new AbstractAction(messages.getString("Delete_entry")) {
         public void actionPerformed(ActionEvent e) {
            try {
               int index = entryTable.getSelectedRow();
               if (index < 0) {
                  return;
               }
               if (index >= entryTable.getModel().getRowCount()) {
                  return;
               }
               // Clearing the selection first fires `onSelectionChanged` with no selected row,
               // which disables Resend before the row goes away.
               entryTable.getSelectionModel().removeSelectionInterval(0, entryTable.getModel().getRowCount());
               final ArchiveEntry entry = ((ArchiveTableModel)entryTable.getModel()).rowAt(index);
               // delete() runs before the row is removed. If it throws, the row stays and the
               // message is shown.
               entry.delete();
               ((ArchiveTableModel)entryTable.getModel()).removeRowAt(index);
               // After a successful delete the first remaining row is selected, whichever row was
               // deleted.
               if (entryTable.getModel().getRowCount() > 0) {
                  entryTable.getSelectionModel().addSelectionInterval(0, 0);
               }

               updateCountLabel();

               // Also removed from the unfiltered list, so that a later filter change or refresh
               // does not bring the entry back.
               entries.remove(entry);

            }
            catch (RuntimeException re) {
               JOptionPane.showMessageDialog(ArchivePanel.this, re.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      menu.add(item);

      item = new JMenuItem(new AbstractAction(messages.getString("Export")) {
         public void actionPerformed(ActionEvent e) {
            exportEntries();
         }
      });
      menu.add(item);

      item = new JMenuItem(new AbstractAction(messages.getString("Import")) {
         @Override
         public void actionPerformed(ActionEvent e) {
            importArchive();
         }
      });
      menu.add(item);

      // Created here but added to the Tools menu further down, between two separators.
      JMenuItem xlsItem = new JMenuItem(new AbstractAction(messages.getString("ExportToXLS")) {
         @Override
         public void actionPerformed(ActionEvent e) {
            exportToXls();
         }
      });
      
      menu.addSeparator();

      item = new JMenuItem(new AbstractAction(messages.getString("DlgArchive_Exit_menu")) {
         public void actionPerformed(ActionEvent e) {
            owner.close();
         }
      });
      menu.add(item);

      menuBar.add(menu);

      menu = new JMenu(messages.getString("DlgArchive_ViewMenu"));
      menu.setMnemonic(messages.getString("DlgArchive_ViewMenu_Mnemonic").charAt(0));

      item = new JMenuItem(new AbstractAction(messages.getString("DlgArchive_Viewdetails_menu")) {
         public void actionPerformed(ActionEvent e) {
            showDetails();
         }
      });
      menu.add(item);

      // The filter dialog is created on first use and then reused, so it keeps its last settings.
      // It is centred on the owner window: a window at x=100 with width 800 and a dialog of width
      // 400 gives x = 100 + (800-400)/2 = 300.
      item = new JMenuItem(new AbstractAction(messages.getString("label_Filter") + "...") {
         public void actionPerformed(ActionEvent e) {
            if (filterDialog == null) {
               filterDialog = FilterDialog.create(owner.getWindow());
               filterDialog.setReceiverOptions(receiverIds);
               Point windowLocation = owner.getWindow().getLocation();
               Dimension windowSize = owner.getWindow().getSize();
               Dimension selfSize = filterDialog.getSize();
               filterDialog.setLocation(windowLocation.x + (windowSize.width - selfSize.width) / 2, windowLocation.y + (windowSize.height - selfSize.height) / 2);
            }

            // A null result means nothing is applied and the current view stays. If applying the
            // filter throws, the view falls back to all entries with no filter.
            ArchiveFilter newFilter = filterDialog.showAndGetFilter();
            if (newFilter != null) {
               try {
                  applyFilter(newFilter);
               }
               catch (Exception ex) {
                  JOptionPane.showMessageDialog(ArchivePanel.this, messages.getString("Error_displaying_filter"), messages.getString("label_Filter"), JOptionPane.ERROR_MESSAGE);
                  filter = null;
                  showEntries(entries);
               }
            }
         }
      });
      menu.add(item);

      menuBar.add(menu);

      menu = new JMenu(messages.getString("DlgArchive_ToolsMenu"));
      menu.setMnemonic(messages.getString("DlgArchive_ToolsMenu_Mnemonic").charAt(0));

      uploadAction = new AbstractAction(messages.getString("Upload_request")) {
         @Override
         public void actionPerformed(ActionEvent e) {
            requestStatus(e);
         }
      };
      item = new JMenuItem(uploadAction);
      menu.add(item);

      downloadAction = new AbstractAction(messages.getString("Download_request")) {
         public void actionPerformed(ActionEvent e) {
            downloadStatus(e);
         }
      };
      // `startCountdown` enables this action once an upload has finished, and `downloadStatus`
      // disables it again.
      downloadAction.setEnabled(false); // we only download when the upload was performed
      item = new JMenuItem(downloadAction);
      menu.add(item);

      resendAction = new AbstractAction(messages.getString("Resend")) {
         public void actionPerformed(ActionEvent e) {
            int selectedIndex = entryTable.getSelectedRow();
            if (selectedIndex < 0 || selectedIndex >= entryTable.getModel().getRowCount()) {
               return;
            }
            ArchiveTableModel docModel = (ArchiveTableModel)entryTable.getModel();
            final ArchiveEntry document = docModel.rowAt(selectedIndex);
            try {
               // Goes through service.resendArchive and then refreshes the row. A failure is
               // logged and shown, and the row stays as it was.
               service.resendArchive(document);
               docModel.fireRowUpdated(selectedIndex);
            }
            catch (Throwable ex) {
               log.error("Resend", ex);
               JOptionPane.showMessageDialog(ArchivePanel.this, ex.getMessage(), messages.getString("Resend_Failed"), JOptionPane.ERROR_MESSAGE);
            }
         }
      };
      resendAction.setEnabled(false); // enabled only when the selected entry has status -1
      item = new JMenuItem(resendAction);
      menu.add(item);

      menu.addSeparator();
      menu.add(xlsItem);
      menu.addSeparator();

      // Refreshes by calling `setService` again with the same service. This re-lists the entries
      // and reapplies the current filter. A null service here ends in a `NullPointerException`,
      // which the `RuntimeException` catch shows as an error.
      item = new JMenuItem(new AbstractAction(messages.getString("Refresh")) {
         public void actionPerformed(ActionEvent e) {
            try {
               setService(service);
            }
            catch (RuntimeException ex) {
               JOptionPane.showMessageDialog(ArchivePanel.this, ex.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      menu.add(item);

      menuBar.add(menu);

      return menuBar;
   }

   /**
    * Reads the colon-separated widths written by `close`, in view column order. A missing or
    * non-numeric token leaves that column's width as it was: "120:80:" sets columns 0 and 1 and
    * leaves the rest.
    */
   public void loadColumnWidths() {
      String cs = UserPrefs.getInstance("Message").getString("DlgArchiveColsSizes");
      DefaultTableColumnModel colModel = (DefaultTableColumnModel)this.entryTable.getColumnModel();
      StringTokenizer st = new StringTokenizer(cs, ":");
      for (int i = 0; i < colModel.getColumnCount(); i++) {
         TableColumn column = colModel.getColumn(i);
         try {
            column.setPreferredWidth(Integer.parseInt(st.nextToken()));
         }
         catch (Exception e) {
         }
      }
   }

   /**
    * Save preferences when dialog is closed
    */
   public void close() {
      // Any failure while storing the widths is swallowed, so the details dialog below still saves
      // its settings and is disposed.
      try {
         UserPrefs prefs = UserPrefs.getInstance("Message");

         //store the column widths for table
         this.entryTable.getTableHeader().setReorderingAllowed(false);
         DefaultTableColumnModel colModel = (DefaultTableColumnModel)this.entryTable.getColumnModel();
         StringBuilder sb = new StringBuilder();
         // Writes each column's current width followed by ':', for example "120:80:200:", which
         // `loadColumnWidths` splits again on ':'.
         for (int i = 0; i < colModel.getColumnCount(); i++) {
            TableColumn column = colModel.getColumn(i);
            int width = column.getWidth();
            sb.append(width).append(":");
         }
         prefs.putString("DlgArchiveColsSizes", sb.toString());
         prefs.sync();
      }
      catch (Exception e) {
      }

      this.detailsDialog.saveSettings();
      this.detailsDialog.dispose();
   }

   /**
    * Builds the shared wait dialog once, parented to the owner window, which must again be a
    * `Frame` or a `Dialog`.
    */
   private void createWaitDialog(Window window) {
      if (window instanceof Frame) {
         statusDialog = new JDialog((Frame)window);
      }
      else {
         statusDialog = new JDialog((Dialog)window);
      }
      statusDialog.setUndecorated(true);
      statusDialog.setModal(true);
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEtchedBorder());
      // The run of dashes gives `pack()` a wide label, so the dialog is sized for the longer
      // status texts set later.
      statusLabel.setText("--------------------------------------------------------------");
      panel.add("North", statusLabel);
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(true);
      panel.add("Center", bar);
      statusDialog.getContentPane().add("Center", panel);
      statusDialog.pack();
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension dlgSize = tk.getScreenSize();
      // Centred on the whole screen: a 1920-pixel screen and a 400-pixel dialog give x =
      // (1920-400)/2 = 760.
      statusDialog.setLocation((dlgSize.width - statusDialog.getWidth()) / 2, (dlgSize.height - statusDialog.getHeight()) / 2);
      // When the dialog gains focus after its work has already ended, it hides itself. This covers
      // a `setVisible(true)` that runs after the worker finished.
      statusDialog.addWindowFocusListener(new WindowFocusListener() {
         @Override
         public void windowLostFocus(WindowEvent e) {
         }

         @Override
         public void windowGainedFocus(WindowEvent e) {
            if (statusDone) {
               statusDialog.setVisible(false);
            }
         }
      });
   }

   /**
    * This method is called from within the constructor to
    * initialize the form.
    */
   private void initComponents() {
      bevelBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white, Color.white, new Color(
         99, 99, 99), new Color(142, 142, 142));
      etchedBorder = BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142));
      generalTitledBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), "General");
      detailsBorder = BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142));
      detailsTitledBorder = new TitledBorder(detailsBorder, messages.getString("Details"));
      compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), BorderFactory.createEmptyBorder(1, 1,
                                                                                    1, 1));
      outerPanel.setLayout(outerLayout);
      middlePanel.setLayout(middleLayout);
      innerPanel.setLayout(innerLayout);
      tablePanel.setLayout(tableLayout);
      // Each selection change rechecks the selected entry and updates the Resend action.
      entryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            onSelectionChanged(e);
        }
      });

      entryTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      // The model is set here, so the constructor's later `getColumn(0)` finds the model's
      // columns.
      entryTable.setModel(model);
      tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      setLayout(new BorderLayout());

      add(outerPanel);
      outerPanel.add(middlePanel, "Center");
      middlePanel.add(innerPanel, "Center");
      innerPanel.add(tablePanel, "Center");
      tablePanel.add(tableScroll, "Center");
      tableScroll.getViewport().add(entryTable, null);
      // Single selection makes `getSelectedRow` the one entry that delete, resend and details act
      // on.
      entryTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      this.countLabel = new JLabel();
      this.countLabel.setHorizontalAlignment(JLabel.LEFT);
      bottomPanel.add(this.countLabel);
      add(bottomPanel, BorderLayout.SOUTH);

      JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      filterPanel.add(new JLabel(messages.getString("label_Document_NO")));
      this.documentNoField = new JTextField(20);
      // Inserts and removals both re-filter, so each keystroke updates the view. `changedUpdate`
      // only reports attribute changes, which a plain text field does not produce.
      DocumentListener listener = new DocumentListener() {
         @Override public void changedUpdate(DocumentEvent e) { }
         @Override public void insertUpdate(DocumentEvent e) { filterByDocumentNo(); }
         @Override public void removeUpdate(DocumentEvent e) { filterByDocumentNo(); }
      };
      this.documentNoField.getDocument().addDocumentListener(listener);
      filterPanel.add(documentNoField);

      add(filterPanel, BorderLayout.NORTH);
   }

   /**
    * Applies a one-shot filter according to the content of the "Filter Document No." text.
    */
   private void filterByDocumentNo() {
      // Builds a fresh filter on every change. This replaces any filter set in the filter dialog:
      // a date range chosen there is dropped as soon as the user types here.
      ArchiveFilter newFilter = new ArchiveFilter();
      String filterText = documentNoField.getText();
      // When the text is empty nothing is enabled, so `applyFilter` clears the filter and shows
      // all entries.
      if (!filterText.equals("")) {
         newFilter.setEnabled(true);
         newFilter.setTitle(filterText);
      }
      try {
         applyFilter(newFilter);
      }
      catch (Exception e) {
         log.error("Filter", e);
         JOptionPane.showMessageDialog(ArchivePanel.this, messages.getString("Error_displaying_filter"), messages.getString("label_Filter"), JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Returns the panel's own list, so changes made by delete and import show up in it.
    */
   public List<ArchiveEntry> getEntries() {
      return entries;
   }

   /**
    * Sets the archive service and shows its entries.
    */
   public void setService(ArchiveSource service) {
      this.service = service;
      // The returned list is kept and changed in place later: delete, export-with-delete and
      // import remove or add entries.
      this.entries = service.listEntries();

      this.receiverIds = new HashSet<String>();
      // A failing entry stops the collection, but the ids gathered so far are kept and used.
      try {
         for (ArchiveEntry entry: this.entries) {
            this.receiverIds.add(entry.getReceiverId());
         }
      }
      catch (Exception e) {
         log.error("Collecting receiver ids", e);
      }

      // An open filter dialog gets the new receiver choices. A dialog created later receives them
      // in the View menu action.
      if (this.filterDialog != null) {
         this.filterDialog.setReceiverOptions(this.receiverIds);
      }

      // A filter that was active before is reapplied to the new list. If that fails, the view
      // falls back to all entries and the filter is dropped.
      if (this.filter != null) {
         try {
            applyFilter(filter);
         }
         catch (Exception e) {
            log.error("Applying filter", e);
            filter = null;
            showEntries(entries);
         }
      }
      else {
         showEntries(this.entries);
      }
      
      
   }

   private void showEntries(List<ArchiveEntry> entriesToDisplay) {
      // The entries are copied into an array before sorting with `ArchiveTableModel.defaultOrder`,
      // so the list passed in, which may be `entries` itself, keeps its order.
      ArchiveEntry[] entryArray = new ArchiveEntry[entriesToDisplay.size()];
      entriesToDisplay.toArray(entryArray);
      Arrays.sort(entryArray, ArchiveTableModel.defaultOrder);
      ArrayList<ArchiveEntry> sortedList = new ArrayList<ArchiveEntry>(Arrays.asList(entryArray));

      model.setRows(sortedList);
      // Selecting the first row fires `onSelectionChanged`, which needs `resendAction` to exist.
      if (sortedList.size() > 0) {
         entryTable.setRowSelectionInterval(0, 0);
      }

      updateCountLabel();
   }

   private void updateCountLabel() {
      // Counts the displayed rows, not all entries. The message key is chosen by whether a filter
      // is active.
      String entriesCount = "" + this.model.size();
      String counterMessage;
      if (this.filter == null) {
         counterMessage = MessageFormatter.formatMessage("label_Entries_displayed_without_filter", entriesCount);
      }
      else {
         counterMessage = MessageFormatter.formatMessage("label_Entries_displayed_with_filter", entriesCount);
      }
      this.countLabel.setText(counterMessage);
   }

   /**
    * Tests one entry against the active filter's id range, date range, receiver set and
    * document-number substring, with the same rules as applyFilter. filter must be non-null.
    */
   private boolean matchesFilter(ArchiveEntry entry) {
      if (this.filter.getArchived()) {
         // The id range is inclusive, with `getLimit` as the lower bound and `getOffset` as the
         // upper bound: limit 5 and offset 9 keep ids 5 through 9.
         if (entry.entryId < this.filter.getLimit() || entry.entryId > this.filter.getOffset()) {
            return false;
         }
      }
      if (this.filter.getActive()) {
         // `getSenderId` names which of the entry's dates is tested. An entry without that date is
         // excluded.
         Date entryDate = entry.getDateByLabel(this.filter.getSenderId());
         if (entryDate == null || this.filter.getFromDate().compareTo(entryDate) > 0 || this.filter.getToDate().compareTo(entryDate) < 0) {
            return false;
         }
      }
      if (this.filter.getConfirmed()) {
         if (!this.filter.containsTag(entry.getReceiverId())) {
            return false;
         }
      }
      if (this.filter.getEnabled()) {
         if (entry.getTextInvoiceNo() == null || entry.getTextInvoiceNo().indexOf(this.filter.getTitle()) == -1) {
            return false;
         }
      }
      return true;
   }

   /**
    * Applies filter to current entries
    */
   void applyFilter(ArchiveFilter newFilter) {
      List<ArchiveEntry> resultList;
      // When none of the four criteria is enabled, the filter is cleared and `entries` itself is
      // passed on; `showEntries` copies it before sorting.
      if (!newFilter.getArchived() && !newFilter.getActive() && !newFilter.getConfirmed() && !newFilter.getEnabled()) {
         this.filter = null;
         resultList = this.entries;
      }
      else {
         // Works on a copy, so the iterator removals below never touch `entries`.
         resultList = new LinkedList<ArchiveEntry>(this.entries);
         // keep entries within the id range
         if (newFilter.getArchived()) {
            Iterator<ArchiveEntry> ix = resultList.iterator();
            while (ix.hasNext()) {
               ArchiveEntry me = ix.next();
               if (me.entryId < newFilter.getLimit() || me.entryId > newFilter.getOffset()) {
                  ix.remove();
               }
            }
         }
         // keep entries whose selected date lies in the interval
         if (newFilter.getActive()) {
            Iterator<ArchiveEntry> ix = resultList.iterator();
            while (ix.hasNext()) {
               ArchiveEntry me = ix.next();
               Date messageDate = me.getDateByLabel(newFilter.getSenderId());
               // Both date bounds are inclusive: an entry dated exactly on the from or to date is
               // kept.
               if (messageDate == null || newFilter.getFromDate().compareTo(messageDate) > 0 || newFilter.getToDate().compareTo(messageDate) < 0) {
                  ix.remove();
               }
            }
         }
         // keep entries of the selected receivers
         if (newFilter.getConfirmed()) {
            Iterator<ArchiveEntry> ix = resultList.iterator();
            while (ix.hasNext()) {
               ArchiveEntry me = ix.next();
               if (!newFilter.containsTag(me.getReceiverId())) {
                  ix.remove();
               }
            }
         }
         // keep entries whose document number contains the text
         if (newFilter.getEnabled()) {
            Iterator<ArchiveEntry> ix = resultList.iterator();
            while (ix.hasNext()) {
               ArchiveEntry me = ix.next();
               if (me.getTextInvoiceNo() == null || me.getTextInvoiceNo().indexOf(newFilter.getTitle()) == -1) {
                  ix.remove();
               }
            }
         }
         // The filter is stored only after every pass has succeeded. If a pass throws, the
         // previous filter stays in place and the caller's catch reports the error.
         this.filter = newFilter;
      }
      showEntries(resultList);
   }

   // collect all documents that satisfy the export criteria
   private ArrayList<ArchiveEntry> collectEntries(ExportDialog.ExportOptions options) {
      // Scans the unfiltered `entries`, so what is exported depends only on the export options and
      // not on the filter shown in the table.
      ArrayList<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
      int iMax = this.entries.size();
      for (int i = 0; i < iMax; i++) {
         ArchiveEntry mem = entries.get(i);
         boolean accept = true;
         if (options.isIdEnabled()) {
            // Inclusive id range: a start of 3 and an end of 7 accept ids 3 through 7.
            if (mem.entryId < options.getStartValue() || mem.entryId > options.getEndValue()) {
               accept = false;
            }
         }
         if (accept && options.isDateEnabled()) {
            Date memDate = mem.getDateByLabel(options.getField());
            // Inclusive date range on the field chosen in the options. An entry without that date
            // is rejected.
            if (memDate == null || memDate.compareTo(options.getStartDate()) < 0 || memDate.compareTo(options.getEndDate()) > 0) {
               accept = false;
            }
         }
         if (accept && options.isStatusEnabled()) {
            try {
               // The status is turned into display text from the numeric status and whether a
               // download date is set. The entry is accepted only if the options contain that
               // text, and any exception rejects it.
               accept = options.containsStatus(StatusDisplay.getStatusText(String.valueOf(mem.status), !mem.downloadDate.equals("")));
            }
            catch (Exception e) {
               accept = false;
            }
         }
         if (accept) {
            result.add(mem);
         }
      }
      return result;
   }

   void onSelectionChanged(ListSelectionEvent e) {
      // A null event comes from `downloadStatus`, which forces a recheck. Events sent while the
      // selection is still being dragged are skipped.
      if (e != null && e.getValueIsAdjusting())
         return;

      // Resend stays disabled unless complete() returns and the entry's status is -1. A failure
      // shows an error and leaves it disabled.
      this.resendAction.setEnabled(false);

      int row = entryTable.getSelectedRow();
      if (row < 0 || row >= entryTable.getModel().getRowCount()) {
         return;
      }

      final ArchiveEntry memt = ((ArchiveTableModel)entryTable.getModel()).rowAt(row);
      try {
         // `complete()` runs on every selection change. When called from `downloadStatus` it runs
         // on that worker thread.
         memt.complete();
         this.resendAction.setEnabled(memt.status == -1);
      }
      catch (Throwable ex) {
         log.error("Checking archive entry {}", memt.entryId, ex);
         JOptionPane.showMessageDialog(ArchivePanel.this, ex.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
   }

   @SuppressWarnings("serial")
   void requestStatus(ActionEvent e) {
      try {

         // Group the entries: a hash table keyed by gwId whose values are
         // hash tables keyed by senderKey, which finally hold the entries
         // with the same gwId and senderKey.
         final HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> requests = new HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>>();

         // Checked status codes:
         final Set<String> checkedStatus = new HashSet<String>();
         checkedStatus.add("10");
         checkedStatus.add("11");
         checkedStatus.add("27");
         checkedStatus.add("29");
         checkedStatus.add("99");

         final Set<String> uploadedStatus = new HashSet<String>();
         uploadedStatus.add("100010");
         uploadedStatus.add("100011");
         uploadedStatus.add("101010");
         uploadedStatus.add("101011");
         uploadedStatus.add("102010");
         uploadedStatus.add("102011");
         uploadedStatus.add("103010");
         uploadedStatus.add("103011");
         uploadedStatus.add("104010");
         uploadedStatus.add("104011");
         uploadedStatus.add("105010");
         uploadedStatus.add("105011");
         uploadedStatus.add("107010");
         uploadedStatus.add("107011");
         uploadedStatus.add("108010");
         uploadedStatus.add("108011");
         uploadedStatus.add("109010");
         uploadedStatus.add("109011");
         uploadedStatus.add("110010");
         uploadedStatus.add("110011");
         uploadedStatus.add("111010");
         uploadedStatus.add("111011");
         uploadedStatus.add("112010");
         uploadedStatus.add("112011");
         uploadedStatus.add("113010");
         uploadedStatus.add("113011");

         // `iCnt` counts the entries queued for the request. When it stays 0, no thread is
         // started.
         int iCnt = 0;
         for (int i = 0; i < this.entries.size(); i++) {
            ArchiveEntry mem = this.entries.get(i);
            try {
               log.debug("Entry {} with status {}", mem.entryId, mem.status);
               // An entry is requested only when its status is not in `checkedStatus` and it has
               // no download date yet. Entries are grouped by `gwId`, then by `senderKey`, and the
               // inner maps and lists are created on first use.
               if (!checkedStatus.contains(String.valueOf(mem.status)) && mem.downloadDate.equals("")) {
                  String gwId = mem.gwId;
                  String senderKey = mem.senderKey;
                  HashMap<String, ArrayList<ArchiveEntry>> bygw = requests.get(gwId);
                  if (bygw == null) {
                     bygw = new HashMap<String, ArrayList<ArchiveEntry>>();
                     requests.put(gwId, bygw);
                  }
                  ArrayList<ArchiveEntry> bykey = bygw.get(senderKey);
                  if (bykey == null) {
                     bykey = new ArrayList<ArchiveEntry>();
                     bygw.put(senderKey, bykey);
                  }
                  log.debug("Added");
                  bykey.add(mem);
                  iCnt++;
               }
            }
            catch (Exception ex) {
               // A failing entry is reported in its own message box, and the loop goes on with the
               // rest.
               log.error("Processing archive entry {} for status request", mem.entryId, ex);
               JOptionPane.showMessageDialog(ArchivePanel.this, ArchivePanel.messages.getString("Error_processing_") + ex.getMessage(), ArchivePanel.messages.getString("title_Status_request"), JOptionPane.ERROR_MESSAGE);
            }
         }
         if (iCnt == 0) {
            JOptionPane.showMessageDialog(ArchivePanel.this, messages.getString("Info_status_update_not_needed"), messages.getString("title_Status_request"), JOptionPane.INFORMATION_MESSAGE);
            return;
         }
         try {
            // Show the wait dialog on the event thread and do the upload in a separate thread.
            SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                  statusDone = false;
                  // `setVisible(true)` on a modal dialog blocks until the dialog is hidden, so
                  // showing it is queued as its own event. Calling it inline here would hold back
                  // the thread start below until the dialog closed.
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        statusLabel.setText(messages.getString("Sending_status"));
                        // If the worker already finished before this runnable ran, the dialog is
                        // not shown at all.
                        if (!statusDone) {
                           statusDialog.setVisible(true);
                        }
                     }
                  });

                  Thread sendStatusThread = new Thread(new Runnable() {
                     @Override
                     public void run() {
                        Throwable e = null;
                        try {
                           statusSent = false;
                           sendStatusRequests(requests);
                           // Upload is disabled only after the request was sent. On failure it
                           // stays enabled and no countdown starts.
                           uploadAction.setEnabled(false);
                           
                           // For example, `-Dstatus.wait=5` gives a 5-second countdown, while a
                           // value such as "abc" is ignored and keeps 20.
                           int sleepTime = DEFAULT_STATUS_WAIT;
                           String seconds = System.getProperty("status.wait");
                           if (seconds != null) {
                              try {
                                 sleepTime = Integer.parseInt(seconds);
                              }
                              catch (NumberFormatException ex) {
                              }
                           }
                           startCountdown(sleepTime);
                        }
                        catch (Throwable ee) {
                           e = ee;
                        }
                        // The dialog is hidden whether or not sending failed. Any error is then
                        // shown from this worker thread.
                        SwingUtilities.invokeLater(new Runnable() {
                           @Override
                           public void run() {
                              statusDone = true;
                              statusDialog.setVisible(false);
                           }
                        });

                        if (e != null) {
                           // The message comes from the exception, or from its cause when the
                           // exception has none.
                           String errMsg = e.getMessage();
                           if (errMsg == null && e.getCause() != null) {
                              errMsg = e.getCause().getMessage();
                           }
                           JOptionPane.showMessageDialog(ArchivePanel.this, messages.getString("Error_processing_") + errMsg, messages.getString("Status_refresh"), JOptionPane.ERROR_MESSAGE);
                        }
                     }
                  });
                  sendStatusThread.start();
               }
            });
         }
         catch (Throwable ex) {
         }
      }
      catch (RuntimeException re) {
         JOptionPane.showMessageDialog(this, re.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
   }
   
   /*
    * Starts a countdown in the name of the download action.
    * When the wait seconds pass, the action is enabled and its name is restored to "Download request".
    */
   private void startCountdown(int seconds) {
      // Counts down in the download action's name. The task runs at once and then every second,
      // and it decrements before checking.
      final String label = messages.getString("Download_request");
      
      final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
      exec.scheduleAtFixedRate(new Runnable() {
         private int remaining = seconds;
         @Override
         public void run() {
            // Trace for seconds=20: the first run shows 19, and the run about 19 seconds later
            // reaches 0. That run shuts the executor down, enables the action and restores the
            // plain label. With seconds of 1 or less the action is enabled on the first run.
            remaining--;
            if (remaining > 0) {
               // The label is grey and the remaining count dark red, using HTML that Swing renders
               // in action names.
               StringBuffer sb = new StringBuffer();
               sb.append("<html><font color=\"#A0A0A0\">");
               sb.append(label);
               sb.append("</font> <font color=\"#800000\">(");
               sb.append(remaining);
               sb.append(")</font></html>");
               downloadAction.putValue(Action.NAME, sb.toString());
            }
            else {
               exec.shutdown();
               downloadAction.setEnabled(true);
               downloadAction.putValue(Action.NAME, label);
            }
         }
      }, 0, 1, TimeUnit.SECONDS);
   }

   private boolean sendStatusRequests(HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> requests) {
      // The service gets the wait dialog's label and the dialog itself. `statusSent` is set only
      // if this call returns without throwing, and any exception goes to the worker's catch.
      this.service.loadArchives(requests, this.statusLabel, this.statusDialog);
      statusSent = true;

      this.statusIdsByReceiver = new HashMap<String, HashSet<String>>();
      // Keys are the gateway ids of the request map, and values are copies of their sender key
      // sets.
      for (String receiver : requests.keySet()) {
         HashMap<String, ArrayList<ArchiveEntry>> outgoingDocs = requests.get(receiver);
         HashSet<String> receiverDocs = new HashSet<String>();
         for (String senderDocuments : outgoingDocs.keySet()) {
            receiverDocs.add(senderDocuments);
         }
         this.statusIdsByReceiver.put(receiver, receiverDocs);
      }

      // Returns true on every normal return; failures leave by exception instead.
      return true;
   }

   void downloadStatus(ActionEvent e) {
      try {

         // Uses the same queuing as `requestStatus`: the modal dialog is shown in its own event
         // and the work runs on a new thread.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               statusDone = false;
               SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                     statusLabel.setText(messages.getString("Downloading_status"));
                     statusDialog.setVisible(true);
                  }
               });

               Thread thr = new Thread(new Runnable() {
                  @Override
                  public void run() {
                     // `result` starts empty and stays empty when `describe` throws. After an
                     // error the code below therefore disables download and enables upload, as it
                     // does after a success.
                     String result = "";
                     try {
                        result = service.describe(ArchivePanel.this);
                     }
                     catch (NullPointerException npe) {
                        log.error("Retrieving status response", npe);
                        SwingUtilities.invokeLater(new Runnable() {
                           @Override
                           public void run() {
                              statusDialog.setVisible(false);
                           }
                        });

                        JOptionPane.showMessageDialog(ArchivePanel.this, messages.getString("Error"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                     }
                     catch (Throwable t) {
                        SwingUtilities.invokeLater(new Runnable() {
                           @Override
                           public void run() {
                              statusDialog.setVisible(false);
                           }
                        });
                        String errMsg = t.getMessage();
                        if (errMsg == null && t.getCause() != null) {
                           errMsg = t.getCause().getMessage();
                        }
                        if (errMsg == null) {
                           errMsg = "Status error!";
                        }
                        JOptionPane.showMessageDialog(ArchivePanel.this, errMsg, messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                     }

                     // Because `statusSent` has just been reset, the `setEnabled` call below
                     // disables the download action.
                     statusSent = false;

                     // A non-empty result is formatted into the "No_status_for_" message. In that
                     // case neither action is changed, so download stays enabled and upload stays
                     // disabled.
                     if (result.length() == 0) {
                        downloadAction.setEnabled(statusSent);
                        uploadAction.setEnabled(true);
                     }
                     else {
                        JOptionPane.showMessageDialog(ArchivePanel.this, MessageFormat.format(messages.getString("No_status_for_"), result), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                     }
                     // Rechecks the selected entry after the status update, so the Resend state
                     // follows any status that changed.
                     onSelectionChanged(null);

                     // Hides the dialog and sets `statusDone` as the last step, also after the
                     // error paths, which already queued a hide.
                     SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                           statusDone = true;
                           statusDialog.setVisible(false);
                        }
                     });
                  }
               });
               thr.start();
            }
         });
      }
      catch (Throwable t) {
      }
   }

   private void exportToXls() {
      final JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
         public boolean accept(File f) {
            // The chooser accepts ".xls" in any case, and so does the name check below.
            // "report" becomes "report.xls"; "report.XLS" is kept as it is.
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".xls");
         }

         public String getDescription() {
            return "*.xls";
         }
      });
      chooser.setApproveButtonText(messages.getString("Export"));
      // The start folder is remembered under "ExportListAsXls", and the folder of the chosen file
      // is stored back under that key.
      chooser.setCurrentDirectory(UserPrefs.getInstance("Message").getDirectory("ExportListAsXls"));
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
         File selectedFile = chooser.getSelectedFile();
         // A chosen name without ".xls" (case-insensitive) gets the extension added: "report"
         // becomes "report.xls".
         final File target = selectedFile.getName().toLowerCase().endsWith(".xls") ? selectedFile : new File(selectedFile.getParent(), selectedFile.getName()
                                                                                                       + ".xls");
         UserPrefs.getInstance("Message").putDirectory(target.getParentFile(), "ExportListAsXls");

         try {
            // The export runs as a `Job` in a progress dialog attached to this panel's window. An
            // exception thrown out of `run` is logged and shown.
            ProgressDialog progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor((Component) this));
            progressDialog.run(new Job<Void>() {
               public Void call(ProgressListener progressListener) {
                  progressListener.onMessage(messages.getString("Exporting"));
                  xlsExporter.exportToFile(target);
                  return null;
               }
            });
         }
         catch (Exception ex) {
            log.error("Exporting", ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), messages.getString("Export_Failed"), JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   private void exportEntries() {
      ExportDialog exportDialog = ExportDialog.create(this.owner.getWindow());
      exportDialog.setVisible(true);
      // A null file means no export target was chosen, and nothing is exported.
      File zipFile = exportDialog.getFile();
      if (zipFile == null) {
         return;
      }
      try {
         ExportDialog.ExportOptions options = exportDialog.getOptions();
         ArrayList<ArchiveEntry> list = collectEntries(options);
         // Writes the entries gathered by `collectEntries` and the options to the zip, and returns
         // how many were exported. That number is what the final message reports.
         int exported = ArchiveExporter.getInstance().exportWithManifest(zipFile, list, options);
         // With delete-after-export enabled, the whole collected list is deleted, not only the
         // count reported as exported.
         if (options.isDeleteAfterExport()) {
            removeEntries(list);
         }
         JOptionPane.showMessageDialog(this, exported + " " + messages.getString("documents_exported."), 
               messages.getString("Export_Finished"), JOptionPane.INFORMATION_MESSAGE);
      }
      catch (Throwable t) {
         log.error("Exporting multiple entries", t);
         JOptionPane.showMessageDialog(this, t.getMessage(), messages.getString("Export_Failed"), JOptionPane.ERROR_MESSAGE);
      }
   }

   private void removeEntries(ArrayList<ArchiveEntry> list) {
      // An empty list returns at once, without touching the count label.
      int count = list.size();
      if (count == 0) {
         return;
      }

      for (int i = 0; i < count; i++) {
         final ArchiveEntry entry = list.get(i);
         // delete() runs before the row is removed. An exception stops the loop and leaves the
         // remaining rows.
         entry.delete();
         ((ArchiveTableModel)entryTable.getModel()).removeRow(entry);
      }
      updateCountLabel();

      // Reached only when every delete succeeded. Otherwise the exception leaves the method, and
      // `exportEntries` catches and reports it.
      for (ArchiveEntry element : list) {
         this.entries.remove(element);
      }
   }

   private void importArchive() {
      final JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
         public boolean accept(File f) {
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip");
         }

         public String getDescription() {
            return "*.zip";
         }
      });
      // The import folder is remembered under "ExportArchive", and the folder of the chosen file
      // is stored back under that key.
      chooser.setCurrentDirectory(UserPrefs.getInstance("Message").getDirectory("ExportArchive"));
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         File selectedFile = chooser.getSelectedFile();
         UserPrefs.getInstance("Message").putDirectory(selectedFile.getParentFile(), "ExportArchive");
         try {
            // Any failure, including checked exceptions rethrown by `sneakyThrow`, is logged and
            // shown with its own message.
            int imported = importZip(selectedFile);
            JOptionPane.showMessageDialog(this, imported + " " + messages.getString("documents_imported."), messages.getString("Import_Finished"),
                  JOptionPane.INFORMATION_MESSAGE);
         }
         catch (Throwable t) {
            log.error("Importing", t);
            JOptionPane.showMessageDialog(this, t.getMessage(), messages.getString("Import_Failed"), JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   int importZip(File zipFile) {
      ZipInputStream zis = null;
      // A 10 KB buffer is shared by every `readAll` call in the extraction loop.
      byte[] data = new byte[10240];
      int iImported = 0;

      try {
         // create temp dir in the folder where tmp files are created
         File tmp = File.createTempFile("TMP", ".tmp");
         tmp.delete();
         File tmpDir = tmp.getParentFile();
         File zipDir = new File(tmpDir, "" + System.currentTimeMillis() + (int)(Math.random() * 100000));
         zipDir.mkdir();

         String entryName;
         try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
               entryName = zipEntry.getName();
               // Every entry except "Export.manifest" (case-insensitive) must be named
               // "folder/file". A name without '/' makes `substring` throw, which aborts the whole
               // import.
               if (!entryName.equalsIgnoreCase("Export.manifest")) {
                  byte[] buffer = IoUtils.readAll(zis, data, false);
                  String folderName = entryName.substring(0, entryName.indexOf('/'));
                  File folder = new File(zipDir, folderName);
                  File target = new File(folder, entryName.substring(entryName.indexOf('/') + 1));
                  // Canonical paths must resolve inside the extraction folder. An entry such as
                  // "a/../../x" resolves outside it, so the import is aborted with an
                  // `IOException` naming the entry.
                  if (!isInsideDirectory(zipDir, folder) || !isInsideDirectory(zipDir, target)) {
                     throw new IOException("Invalid entry name: " + entryName);
                  }
                  if (!folder.exists() || !folder.isDirectory()) {
                     folder.mkdir();
                  }
                  BinaryFiles.writeBytes(buffer, target);
               }
               zipEntry = zis.getNextEntry();
            }
         }
         finally {
            if (zis != null) {
               try {
                  zis.close();
               }
               catch (Exception ee) {
               }
            }
         }

         // In the second phase each extracted folder becomes one archive entry. A folder that
         // fails is logged and skipped, and it does not add to the count.
         File[] folders = zipDir.listFiles();
         for (File folder : folders) {
            try {
               // The manifest's base name is the folder name after its first '-': "12-INV7"
               // expects "INV7.xml". A name without '-' gives `indexOf` -1, so the whole name is
               // used.
               String prefix = folder.getName().substring(folder.getName().indexOf('-') + 1);
               EntryBuilder builder = new EntryBuilder();
               File[] files = folder.listFiles();
               for (File file : files) {
                  String fileName = file.getName();
                  byte[] bytes = BinaryFiles.readBytes(file);
                  // Each file is read into memory and then deleted. The file named prefix plus
                  // ".xml" is the manifest, and every other file becomes an attachment keyed by
                  // its name.
                  file.delete();
                  if (fileName.equals(prefix + ".xml")) {
                     builder.setManifest(bytes);
                  }
                  else {
                     builder.addAttachment(fileName, bytes);
                  }
               }
               // `File.delete` only removes an empty folder. A folder whose processing failed
               // partway keeps its remaining files, and so does the parent folder deleted at the
               // end.
               folder.delete();
               ArchiveEntry mem = builder.buildEntry();
               // The entry is written before it is shown. It joins the unfiltered list even when
               // the filter hides it, and contains() keeps it from being added twice.
               mem.write();

               if (this.filter == null) {
                  ((ArchiveTableModel)entryTable.getModel()).insertRow(mem);
               }
               else {
                  try {
                     if (this.matchesFilter(mem)) {
                        ((ArchiveTableModel)entryTable.getModel()).insertRow(mem);
                     }
                  }
                  catch (Exception e) {
                     log.error("Importing entry {}", mem.entryId, e);
                  }
               }
               // Uses `ArchiveEntry`'s `equals`, so an entry already in the unfiltered list is not
               // added again.
               if (!this.entries.contains(mem)) {
                  this.entries.add(mem);
               }
               
               // The count counts the folder as soon as the entry has been written, whether or not
               // the active filter shows it.
               updateCountLabel();
               iImported++;
            }
            catch (Throwable t) {
               log.error("Importing folder {}", folder.getName(), t);
            }
         }
         zipDir.delete();
      }
      catch (Throwable t) {
         // Rethrows the original throwable unwrapped, so `importArchive` reports its own message
         // even for checked exceptions.
         throw sneakyThrow(t);
      }

      return iImported;
   }

   private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
      // The separator is appended so that a sibling with the same prefix does not match: with base
      // "/tmp/123", "/tmp/1234/x" does not start with "/tmp/123/". The base folder itself does not
      // count as inside.
      String basePath = baseDir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(basePath);
   }

   private static void disableKeys(JTable table, int... keys) {
      // This input map holds the table's own Enter binding, so a keystroke put here replaces it.
      InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      for (int key : keys) {
         KeyStroke enter = KeyStroke.getKeyStroke(key, 0);
         String actionName = "dummy-table-action";
         inputMap.put(enter, actionName);
      }
   }
   
   private void showDetails() {
      // Does nothing when no valid row is selected. Otherwise the dialog shows the selected model
      // row, because there is no row sorter.
      int row = this.entryTable.getSelectedRow();
      if (row < 0 || row >= this.entryTable.getModel().getRowCount()) {
         return;
      }
      
      ArchiveEntry memt = ((ArchiveTableModel)entryTable.getModel()).rowAt(row);
      this.detailsDialog.showEntry(memt);
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // At the call site `T` is inferred as `RuntimeException`, so the compiler asks for no
      // `throws` clause while the original throwable is thrown unchanged. The return type only
      // lets callers write "throw sneakyThrow(t)", since the method never returns.
      throw (T) thrown;
   }

   /**
    * Wrapper for creating entry from xml manifest etc.
    */
   class EntryBuilder {

      /**
       * Attachment bytes keyed by file name. A second file with the same name replaces the first.
       */
      HashMap<String, byte[]> attachments = new HashMap<String, byte[]>();

      /**
       * Must be set before `buildEntry`, because `readManifestProperties` parses these bytes.
       */
      byte[] manifestBytes;

      void setManifest(byte[] bytes) {
         this.manifestBytes = bytes;
      }

      void addAttachment(String fileName, byte[] data) {
         this.attachments.put(fileName, data);
      }

      ArchiveEntry buildEntry() throws XmlException {
         Properties properties = readManifestProperties();
         String fileName = properties.getProperty("filename");
         String invoiceNo = properties.getProperty("invoiceNo");
         // When the invoice number has '_' after its first character, the file name is rebuilt.
         // The extension is cut off, and '.' plus the invoice text after the first '_' is inserted
         // before the last '_' segment. For "doc_1.pdf" and "A_7": s = "doc_1", pos = 3, giving
         // "doc.7_1". A name without '.' makes `substring` throw and fails the folder.
         if (invoiceNo.indexOf('_') > 0) {
            String s = fileName.substring(0, fileName.lastIndexOf('.'));
            int pos = s.lastIndexOf('_');
            fileName = s.substring(0, pos) + '.' + invoiceNo.substring(invoiceNo.indexOf('_') + 1) + s.substring(pos);
         }

         // The entry gets the manifest name derived from the file name, with no folder part.
         // "doc.7_1" becomes "doc.7_1.manifest".
         ArchiveEntry entry = new ArchiveEntry(service, new File(manifestName(fileName)));
         // The entry receives this builder's own map of attachments.
         entry.fileContents = this.attachments;
         entry.loadProperties(properties);
         return entry;
      }

      private String manifestName(String fileName) {
         String resultName;
         // Replaces ".ps" or ".pdf" with ".manifest" and appends ".manifest" to any other name:
         // "inv.pdf" gives "inv.manifest", and "inv.txt" gives "inv.txt.manifest".
         if (fileName.endsWith(".ps")) {
            resultName = fileName.substring(0, fileName.length() - 3) + ".manifest";
         }
         else if (fileName.endsWith(".pdf")) {
            resultName = fileName.substring(0, fileName.length() - 4) + ".manifest";
         }
         else {
            resultName = fileName + ".manifest";
         }
         return resultName;
      }

      /**
       * Reads the manifest XML into properties.
       */
      private Properties readManifestProperties() throws XmlException {
         Properties props = new Properties();
         // Every value is read from the `Document` child of the parsed root. Leaf lookups are
         // null-checked and default to the empty string, while container lookups are used without
         // a null check.
         XmlElement docElem = XmlReader.parseStream(ElementFactory.NODE_FACTORY, new ByteArrayInputStream(manifestBytes)).findChild("Document");

         String invoiceNo = "";
         XmlElement eDocId = docElem
                            .findChild("DocumentID");
         if (eDocId != null) {
            invoiceNo = eDocId.getValueOrEmpty();
         }
         // The XML name and the property key differ in several places: `DocumentID` is stored as
         // "invoiceNo", `SentDate` as "UploadTime" and `GatewayReceived` as "RecvByGw".
         props.setProperty("invoiceNo", invoiceNo);

         XmlElement stElem = docElem.findChild("Status");
         String status = "";
         XmlElement eStatusId = stElem
                            .findChild("StatusID");
         if (eStatusId != null) {
            status = eStatusId.getValueOrEmpty();
         }
         props.setProperty("Status", status);

         String lastUpdate = "";
         XmlElement eLastUpdate = stElem
                               .findChild("LastUpdate");
         if (eLastUpdate != null) {
            lastUpdate = eLastUpdate.getValueOrEmpty();
         }
         props.setProperty("LastUpdate", lastUpdate);

         String recvByGw = "";
         XmlElement eRecvByGw = stElem
                           .findChild("GatewayReceived");
         if (eRecvByGw != null) {
            recvByGw = eRecvByGw.getValueOrEmpty();
         }
         props.setProperty("RecvByGw", recvByGw);

         String gwFinished = "";
         XmlElement eGwFinished = stElem
                             .findChild("GatewayFinished");
         if (eGwFinished != null) {
            gwFinished = eGwFinished.getValueOrEmpty();
         }
         props.setProperty("GwFinished", gwFinished);

         String downloadDate = "";
         XmlElement eDownloadDate = stElem
                               .findChild("DownloadDate");
         if (eDownloadDate != null) {
            downloadDate = eDownloadDate.getValueOrEmpty();
         }
         props.setProperty("DownloadDate", downloadDate);

         String uploadTime = "";
         XmlElement eUploadTime = stElem
                               .findChild("SentDate");
         if (eUploadTime != null) {
            uploadTime = eUploadTime.getValueOrEmpty();
         }
         props.setProperty("UploadTime", uploadTime);

         XmlElement smryElem = docElem.findChild("Summary");

         String textInvoiceNo = "";
         XmlElement eTextInvoiceNo = smryElem
                                .findChild("DocumentNumber");
         if (eTextInvoiceNo != null) {
            textInvoiceNo = eTextInvoiceNo.getValueOrEmpty();
         }
         props.setProperty("TextInvoiceNo", textInvoiceNo);

         String textDocDate = "";
         XmlElement eTextDocDate = smryElem
                               .findChild("DocumentDate");
         if (eTextDocDate != null) {
            textDocDate = eTextDocDate.getValueOrEmpty();
         }
         props.setProperty("TextDocDate", textDocDate);

         String docType = "";
         XmlElement eDocType = smryElem
                            .findChild("DocumentType");
         if (eDocType != null) {
            docType = eDocType.getValueOrEmpty();
         }
         props.setProperty("DocType", docType);

         String summaryTotal = "";
         XmlElement eSummaryTotal = smryElem
                               .findChild("Total");
         if (eSummaryTotal != null) {
            summaryTotal = eSummaryTotal.getValueOrEmpty();
         }
         props.setProperty("SummaryTotal", summaryTotal);

         String summarySubTotal = "";
         XmlElement eSummarySubTotal = smryElem
                                  .findChild("SubTotal");
         if (eSummarySubTotal != null) {
            summarySubTotal = eSummarySubTotal.getValueOrEmpty();
         }
         props.setProperty("SummarySubTotal", summarySubTotal);

         XmlElement taxContainer = smryElem
                             .findChild("Taxes");
         
         int taxCount = 0;
         
         // Every child of `Taxes` is numbered from 0 whatever its name, giving keys such as
         // "Tax0.TaxAmount", "Tax0.TaxPercent" and "Tax0.TaxableAmt". The last one differs from
         // the element name `TaxableAmount`.
         for (Iterator<?> tix = taxContainer.getChildren().iterator(); tix.hasNext();) {
            XmlElement eTax = (XmlElement)tix.next();
             
            String taxAmount = "";
            
            XmlElement eTaxAmount = eTax
                               .findChild("TaxAmount");
            if (eTaxAmount != null) {
               taxAmount = eTaxAmount.getValueOrEmpty();
            }
            
            props.setProperty("Tax" + taxCount + ".TaxAmount", taxAmount);

            String percent = "";
            
            XmlElement ePrcnt = eTax
                           .findChild("TaxPercent");
            if (ePrcnt != null) {
               percent = ePrcnt.getValueOrEmpty();
            }
            
            props.setProperty("Tax" + taxCount + ".TaxPercent", percent);

            String taxableAmount = "";
            
            XmlElement eTaxableAmount = eTax
                               .findChild("TaxableAmount");
            if (eTaxableAmount != null) {
               taxableAmount = eTaxableAmount.getValueOrEmpty();
            }
            
            props.setProperty("Tax" + taxCount + ".TaxableAmt", taxableAmount);

            taxCount++;
         }

         XmlElement receiverElem = docElem.findChild("Receiver");

         String receiverId = "";
         XmlElement eReceiverId = receiverElem.findChild("ID");
         if (eReceiverId != null) {
            receiverId = eReceiverId.getValueOrEmpty();
         }
         props.setProperty("ReceiverId", receiverId);


         XmlElement senderElem = docElem.findChild("Sender");

         String senderId = "";
         XmlElement eSenderId = senderElem.findChild("ID");
         if (eSenderId != null) {
            senderId = eSenderId.getValueOrEmpty();
         }
         // The key here starts lower-case ("senderID"), while the receiver's key above is
         // "ReceiverId".
         props.setProperty("senderID", senderId);

         XmlElement internalElem = docElem.findChild("Internal");

         String gwId = "";
         XmlElement eGwId = internalElem.findChild("GatewayID");
         if (eGwId != null) {
            gwId = eGwId.getValueOrEmpty();
         }
         props.setProperty("gwId", gwId);

         String fileName = "";
         XmlElement eFilename = internalElem.findChild("FileName");
         if (eFilename != null) {
            fileName = eFilename.getValueOrEmpty();
         }
         props.setProperty("filename", fileName);
         // The file name is also stored under a key for its type: ".ps" under "ps", ".pdf" under
         // "pdf", and any other name, including an empty one, under "txt".
         if (fileName.endsWith(".ps")) {
            props.setProperty("ps", fileName);
         }
         else if (fileName.endsWith(".pdf")) {
            props.setProperty("pdf", fileName);
         }
         else {
            props.setProperty("txt", fileName);
         }

         return props;
      }
   }
}
