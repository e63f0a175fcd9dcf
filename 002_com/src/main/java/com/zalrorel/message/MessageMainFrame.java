/*
 * Builds the application's main Swing window: a read-only activity log, a two-label status bar,
 * and buttons that start processing, edit the configuration, open the archive and change the
 * keystore password. Each button listener calls a private method of this frame, and that method
 * delegates to the shared Message instance. Other code reports progress into the window through
 * the public status and log methods. The configuration and archive dialogs are created once and
 * reused, and their sizes and positions are kept in UserPrefs under "ConfigDlg" and "DlgArchive".
 * Closing the window deletes the generated text, HTML and PCL files, then calls shutdown.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.util.IoUtils;
import com.zalrorel.viperclients.common.util.UserPrefs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main frame whose layout depends on simpleMode and whose work is delegated to the Message passed
 * in.
 */
public class MessageMainFrame extends JFrame
{
	/**
	 * Message.locale is read once, when this class is initialized, so changing it later does not
	 * change these strings.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",
        Message.locale);
	/**
	 * SimpleDateFormat is not thread-safe, so appendLog locks on this instance. With the pattern
	 * "kk", hours run from 1 to 24, so midnight prints as 24.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd.MM.yy kk:mm:ss");
	/**
	 * Read from the look and feel when the class is initialized, so a look and feel installed
	 * later does not change it.
	 */
	private static final Color defaultTextColor = UIManager.getColor("TextPane.foreground");
	private static final Color errorColor = Color.red;

	private final Message message;
	/**
	 * In simple mode the frame shows only the run and configure buttons. It also uses ConfigDialog
	 * with a default size of 640x500 instead of MessageConfigDialog.
	 */
	private final boolean simpleMode;

	private final JTextPane logPane = new JTextPane();
	private final JButton runButton = new JButton();
	private final JButton configButton = new JButton();
	private final JButton archiveButton = new JButton();
	private final JButton changePasswordButton = new JButton();
	private final JLabel operationLabel = new JLabel();
	private final JLabel statusLabel = new JLabel();

	/**
	 * Created on the first call to editConfiguration and reused after that; dispose releases it
	 * and resets it to null.
	 */
	private SettingsDialog configDialog;

	/**
	 * Backing model of logPane. Clearing the pane's text therefore also empties this document.
	 */
	private final DefaultStyledDocument logDocument = new DefaultStyledDocument();

	public MessageMainFrame(Message message, boolean simpleMode)
	{
		this.message = message;
		this.simpleMode = simpleMode;

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// If a bundle key or image resource is missing, the exception is only logged, so the frame
		// can end up partly built rather than failing to construct.
		try
		{
			initComponents();
		}
		catch (Exception e)
		{
			log.error("Initializing", e);
		}
	}

	public void setStatus(String status)
	{
		statusLabel.setText(status);
	}

	public void setOperationStatus(String operation, String status)
	{
		// Both labels get a trailing space, so an empty status still shows as a single space.
		operationLabel.setText(operation + " ");
		statusLabel.setText(status + " ");
	}

	public void logActivity(String message)
	{
		appendLog(message, false);
	}

	public void logActivityError(String message)
	{
		appendLog(message, true);
	}

	/**
	 * Adds one timestamped line to the top of the log and colors it red for errors. This method
	 * can be reached from the processing thread started by runOperation.
	 */
	private void appendLog(String message, boolean error)
	{
		// In service mode, each message is also written to the slf4j log at error or info level.
		if (Message.serviceMode)
		{
			if (error)
				log.error("ACTIVITY MESSAGE: {}", message);
			else
				log.info("ACTIVITY MESSAGE: {}", message);
		}

		String timestamp;
		synchronized (timestampFormat)
		{
			timestamp = timestampFormat.format(new Date());
		}
		String outstr = "" + timestamp + ": " + message + "\n";
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		if (error)
		{
			StyleConstants.setForeground(attrs, errorColor);
		}
		else
		{
			StyleConstants.setForeground(attrs, defaultTextColor);
		}
		try
		{
			// Inserting at offset 0 puts the newest entry first, so the log reads in reverse
			// chronological order. Any insertion failure is ignored.
			logDocument.insertString(0, outstr, attrs);
		}
		catch (Exception ex)
		{
		}
	}

