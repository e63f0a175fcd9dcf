/*
 * Shows the archived document entries of an ArchiveSource in a Swing table and lets the user
 * filter, inspect, delete, resend, export and import them, and run a two-step status exchange.
 * loadEntries keeps the full list in entries, while applyFilter and displayEntries put a sorted,
 * possibly filtered copy into tableModel; delete, export-with-delete and import update both lists
 * so a later filter sees the same set. The status exchange has three stages. requestStatusUpdate
 * groups pending entries and sends them on a worker thread, startCountdown enables the download
 * action after a delay, and requestDownload fetches the results and re-enables upload.
 * createMenuBar must run before the first selection change, because it creates the actions that
 * onSelectionChanged and the status stages use.
 */
package com.zalrorel.message;

import com.app.ui.UiUtils;
import com.v2.ui.progress.ProgressDialog;
import com.v2.ui.progress.ProgressTask;
import com.v2.util.FileUtils;
import com.zalrorel.message.export.ExcelExporter;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.viperclients.common.util.IoUtils;
import com.zalrorel.viperclients.common.util.UserPrefs;
import com.zalrorel.xml.ElementFactory;
import com.zalrorel.xml.XmlNode;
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
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

// ---------------------------------------------------------------------------
public class DlgArchive extends JPanel
{
   // ---------------------------------------------------------------------------
   /*
   ------------------------------------------------------------------------------
   ---------------------------    M   e   m   b   e   r   s    -------------------
   ------------------------------------------------------------------------------
   */

   static ResourceBundle messageBundle =
                           ResourceBundle.getBundle( "com.zalrorel.message.MessageRes", Message.locale );

   TaxTableModel props = new TaxTableModel( new Properties() );

   // Set once status requests have been sent; reset after download.
   static boolean statusSent = false;

   // display zoom steps for window view
   final static public float[] ZOOM_LEVELS = new float[]{ 25.0f/100, 50.0f/100,
                                                          75.0f/100, 100/100f,
                                                         150.0f/100, 200f/100,
                                                         300.0f/100 };
   // labels for displaying in combo boxies
   final String[] zoomLabels = new String[]{ "  25% ", "  50% ", "  75% ",
                                             "  100% ", "  150% ", "  200% ",
                                             "  300% " };

   /**
    * The panels nest as topPanel, middlePanel, innerPanel, tablePanel, tableScroll and then the
    * table, each with its own BorderLayout; initLayout wires them together in that order.
    */
   JPanel topPanel = new JPanel();
   BorderLayout topLayout = new BorderLayout();
   JPanel middlePanel = new JPanel();
   BorderLayout middleLayout = new BorderLayout();
   JPanel innerPanel = new JPanel();
   BorderLayout innerLayout = new BorderLayout();
   JPanel tablePanel = new JPanel();
   BorderLayout tableLayout = new BorderLayout();
   Border bevelBorder;
   JScrollPane tableScroll = new JScrollPane();
   JTable table = new JTable();

   /**
    * initLayout installs this model on the table, so every cast of table.getModel() to
    * MessageTableModel elsewhere in the panel refers to this same instance.
    */
   MessageTableModel tableModel = new MessageTableModel();

   /**
    * Built over tableModel, the same model the table shows; exportToXls passes it only the target
    * file.
    */
   private final ExcelExporter exporter = new ExcelExporter( tableModel );

   Border etchedBorder;
   TitledBorder generalBorder;
   Border detailsEtchedBorder;
   TitledBorder detailsBorder;
   // Progress dialog
   JDialog progressDialog = null;
   /**
    * Shared label of the progress dialog: each stage sets its text before showing the dialog, and
    * sendStatusRequests also passes it to archiveSource.loadArchives together with the dialog.
    */
   JLabel progressLabel = new JLabel();
   /**
    * Cleared when a status or download request starts and set by the worker thread when the
    * request ends; the queued show step and the dialog's focus listener read it so the dialog does
    * not stay up after the work has finished.
    */
   boolean requestDone = false;

   TaxTableModel emptyProps = new TaxTableModel();

   /**
    * Stays null until loadEntries runs; resend, refresh, status upload, download and import all
    * call into it, so they need a prior loadEntries.
    */
   ArchiveSource archiveSource = null;

   /**
    * All three actions are created in createMenuBar and stay null until it runs;
    * onSelectionChanged and the status stages dereference them.
    */
   Action uploadAction;
   Action downloadAction;
   Action resendAction;

   /**
    * Built in the constructor with the host window as owner, and disposed in
    * saveColumnWidthsAndClose.
    */
   ArchiveEntryInfoDialog detailsWindow;
   WindowHost host;

   JLabel statusLabel;

   /**
    * Holds the receiver IDs of the loaded entries, not document numbers. It is rebuilt on each
    * loadEntries and given to the filter dialog as its receiver choices.
    */
   private HashSet<String> documentIds;

   /**
    * The full, unfiltered list, whereas the table may show only a subset. Row deletion, export
    * with delete and import all change this list as well as the table model.
    */
   private List<ArchiveEntry> entries; // entries loaded last time
   /**
    * Null means no filter is in force. Only applyFilter sets it, and only when at least one
    * criterion flag is on; matchesFilter relies on it being non-null.
    */
   private ArchiveFilter activeFilter;
   private FilterDialog filterDialog;
   private JTextField documentNoField;

   /**
    * Maps each gateway id to the sender keys that the last status request covered;
    * sendStatusRequests rebuilds it on every send.
    */
   HashMap<String, HashSet<String>> statusKeys;

   // Default time to wait for status before enabling download(second)
   private static final int DEFAULT_STATUS_WAIT = 20;


   Border compoundBorder;
   //--------------------------------------------------------------------------
   /*
   ------------------------------------------------------------------------------
   ---------------------------   C   o   n   s   t   r   u   c   t   o   r   -------------
   ------------------------------------------------------------------------------
   */

   //--------------------------------------------------------------------------
   public DlgArchive( WindowHost host )
   //--------------------------------------------------------------------------
   {
      // The host supplies the owner window for every dialog this panel opens and handles the Exit
      // menu item.
      this.host = host;

      // A failure in layout or progress-dialog setup is only printed, so construction goes on and
      // the listeners below are still attached.
      try
      {
         initLayout();

         createProgressDialog( host.getWindow());
      }
      catch ( Exception e )
      {
         e.printStackTrace();
      }

      // Enter is bound to an action name in the table's input map; opening the details for Enter
      // is done by the keyReleased listener added below.
      disableTableKeys( table, KeyEvent.VK_ENTER );

      JTableHeader jtab = table.getTableHeader();
      // With reordering off, view column order stays equal to model order, which loadColumnWidths
      // and saveColumnWidthsAndClose rely on when they match widths to columns by position.
      jtab.setReorderingAllowed( false );
      jtab.addMouseListener( new MouseAdapter()
                               {
                                  // The sort state belongs to this listener and starts at column
                                  // 0, ascending. A first click on column 0 therefore sorts it
                                  // descending, while a first click on any other column sorts that
                                  // column ascending.
                                  int   sortColumn  = 0;
                                  boolean ascending = true;

                                  public void mouseClicked( MouseEvent e )
                                  {
                                     int modelIndex = -1;
                                     TableColumnModel tcm = table.getColumnModel();
                                     // Turns the clicked x position into a view column and then
                                     // into its model index, so the model sorts by its own column
                                     // numbering.
                                     modelIndex = tcm.getColumn( tcm.getColumnIndexAtX( e.getX() ) ).getModelIndex();


                                     if ( modelIndex < 0 )
                                        return;
                                     // Clicking the same column again toggles the direction. A new
                                     // column keeps the current direction: clicking column 3, then
                                     // 3 again, then 1 sorts column 1 descending.
                                     if ( sortColumn == modelIndex )
                                        ascending = !ascending;
                                     else
                                        sortColumn = modelIndex;
                                     tableModel.sort( sortColumn, ascending );
                                  }
                               });

      table.addMouseListener( new MouseAdapter()
                                {
                                   public void mouseClicked( MouseEvent e )
                                   {
                                      // A double click opens the details of the selected row; the
                                      // first click of the pair has already selected it.
                                      if ( e.getClickCount() == 2 )
                                      {
                                         showDetails();
                                      }
                                   }
                                } );

      table.addKeyListener( new KeyAdapter()
                              {
                                 public void keyReleased( KeyEvent e )
                                 {
                                    // Only a single selected row opens the details, and the check
                                    // is on key release.
                                    if ( e.getKeyCode() == KeyEvent.VK_ENTER &&
                                         table.getSelectedRowCount() == 1 )
                                    {
                                       showDetails();
                                    }
                                 }
                              } );

      table.getColumnModel().getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
      {
         public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
         {
            try
            {
               // The view row is passed straight to the model as a row index; sorting happens
               // inside the model, not through a row sorter, so the two match. A failing icon
               // lookup is ignored and the cell is still rendered.
               setIcon( ((MessageTableModel)DlgArchive.this.table.getModel()).getStatusIcon(row) );
            }
            catch( Exception e )
            {

            }
            // The superclass call sets the text, colors and border after the icon, and returns
            // this same label component.
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            return this;
         }
      });


