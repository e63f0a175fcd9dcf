/*
 * Provides the connection window of a remote archive client, which collects server, port and
 * language and then starts the archive viewer from code the server sends. main applies
 * look-and-feel defaults, merges command-line options with stored preferences and shows the
 * undecorated frame. Pressing OK starts a worker thread that shows a log card, saves the settings,
 * connects, echoes an initial map back to the server and feeds each received jar to a
 * JarClassLoader. A second thread then reflectively runs DlgProxy from that loader with the
 * socket, both streams and the chosen locale. Status lines reach the log through setStatus.
 */
package com.zalrorel.message.client;

import com.zalrorel.message.EmptyPlaceholder;
import com.zalrorel.viperclients.common.utils.ArrayUtils;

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
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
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
     * main and onLanguageChanged replace this bundle and buildUi reads it, so it must hold the
     * chosen locale before the frame is constructed.
     */
    static ResourceBundle bundle=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes");

    /**
     * Fills UIManager defaults with colours, fonts, borders and UI delegate class names; only
     * components created afterwards use them, which is why main calls this first.
     */
    static void applyLookAndFeel()
    {
        System.setProperty("com.sun.media.jai.disableMediaLib", "true");
        Color selectedColor = new java.awt.Color(90,134,205);
        Color colorMidLight = new java.awt.Color(89,154,202);
        Color lightsel = new java.awt.Color(174,206,230);
        Color colorSelShadow = selectedColor.darker();
        Font plainFont = new Font("Helvetica", Font.PLAIN, 11);
        UIManager.put("ScrollBar.thumb", selectedColor);
        UIManager.put("ScrollBar.background", Color.lightGray);
        UIManager.put("ScrollBar.thumbHighlight", colorMidLight);
        UIManager.put("ScrollBar.thumbShadow", colorSelShadow);
        UIManager.put("List.selectionBackground", colorMidLight);
        UIManager.put("ComboBox.selectionBackground", colorMidLight);
        UIManager.put("MenuItem.selectionBackground", Color.gray);
        UIManager.put("Menu.selectionBackground", Color.gray);
        UIManager.put("Table.selectionBackground", colorMidLight);
        UIManager.put("TextField.selectionBackground", lightsel);
        UIManager.put("PasswordField.selectionBackground", lightsel);
        UIManager.put("TextArea.selectionBackground", lightsel);

        UIManager.put("Tree.selectionBackground", colorMidLight);

        UIManager.put("Label.font", plainFont);
        UIManager.put("OptionPane.font", plainFont);
        UIManager.put("Button.font", plainFont);
        UIManager.put("Button.focus",selectedColor);
        UIManager.put("CheckBox.font", plainFont);
        UIManager.put("CheckBox.focus",selectedColor);
        UIManager.put("RadioButton.font", plainFont);
        UIManager.put("RadioButton.focus",selectedColor);
        UIManager.put("TabbedPane.font", plainFont);
        UIManager.put("TabbedPane.focus",selectedColor);
        UIManager.put("TableHeader.font", plainFont);
        UIManager.put("ComboBox.font", plainFont);
        UIManager.put("ComboBox.focus",selectedColor);
        UIManager.put("Table.font",plainFont);
        UIManager.put("Table.focus",selectedColor);
        UIManager.put("Tree.hash",colorMidLight);
        UIManager.put("TitledBorder.font",plainFont);
        UIManager.put("ToolTip.font",plainFont);
        UIManager.put("ToolTip.background",lightsel);
        UIManager.put("TextPane.font",plainFont);
        UIManager.put("EditorPane.font",plainFont);
        UIManager.put("FormattedTextField.font",plainFont);
        UIManager.put("List.font",plainFont);

        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(selectedColor));
        UIManager.put("TextField.font", plainFont);
        UIManager.put("TextArea.font", plainFont);
        UIManager.put("MenuItem.font", plainFont);
        UIManager.put("Menu.font", plainFont);
        UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(selectedColor));
        UIManager.put("Button.margin", new InsetsUIResource(1, 4, 1, 4));

        // These map UI class IDs to delegate class names that Swing loads by name when such a
        // component is created, so those classes must be loadable then.
        UIManager.getDefaults().put("ButtonUI","com.zalrorel.viperclients.common.plaf.MyButtonUI");
        UIManager.getDefaults().put("ToggleButtonUI","com.zalrorel.viperclients.common.plaf.MyButtonUI");
        UIManager.getDefaults().put("TabbedPaneUI","com.zalrorel.viperclients.common.plaf.MyTabbedPaneUI");

    }

    public static void main(String[] args) throws Exception
    {
        applyLookAndFeel();

        // Groups arguments under the most recent dash option, with values before any option under
        // the empty key. For example "-host srv -port 9000" yields {"": [], "-host": [srv],
        // "-port": [9000]}, and a repeated option replaces its earlier list.
        Map argm=new HashMap();
        String id="";
        argm.put(id,new LinkedList());
        for (int i=0;i<args.length;i++)
        {
            if (args[i].startsWith("-"))
            {
                id=args[i];
                argm.put(id,new LinkedList());
            }
            else
            {
                ((LinkedList)argm.get(id)).add(args[i]);
            }
        }

        int langindex=0;
        Locale locale=null;

        // "-lang de DE" builds the locale from the first two values; with fewer values the JVM
        // default locale is used.
        LinkedList params=(LinkedList)argm.get("-lang");
        if (params!=null && params.size()>=2)
            locale=new Locale((String)params.get(0),(String)params.get(1));
        else
            locale=Locale.getDefault();
        // Matching is by language only, so any German locale selects index 1, and a language not
        // in the list keeps index 0.
        for (int i=0;i<locales.length;i++)
        {
            if (locales[i].getLanguage().equals(locale.getLanguage()))
            {
                langindex=i;
                break;
            }
        }

        String defServer="localhost";
        String defPort="8872";

        // onOkClicked writes the same node and keys, so the last entered server and port are
        // offered again unless -host or -port override them.
        Preferences prefs = Preferences.userRoot().node("1stbp").node("Message");
        params=(LinkedList)argm.get("-host");
        String server;
        String port;
        if (params!=null && params.size()>=1)
            server=(String)params.getFirst();
        else
            server=prefs.get("RemoteArchBrwServer",defServer);
        params=(LinkedList)argm.get("-port");
        if (params!=null && params.size()>=1)
            port=(String)params.getFirst();
        else
            port=prefs.get("RemoteArchBrwPort",defPort);

        // Reloaded before the frame exists so buildUi labels the form in the chosen language.
        bundle=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes",locale);

        RemoteArchiveViewer frame = new RemoteArchiveViewer();
        // With no title bar, the Cancel button is the visible way out, and it ends the process.
        frame.setUndecorated(true);

        frame.languageBox.setSelectedIndex(langindex);
        frame.serverField.setText(server);
        frame.portField.setText(port);
        //Pack frames that have useful preferred size info, e.g. from their layout
        frame.setTitle("Acme Messaging "+bundle.getString("Archive"));
        frame.pack();
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // The size is clamped to the screen before centering: for a 1920x1080 screen and a 300x200
        // frame the location is (810, 440).
        if (frameSize.height > screenSize.height)
            frameSize.height = screenSize.height;
        if (frameSize.width > screenSize.width)
            frameSize.width = screenSize.width;
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
    }

    /**
     * The entry order must match both the locales array and the switch in onLanguageChanged,
     * because all three are linked by index.
     */
    private final JComboBox languageBox=new JComboBox(new Object[] { "English", "Deutsch", "Français", "Magyar", "Sloven\u010dina", "Español","Polski" });

    private static Locale[] locales = new Locale[] {
        new Locale("en","US"), new Locale("de","DE"), new Locale("fr","FR"), new Locale("hu","HU"), new Locale("sk","SK"),new Locale("es","ES"), new Locale("pl","PL") };

    ImageIcon logoIcon;

    /**
     * Each OK click replaces this with a new loader.
     */
    JarClassLoader classLoader=null;

    private Socket socket=null;

    ObjectInputStream in=null;
    ObjectOutputStream out=null;


    /**
     * The card panel switches between the "main" settings form and the "log" status view.
     */
    JPanel cardPanel=new JPanel();
    CardLayout cardLayout=new CardLayout();

    JPanel mainPanel=new JPanel();
    JPanel logPanel=new JPanel();
    GridBagLayout mainLayout=new GridBagLayout();
    JLabel serverLabel=new JLabel();
    JLabel portLabel=new JLabel();
    JTextField serverField=new JTextField();
    JTextField portField=new JTextField();
    JPanel buttonPanel=new JPanel();
    GridLayout buttonLayout=new GridLayout();
    JButton okButton=new JButton();
    JButton cancelButton=new JButton();
    JScrollPane logScroll=new JScrollPane();
    BorderLayout logLayout=new BorderLayout();
    JTextArea logArea=new JTextArea();

    /**
     * setStatus reuses this single appender for every status line.
     */
    private final LogAppender logger=new LogAppender();

    JPanel topPanel=new JPanel();
    JLabel logoLabel=new JLabel();
    JLabel languageLabel=new JLabel();

    public RemoteArchiveViewer() throws HeadlessException
    {
        // Window events must be enabled for processWindowEvent to receive them, since no
        // WindowListener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            buildUi();
            ImageIcon ii=null;
            // Failures while building the UI or setting the icon are printed rather than thrown,
            // so the frame is still created.
            setIconImage(Toolkit.getDefaultToolkit().createImage(EmptyPlaceholder.class.getResource("Viper.jpg")));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lays out server, port and language rows with labels in GridBag column 0 and inputs in column
     * 2, and a button row spanning three columns at row 3; the log card holds a read-only text
     * area in a scroll pane.
     */
    private void buildUi()  {
        logoIcon=new ImageIcon(EmptyPlaceholder.class.getResource("ViperLogo.gif"));
        cardPanel.setLayout(cardLayout);
        mainPanel.setMinimumSize(new Dimension(10, 10));
        mainPanel.setLayout(mainLayout);
        serverLabel.setText(bundle.getString("Server"));
        portLabel.setToolTipText("");
        portLabel.setText(bundle.getString("Port"));
        serverField.setText("");
        portField.setText("");
        buttonPanel.setLayout(buttonLayout);
        okButton.setText(bundle.getString("Ok"));
        okButton.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            onOkClicked(e);
        }
    });
        cancelButton.setText(bundle.getString("jButtonCancel_Text"));
        cancelButton.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            onCancelClicked(e);
        }
    });
        buttonLayout.setHgap(15);
        buttonLayout.setVgap(15);
        logPanel.setLayout(logLayout);
        logArea.setEditable(false);
        logoLabel.setIcon(logoIcon);
        topPanel.setBackground(Color.lightGray);
        languageLabel.setText(bundle.getString("Language"));
        languageBox.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            onLanguageChanged();
        }
    });



        getContentPane().add(cardPanel, BorderLayout.CENTER);
        cardPanel.add(mainPanel, "main");
        mainPanel.add(serverLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 5), 0, 0));
        mainPanel.add(portLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
        mainPanel.add(serverField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
        mainPanel.add(portField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 50, 0));
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 10, 10, 10), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        mainPanel.add(languageLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
        mainPanel.add(languageBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        cardPanel.add(logPanel, "log");
        logPanel.add(logScroll, BorderLayout.CENTER);
        getContentPane().add(topPanel, BorderLayout.NORTH);
        topPanel.add(logoLabel, null);
        logScroll.getViewport().add(logArea, null);
        // As the default button, OK also fires when Enter is pressed in a field.
        getRootPane().setDefaultButton(okButton);
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass runs first, so the event is processed normally before the process exits.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            System.exit(0);
    }

    /**
     * Runs on the event thread: it checks the port and then moves all blocking network work to a
     * new thread so the window stays responsive.
     */
    void onOkClicked(ActionEvent e)
    {
        try
        {
            // This only checks that the text parses as an int; a value outside 0 to 65535 passes
            // here, then the Socket constructor throws and the connection-failure branch handles
            // it.
            Integer.parseInt(portField.getText());
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this,bundle.getString("Invalid_port_number"),bundle.getString("Archive"),JOptionPane.ERROR_MESSAGE);
            return;
        }
        classLoader=new JarClassLoader(getClass().getClassLoader());
        Thread t=new Thread(new Runnable()
        {
            public void run()
            {

                try
                {
                    // Waiting here makes the log card visible before the first status line is
                    // appended.
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            cardLayout.show(cardPanel,"log");
                        }
                    });
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                try
                {
                    Preferences prefs = Preferences.userRoot().node("1stbp").node("Message");
                    prefs.put("RemoteArchBrwServer",serverField.getText());
                    prefs.put("RemoteArchBrwPort",portField.getText());
                    prefs.putInt("RemoteArchLang",languageBox.getSelectedIndex());
                    // sync writes the settings to the backing store now instead of at some later
                    // time.
                    prefs.sync();

                    setStatus(bundle.getString("Connecting"));
                    Thread.sleep(1000);
                    socket=new Socket(serverField.getText(),Integer.parseInt(portField.getText()));
                    setStatus(bundle.getString("Checking_version"));
                    // The input stream is built first, and its constructor blocks until the
                    // server's stream header arrives, so the server must send its header without
                    // waiting for the client's.
                    in=new ObjectInputStream(socket.getInputStream());
                    out=new ObjectOutputStream(socket.getOutputStream());
                    // First handshake step: the server sends a packed map, which is unpacked and
                    // echoed back unchanged.
                    Object d=ArrayUtils.unpack(in.readObject());
                    HashMap ui=(HashMap)d;
                    out.writeObject(ui);
                    out.flush();
                    // Second step: a map from jar names to jar bytes; each name is logged and its
                    // bytes go to classLoader.loadJar before the entry point is looked up.
                    d=ArrayUtils.unpack(in.readObject());
                    HashMap jarlist=(HashMap)d;
                    Iterator it=jarlist.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry entry=(Map.Entry)it.next();
                        String jarname=(String)entry.getKey();
                        setStatus(MessageFormat.format(bundle.getString("Updating_jar"),jarname));
                        byte[] jardata=(byte[])entry.getValue();
                        classLoader.loadJar(jardata);
                    }
                    setStatus(bundle.getString("Version_ok"));
                }
                catch (Exception ex)
                {
                    // Any failure while connecting or during the handshake closes the socket,
                    // shows the rejection message on the event thread, returns to the settings
                    // card and ends this worker.
                    ex.printStackTrace();
                    try
                    {
                        if (socket!=null)
                            socket.close();
                    }
                    catch (Exception e2)
                    {
                    }
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(RemoteArchiveViewer.this,bundle.getString("Connection_rejected"),bundle.getString("Archive"),JOptionPane.ERROR_MESSAGE);
                            cardLayout.show(cardPanel,"main");
                        }
                    });
                    return;
                }
                setStatus(bundle.getString("Loading_archive"));
                // Runs the downloaded entry point with the jar loader as context class loader, so
                // lookups through the context loader find the received classes.
                Thread t2=new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // DlgProxy is resolved through classLoader, and doit gets the frame,
                            // the connected socket, both streams and the language and country of
                            // the current bundle.
                            Class cl=Class.forName("com.zalrorel.message.client.DlgProxy",true,classLoader);

                            Object o=cl.newInstance();

                            Method m=cl.getMethod("doit",new Class[] { RemoteArchiveViewer.class, Socket.class,ObjectInputStream.class,ObjectOutputStream.class,String.class,String.class });
                            m.invoke(o,new Object[] { RemoteArchiveViewer.this, socket,in,out,bundle.getLocale().getLanguage(),bundle.getLocale().getCountry() });
                        }
                        catch (Throwable e)
                        {
                            // Any error while loading or inside the reflective call logs a fatal
                            // line, shows the settings card again and closes the socket.
                            e.printStackTrace();
                            setStatus("Fatal error.");
                            cardLayout.show(cardPanel,"main");
                            try
                            {
                                socket.close();
                            }
                            catch (Exception e2)
                            {
                            }
                        }

                    }
                };
                t2.setContextClassLoader(classLoader);
                t2.start();

            }
        });
        t.start();
    }

    /**
     * Appends its current text plus a newline; setStatus sets text just before each run.
     */
    class LogAppender implements Runnable
    {
        String text;
        public void run()
        {
            logArea.append(text+'\n');
        }
    }

    /**
     * Must be called off the event thread, because invokeAndWait refuses calls from it. Waiting
     * lets the appender read text before a later call overwrites it, and the scroll is queued
     * afterwards so it runs once the new line is in place.
     */
    void setStatus(String s)
    {
        try
        {
            logger.text=s;
            SwingUtilities.invokeAndWait(logger);
        }
        catch (Exception e)
        {
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JScrollBar vbar=logScroll.getVerticalScrollBar();
                vbar.setValue(vbar.getMaximum());
            }
        });
    }

    void onCancelClicked(ActionEvent e)
    {
        System.exit(0);
    }

    private void onLanguageChanged()
    {
        Locale locale=null;
        // Maps each index to the same locale as the locales array; -1 (no selection) or any other
        // index falls to en_US.
        switch (languageBox.getSelectedIndex())
        {
            case 0:
                locale=new Locale("en","US");
                break;
            case 1:
                locale=new Locale("de","DE");
                break;
            case 2:
                locale=new Locale("fr","FR");
                break;
            case 3:
                locale=new Locale("hu","HU");
                break;
            case 4:
                locale=new Locale("sk","SK");
                break;
            case 5:
                locale=new Locale("es","ES");
                break;
            case 6:
                locale=new Locale("pl","PL");
                break;
            default:
                locale=new Locale("en","US");
                break;
        }
        // Only a change of language reloads the bundle and relabels the three labels and both
        // buttons; picking an entry with the same language changes nothing.
        if (!bundle.getLocale().getLanguage().equals(locale.getLanguage()))
        {
            bundle=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes",locale);
            serverLabel.setText(bundle.getString("Server"));
            portLabel.setText(bundle.getString("Port"));
            languageLabel.setText(bundle.getString("Language"));
            okButton.setText(bundle.getString("Ok"));
            cancelButton.setText(bundle.getString("jButtonCancel_Text"));
        }
    }
}
