/*
 * Swing launcher that asks for a server, port and language, connects by socket, receives jars and
 * hands control to a class loaded from them. main reads the options, picks the locale, takes host
 * and port from user preferences and shows the frame. The Ok button saves these choices, switches
 * to the log card and runs the socket exchange on a worker thread. Each jar received after the
 * version exchange goes into a JarClassLoader. A second thread then loads DlgProxy through it and
 * calls doit with the frame, socket and object streams. The static bundle res is shared by all
 * interface text.
 */
package com.zalrorel.message.client;

import com.zalrorel.message.Ref;
import com.zalrorel.viperclients.common.utils.Generic;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

public class RemoteArchiveViewer extends JFrame
{
  /**
   * Starts out with the default locale. main and changeLang replace it, and every label and
   * message reads whichever bundle is current.
   */
  static ResourceBundle res = ResourceBundle.getBundle( "com.zalrorel.message.client.LtMessageRes" );
  
  /**
   * main calls this first, before the frame is built, because components read these UIManager
   * defaults when their UI is installed. It sets colors, an 11-point plain font for most widget
   * kinds, button margins and UI delegate classes.
   */
  static void staticus()
  {
    System.setProperty( "com.sun.media.jai.disableMediaLib", "true" );

    Color abu = new Color( 0x5a, 0x86, 0xcd );
    Color ubt = new Color( 0x59, 0x9a, 0xca );
    Color ubt1= new Color( 0xae, 0xce, 0xe6 );
    Color abu1= abu.darker();
    Font p = new Font( "Helvetica", Font.PLAIN, 11 );

    UIManager.put( "ScrollBar.thumb", abu );
    UIManager.put( "ScrollBar.background", Color.lightGray );
    UIManager.put( "ScrollBar.thumbHighlight", ubt );
    UIManager.put( "ScrollBar.thumbShadow", abu1 );
    UIManager.put( "List.selectionBackground", ubt );
    UIManager.put( "ComboBox.selectionBackground", ubt );

    UIManager.put( "MenuItem.selectionBackground", Color.gray );
    UIManager.put( "Menu.selectionBackground", Color.gray );

    UIManager.put( "Table.selectionBackground", ubt );
    UIManager.put( "TextField.selectionBackground", ubt1 );
    UIManager.put( "PasswordField.selectionBackground", ubt1 );
    UIManager.put( "TextArea.selectionBackground", ubt1 );
    UIManager.put( "Tree.selectionBackground", ubt );

    UIManager.put( "Label.font", p );
    UIManager.put( "OptionPane.font", p );
    UIManager.put( "Button.font", p );
    UIManager.put( "Button.focus", abu );
    UIManager.put( "CheckBox.font", p );
    UIManager.put( "CheckBox.focus", abu );
    UIManager.put( "RadioButton.font", p );
    UIManager.put( "RadioButton.focus", abu );
    UIManager.put( "TabbedPane.font", p );
    UIManager.put( "TabbedPane.focus", abu );
    UIManager.put( "TableHeader.font", p );
    UIManager.put( "ComboBox.font", p );
    UIManager.put( "ComboBox.focus", abu );
    UIManager.put( "Table.font", p );
    UIManager.put( "Table.focus", abu );
    UIManager.put( "Tree.hash", ubt );
    UIManager.put( "TitledBorder.font", p );
    UIManager.put( "ToolTip.font", p );
    UIManager.put( "ToolTip.background", ubt1 );
    UIManager.put( "TextPane.font", p );
    UIManager.put( "EditorPane.font", p );
    UIManager.put( "FormattedTextField.font", p );
    UIManager.put( "List.font", p );
    UIManager.put( "ToolTip.border", BorderFactory.createLineBorder( abu ) );
    
    UIManager.put( "TextField.font", p );
    UIManager.put( "TextArea.font", p );
    UIManager.put( "MenuItem.font", p );
    UIManager.put( "Menu.font", p );

    UIManager.put( "PopupMenu.border", BorderFactory.createLineBorder( abu ) );

    // Because this is an InsetsUIResource, the margin counts as a look-and-feel value and is
    // replaced if the UI is installed again.
    Insets i = new InsetsUIResource( 1, 4, 1, 4 );
    UIManager.put( "Button.margin", i );
    // UIManager loads these delegate classes by name when it creates a button, toggle button or
    // tabbed pane.
    UIManager.getDefaults().put( "ButtonUI","com.zalrorel.viperclients.common.plaf.MyButtonUI" );
    UIManager.getDefaults().put( "ToggleButtonUI","com.zalrorel.viperclients.common.plaf.MyButtonUI" );
    UIManager.getDefaults().put( "TabbedPaneUI","com.zalrorel.viperclients.common.plaf.MyTabbedPaneUI" );
  }