      // The host window may be either a frame or a dialog
      if( host.getWindow() instanceof Frame ){
    	  // The owner must be either a Frame or a Dialog; any other Window type makes the Dialog
    	  // cast throw.
    	  detailsWindow = new ArchiveEntryInfoDialog((Frame)host.getWindow());
      }else{
    	  detailsWindow = new ArchiveEntryInfoDialog((Dialog)host.getWindow());
      }

   }


   //--------------------------------------------------------------------------
   public JMenuBar createMenuBar()
   //--------------------------------------------------------------------------
   {
      JMenuBar menuBar = new JMenuBar();
      // The mnemonic is the first character of the resource string, so an empty string would make
      // charAt throw.
      JMenu fileMenu = new JMenu( messageBundle.getString( "DlgArchive_FileMenu" ) );
      fileMenu.setMnemonic( messageBundle.getString( "DlgArchive_FileMenu_Mnemonic" ).charAt( 0 ) );

      JMenuItem deleteItem = new JMenuItem( new AbstractAction( messageBundle.getString("Delete_entry" ) )
                                {
                                   public void actionPerformed( ActionEvent e )
                                   {
                                      try {
	                                      // Returns quietly when nothing is selected or when the
	                                      // selection lies past the end of the model.
	                                      int row = table.getSelectedRow();
	                                      if ( row < 0 )
	                                      {
	                                         return;
	                                      }
	                                      if ( row >= table.getModel().getRowCount() )
	                                      {
	                                         return;
	                                      }

	                                      // clear the selection before removing the row
	                                      table.getSelectionModel().removeSelectionInterval( 0, table.getModel().getRowCount() );

	                                      // The entry is fetched before the row is removed,
	                                      // because removeRowAt shifts the later rows up.
	                                      ArchiveEntry entry = ( (MessageTableModel)table.getModel() ).getRow( row );

	                                      // Deletes the stored entry first; if that throws a
	                                      // RuntimeException the row stays in the table and the
	                                      // error message is shown.
	                                      entry.delete();

	                                      ( (MessageTableModel)table.getModel() ).removeRowAt( row );
	                                      // Selects the first remaining row, which fires
	                                      // onSelectionChanged and sets the resend state for that
	                                      // row.
	                                      if ( table.getModel().getRowCount() > 0 )
	                                      {
	                                         table.getSelectionModel().addSelectionInterval( 0, 0 );
	                                      }

	                                      updateStatusLabel();

	                                      // entries is trimmed as well, so the entry does not return with a later filter.
	                                      {
	                                         entries.remove( entry );
	                                      }
                                      } catch (RuntimeException ex)
                                      {
                                    	  // Any RuntimeException from the steps above, including a
                                    	  // null entries list, ends up in this error dialog.
                                    	  JOptionPane.showMessageDialog( DlgArchive.this, ex.getMessage(),messageBundle.getString("Error"), JOptionPane.ERROR_MESSAGE );
                                      }

                                   }
                                });

      JMenuItem exportArchiveItem = new JMenuItem( new AbstractAction( messageBundle.getString("Export" ) )
                              {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                    exportArchive();
                                 }
                              });

      JMenuItem importArchiveItem = new JMenuItem( new AbstractAction( messageBundle.getString("Import" ) )
                              {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                    importArchive();
                                 }
                              });

      JMenuItem exportXls = new JMenuItem( new AbstractAction( messageBundle.getString("ExportToXLS" ) )
                                           {
                                              public void actionPerformed( ActionEvent e )
                                              {
                                                 exportToXls();
                                              }
                                           } );

      JMenuItem exitItem = new JMenuItem( new AbstractAction(messageBundle.getString( "DlgArchive_Exit_menu") )
                              {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                    host.show();
                                 }
                              });
      fileMenu.add( deleteItem );
      fileMenu.add( exportArchiveItem );
      fileMenu.add( importArchiveItem );
      fileMenu.addSeparator();
      fileMenu.add( exitItem );

      JMenu viewMenu = new JMenu( messageBundle.getString("DlgArchive_ViewMenu") );

      viewMenu.setMnemonic( messageBundle.getString("DlgArchive_ViewMenu_Mnemonic" ).charAt( 0 ));

      JMenuItem statusItem = new JMenuItem( new AbstractAction(messageBundle.getString("DlgArchive_Viewdetails_menu" ) )
                              {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                    showDetails();
                                 }
                              });
      viewMenu.add( statusItem );

      viewMenu.add(new JMenuItem(new AbstractAction( messageBundle.getString("label_Filter")+"..." )
       {
          public void actionPerformed( ActionEvent e )
          {
             // The filter dialog is created once, on first use. Its receiver choices come from
             // documentIds at that moment, and loadEntries refreshes them later.
             if ( filterDialog == null )
             {
                filterDialog = FilterDialog.create( host.getWindow() );
                filterDialog.setReceiverOptions( documentIds );

                Point loc = host.getWindow().getLocation();
                Dimension parentSize = host.getWindow().getSize();
                Dimension dialogSize = filterDialog.getSize();
                // Centers the dialog over the host: for a parent at (100,100) of size 800x600 and
                // a dialog of 400x300, it lands at (300,250).
                filterDialog.setLocation(
                   loc.x + ( parentSize.width - dialogSize.width ) / 2,
                   loc.y + ( parentSize.height - dialogSize.height ) / 2 );
             }

            // A null result means the user cancelled, so the current filter and table stay
            // unchanged.
            ArchiveFilter result = filterDialog.showAndGetFilter();
            if(  result != null )
            {
               try
               {
                  applyFilter( result );
               }
               catch ( Exception ex )
               {
                  // If applying the filter fails, the filter is dropped and the full entries list
                  // is shown, so the table never stays half-filtered.
                  JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Error_displaying_filter"),
                                                 messageBundle.getString("label_Filter"),
                                                 JOptionPane.ERROR_MESSAGE );
                  activeFilter = null;
                  displayEntries( entries );
               }
            }
          }
       }));


       JMenu toolsMenu = new JMenu( messageBundle.getString("DlgArchive_ToolsMenu") );
       toolsMenu.setMnemonic( messageBundle.getString("DlgArchive_ToolsMenu_Mnemonic" ).charAt( 0 ));

       uploadAction = new AbstractAction( messageBundle.getString("Upload_request") )
               {
                  public void actionPerformed( ActionEvent e )
                  {
                     // Starts the first stage of the status exchange; the worker thread disables
                     // this action once the requests have been sent.
                     requestStatusUpdate( e );
                  }
               };

       JMenuItem uploadRequest = new JMenuItem( uploadAction  );
       downloadAction = new AbstractAction( messageBundle.getString("Download_request") )
               {
                  public void actionPerformed( ActionEvent e )
                  {
                     requestDownload( e );
                  }
               };
               // Download starts disabled; only the countdown started after a status upload
               // enables it.
               downloadAction.setEnabled( false );
       JMenuItem downloadRequest = new JMenuItem( downloadAction );

       resendAction = new AbstractAction( messageBundle.getString("Resend") )
               {
                  public void actionPerformed( ActionEvent e )
                  {
                     // Resend works only on a valid single selection; onSelectionChanged enables
                     // it only for entries that meet its status test.
                     int row = table.getSelectedRow();
                     if ( row < 0 || row >= table.getModel().getRowCount() )
                        return;
                     MessageTableModel model = ( (MessageTableModel)table.getModel() );
                     ArchiveEntry entry = model.getRow( row );
                     try {
                        // After resendArchive the row is refreshed so its changed status shows.
                        // Throwable is caught, so Errors from the source also end in the message
                        // dialog.
                        archiveSource.resendArchive( entry );
                        model.fireRowUpdated( row );
                     } catch ( Throwable eRefresh) {
                        eRefresh.printStackTrace( System.out );
                        JOptionPane.showMessageDialog( DlgArchive.this, eRefresh.getMessage(),
                              messageBundle.getString("Resend_Failed"), JOptionPane.ERROR_MESSAGE  );
                     }
                  }
               };
       // Resend starts disabled; onSelectionChanged enables it per selected row.
       resendAction.setEnabled( false );
       JMenuItem resendMenuItem = new JMenuItem( resendAction );

       JMenuItem refreshRequest = new JMenuItem( new AbstractAction( messageBundle.getString("Refresh") )
               {
                  public void actionPerformed( ActionEvent e )
                  {
                     try
                     {
                        // Reloads from the current source and reapplies any active filter. Before
                        // the first loadEntries, archiveSource is null and the failure is shown as
                        // an error.
                        loadEntries( archiveSource );
                     }catch(RuntimeException ex){
                        JOptionPane.showMessageDialog( DlgArchive.this, ex.getMessage(), messageBundle.getString("Error"), JOptionPane.ERROR_MESSAGE );
                     }
                  }
               });

       toolsMenu.add( uploadRequest );
       toolsMenu.add( downloadRequest );
       toolsMenu.add( resendMenuItem );
       toolsMenu.addSeparator();
       toolsMenu.add( exportXls );
       toolsMenu.addSeparator();
       toolsMenu.add( refreshRequest );

      menuBar.add( fileMenu );
      menuBar.add( viewMenu );
      menuBar.add( toolsMenu );

      return menuBar;
   }


   public void loadColumnWidths()
   {
      // The stored value is a colon-separated list of pixel widths, such as "120:80:200:", written
      // by saveColumnWidthsAndClose.
      String colsW = UserPrefs.getInstance( "Message" ).getString( "DlgArchiveColsSizes" );
      DefaultTableColumnModel cm = (DefaultTableColumnModel)table.getColumnModel();
      StringTokenizer st = new StringTokenizer( colsW, ":" );
      for( int i = 0; i < cm.getColumnCount(); i++ )
         try
         {
            TableColumn tc = cm.getColumn(i);
            // Column i takes the i-th token. A missing or non-numeric token throws, that column
            // keeps its default width, and the loop goes on to the next column.
            tc.setPreferredWidth( Integer.parseInt( st.nextToken() ) );
         }catch(Exception e){}
   }

   public void saveColumnWidthsAndClose()
   {
      try
      {
         UserPrefs ini = UserPrefs.getInstance( "Message" );

         // Reordering is kept off so that the widths are written in model-column order.
         table.getTableHeader().setReorderingAllowed( false );
         DefaultTableColumnModel cm = (DefaultTableColumnModel) table.getColumnModel();
         TableColumn tc = null;

         String listColsW = "";

         for( int i = 0; i < cm.getColumnCount(); i++ )
         {
           tc = cm.getColumn(i);
           // Each width is followed by a colon, so widths 120 and 80 give "120:80:";
           // StringTokenizer skips the trailing empty part when the value is read back.
           listColsW += tc.getWidth() + ":";
         }

         System.out.println(listColsW);
         // sync writes the preferences out; any failure here is swallowed so the close can still
         // finish.
         ini.putString( "DlgArchiveColsSizes", listColsW );
         ini.sync();
      } catch( Exception e )
      {
      }

      // Runs even if saving the widths failed, so the details window always saves its own settings
      // and is disposed.
      detailsWindow.saveSettings();
      detailsWindow.dispose();
   }

   //--------------------------------------------------------------------------
   private void createProgressDialog( Window window )
   //--------------------------------------------------------------------------
   {
      // The dialog takes the host window as owner: Frame or Dialog, with any other Window failing
      // the Dialog cast.
      if( window instanceof Frame )
         progressDialog = new JDialog( (Frame)window );
      else
         progressDialog = new JDialog( (Dialog)window );

      // Undecorated and modal. setVisible(true) on the event thread therefore blocks until the
      // dialog is hidden, which is why the callers show it from a separately queued runnable.
      progressDialog.setUndecorated( true );
      progressDialog.setModal( true );

      JPanel panel = new JPanel( new BorderLayout() );
      panel.setBorder( BorderFactory.createEtchedBorder() );
      // The long placeholder text sets the label's width when pack runs, so later, shorter
      // messages fit without resizing the dialog.
      progressLabel.setText("--------------------------------------------------------------");
      panel.add( BorderLayout.NORTH, progressLabel );

      final JProgressBar pBar = new JProgressBar();
      pBar.setIndeterminate( true );
      panel.add( BorderLayout.CENTER, pBar );
      progressDialog.getContentPane().add( BorderLayout.CENTER, panel );

      progressDialog.pack();
      // Center the progress dialog
      Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers on the screen, for example at ((1920-400)/2, (1080-60)/2) = (760, 510) for a
      // 400x60 dialog on a 1920x1080 screen.
      progressDialog.setLocation( ( s.width - progressDialog.getWidth() ) / 2, ( s.height - progressDialog.getHeight() ) / 2 );

   progressDialog.addWindowFocusListener( new WindowFocusListener()
      {

         public void windowLostFocus( WindowEvent e )
         {}
         public void windowGainedFocus( WindowEvent e )
         {
            // If the worker finished between the check in the show step and the dialog appearing,
            // the dialog hides itself as soon as it gains focus.
            if( requestDone )
               progressDialog.setVisible( false );
         }
      } );
   }

   // --------------------------------------------------------------------------
      private void initLayout()
   //--------------------------------------------------------------------------
   {
      bevelBorder = BorderFactory.createBevelBorder( BevelBorder.RAISED,
                                           Color.white,
                                           Color.white,
                                           new Color( 99, 99, 99 ),
                                           new Color( 142, 142, 142 ));
      etchedBorder = BorderFactory.createEtchedBorder( Color.white, new Color( 142, 142, 142 ));
      generalBorder = new TitledBorder( BorderFactory.createEtchedBorder( Color.white, new Color( 142, 142, 142 )), "General" );
      detailsEtchedBorder = BorderFactory.createEtchedBorder( Color.white, new Color( 142, 142, 142 ));
      detailsBorder = new TitledBorder( detailsEtchedBorder, messageBundle.getString("Details") );

      compoundBorder = BorderFactory.createCompoundBorder( BorderFactory.createEtchedBorder( Color.white, new Color( 142, 142, 142 )), BorderFactory.createEmptyBorder( 1, 1, 1, 1));
      topPanel.setLayout( topLayout );
      middlePanel.setLayout( middleLayout );
      innerPanel.setLayout( innerLayout );
      tablePanel.setLayout( tableLayout );


      // Every committed selection change goes to onSelectionChanged, which updates the resend
      // action and completes the selected entry.
      table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
      {
         public void valueChanged( ListSelectionEvent e )
         {
            onSelectionChanged( e );
         }
      } );

      table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
      // From here on, the table's model is tableModel, which the casts to MessageTableModel
      // throughout the panel depend on.
      table.setModel( tableModel );

      tableScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
      tableScroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

      this.setLayout(new BorderLayout());
      // With no constraint, BorderLayout places topPanel in the center, between the search panel
      // (north) and the status panel (south).
      this.add(topPanel);

      topPanel.add( middlePanel, BorderLayout.CENTER );
      middlePanel.add( innerPanel, BorderLayout.CENTER );

      innerPanel.add( tablePanel, BorderLayout.CENTER );
      tablePanel.add( tableScroll, BorderLayout.CENTER );
      tableScroll.getViewport().add( table, null );

      // Single selection keeps getSelectedRow meaningful for delete, resend and the details view.
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      JPanel southPanel = new JPanel( new FlowLayout(FlowLayout.LEFT) );
      this.statusLabel = new JLabel();
      statusLabel.setHorizontalAlignment( JLabel.LEFT );
      southPanel.add(statusLabel);

      add(southPanel, BorderLayout.SOUTH);

      JPanel searchPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
      searchPanel.add( new JLabel( messageBundle.getString( "label_Document_NO" )) );
      documentNoField = new JTextField( 20 );

      // Every insertion or removal in the document-number box refilters the table at once, one
      // keystroke at a time.
      DocumentListener dl = new DocumentListener()
               {

                  // A plain text field raises only insert and remove events for typed text, so
                  // attribute changes are ignored.
                  public void changedUpdate( DocumentEvent e )
                  { }

                  public void insertUpdate( DocumentEvent e )
                  {
                     applyDocumentFilter();
                  }

                  public void removeUpdate( DocumentEvent e )
                  {
                     applyDocumentFilter();
                  }
               };
         documentNoField.getDocument().addDocumentListener( dl );

         searchPanel.add( documentNoField );

      add( searchPanel, BorderLayout.NORTH );

   }


   //--------------------------------------------------------------------------
   private void applyDocumentFilter()
   //--------------------------------------------------------------------------
   {
      // The document-number box reuses the enabled flag and title of ArchiveFilter
      // to mean "match this substring of the document number". Typing replaces any filter set from
      // the filter dialog. Clearing the box leaves all flags off, which removes the filter.
      ArchiveFilter filter = new ArchiveFilter();
      String text = documentNoField.getText();

      // Only a non-empty box turns the flag on; the substring test is case-sensitive, because
      // matching uses indexOf.
      if( !text.equals("") )
      {
        filter.setEnabled( true );
        filter.setTitle( text );
      }
      try
      {
         // With the box empty, no flag is set, so applyFilter shows all entries and clears
         // activeFilter.
         applyFilter( filter );
      }
      catch ( Exception ex )
      {
         ex.printStackTrace();
         JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Error_displaying_filter"),
                                        messageBundle.getString("label_Filter"),
                                        JOptionPane.ERROR_MESSAGE );
      }
   }


   //--------------------------------------------------------------------------
      public List<ArchiveEntry> getEntries()
   //--------------------------------------------------------------------------
   {
      // Returns the live field, so callers see later deletions and imports, and a change made
      // through the result changes this panel's list.
      return entries;
   }

   //--------------------------------------------------------------------------
      public void loadEntries( ArchiveSource srcArchive )
   //--------------------------------------------------------------------------
   {
      // Sets the source for all later operations; listEntries gives the full list, which becomes
      // the new unfiltered entries.
      archiveSource = srcArchive;
      entries = archiveSource.listEntries();
      documentIds = new HashSet<String>();

      // Collect the receiver IDs offered by the filter dialog
      try {

          // Collects receiver IDs for the filter dialog. Because the catch sits around the whole
          // loop, one failing entry stops the collection there and keeps the IDs gathered so far.
          for( ArchiveEntry curr: entries )
             documentIds.add( curr.getReceiverId() );

      }catch(Exception e){ e.printStackTrace(); }
      // A filter dialog that already exists gets the new receiver choices; if none exists yet, it
      // will pick them up when it is created.
      if( filterDialog != null )
         filterDialog.setReceiverOptions( documentIds );

      // A filter in force survives a reload by being reapplied to the new list.
      if ( activeFilter != null )
      {
         try
         {
            applyFilter( activeFilter );
         }
         catch ( Exception ex )
         {
            // If reapplying fails, the filter is dropped and everything is shown, matching the
            // error handling of the Filter menu item.
            ex.printStackTrace();
            activeFilter = null;
            displayEntries( entries );
         }
      }
      else
      {
         displayEntries( entries );
      }
   }

   //--------------------------------------------------------------------------
   private void displayEntries( List<ArchiveEntry> newEntries )
   //--------------------------------------------------------------------------
   {
      // Works on an array copy, so the caller's list, which may be entries itself, is never
      // reordered.
      ArchiveEntry[] entriesArray = new ArchiveEntry[newEntries.size()];
      newEntries.toArray( entriesArray );
      // Rows are put into MessageTableModel.ROW_ORDER before display; a later header click
      // re-sorts inside the model.
      Arrays.sort( entriesArray, MessageTableModel.ROW_ORDER );
      ArrayList<ArchiveEntry> arr = new ArrayList( Arrays.asList( entriesArray ) );
      tableModel.setRows( arr );
      if ( arr.size() > 0 )
      {
         // Selecting the first row fires onSelectionChanged, so resendAction must already exist;
         // that is why createMenuBar must run before entries are loaded.
         table.setRowSelectionInterval( 0, 0 );
      }

      updateStatusLabel();
   }

   //--------------------------------------------------------------------------
   private void updateStatusLabel()
   //--------------------------------------------------------------------------
   {
      // Counts the rows in the model, so with a filter it gives the number shown, not the number
      // loaded.
      String activeCount = "" + tableModel.size();
      String text;
      if ( activeFilter == null )
         text = MessageResources.format( "label_Entries_displayed_without_filter", activeCount );
      else
         text = MessageResources.format( "label_Entries_displayed_with_filter", activeCount );
      statusLabel.setText( text );
   }

   //--------------------------------------------------------------------------
   private boolean matchesFilter( ArchiveEntry entry )
   //--------------------------------------------------------------------------
   {
      // Uses the same id, date, receiver and document-number rules as applyFilter. It is called
      // only while activeFilter is set.
      if ( activeFilter.getArchived() &&
           (entry.entryId < activeFilter.getLimit() ||
           entry.entryId > activeFilter.getOffset() ))
         return false;
      // Keeps an entry whose date for the chosen label lies from fromDate to toDate inclusive; an
      // entry without that date fails. For 1 to 31 March, a date of 31 March passes and 1 April
      // does not.
      if ( activeFilter.getActive() )
      {
         Date dt = entry.getDateByLabel( activeFilter.getSenderId() );
         if ( dt == null ||
              activeFilter.getFromDate().compareTo( dt ) > 0 ||
              activeFilter.getToDate().compareTo( dt ) < 0 )
            return false;
      }
      // Keeps only entries whose receiver ID is a tag of the filter.
      if ( activeFilter.getConfirmed() && !activeFilter.containsTag( entry.getReceiverId() ) )
         return false;
      // A null document number fails; otherwise the title must occur anywhere in it, so a title of
      // "12" matches "INV-1203" but not "INV-13".
      if ( activeFilter.getEnabled() &&
           ( entry.getTextInvoiceNo() == null || entry.getTextInvoiceNo().indexOf( activeFilter.getTitle() ) == -1 ) )
         return false;
      return true;
   }

   //--------------------------------------------------------------------------
   private void applyFilter( ArchiveFilter filter )
   //--------------------------------------------------------------------------
   {
      List<ArchiveEntry> filtered;
      // With no criterion switched on, the filter has no effect: the full list is shown and
      // activeFilter becomes null, so the status label reads as unfiltered.
      if ( !filter.getArchived() && !filter.getActive() && !filter.getConfirmed() && !filter.getEnabled() )
      {
         // filter is uneffective
         filtered = entries;
         activeFilter = null;
      }
      else
      {
         // Filters a LinkedList copy and removes through the iterator, so entries keeps every
         // loaded row.
         filtered = new LinkedList<ArchiveEntry>( entries );
         if ( filter.getArchived() )
         {
            for ( Iterator<ArchiveEntry> it = filtered.iterator(); it.hasNext(); )
            {
               ArchiveEntry entry = it.next();
               // The range is inclusive, with getLimit as the low bound and getOffset as the high
               // bound: for 5 and 10, IDs 5 and 10 stay while 4 and 11 go.
               if ( ( entry.entryId < filter.getLimit() || entry.entryId > filter.getOffset() ) )
                  it.remove();
            }
         }

         if ( filter.getActive() )
         {
            for ( Iterator<ArchiveEntry> it = filtered.iterator(); it.hasNext(); )
            {
               ArchiveEntry entry = it.next();
               Date date = entry.getDateByLabel( filter.getSenderId() );
               // The same inclusive date test as in matchesFilter; an entry with no date for the
               // chosen label is removed.
               if ( date == null || filter.getFromDate().compareTo( date ) > 0 || filter.getToDate().compareTo( date ) < 0 )
                  it.remove();
            }
         }

         if ( filter.getConfirmed() )
         {
            for ( Iterator<ArchiveEntry> it = filtered.iterator(); it.hasNext(); )
            {
               ArchiveEntry entry = it.next();
               // Drops each entry whose receiver ID is not a tag of the filter.
               if ( !filter.containsTag( entry.getReceiverId() ) )
                  it.remove();
            }
         }

         if ( filter.getEnabled())
         {
            for ( Iterator<ArchiveEntry> it = filtered.iterator(); it.hasNext(); )
            {
               ArchiveEntry entry = it.next();

               // Case-sensitive substring test on the document number; entries without a number
               // are dropped.
               if( entry.getTextInvoiceNo() == null || entry.getTextInvoiceNo().indexOf( filter.getTitle() ) == -1 )
                  it.remove();
            }
         }

         // The filter is remembered only after all its steps ran without error, so a throwing
         // filter leaves the previous activeFilter in place for the caller to handle.
         activeFilter = filter;
      }
      // Sorts, shows and selects the first row even when the filtered list is empty, in which case
      // no row is selected.
      displayEntries( filtered );
   }

   //--------------------------------------------------------------------------
   private ArrayList<ArchiveEntry> selectEntries( ExportDialog.ExportOptions exportInfo )
   //--------------------------------------------------------------------------
   {
      ArrayList<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
      // Works on all loaded entries, not on the rows the table shows, so a filter in force does
      // not limit the export.
      int size = entries.size();

      for ( int i = 0; i < size; i++ )
      {
         ArchiveEntry entry = entries.get( i );
         boolean selected = true;
         // The ID range is inclusive, as in applyFilter: start 5 and end 10 keep IDs 5 through 10.
         if ( exportInfo.isIdEnabled() &&
              ( entry.entryId < exportInfo.getStartValue() ||
                entry.entryId > exportInfo.getEndValue() ) )
         {
            selected = false;
         }

         if ( selected && exportInfo.isDateEnabled() )
         {
            // Unlike the filter, both date bounds here are inclusive compared from the entry's
            // side; an entry without a date for the field is left out.
            Date dt = entry.getDateByLabel( exportInfo.getField() );

            if ( dt == null || dt.compareTo( exportInfo.getStartDate() ) < 0 ||
                               dt.compareTo( exportInfo.getEndDate() ) > 0 )
               selected = false;
         }

         if ( selected && exportInfo.isStatusEnabled() )
         {
            try
            {
               // The status text depends on the status code and on whether a download date is
               // present. Any exception, such as a null downloadDate, leaves the entry out of the
               // export.
               if( !exportInfo.containsStatus( MessageStatusLabels.statusText( String.valueOf( entry.status ), !entry.downloadDate.equals("") )))
                  selected = false;
            } catch( Exception e ){selected = false;}
         }

         if ( selected )
            result.add( entry );
      }

      return result;
   }

   //--------------------------------------------------------------------------
   void onSelectionChanged( ListSelectionEvent e )
   //--------------------------------------------------------------------------
   {
      // Ignores intermediate events while a selection is still changing; a null event, as sent by
      // requestDownload, is always processed.
      if ( e != null && e.getValueIsAdjusting() )
         return;

      // Resend is disabled first, so an empty or invalid selection, or a failing complete(),
      // leaves it off.
      resendAction.setEnabled( false );

      int row = table.getSelectedRow();
      if ( row < 0 || row >= table.getModel().getRowCount() )
      {
         return;
      }

      ArchiveEntry entry = ( (MessageTableModel)table.getModel() ).getRow( row );
      try
      {
         // complete() runs before the status is read; resend is then enabled only when the status
         // is -1.
         entry.complete();
         resendAction.setEnabled( entry.status == -1 );
      }
      catch ( Throwable ex )
      {
         ex.printStackTrace( System.out );
         JOptionPane.showMessageDialog( DlgArchive.this, ex.getMessage(), messageBundle.getString("Error"), JOptionPane.ERROR_MESSAGE );
      }
   }

   //--------------------------------------------------------------------------
   void requestStatusUpdate( ActionEvent e )
   //--------------------------------------------------------------------------
   {
      try{
         // Pending entries are grouped first by gateway id and then by sender key;
         // sendStatusRequests gets this nested map as a whole.
         HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> statusMap =
                                  new HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>>();

         // Make list of statuses that do not need status update
         Set<String> skipS = new HashSet<String>();
         // Entries whose status, as a decimal string, is in this set are not included in a status
         // request.
         skipS.add( "10" );
         skipS.add( "11" );
         skipS.add( "25" );
         skipS.add( "27" );
         skipS.add( "29" );
         skipS.add( "99" );

         Set<String> skipId = new HashSet<String>();
         skipId.add( "100010" );
         skipId.add( "100011" );
         skipId.add( "101010" );
         skipId.add( "101011" );
         skipId.add( "102010" );
         skipId.add( "102011" );
         skipId.add( "103010" );
         skipId.add( "103011" );
         skipId.add( "104010" );
         skipId.add( "104011" );
         skipId.add( "105010" );
         skipId.add( "105011" );
         skipId.add( "107010" );
         skipId.add( "107011" );
         skipId.add( "108010" );
         skipId.add( "108011" );
         skipId.add( "109010" );
         skipId.add( "109011" );
         skipId.add( "110010" );
         skipId.add( "110011" );
         skipId.add( "111010" );
         skipId.add( "111011" );
         skipId.add( "112010" );
         skipId.add( "112011" );
         skipId.add( "113010" );
         skipId.add( "113011" );

         // Counts the entries added to the map; zero means there is nothing to send.
         int needStatusUpdateCount = 0;
         ArchiveEntry curr;
         for( int i = 0; i < entries.size(); i++ )
         {
            curr = entries.get( i );
            try
            {
               System.err.println( "Looking at: " + curr.entryId + "=" + curr.status );
               // Skip entries whose status is in the skip list or that were already downloaded
               if ( !skipS.contains( String.valueOf( curr.status ) ) && curr.downloadDate.equals("") )
               {
                  // An entry is included only if its status is not in skipS and its download date
                  // is empty; a null download date throws, which is reported for that entry alone.
                  String gw = curr.gwId;
                  String prefix = curr.senderKey;

                  // Creates the gateway map and the sender-key list on first use, so each group
                  // holds at least one entry.
                  HashMap<String, ArrayList<ArchiveEntry>> map = statusMap.get(gw);
                  if( map == null )
                  {
                     map = new HashMap<String, ArrayList<ArchiveEntry>>();
                     statusMap.put(  gw, map  );
                  }

                  ArrayList<ArchiveEntry> list = map.get( prefix );
                  if( list == null )
                  {
                     list = new ArrayList<ArchiveEntry>();
                     map.put( prefix, list );
                  }
                  System.err.println( "Adding: " + curr.entryId + "=" + curr.status );
                  list.add( curr );
                  needStatusUpdateCount++;
               }
            }
            catch ( Exception ex )
            {
               ex.printStackTrace();
               // A failing entry is reported at once and the loop goes on, so several entries can
               // each show their own dialog.
               JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Error_processing_") + ex.getMessage(),
                                              messageBundle.getString("title_Status_request"),
                                              JOptionPane.ERROR_MESSAGE );
            }
         }

         // Return if status update is not needed
         if( needStatusUpdateCount == 0 ){
            // Tells the user that nothing is pending and returns before any thread or dialog is
            // started.
            JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Info_status_update_not_needed"),
                                messageBundle.getString("title_Status_request"),
                                JOptionPane.INFORMATION_MESSAGE );
            return;
         }

         try {
            // Everything runs from a queued runnable on the event thread: it clears requestDone,
            // queues the dialog display separately and starts the worker, so the modal dialog does
            // not block the worker's start.
            SwingUtilities.invokeLater( new Runnable(){
               public void run()
               {
                  requestDone = false;
                  SwingUtilities.invokeLater( new Runnable(){
                     public void run()
                     {
                        progressLabel.setText( messageBundle.getString("Sending_status") );
                        // Shows the modal dialog only if the worker has not already finished; if
                        // it finishes right after this check, the focus listener hides the dialog.
                        if( !requestDone )
                           progressDialog.setVisible( true );
                     }});
                  // The network work runs on its own thread so that the event thread stays free to
                  // paint the progress dialog.
                  new Thread( new Runnable(){
                     public void run()
                     {
                        Throwable exception = null;
                        try {
                           // Cleared before sending and set again by sendStatusRequests once
                           // loadArchives returns.
                           DlgArchive.statusSent = false;
                           DlgArchive.this.sendStatusRequests( statusMap );
                           // Upload stays disabled after a successful send until requestDownload
                           // with an empty description turns it back on.
                           uploadAction.setEnabled( false );
                           int statusWait = DEFAULT_STATUS_WAIT;
                           // The system property status.wait overrides the default of 20 seconds;
                           // a non-numeric value is ignored and the default stays.
                           String oper = System.getProperty( "status.wait" );
                           if( oper != null )
                           {
                              try{
                                 statusWait = Integer.parseInt( oper );
                              }catch(NumberFormatException e){}
                           }
                           // The countdown starts only after a successful send, since an exception
                           // skips this line.
                           startCountdown( statusWait );
                        } catch ( Throwable ee ) {
                           exception = ee;
                        }
                        // Set before the dialog is hidden, so a show that is still queued or a
                        // later focus event also leaves it hidden.
                        requestDone = true;
                        progressDialog.setVisible( false );

                        // ----------------- Deal with error ------
                        if(exception != null )
                        {
                           // Uses the cause's message when the exception itself has none; if both
                           // are null, the word null is shown after the prefix.
                           String msg = exception.getMessage();
                           if( msg == null && exception.getCause() != null )
                           {
                              msg = exception.getCause().getMessage();
                           }
                           JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Error_processing_") + msg,
                                                          messageBundle.getString("Status_refresh"), JOptionPane.ERROR_MESSAGE );
                        }
                     }
                  }).start();
               }});
         } catch( Throwable ee ){}
      }catch(RuntimeException ex){
         JOptionPane.showMessageDialog( DlgArchive.this, ex.getMessage(),
                                        messageBundle.getString("Error"),
                                        JOptionPane.ERROR_MESSAGE );
      }
   }

   private void startCountdown( int statusWait )
   {
      final String label = messageBundle.getString("Download_request");
      // A one-thread scheduler ticks once a second, starting at once; it shuts itself down when
      // the count reaches zero.
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.scheduleAtFixedRate(
                  new Runnable()
                  {
                     // The tick's own counter; it starts at statusWait and is decremented at the
                     // start of each tick.
                     private int remaining = statusWait;

                     public void run()
                     {
                        // With statusWait 20, the first tick at 0 s shows 19 and the tick at 19 s
                        // reaches 0, so download is enabled after 19 seconds. A statusWait of 1, 0
                        // or less enables it at the first tick.
                        remaining--;
                        if( remaining > 0 )
                        {
                           StringBuffer buf = new StringBuffer();
                           buf.append( "<html><font color=\"#A0A0A0\">" );
                           buf.append( label );
                           buf.append( "</font> <font color=\"#800000\">(" );
                           buf.append( remaining );
                           buf.append( ")</font></html>" );
                           // While counting, the action's name becomes HTML with the label in grey
                           // and the seconds left in red; menu items built on the action show the
                           // new name.
                           downloadAction.putValue( Action.NAME, buf.toString() );
                        }
                        else
                        {
                           // At zero the scheduler stops, download is enabled and the plain label
                           // is restored.
                           executor.shutdown();
                           downloadAction.setEnabled( true );
                           downloadAction.putValue( Action.NAME, label );
                        }

                     }
                  },
                  0L, 1L, TimeUnit.SECONDS );
   }

   private boolean sendStatusRequests( HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> arr )
   {
      // Hands the grouped entries, the label and the dialog to the source; statusSent becomes true
      // only if this call returns without throwing.
      archiveSource.loadArchives( arr, progressLabel, progressDialog );
      statusSent = true;
      // Remember the gateway and prefix keys that were requested
      statusKeys = new HashMap<String, HashSet<String>>();
      // Records, for each gateway, the set of sender keys that were requested.
      for( String outer : arr.keySet() )
      {
         HashSet<String> hs = new HashSet<String>();
         for( String inner : arr.get( outer ).keySet() )
         {
            hs.add( inner );
         }
         statusKeys.put( outer, hs );
      }

      return true;
   }

   //--------------------------------------------------------------------------
   void requestDownload( ActionEvent e )
   //--------------------------------------------------------------------------
   {
      try {
         // Uses the same queued show and worker pattern as requestStatusUpdate: the dialog display
         // is queued apart from the worker.
         SwingUtilities.invokeLater( new Runnable(){
            public void run()
            {
               requestDone = false;
               SwingUtilities.invokeLater( new Runnable(){
                  public void run()
                  {
                     progressLabel.setText( messageBundle.getString("Downloading_status") );
                     // Unlike the status upload, this show does not check requestDone; the focus
                     // listener still hides the dialog if the worker has already finished.
                     progressDialog.setVisible( true );
                  }});
               new Thread( new Runnable(){
                  public void run()
                  {
                     String description = "";
                     try {
                        // An empty description means the source reported nothing missing; a
                        // non-empty one names what had no status.
                        description = archiveSource.describeArchive( DlgArchive.this );
                     }
                     catch ( NullPointerException e )
                     {
                        e.printStackTrace();
                        progressDialog.setVisible( false );
                        JOptionPane.showMessageDialog( DlgArchive.this, messageBundle.getString("Error"), messageBundle.getString("Error"), JOptionPane.ERROR_MESSAGE );
                     } catch ( Throwable ee ) {
                        progressDialog.setVisible( false );
                        String msg = ee.getMessage();
                        if( msg == null && ee.getCause() != null )
                           msg = ee.getCause().getMessage();
                        if( msg == null )
                           msg = "Status error!";
                        JOptionPane.showMessageDialog( DlgArchive.this, msg, messageBundle.getString("Error"), JOptionPane.ERROR_MESSAGE );
                     }
                     // Reached after success or failure, since both catches fall through; on
                     // failure the description stays empty.
                     requestDone = true;


                     // Clearing statusSent just before using it means download is always disabled
                     // again here, so each download needs a new upload and countdown.
                     statusSent = false;
                     // With an empty description, upload is enabled again. A non-empty description
                     // is shown as an error, and upload and download stay as they were.
                     if( description.length() == 0 )
                     {
                        downloadAction.setEnabled( statusSent );
                        uploadAction.setEnabled( true );
                     }else
                        JOptionPane.showMessageDialog( DlgArchive.this, MessageFormat.format(
                                                       messageBundle.getString("No_status_for_"), description ) ,
                                                       messageBundle.getString("Error"),
                                                       JOptionPane.ERROR_MESSAGE );
                     // Rechecks the selected row, as its status may have changed with the
                     // download; the null event skips the adjusting check.
                     onSelectionChanged( (ListSelectionEvent)null );
                     progressDialog.setVisible( false );

                  }}).start();
            }});
      } catch( Throwable ee ){}
   }

   //--------------------------------------------------------------------------
   private void exportToXls()
   //--------------------------------------------------------------------------
   {
      JFileChooser fch = new JFileChooser();
      fch.setFileSelectionMode( JFileChooser.FILES_ONLY );
      fch.setFileFilter( new FileFilter()
      {
         public boolean accept( final File f )
         {
            // The chooser lists folders and .xls files, matched without regard to case.
            return f.isDirectory() || f.getName().toLowerCase().endsWith( ".xls" );
         }

         public String getDescription()
         {
            return "*.xls";
         }
      } );
      fch.setApproveButtonText( messageBundle.getString( "Export" ) );

      // Starts in the folder last used for this export, and the chosen folder is saved again
      // below.
      fch.setCurrentDirectory( UserPrefs.getInstance( "Message" ).getDirectory( "ExportListAsXls" ) );

      if ( fch.showSaveDialog( this ) == JFileChooser.APPROVE_OPTION )
      {
         File target = fch.getSelectedFile();
         // The suffix check here is case-sensitive: "report" becomes "report.xls", and
         // "report.XLS" becomes "report.XLS.xls".
         if ( !target.getName().endsWith( ".xls" ) )
            target = new File( target.getParent(), target.getName() + ".xls" );

         UserPrefs.getInstance( "Message" ).putDirectory( target.getParentFile(), "ExportListAsXls" );
         final File finalTarget = target;

         try
         {
            // The export runs as a ProgressDialog task with the frame found from this panel as
            // owner; an exception it passes on is shown as Export_Failed.
            ProgressDialog d = new ProgressDialog( UiUtils.findFrame( this ) );

            d.runTask( new ProgressTask<Void>()
            {
               public Void run( Logger logger ) throws Exception
               {
                  logger.log( messageBundle.getString( "Exporting" ) );
                  exporter.exportToFile( finalTarget );
                  return null;
               }
            } );
         }
         catch ( Exception ex )
         {
            ex.printStackTrace( System.out );
            JOptionPane.showMessageDialog( DlgArchive.this, ex.getMessage(), messageBundle.getString("Export_Failed"),
                                           JOptionPane.ERROR_MESSAGE );
         }
      }
   }

   //--------------------------------------------------------------------------
   private void exportArchive()
   //--------------------------------------------------------------------------
   {
      // The dialog returns a null file when no target was chosen, and then nothing is exported.
      ExportDialog exportDialog = ExportDialog.create( host.getWindow() );
      exportDialog.setVisible( true );
      File targetFile = exportDialog.getFile();
      if ( targetFile == null )
         return;

      try
      {
         ExportDialog.ExportOptions exportInfo = exportDialog.getOptions();
         // Selects from all loaded entries by the options' ID range, date and status rules.
         final ArrayList<ArchiveEntry> selectedEntries = selectEntries( exportInfo );
         ManifestExporter exporter = ManifestExporter.getInstance();
         // The exporter reports how many documents it wrote, and that count is shown to the user.
         int count = exporter.exportWithManifest( targetFile, selectedEntries, exportInfo );
         // Entries are deleted only after the export call returned; if it throws, nothing is
         // deleted.
         if( exportInfo.isDeleteAfterExport() )
            removeEntries( selectedEntries );
         JOptionPane.showMessageDialog( this, count + " " + messageBundle.getString( "documents_exported." ), messageBundle.getString("Export_Finished"),
                                        JOptionPane.INFORMATION_MESSAGE );

      }
      catch ( Throwable ex )
      {
         ex.printStackTrace( System.out );
         JOptionPane.showMessageDialog( this, ex.getMessage(), messageBundle.getString("Export_Failed"),
                                        JOptionPane.ERROR_MESSAGE );
      }
   }

   //--------------------------------------------------------------------------
   private void removeEntries( ArrayList<ArchiveEntry> selectedEntries )
   //--------------------------------------------------------------------------
   {
      int size = selectedEntries.size();
      ArchiveEntry tmp;
      // An empty selection returns before the status label is touched.
      if( size == 0 )
         return;

      for( int i = 0; i < size; i++ )
      {
         tmp = selectedEntries.get(i);
         // Deletes each stored entry and removes its row by object identity, so rows hidden by a
         // filter are simply not found in the model.
         tmp.delete();
         ( (MessageTableModel)table.getModel() ).removeRow( tmp );
      }
      // The label is refreshed once, after all rows are removed, so it shows the final count.
      updateStatusLabel();

      // entries is trimmed as well, so the removed entries do not return with a later filter.
      {
         for(ArchiveEntry e: selectedEntries )
         {
            entries.remove( e );
         }
      }
   }

   //--------------------------------------------------------------------------
   private void importArchive()
   //--------------------------------------------------------------------------
   {
      final JFileChooser fches = new JFileChooser();
      fches.setFileSelectionMode( JFileChooser.FILES_ONLY );
      fches.setFileFilter( new FileFilter()
      {
         public boolean accept( final File f )
         {
            // The chooser lists folders and .zip files, matched without regard to case.
            return f.isDirectory() || f.getName().toLowerCase().endsWith( ".zip" );
         }

         public String getDescription()
         {
            return "*.zip";
         }
      } );

      // The last import folder is reused and saved again once a file is chosen.
      fches.setCurrentDirectory( UserPrefs.getInstance( "Message" ).getDirectory( "ExportArchive" ) );
      if ( fches.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
      {
         File targetFile = fches.getSelectedFile();
         UserPrefs.getInstance( "Message" ).putDirectory( targetFile.getParentFile(), "ExportArchive" );

         try
         {
            // The count covers only the documents that were imported successfully; failures within
            // one document are printed and skipped.
            int count = importZip( targetFile );
            JOptionPane.showMessageDialog( this, count + " " + messageBundle.getString("documents_imported." ),
                                           messageBundle.getString("Import_Finished"),
                                           JOptionPane.INFORMATION_MESSAGE );
         }
         catch ( Throwable ex )
         {
            ex.printStackTrace( System.out  );
            JOptionPane.showMessageDialog( this, ex.getMessage(), messageBundle.getString("Import_Failed"),
                                           JOptionPane.ERROR_MESSAGE );
         }
      }
   }

   //--------------------------------------------------------------------------
   private int importZip( File targetFile )
      throws Exception
   //--------------------------------------------------------------------------
   {
      ZipInputStream zipIn = null;
      // A 10 KB buffer is reused for reading every zip entry.
      byte[] readBuf = new byte[ 10240 ];

      // A temporary file is created only to find the system temp folder; it is deleted right away.
      File dirToCreate = File.createTempFile( "TMP", ".tmp" );
      dirToCreate.delete();

      File mainDir = dirToCreate.getParentFile();
      // The work folder is named by the current milliseconds followed by a random number below
      // 100000, making a clash with an earlier run unlikely.
      dirToCreate = new File( mainDir, "" + ( System.currentTimeMillis() ) + ( (int)( Math.random() * 100000 ) ) );
      dirToCreate.mkdir();

      try
      {
         zipIn = new ZipInputStream( new FileInputStream( targetFile ) );

         ZipEntry entry = zipIn.getNextEntry();
         while ( entry != null )
         {
            String entryName = entry.getName();
            // The manifest entry, matched without regard to case, is skipped. Every other entry
            // must be named as folder/file.
            if ( !entryName.equalsIgnoreCase( "Export.manifest" ) )
            {
               byte[] data = IoUtils.readAll( zipIn, readBuf, false );
               // An entry name without a slash makes substring throw, which ends the whole import.
               String dirName = entryName.substring( 0, entryName.indexOf( '/' ) );
               File targetDir = new File( dirToCreate, dirName );
               File targetEntry = new File( targetDir, entryName.substring( entryName.indexOf( '/' )+1 ) );
               // Both checks must pass: the folder must lie inside the work folder and the file
               // inside that folder, so names that climb out with .. are rejected.
               if ( !isWithin( dirToCreate, targetDir ) || !isWithin( targetDir, targetEntry ) )
                  throw new IOException( "Invalid entry name in archive: " + entryName );
               // Creates the document folder on its first file; later files of the same folder
               // reuse it.
               if ( !targetDir.exists() || !targetDir.isDirectory() )
                  targetDir.mkdir();

               FileUtils.writeFile( data, targetEntry );
            }

            entry = zipIn.getNextEntry();
         }

      }
      finally
      {
         // The stream is closed even after an exception, and a failure to close is ignored.
         if ( zipIn != null )
            try
            {
               zipIn.close();
            }
            catch ( Exception ex )
            {}
      }

      int count = 0;
      // Each folder extracted from the zip becomes one document.
      File[] dirs = dirToCreate.listFiles();
      for ( File dir : dirs )
      {
         try
         {
            // The document name is the part after the first dash: "12-INV7" gives "INV7", and a
            // folder without a dash keeps its whole name.
            String docName = dir.getName().substring( dir.getName().indexOf( '-' ) + 1 );

            DocEntry docEntry = new DocEntry();
            File[] files = dir.listFiles();
            // docName.xml holds the document data; every other file is stored as an attachment
            // under its file name.
            for ( File file : files )
            {
               String entryName = file.getName();
               byte[] data = FileUtils.readBytes( file );
               // Each file is removed once read, so the folder is empty and can be deleted below.
               file.delete();
               if ( entryName.equals( docName + ".xml" ) )
               {
                  docEntry.setXmlBytes( data );
               }
               else
               {
                  docEntry.addFile( entryName, data );
               }
            }
            dir.delete();
            // buildEntry parses the XML and may throw; that document is then skipped and not
            // counted.
            ArchiveEntry entry = docEntry.buildEntry();
            // The entry is written to the store before it is added to the table and to entries.
            entry.write();
            // With no filter, the entry goes into the table. With a filter, it is shown only if it
            // matches. Either way it is kept in entries so it appears once the filter is changed or
            // cleared.
            if( activeFilter == null )
               ((MessageTableModel)table.getModel()).addRow( entry );
            else
            {
               try{
                  if( matchesFilter( entry ) )
                     ((MessageTableModel)table.getModel()).addRow( entry );
               }catch( Exception e ){ e.printStackTrace(); }
            }
            // entries is updated whether or not the row is shown, so changing or clearing the
            // filter later brings it in.
            if( !entries.contains( entry ) )
               entries.add( entry );
            updateStatusLabel();
            count++;
         }
         catch ( Throwable ex )
         {
            // Failures are only printed here; the user sees just the lower count.
            ex.printStackTrace( System.out  );
         }
      }

      // Deletes the work folder; this succeeds only if every document folder was emptied and
      // removed.
      dirToCreate.delete();
      return count;
   }

   //--------------------------------------------------------------------------
   private static boolean isWithin( File base, File file )
      throws IOException
   //--------------------------------------------------------------------------
   {
      // A separator is appended before the prefix test, so base itself does not count as inside
      // it, and "/tmp/abcd" is not inside "/tmp/abc".
      String basePath = base.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith( basePath );
   }

   //--------------------------------------------------------------------------
   private static void disableTableKeys( JTable table, int... codes )
   //--------------------------------------------------------------------------
   {
      // Binds each given key, with no modifiers, to an action name in the table's ancestor input
      // map.
      InputMap iMap = table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
      for ( int c : codes )
         iMap.put( KeyStroke.getKeyStroke( c, 0 ), "dummy-table-action");
   }

   //--------------------------------------------------------------------------
   private void showDetails()
   //--------------------------------------------------------------------------
   {
      int row = table.getSelectedRow();
      // Returns without doing anything when no valid row is selected.
      if ( row < 0 || row >= table.getModel().getRowCount() )
      {
         return;
      }
      ArchiveEntry entry = ( (MessageTableModel)table.getModel() ).getRow( row );
      detailsWindow.showEntry( entry );
   }

   //--------------------------------------------------------------------------
   class DocEntry
   //--------------------------------------------------------------------------
   {
      /**
       * Attachment bytes keyed by file name; buildEntry hands this map to the entry as its file
       * contents.
       */
      HashMap<String, byte[]> files = new HashMap<String, byte[]>();
      byte[] xmlBytes;

      void setXmlBytes( byte[] xmlBytes )
      {
         this.xmlBytes = xmlBytes;
      }

      void addFile( String name, byte[] data )
      {
         files.put( name, data );
      }

      ArchiveEntry buildEntry() throws Exception
      {
         String filename;
         // Parsing must come first: the file name, the invoice number and every other property are
         // read from the XML bytes set earlier.
         Properties props = parseXmlProperties();
         filename = props.getProperty( "filename" );

         String invoiceNo = props.getProperty( "invoiceNo" );

         // An underscore after the first character of the invoice number rewrites the file name.
         // For "doc_01.pdf" and "A_77" this gives "doc" + "." + "77" + "_01" = "doc.77_01". A file
         // name without a dot or an underscore makes substring throw.
         if( invoiceNo.indexOf( '_' ) > 0 )
         {
            String tmp = filename.substring( 0, filename.lastIndexOf( '.' ));
            int index = tmp.lastIndexOf( '_' );
            filename = tmp.substring( 0, index ) + '.' +
                       invoiceNo.substring( ( invoiceNo.indexOf( '_' ) + 1) ) + tmp.substring( index );
         }
         // The manifest path is derived from the possibly rewritten file name.
         File manifestFile = new File( manifestName( filename ) );
         ArchiveEntry entry = new ArchiveEntry( archiveSource, manifestFile );
         entry.fileContents = files;
         // The entry gets its file contents first and then all parsed properties.
         entry.loadProperties( props );
         return entry;
      }

      private String manifestName( String name )
      {
         String result;
         // Only .ps and .pdf suffixes are replaced: "a.pdf" gives "a.manifest", while "a.txt"
         // gives "a.txt.manifest".
         if ( name.endsWith( ".ps" ) )
         {
            result = name.substring( 0, name.length() - 3 ) + ".manifest";
         }
         else if ( name.endsWith( ".pdf" ) )
         {
            result = name.substring( 0, name.length() - 4 ) + ".manifest";
         }
         else
            result = name + ".manifest";

         return result;
      }


      private Properties parseXmlProperties() throws Exception
      {
         Properties props = new Properties();

         // Parses the stored XML bytes and expects a Document element below the root.
         final XmlNode node = XmlReader.parseStream( ElementFactory.NODE_FACTORY, new ByteArrayInputStream( xmlBytes ) );
         // Each missing leaf is stored as an empty string, but the sections Document, Status,
         // Summary, Taxes, Receiver, Sender and Internal are not null-checked, so a document
         // missing any of them makes parsing throw.
         XmlNode docElement = node.findChild( "Document" );

         XmlNode currNode;
         String value = "";
         currNode = docElement.findChild( "DocumentID" );
         if( currNode != null )
            value = currNode.getValueOrEmpty();
         // DocumentID is stored under invoiceNo, always as a string, possibly empty, so buildEntry
         // can call indexOf on it.
         props.setProperty( "invoiceNo", value );


         XmlNode status = docElement.findChild( "Status" );

         {
            value = "";
            currNode = status.findChild("StatusID");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("Status", value );

            value = "";
            currNode = status.findChild("LastUpdate");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("LastUpdate", value );

            value = "";
            currNode = status.findChild("GatewayReceived");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("RecvByGw", value );

            value = "";
            currNode = status.findChild("GatewayFinished");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("GwFinished", value );

            value = "";
            currNode = status.findChild("DownloadDate");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("DownloadDate", value );

            value = "";
            currNode = status.findChild("SentDate");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            // SentDate is stored under the key UploadTime, just as GatewayReceived and
            // GatewayFinished above go to RecvByGw and GwFinished.
            props.setProperty("UploadTime", value );
         }

         XmlNode summary = docElement.findChild( "Summary" );

         {
            value = "";
            currNode = summary.findChild("DocumentNumber");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("TextInvoiceNo", value );

            value = "";
            currNode = summary.findChild("DocumentDate");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("TextDocDate", value );

            value = "";
            currNode = summary.findChild("DocumentType");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("DocType", value );

            value = "";
            currNode = summary.findChild("Total");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("SummaryTotal", value );

            value = "";
            currNode = summary.findChild("SubTotal");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty("SummarySubTotal", value );
         }

         XmlNode taxes = summary.findChild( "Taxes" );
         int index = 0;
         // Tax children are numbered from 0 in document order, giving keys such as Tax0.TaxAmount
         // and Tax1.TaxPercent.
         for ( Iterator e = taxes.childIterator(); e.hasNext(); index++ )
         {
            XmlNode tax = (XmlNode)e.next();

            value = "";
            currNode = tax.findChild("TaxAmount");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty( "Tax" + index + ".TaxAmount", value );

            value = "";
            currNode = tax.findChild("TaxPercent");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            props.setProperty( "Tax" + index + ".TaxPercent", value );

            value = "";
            currNode = tax.findChild("TaxableAmount");
            if( currNode != null )
               value = currNode.getValueOrEmpty();
            // TaxableAmount is stored under the shorter key TaxableAmt.
            props.setProperty( "Tax" + index + ".TaxableAmt", value );
         }

         XmlNode receiver;
         receiver = docElement.findChild( "Receiver" );

         value = "";
         currNode = receiver.findChild("ID");
         if( currNode != null )
            value = currNode.getValueOrEmpty();
         props.setProperty( "ReceiverId", value );

         // The variable is reused for the Sender and Internal sections in turn.
         receiver = docElement.findChild( "Sender" );
         value = "";
         currNode = receiver.findChild("ID");
         if( currNode != null )
            value = currNode.getValueOrEmpty();
         props.setProperty( "senderID", value );

         receiver = docElement.findChild( "Internal" );

         value = "";
         currNode = receiver.findChild("GatewayID");
         if( currNode != null )
            value = currNode.getValueOrEmpty();
         props.setProperty( "gwId", value );

         value = "";
         currNode = receiver.findChild("FileName");
         if( currNode != null )
            value = currNode.getValueOrEmpty();
         props.setProperty( "filename", value );

         // The file name is stored a second time under a key for its type: ps for .ps, pdf for
         // .pdf, and txt for any other name, the empty one included.
         if( value.endsWith( ".ps" ) )
            props.setProperty( "ps", value );
         else if( value.endsWith( ".pdf" ) )
            props.setProperty( "pdf", value );
         else
            props.setProperty( "txt", value );

         return props;
      }
   }
}