	private void initComponents()
	{
		// Images are resolved relative to this class's package on the classpath.
		final ImageIcon logoIcon = new ImageIcon(getClass().getResource("logo.gif"));
		final ImageIcon runIcon = new ImageIcon(getClass().getResource("Run.gif"));
		final ImageIcon archiveIcon = new ImageIcon(getClass().getResource("Archive.gif"));
		final ImageIcon configureIcon = new ImageIcon(getClass().getResource("Configure.gif"));
		final ImageIcon saveIcon = Icons.saveIcon;
		final ImageIcon cleanIcon = new ImageIcon(getClass().getResource("Clean.gif"));
		final ImageIcon helpIcon = new ImageIcon(getClass().getResource("help.gif"));

		setSize(new Dimension(547, 434));
		setTitle(bundle.getString("Title1"));
		JPanel centralPanel = (JPanel) getContentPane();

		centralPanel.setLayout(new BorderLayout());
		runButton.setFocusPainted(false);
		runButton.setHorizontalAlignment(SwingConstants.LEFT);
		runButton.setIcon(runIcon);
		// The mnemonic is the first character of a bundle string, so an empty value would throw
		// and abort initComponents.
		runButton.setMnemonic(bundle.getString("single_char_1").charAt(0));
		runButton.setText(bundle.getString("jBtnRun_Text"));
		runButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				runOperation();
			}
		});
		configButton.setFocusPainted(false);
		configButton.setHorizontalAlignment(SwingConstants.LEFT);
		configButton.setIcon(configureIcon);
		configButton.setMnemonic(bundle.getString("single_char_2").charAt(0));
		configButton.setText(bundle.getString("jBtnConfig_Text"));
		configButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Edits the current settings with noCancel false, so cancelling just closes the
				// dialog and does not exit.
				editConfiguration(message.getSettings(), false);
			}
		});
		operationLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
				SystemColor.controlText, 1), BorderFactory.createEmptyBorder(0, 4, 0, 1)));
		operationLabel.setText(bundle.getString("jlOperation_Text"));
		statusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.controlText,
				1), BorderFactory.createEmptyBorder(0, 4, 0, 1)));
		statusLabel.setText(bundle.getString("statusBar_Text"));
		final JButton saveButton = new JButton();
		saveButton.setBorder(null);
		saveButton.setToolTipText(bundle.getString("jBtnSave_ToolTipText"));
		saveButton.setBorderPainted(false);
		saveButton.setFocusPainted(false);
		saveButton.setIcon(saveIcon);
		saveButton.setMargin(new Insets(0, 0, 0, 0));
		saveButton.setMnemonic(bundle.getString("single_char_3").charAt(0));
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveLog();
			}
		});
		final JButton clearButton = new JButton();
		clearButton.setBorder(null);
		clearButton.setToolTipText(bundle.getString("jBtnClear_ToolTipText"));
		clearButton.setBorderPainted(false);
		clearButton.setFocusPainted(false);
		clearButton.setIcon(cleanIcon);
		clearButton.setMargin(new Insets(0, 0, 0, 0));
		clearButton.setMnemonic(bundle.getString("single_char_4").charAt(0));
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clears the displayed log by emptying logDocument through the pane.
				logPane.setText("");
			}
		});
		JButton helpButton = new JButton();
		helpButton.setToolTipText("About...");
		helpButton.setBorderPainted(false);
		helpButton.setFocusPainted(false);
		helpButton.setIcon(helpIcon);
		helpButton.setMargin(new Insets(0, 0, 0, 0));
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showAbout();
			}
		});
		archiveButton.setFocusPainted(false);
		archiveButton.setHorizontalAlignment(SwingConstants.LEFT);
		// This mnemonic is fixed, while the other buttons take theirs from the bundle.
		archiveButton.setMnemonic('A');
		archiveButton.setText(bundle.getString("Archive"));
		archiveButton.setIcon(archiveIcon);
		archiveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				openArchive();
			}
		});
		changePasswordButton.setFocusPainted(false);
		changePasswordButton.setHorizontalAlignment(SwingConstants.LEFT);
		changePasswordButton.setIcon(Icons.keyIcon);
		changePasswordButton.setText(bundle.getString("label_Change_passwd"));
		changePasswordButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				changePassword();
			}
		});
		// The pane must use logDocument, because appendLog writes to the document directly.
		logPane.setDocument(logDocument);
		logPane.setEditable(false);
		centralPanel.add(new JScrollPane(logPane), BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new BorderLayout(5, 0));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder());
		centralPanel.add(bottomPanel, BorderLayout.SOUTH);
		// One row with any number of columns, so the operation and status labels split the width
		// equally.
		JPanel statusPanel = new JPanel(new GridLayout(1, 0, 3, 0));
		statusPanel.add(operationLabel, null);
		statusPanel.add(statusLabel, null);
		bottomPanel.add(statusPanel, BorderLayout.CENTER);
		JPanel bottomButtonsPanel = new JPanel(new GridLayout(1, 3, 3, 0));
		bottomButtonsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
				SystemColor.controlText, 1), BorderFactory.createEmptyBorder(0, 2, 0, 2)));
		bottomButtonsPanel.add(helpButton, null);
		bottomButtonsPanel.add(saveButton, null);
		bottomButtonsPanel.add(clearButton, null);
		bottomPanel.add(bottomButtonsPanel, BorderLayout.EAST);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBackground(Color.lightGray);
		centralPanel.add(topPanel, BorderLayout.NORTH);
		JPanel topButtonPanel = new JPanel(new BorderLayout(5, 0));
		topButtonPanel.setBackground(Color.lightGray);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.lightGray);
		// Grid rows match the button count: 2 in simple mode, 4 otherwise.
		if (simpleMode)
		{
			buttonPanel.setLayout(new GridLayout(2, 1, 0, 5));
			buttonPanel.add(runButton, null);
			buttonPanel.add(configButton, null);
		}
		else
		{
			buttonPanel.setLayout(new GridLayout(4, 1, 0, 5));
			buttonPanel.add(runButton, null);
			buttonPanel.add(archiveButton, null);
			buttonPanel.add(configButton, null);
			buttonPanel.add(changePasswordButton, null);
		}
		topButtonPanel.add(buttonPanel, BorderLayout.CENTER);
		// The transparent empty panels to the north and south add vertical space around the button
		// column.
		JPanel margin1 = new JPanel();
		margin1.setOpaque(false);
		topButtonPanel.add(margin1, BorderLayout.SOUTH);
		JPanel margin2 = new JPanel();
		margin2.setOpaque(false);
		topButtonPanel.add(margin2, BorderLayout.NORTH);
		topPanel.add(topButtonPanel, BorderLayout.EAST);
		JPanel logoPanel = new JPanel(new BorderLayout());
		logoPanel.setBackground(Color.lightGray);
		topPanel.add(logoPanel, BorderLayout.WEST);
		JLabel logoLbl = new JLabel();
		logoLbl.setBackground(Color.gray);
		logoLbl.setIcon(logoIcon);
		logoLbl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 0));
		logoPanel.add(logoLbl, BorderLayout.NORTH);

		setIconImage(Icons.icon);

		// Window closing removes the generated files first, then calls message.shutdown().
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				message.deleteTextFiles();
				message.deleteHtmlFiles();
				message.deletePclFiles();
				message.shutdown();
			}
		});
	}

	/**
	 * Writes the plain text of the pane to the chosen file with the platform default charset; an
	 * existing file is overwritten.
	 */
	private void saveLog()
	{
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setDialogTitle(bundle.getString("jfc_DialogTitle"));
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File dstFile = fileChooser.getSelectedFile();
			try
			{
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dstFile)));
				try
				{
					out.write(logPane.getText());
					// close is called inside try so that a failed flush reaches the error dialog.
					// closeQuietly in finally covers the case where write threw first.
					out.close();
				}
				finally
				{
					IoUtils.closeQuietly(out);
				}
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("Could_not_save_log_") + e.getMessage(),
						bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Disables Run, then calls message.processAll(false) on a new thread so the event thread stays
	 * free.
	 */
	private void runOperation()
	{
		setRunEnabled(false);
		(new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					message.processAll(false);
				}
				catch (Throwable ex)
				{
					log.error("Processing", ex);
					logActivityError(bundle.getString("Error") + ": " + ex);
					setOperationStatus(bundle.getString("jlOperation_Text"), bundle.getString("Error"));
					return;
				}
				// On success, the status text is cleared; setOperationStatus turns it into a
				// single space.
				setOperationStatus(bundle.getString("jlOperation_Text"), "");
			}
		})).start();
	}

	void setRunEnabled(boolean flag)
	{
		runButton.setEnabled(flag);
	}

	/**
	 * Loads config into the reused dialog, sizes and places it, and shows it until the input
	 * validates or the user cancels. If noCancel is true, cancelling ends the process.
	 */
	void editConfiguration(AppConfig config, boolean noCancel)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (configDialog == null)
		{
			configDialog = simpleMode ? new ConfigDialog(this, bundle.getString("FTP_Properties"), true)
					: new MessageConfigDialog(this, bundle.getString("FTP_Properties"), true);
		}
		configDialog.applyResult(config);
		configDialog.pack();
		// In simple mode the default size is fixed at 640x500. Otherwise it keeps the packed width
		// with a height of 525. A saved "ConfigDlg" size overrides either default.
		Dimension size = simpleMode ? new Dimension(640, 500) : new Dimension(configDialog.getSize().width, 525);  
		UserPrefs prefs = UserPrefs.getInstance("Message");
		try
		{
			Dimension savedSize = prefs.getDimension("ConfigDlg", size);
			configDialog.setSize(savedSize);
			configDialog.doLayout();
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
			// getSize returns a copy, so clamping it only affects the centering math, not the
			// dialog. For example, a 640x500 dialog on a 1920x1080 screen is centered at (640,
			// 290), unless a saved position replaces that point.
			Dimension dlgSize = configDialog.getSize();
			if (dlgSize.height > scrSize.height)
				dlgSize.height = scrSize.height;
			if (dlgSize.width > scrSize.width)
				dlgSize.width = scrSize.width;
			Point position = new Point((scrSize.width - dlgSize.width) / 2, (scrSize.height - dlgSize.height) / 2);
			Point savedPos = prefs.getPoint("ConfigDlg", position);
			configDialog.setLocation(savedPos);
		}
		catch (Exception ex)
		{
		}
		// show the dialog again until the entered configuration passes the check or the user cancels
		while (true)
		{
			// accepted is reset before each showing. The loop relies on setVisible returning only
			// after the dialog closes, so a stale true from an earlier round cannot be read.
			configDialog.accepted = false;
			setCursor(Cursor.getDefaultCursor());
			configDialog.setVisible(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Dimension dlgSize = configDialog.getSize();
			Point dlgPos = configDialog.getLocation();
			try
			{
				// Size and position are saved after every showing, including a cancel.
				prefs.putDimension(dlgSize, "ConfigDlg");
				prefs.putPoint(dlgPos, "ConfigDlg");
			}
			catch (Exception ex)
			{
			}
			if (!configDialog.accepted)
			{
				if (noCancel)
					System.exit(0);
				break;
			}
			try
			{
				// Buttons stay disabled while validating and saving. They are re-enabled after the
				// loop exits on either path.
				AppConfig appConfig = configDialog.buildResult();
				setControlsEnabled(false);
				ConfigChecker.validate(appConfig);

				message.setSettings(appConfig);
				message.savePropertiesFile(true);
			}
			catch (Exception e)
			{
				log.error("Checking configuration", e);
				JOptionPane.showMessageDialog(this, bundle.getString("Configuration_error_") + e.getMessage(),
						bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
				// A failed check or save shows the error and reopens the dialog with the values
				// the user entered.
				continue;
			}
			break;
		}
		setControlsEnabled(true);
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Covers the four main action buttons only. The help, save and clear buttons stay enabled.
	 */
	void setControlsEnabled(boolean flag)
	{
		setRunEnabled(flag);
		configButton.setEnabled(flag);
		archiveButton.setEnabled(flag);
		changePasswordButton.setEnabled(flag);
	}

	/**
	 * Centers the about dialog using its current size, clamped to the screen. Its title comes from
	 * Message.bundle, not this class's bundle.
	 */
	private void showAbout()
	{
		AboutDialog jAboutDialog = new AboutDialog(this, Message.bundle.getString("FTP_Gateway"), true);
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dlgSize = jAboutDialog.getSize();
		if (dlgSize.height > scrSize.height)
			dlgSize.height = scrSize.height;
		if (dlgSize.width > scrSize.width)
			dlgSize.width = scrSize.width;
		jAboutDialog.setLocation((scrSize.width - dlgSize.width) / 2, (scrSize.height - dlgSize.height) / 2);
		jAboutDialog.setVisible(true);
	}

	/**
	 * Built during field initialization, before the constructor body runs, and reused for every
	 * openArchive call.
	 */
	ClosableDialog archiveDialog = new ClosableDialog(this, bundle.getString("Archive"), true);

	/**
	 * Shows message.archive in the reused dialog, with a default size of 1015x760 and a centered
	 * position. Both can be replaced by saved "DlgArchive" values.
	 */
	private void openArchive()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		archiveDialog.showPanel(message.archive);
		UserPrefs prefs = UserPrefs.getInstance("Message");
		Dimension d = prefs.getDimension("DlgArchive", new Dimension(1015, 760));
		archiveDialog.setSize(d);
		archiveDialog.doLayout();
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dlgSize = archiveDialog.getSize();
		if (dlgSize.height > scrSize.height)
			dlgSize.height = scrSize.height;
		if (dlgSize.width > scrSize.width)
			dlgSize.width = scrSize.width;
		Point pos = new Point((scrSize.width - dlgSize.width) / 2, (scrSize.height - dlgSize.height) / 2);
		// Unlike editConfiguration, these preference calls are not wrapped in a catch, so their
		// exceptions reach the button listener.
		pos = prefs.getPoint("DlgArchive", pos);
		archiveDialog.setLocation(pos);
		setCursor(Cursor.getDefaultCursor());
		archiveDialog.setVisible(true);
		// Runs after the dialog closes, so the user's final size and position are what get saved.
		prefs.putDimension(archiveDialog.getSize(), "DlgArchive");
		prefs.putPoint(archiveDialog.getLocation(), "DlgArchive");
	}

	private void changePassword()
	{
		char[] password = com.zalrorel.viperclients.common.PasswordDialog.changePassword(this, bundle,
				Message.getKeyStorePassword());
		// A null result means the user cancelled, and nothing is changed.
		if (password == null)
			return;

		try
		{
			// Success shows nothing to the user. Failure is logged and reported in an error
			// dialog.
			message.changeKeyStorePassword(password);
		}
		catch (Exception ex)
		{
			log.error("Changing keystore password", ex);
			JOptionPane.showMessageDialog(this, bundle.getString("Psswd_not_changed"), bundle.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	public void dispose()
	{
		// Disposes the lazily created configuration dialog before the frame, and clears it so a
		// later editConfiguration builds a new one.
		if (configDialog != null)
		{
			configDialog.dispose();
			configDialog = null;
		}
		super.dispose();
	}

	/**
	 * Static, so it is set when the class is initialized, before any constructor can use it
	 * despite appearing at the end of the class.
	 */
	private static Logger log = LoggerFactory.getLogger(MessageMainFrame.class);
}