  /**
   * Uses cardLayout1 to switch between the "main" connection form and the "log" card.
   */
  JPanel jPanel1 = new JPanel();
  CardLayout cardLayout1 = new CardLayout();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JTextField jTfserver = new JTextField();
  JTextField jTfPort = new JTextField();
  JPanel jPanel4 = new JPanel();
  GridLayout gridLayout1 = new GridLayout();
  JButton jBtnConnect = new JButton();
  JButton jBtnCancel = new JButton();
  JScrollPane jScrollPane1 = new JScrollPane();
  BorderLayout borderLayout1 = new BorderLayout();
  JTextArea jTaLog = new JTextArea();
  /**
   * One Runnable that addLog reuses to append text on the event thread.
   */
  private final log  logger;
  JPanel jPanel5 = new JPanel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  /**
   * The combo order must match langs and the switch in changeLang. For example, index 3 is hu_HU
   * in all three.
   */
  private final JComboBox jComboLang = new JComboBox( new Object[]{ "English", "Deutsch", "Fran\u00e7ais", "Magyar", "Sloven\u010dina", "Espa\u00f1ol", "Polski" } );
  private static Locale[] langs = {new Locale( "en", "US" ), new Locale( "de", "DE" ), new Locale( "fr", "FR" ), new Locale( "hu", "HU" ), new Locale( "sk", "SK" ), new Locale( "es", "ES" ), new Locale( "pl", "PL" )};
  ImageIcon image;
  /**
   * A new loader is made on each Ok press, and the received jars are added to it.
   */
  JarClassLoader jcl = null;
  /**
   * The worker thread sets the socket and both streams, and they are passed on to doit.
   */
  private Socket           socket = null;
  ObjectInputStream   in = null;
  ObjectOutputStream out = null;

  /**
   * A failure in jbInit or in loading the icon is only printed, so the frame is still built. The
   * window event mask lets processWindowEvent see the close.
   */
  public RemoteArchiveViewer( ) throws HeadlessException
  {
    enableEvents( AWTEvent.WINDOW_EVENT_MASK );
    try
    {
      jbInit();
      Object o = null;
      setIconImage( Toolkit.getDefaultToolkit().createImage( Ref.class.getResource( "Viper.jpg" ) ) );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    logger = new log();
  }

  static public void main( String[] args ) throws Exception
  {
    staticus();
    // Arguments are grouped under the option before them: "-host h -lang de DE" gives
    // {"-host":[h], "-lang":[de, DE]}. Words before any option go under the empty key.
    Map< String, LinkedList< String > > m = new HashMap< String, LinkedList< String > >();
    String par="";
    m.put( par, new LinkedList< String >() );
    for( int i=0; i<args.length; ++i )
    {
      if( args[i].startsWith( "-" ) )
      {
        par = args[i];
        m.put( par, new LinkedList< String >() );
      }
      else
      {
        // If an option is repeated, its earlier values are dropped, because put puts a fresh list
        // in their place.
        m.get( par ).add( args[i] );
      }
    }
    Locale loc = null;
    int ilang = 0;
    Object ooo = null;
    LinkedList< String > l = m.get( "-lang" );
    // -lang needs both a language and a country. With fewer than two values, the JVM default
    // locale is used.
    if( null != l && l.size() >= 2 )
    {
      loc = new Locale( l.get( 0 ), l.get( 1 ) );
    }
    else
    {
      loc = Locale.getDefault();
    }
    // Only the language is compared, so de_AT selects Deutsch. A language with no match leaves
    // index 0, English.
    for( int i=0; i<langs.length; ++i )
    {
      if( langs[i].getLanguage().equals( loc.getLanguage() ) )
      {
        ilang = i;
        break;
      }
    }
    String server = "localhost";
    String port = "8872";
    Preferences p = Preferences.userRoot().node( "1stbp" ).node( "Message" );
    // A host or port given on the command line wins over saved preferences, and saved preferences
    // win over localhost and 8872.
    if( null == ( l = m.get( "-host" ) ) || l.size() < 1 )
    {
      server = p.get( "RemoteArchBrwServer", server );
    }
    else
    {
      server = l.getFirst();
    }
    if( null == ( l = m.get( "-port" ) ) || l.size() < 1 )
    {
      port = p.get( "RemoteArchBrwPort", port );
    }
    else
    {
      port = l.getFirst();
    }
    // The bundle is loaded again before the frame is built, so jbInit reads its labels in the
    // chosen locale.
    res = ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes", loc );
    RemoteArchiveViewer sOneApp = new RemoteArchiveViewer();
    sOneApp.setUndecorated( true );
    // Any action event this fires reaches changeLang, which reloads only when the language differs
    // from that of res.
    sOneApp.jComboLang.setSelectedIndex( ilang );
    sOneApp.jTfserver.setText( server );
    sOneApp.jTfPort.setText( port );
    sOneApp.setTitle( "1stbp Message "+res.getString( "Archive" ) );
    sOneApp.pack();
    Dimension s1,s2;
    s1 = Toolkit.getDefaultToolkit().getScreenSize();
    s2 = sOneApp.getSize();
    // The packed size is clamped to the screen only to centre the frame. A frame 1200 wide on a
    // 1024 screen is placed at x 0, and the frame keeps its own size.
    if( s2.height > s1.height )
    {
      s2.height = s1.height;
    }
    if( s2.width > s1.width )
    {
      s2.width = s1.width;
    }
    sOneApp.setLocation( ( s1.width - s2.width ) / 2, ( s1.height - s2.height ) / 2 );
    sOneApp.setVisible(true);
  }

  /**
   * Builds both cards. The "main" form uses a GridBagLayout with labels in column 0, fields in
   * column 2 and buttons across row 3. The "log" card holds a read-only text area. The logo panel
   * sits above both.
   */
  private void jbInit()
  {
    image = new ImageIcon( Ref.class.getResource( "ViperLogo.gif" ) );
    jPanel1.setLayout(cardLayout1);
    jPanel2.setMinimumSize(new Dimension(10, 10));
    jPanel2.setLayout(gridBagLayout1);
    jLabel1.setText( res.getString( "Server" ) );
    jLabel2.setToolTipText("");
    jLabel2.setText( res.getString( "Port" ) );
    jTfserver.setText("");
    jTfPort.setText("");
    jPanel4.setLayout(gridLayout1);
    jBtnConnect.setText( res.getString( "Ok" ) );
    jBtnConnect.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jBtnConnect_actionPerformed(e);
      }
    });
    jBtnCancel.setText( res.getString( "jButtonCancel_Text" ) );
    jBtnCancel.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jBtnCancel_actionPerformed(e);
      }
    });
    gridLayout1.setHgap(15);
    gridLayout1.setVgap(15);
    jPanel3.setLayout(borderLayout1);
    jTaLog.setEditable(false);
    jLabel3.setIcon(image);
    jPanel5.setBackground(Color.lightGray);
    jLabel4.setText( res.getString( "Language" ) );
    jComboLang.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeLang();
      }
    });
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jPanel2, "main");
    jPanel2.add(jLabel1, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 5 ), 0, 0));
    jPanel2.add(jLabel2, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 5 ), 0, 0));
    jPanel2.add(jTfserver, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
    // ipadx 50 makes the port field wider than its empty preferred width.
    jPanel2.add(jTfPort, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 10 ), 50, 0 ) );
    jPanel2.add(jPanel4, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 15, 10, 10, 10 ), 0, 0 ) );
    jPanel4.add(jBtnConnect, null);
    jPanel4.add(jBtnCancel, null);
    jPanel2.add(jLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
    jPanel2.add(jComboLang, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanel1.add(jPanel3, "log");
        jPanel3.add(jScrollPane1, BorderLayout.CENTER);
        this.getContentPane().add(jPanel5, BorderLayout.NORTH);
        jPanel5.add(jLabel3, null);
        jScrollPane1.getViewport().add(jTaLog, null);
        // Pressing Enter in the form acts like the Ok button.
        this.getRootPane().setDefaultButton( jBtnConnect );
    }
  /**
   * Closing the window ends the JVM, even while the worker threads are running.
   */
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent( e );
    if( e.getID() == WindowEvent.WINDOW_CLOSING )
    {
      System.exit( 0 );
    }
  }

  /**
   * A port that is not an integer is rejected before anything else. Otherwise the network work
   * runs on a new thread, so the event thread stays free to show the log.
   */
  void jBtnConnect_actionPerformed(ActionEvent e)
  {
    try
    {
      Integer.parseInt( jTfPort.getText() );
    }
    catch( Exception ex )
    {
      JOptionPane.showMessageDialog( RemoteArchiveViewer.this, res.getString( "Invalid_port_number" ), res.getString( "Archive" ), JOptionPane.ERROR_MESSAGE );
      return;
    }
    // Its parent is the viewer's own loader, so classes the viewer already has are found there
    // first.
    jcl = new JarClassLoader( getClass().getClassLoader() );
    new Thread( new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // invokeAndWait makes the log card visible before any logging starts.
          SwingUtilities.invokeAndWait( new Runnable() {public void run() {cardLayout1.show( jPanel1, "log" );}} );
        }
        catch( Throwable t )
        {
          t.printStackTrace();
        }
        try
        {
          Preferences p = Preferences.userRoot().node( "1stbp" ).node( "Message" );
          p.put( "RemoteArchBrwServer", jTfserver.getText() );
          p.put( "RemoteArchBrwPort", jTfPort.getText() );
          // The choices are saved before connecting, so they are kept even if the connection
          // fails.
          p.putInt( "RemoteArchLang", jComboLang.getSelectedIndex() );
          p.sync(); // flush
          addLog( res.getString( "Connecting" ) );
          Thread.sleep( 1000 );
          socket = new Socket( jTfserver.getText(), Integer.parseInt( jTfPort.getText() ) );
          addLog( res.getString( "Checking_version" ) );
          in = new ObjectInputStream( socket.getInputStream() );
          out = new ObjectOutputStream( socket.getOutputStream() );
          // echo the server's version map back, then receive the jars to load
          Map< String, byte[] > m1 = Generic.cast( in.readObject() );
          out.writeObject( m1 );
          out.flush();
          // Keys of the second map are only shown in the log. Its values are jar bytes, added in
          // the map's iteration order.
          Map< String, byte[] > m = Generic.cast( in.readObject() );
          for( Map.Entry< String, byte[] > en : m.entrySet() )
          {
            String vers = en.getKey();
            addLog( MessageFormat.format( res.getString( "Updating_jar" ), vers ) );
            // If a jar cannot be read, addJar throws IllegalArgumentException, which lands in the
            // catch below like a network error.
            jcl.addJar( en.getValue() );
          }
          addLog( res.getString( "Version_ok" ) );
        }
        catch( Exception ex )
        {
          ex.printStackTrace();
          // On any failure, the socket is closed and the form is shown again on the event thread.
          // The return skips loading.
          if( null != socket ) try {socket.close();} catch( Exception exx ) {}
          SwingUtilities.invokeLater( new Runnable()
          {
            public void run()
            {
              JOptionPane.showMessageDialog( RemoteArchiveViewer.this, res.getString( "Connection_rejected" ), res.getString( "Archive" ), JOptionPane.ERROR_MESSAGE );
              cardLayout1.show( jPanel1, "main" );
            }
          } );
          return;
        }
        addLog( res.getString( "Loading_archive" ) );
        // This thread runs with jcl as its context loader, so loaded code that uses the context
        // loader finds the received jars.
        Thread th = new Thread()
        {
        @Override
          public void run()
          {
            try
            {
              // The class is loaded and initialized through jcl. The parent is asked first, so a
              // copy on the viewer's own class path would be used instead.
              Class c = Class.forName( "com.zalrorel.message.client.DlgProxy", true, jcl );
              Object o = c.newInstance();
              // doit must be public and take exactly these six parameter types. It gets the frame,
              // the open connection and the current language and country codes.
              Method m = c.getMethod( "doit", new Class[]{ RemoteArchiveViewer.class, Socket.class, ObjectInputStream.class, ObjectOutputStream.class, String.class, String.class} );
              m.invoke( o, new Object[]{RemoteArchiveViewer.this, socket, in, out, res.getLocale().getLanguage(), res.getLocale().getCountry() } );
            }
            catch( Throwable ex )
            {
              ex.printStackTrace();
              // On any failure, the form card is shown again and the socket is closed.
              addLog( "Fatal error." );
              cardLayout1.show( jPanel1, "main" );
              try {socket.close();} catch( Exception exx ) {}
            }
          }
        };
        th.setContextClassLoader( jcl );
        th.start();
      }
    } ).start();
  }

  /**
   * Appends s and a newline. addLog sets s just before invokeAndWait runs this.
   */
  class log implements Runnable
  {
    String s;
    public void run()
    {
      jTaLog.append( s+'\n' );
    }
  }

  /**
   * Waits until the text is appended, then queues a scroll of the vertical bar to its maximum so
   * the newest line shows. Exceptions from invokeAndWait are ignored.
   */
  void addLog( String s )
  {
    try
    {
      logger.s = s;
      SwingUtilities.invokeAndWait( logger );
    }
    catch( Exception e ) {}
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        JScrollBar scroll = jScrollPane1.getVerticalScrollBar();
        scroll.setValue( scroll.getMaximum() );
      }
    } );
  }
  /**
   * Cancel ends the JVM.
   */
  void jBtnCancel_actionPerformed(ActionEvent e)
  {
    System.exit( 0 );
  }

  /**
   * Turns the combo index into the same locale as langs. An index outside 0 to 6, such as -1 with
   * nothing selected, falls back to en_US.
   */
  private void changeLang()
  {
    Object o = null;
    Locale loc;
    switch( jComboLang.getSelectedIndex() )
    {
    case 0: loc = new Locale( "en", "US" );
      break;
    case 1: loc = new Locale( "de", "DE" );
      break;
    case 2: loc = new Locale( "fr", "FR" );
      break;
    case 3: loc = new Locale( "hu", "HU" );
      break;
    case 4: loc = new Locale( "sk", "SK" );
      break;
    case 5: loc = new Locale( "es", "ES" );
      break;
    case 6: loc = new Locale( "pl", "PL" );
      break;
    default: loc = new Locale( "en", "US" );
      break;
    }
    // Only a change of language reloads the bundle. The form's three labels and two buttons are
    // then reset from the new bundle.
    if( !res.getLocale().getLanguage().equals( loc.getLanguage() ) )
    {                      
      res = ResourceBundle.getBundle( "com.zalrorel.message.client.LtMessageRes", loc );
      jLabel1.setText( res.getString( "Server" ) );
      jLabel2.setText( res.getString( "Port" ) );
      jLabel4.setText( res.getString( "Language" ) );
      jBtnConnect.setText( res.getString( "Ok" ) );
      jBtnCancel.setText( res.getString( "jButtonCancel_Text" ) );
    }
  }
}
