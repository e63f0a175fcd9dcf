/*
 * Main Swing window of the message client: a read-only log pane, a status bar and buttons that
 * start a background run, open the archive and settings dialogs, and change the key-store
 * password. Log entries from any thread go through appendLog, which stamps, colours and inserts
 * them at the top of one shared styled document. Key material lives in the static Message.keyStore
 * under the alias ownKey, protected by Message.storePassword. ensureCertificate, storeOwnKey and
 * changePassword all rewrite that entry and persist it through Message. Dialog sizes and positions
 * are read from and written back to the WindowGeometryStore section named Message.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.KeyPairGeneratorDialog;
import com.zalrorel.viperclients.common.PasswordDialog;
import com.zalrorel.viperclients.common.utils.Closer;
import com.zalrorel.viperclients.common.utils.WindowGeometryStore;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.bouncycastle.jce.X509Principal;

@SuppressWarnings("serial")
public class MainFrame extends JFrame {
	
	/**
	 * Loaded once at class initialisation with Message.locale, so that locale must already be set
	 * when MainFrame is first used.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	
	/**
	 * appendLog locks this shared formatter because SimpleDateFormat keeps mutable state and log
	 * calls also come from the worker thread. The kk pattern prints hours 1 to 24, so midnight
	 * shows as 24.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yy kk:mm:ss");
	/**
	 * Read from the look and feel once, at class load.
	 */
	private static final Color defaultTextColor = UIManager.getColor("TextPane.foreground");
	
	private static final Color errorColor = Color.red;
	/**
	 * Shows logDocument, which buildUi attaches; appendLog writes to the document, not to the
	 * pane.
	 */
	private final JTextPane logPane = new JTextPane();
	
	private final JButton runButton = new JButton();
	private final JButton configButton = new JButton();
	private final JLabel operationLabel = new JLabel();
	private final JLabel statusLabel = new JLabel();
	private final JButton archiveButton = new JButton();
	/**
	 * Created lazily on the first configure call and reused afterwards.
	 */
	private SettingsDialog configDialog;
	
	private final DefaultStyledDocument logDocument = new DefaultStyledDocument();
	
	private final JButton passwordButton = new JButton();
	
	private final Message owner;
	/**
	 * Built once, when the frame is constructed; showArchive only reconfigures and shows it.
	 */
	ArchiveDialog archiveDialog = new ArchiveDialog(this, bundle.getString("Archive"), true);
	
	public MainFrame(Message parent) {
		owner = parent;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// A failure here is only printed, so the frame may still be returned with part of its
			// layout missing.
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setStatus(String msg) {
		statusLabel.setText(msg);
	}
	
	public void setOperationAndStatus(String op, String st) {
		operationLabel.setText(op + " ");
		statusLabel.setText(st + " ");
	}
	
	public void logInfo(String entry) {
		appendLog(entry, false);
	}
	
	public void logError(String error) {
		appendLog(error, true);
	}
	
	/**
	 * In service mode each entry is also echoed to stderr. Errors are drawn in red and other
	 * entries in the look-and-feel text colour. If the insert fails, the entry is dropped without
	 * notice.
	 */
	private void appendLog(String entry, boolean error) {
		if (Message.serviceMode) System.err.println("ACTIVITY MESSAGE: " + entry);
		String time;
		synchronized (timeFormat) {
			time = timeFormat.format(new Date());
		}
		String text = "" + time + ": " + entry + '\n';
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		if (error) {
			StyleConstants.setForeground(attributes, errorColor);
		} else {
			StyleConstants.setForeground(attributes, defaultTextColor);
		}
		try {
			// Inserting at offset 0 keeps the newest entry at the top of the log.
			logDocument.insertString(0, text, attributes);
		} catch (Exception e) {
		}
	}
	
	private void buildUi() {
		// Icons resolve relative to this class's package; a missing file gives a null URL.
		ImageIcon icon = new ImageIcon(getClass().getResource("ViperLogo.gif"));
		ImageIcon runIcon = new ImageIcon(getClass().getResource("Run.gif"));
		ImageIcon archiveIcon = new ImageIcon(getClass().getResource("Archive.gif"));
		ImageIcon configureIcon = new ImageIcon(getClass().getResource("Configure.gif"));
		ImageIcon saveIcon = Icons.saveIcon;
		ImageIcon clearIcon = new ImageIcon(getClass().getResource("Clean.gif"));
		ImageIcon helpIcon = new ImageIcon(getClass().getResource("help.gif"));
		setSize(new Dimension(547, 434));
		setTitle(bundle.getString("Title1"));
		JPanel framePanel = (JPanel) getContentPane();
		framePanel.setLayout(new BorderLayout());
		
		runButton.setFocusPainted(false);
		runButton.setHorizontalAlignment(SwingConstants.LEFT);
		runButton.setIcon(runIcon);
		// The mnemonic is the first character of a bundle string, so an empty value would throw
		// StringIndexOutOfBoundsException.
		runButton.setMnemonic(bundle.getString("single_char_1").charAt(0));
		runButton.setText(bundle.getString("jBtnRun_Text"));
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runOperation();
			}
		});
		configButton.setFocusPainted(false);
		configButton.setHorizontalAlignment(SwingConstants.LEFT);
		configButton.setIcon(configureIcon);
		configButton.setMnemonic(bundle.getString("single_char_2").charAt(0));
		configButton.setText(bundle.getString("jBtnConfig_Text"));
		configButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// exit is false here, so cancelling the dialog only closes it and does not end the
				// process.
				configure(owner.getSettings(), false);
			}
		});
		operationLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.controlText,
				1), BorderFactory.createEmptyBorder(0, 4, 0, 1)));
		operationLabel.setText(bundle.getString("jlOperation_Text"));
		statusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.controlText,
				1), BorderFactory.createEmptyBorder(0, 4, 0, 1)));
		statusLabel.setText(bundle.getString("statusBar_Text"));
		JButton jBtnSave = new JButton();
		jBtnSave.setBorder(null);
		jBtnSave.setToolTipText(bundle.getString("jBtnSave_ToolTipText"));
		jBtnSave.setBorderPainted(false);
		jBtnSave.setFocusPainted(false);
		jBtnSave.setIcon(saveIcon);
		jBtnSave.setMargin(new Insets(0, 0, 0, 0));
		jBtnSave.setMnemonic(bundle.getString("single_char_3").charAt(0));
		jBtnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLog();
			}
		});
		JButton jBtnClear = new JButton();
		jBtnClear.setBorder(null);
		jBtnClear.setToolTipText(bundle.getString("jBtnClear_ToolTipText"));
		jBtnClear.setBorderPainted(false);
		jBtnClear.setFocusPainted(false);
		jBtnClear.setIcon(clearIcon);
		jBtnClear.setMargin(new Insets(0, 0, 0, 0));
		jBtnClear.setMnemonic(bundle.getString("single_char_4").charAt(0));
		jBtnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the pane empties logDocument too, because that is the pane's document.
				logPane.setText("");
			}
		});
		JButton helpButton = new JButton();
		helpButton.setToolTipText("About...");
		helpButton.setBorderPainted(false);
		helpButton.setFocusPainted(false);
		helpButton.setIcon(helpIcon);
		helpButton.setMargin(new Insets(0, 0, 0, 0));
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAbout();
			}
		});
		
		archiveButton.setFocusPainted(false);
		archiveButton.setHorizontalAlignment(SwingConstants.LEFT);
		archiveButton.setMnemonic('A');
		archiveButton.setText(bundle.getString("Archive"));
		archiveButton.setIcon(archiveIcon);
		archiveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showArchive();
			}
		});
		
		passwordButton.setFocusPainted(false);
		passwordButton.setHorizontalAlignment(SwingConstants.LEFT);
		passwordButton.setIcon(Icons.keyIcon);
		passwordButton.setText(bundle.getString("label_Change_passwd"));
		passwordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePassword();
			}
		});
		
		logPane.setDocument(logDocument);
		logPane.setEditable(false);
		framePanel.add(new JScrollPane(logPane), BorderLayout.CENTER);
		JPanel jPanel2 = new JPanel(new BorderLayout(5, 0));
		jPanel2.setBorder(BorderFactory.createEmptyBorder());
		framePanel.add(jPanel2, BorderLayout.SOUTH);
		JPanel jPanel22 = new JPanel(new GridLayout(1, 0, 3, 0));
		jPanel22.add(operationLabel, null);
		jPanel22.add(statusLabel, null);
		jPanel2.add(jPanel22, BorderLayout.CENTER);
		JPanel panel_add = new JPanel(new GridLayout(1, 3, 3, 0));
		panel_add.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
				BorderFactory.createEmptyBorder(0, 2, 0, 2)));
		panel_add.add(helpButton, null);
		panel_add.add(jBtnSave, null);
		panel_add.add(jBtnClear, null);
		jPanel2.add(panel_add, BorderLayout.EAST);
		JPanel jPanel3 = new JPanel(new BorderLayout());
		jPanel3.setBackground(Color.lightGray);
		framePanel.add(jPanel3, BorderLayout.NORTH);
		JPanel pnlButtonGroup = new JPanel(new BorderLayout(5, 0));
		pnlButtonGroup.setBackground(Color.lightGray);
		// Four equal rows, one for each of the four main buttons added below.
		JPanel pnlButtonCol = new JPanel(new GridLayout(4, 1, 0, 5));
		pnlButtonCol.setBackground(Color.lightGray);
		pnlButtonCol.add(runButton, null);
		pnlButtonCol.add(archiveButton, null);
		pnlButtonCol.add(configButton, null);
		pnlButtonCol.add(passwordButton, null);
		pnlButtonGroup.add(pnlButtonCol, BorderLayout.CENTER);
		JPanel midPadding = new JPanel();
		midPadding.setOpaque(false);
		pnlButtonGroup.add(midPadding, BorderLayout.SOUTH);
		JPanel topPadding = new JPanel();
		topPadding.setOpaque(false);
		pnlButtonGroup.add(topPadding, BorderLayout.NORTH);
		jPanel3.add(pnlButtonGroup, BorderLayout.EAST);
		JPanel jPanel31 = new JPanel(new BorderLayout());
		jPanel31.setBackground(Color.lightGray);
		jPanel3.add(jPanel31, BorderLayout.CENTER);
		JPanel jPanel32 = new JPanel();
		jPanel32.setBackground(Color.lightGray);
		JLabel lblLogo = new JLabel();
		lblLogo.setBackground(Color.gray);
		lblLogo.setIcon(icon);
		lblLogo.setText(" ");
		jPanel32.add(lblLogo, null);
		jPanel31.add(jPanel32, BorderLayout.NORTH);
		JPanel jPanel33 = new JPanel();
		jPanel33.setBackground(Color.lightGray);
		jPanel31.add(jPanel33, BorderLayout.CENTER);
		JLabel jLabel1 = new JLabel();
		jLabel1.setFont(new Font("Dialog", 0, 20));
		jLabel1.setText(bundle.getString("Title1"));
		jPanel33.add(jLabel1, null);
		setIconImage(Icons.logoImage);
		
		// Closing the window deletes the owner's text, HTML and PCL files and then ends the
		// process with status 0.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				owner.deleteTextFiles();
				owner.deleteHtmlFiles();
				owner.deletePclFiles();
				System.exit(0);
			}
		});
	}
	
	/**
	 * Replaces every character that Character.isLetterOrDigit rejects with a space, keeping the
	 * length. For example, "A,B=C" becomes "A B C". Used on certificate name fields so that commas
	 * or equals signs typed by the user cannot add components to the cn=..., ou=... string built
	 * later.
	 */
	private static String sanitize(String name) {
		char[] chars = name.toCharArray();
		for (int i = 0, len = chars.length; i < len; i++) {
			char ch = chars[i];
			if (!Character.isLetterOrDigit(ch)) {
				chars[i] = ' ';
			}
		}
		return new String(chars);
	}
	
	/**
	 * Loops until an own key exists, either by generating a key pair from the entered name fields
	 * or by importing one from a PFX file. Cancelling the form, or leaving the generator without
	 * generating, ends the process with status -1. The text fields are created outside the loop,
	 * so entries survive each retry.
	 */
	public void ensureCertificate() {
		JTextField nameText = new JTextField();
		JTextField unitText = new JTextField();
		JTextField organizationText = new JTextField();
		JTextField countryText = new JTextField();
		String selectedFileName = "";
		for (;;) {
			// With a custom options array, the returned value is the index of the clicked button
			// (0, 1 or 2), or -1 if the dialog was closed.
			Object userChoice = JOptionPane.showOptionDialog(this, new Object[] {new JLabel(bundle.getString("Common_Name_")),
					nameText, new JLabel(bundle.getString("Organizational_Unit_")), unitText,
					new JLabel(bundle.getString("Organization_")), organizationText,
					new JLabel(bundle.getString("Country_2_letters_")), countryText, }, bundle
					.getString("Certificate"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new String[] { bundle.getString("jButton1_Text"), bundle.getString("Import_pfx"),
							bundle.getString("jButtonCancel_Text") }, bundle.getString("jButton1_Text"));
					
			// CANCEL_OPTION is 2, the third button. YES_OPTION is 0, the first button. Index 1
			// (import) and -1 (closed) match neither, so they reach the PFX chooser below.
			if (userChoice == Integer.valueOf(JOptionPane.CANCEL_OPTION)) {
				System.exit(-1);
			}
			if (userChoice == Integer.valueOf(JOptionPane.YES_OPTION)) {
				String name = sanitize(nameText.getText());
				// Fields are checked in order; the first empty one shows its message, and continue
				// shows the form again.
				if (name.trim().length() == 0) {
					JOptionPane.showMessageDialog(this, bundle.getString("bad_value_Common_Name"), bundle.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				String unit = sanitize(unitText.getText());
				if (unit.trim().length() == 0) {
					JOptionPane.showMessageDialog(this, bundle.getString("bad_value_Organizational_Unit"), bundle
							.getString("Error"), JOptionPane.ERROR_MESSAGE);
					continue;
				}
				String organization = sanitize(organizationText.getText());
				if (organization.trim().length() == 0) {
					JOptionPane.showMessageDialog(this, bundle.getString("bad_value_Organization"), bundle.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				String country = sanitize(countryText.getText());
				// Exactly two characters after trimming: " DE " passes, but "DEU" and "D" fail.
				if (country.trim().length() != 2) {
					JOptionPane.showMessageDialog(this, bundle.getString("bad_value_Country"), bundle.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				// For example, fields Test, Dev, Org and DE give "cn=Test, ou=Dev, o=Org, c=DE".
				String description = "cn=" + name + ", ou=" + unit + ", o=" + organization + ", c=" + country;
				X509Principal userDescription = null;
				try {
					// If the parser rejects the string, an error is shown and the form reappears.
					userDescription = new X509Principal(description);
				}
				catch (Exception e1) {
					JOptionPane.showMessageDialog(this, bundle.getString("Invalid_description"), bundle
							.getString("Key_pair_generation"), JOptionPane.ERROR_MESSAGE);
					continue;
				}
				KeyPairGeneratorDialog generator = new KeyPairGeneratorDialog(bundle, this, userDescription);
				// The generator writes into the shared Message.keyStore using the current store
				// password.
				generator.configure(Message.keyStore, Message.storePassword);
				generator.validate();
				// The size is clamped to the screen only for centring: getSize returns a copy, so
				// the dialog itself is not resized. For example, a 600x900 dialog on a 1280x800
				// screen is placed at (340, 0).
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension dialogSize = generator.getSize();
				if (dialogSize.height > screenSize.height) {
					dialogSize.height = screenSize.height;
				}
				if (dialogSize.width > screenSize.width) {
					dialogSize.width = screenSize.width;
				}
				generator.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
				generator.setModal(true);
				generator.setVisible(true);
				// A successful generation is persisted and ends the loop.
				if (!generator.isGenerated())
					System.exit(-1);
				generator.dispose();
				Message.saveKeyStore();
				break;
			}
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileFilter pfxFilter = new FileFilter() {
				public boolean accept(File pathname) {
					return (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".pfx"));
				}
				
				public String getDescription() {
					return "PFX Files";
				}
			};
			fileChooser.setFileFilter(pfxFilter);
			// If the chooser is cancelled, the loop shows the certificate form again.
			int rv = fileChooser.showDialog(this, bundle.getString("Import_pfx"));
			if (rv == JFileChooser.APPROVE_OPTION) {
				File chosenFile = fileChooser.getSelectedFile();
				JPasswordField passwordField = new JPasswordField("");
				JOptionPane option = new JOptionPane(new Object[] { new JLabel(bundle.getString("Password")), passwordField },
						JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				JDialog dialog = option.createDialog(this, bundle.getString("Import_pfx"));
				dialog.setVisible(true);
				// getValue returns null when the password dialog is closed without a button; the
				// loop then starts over.
				Object optionText = option.getValue();
				if (optionText != null) {
					int value = ((Integer) optionText).intValue();
					if (value == JOptionPane.OK_OPTION) {
						char password[] = passwordField.getPassword();
						try {
							// The same password opens the PKCS#12 file and the private key inside
							// it.
							KeyStore inputStore = KeyStore.getInstance("pkcs12");
							FileInputStream stream = new FileInputStream(chosenFile);
							try {
								inputStore.load(stream, password);
							}
							finally {
								Closer.closeQuietly((Closeable) stream);
							}
							String alias = "noalias";
							// The first key entry is chosen. If none exists, alias holds the last
							// alias seen, or "noalias" for an empty file, and the check below
							// throws.
							Enumeration<String> aliases = inputStore.aliases();
							for (; aliases.hasMoreElements();) {
								alias = (String) aliases.nextElement();
								if (inputStore.isKeyEntry(alias))
									break;
							}
							if (!inputStore.isKeyEntry(alias)) {
								throw new Exception("Private key not found!");
							}
							// The break leaves the outer loop; the finally block disposes the
							// password dialog on success and on failure. A failure shows its
							// message and returns to the form.
							storeOwnKey((PrivateKey) inputStore.getKey(alias, password), inputStore.getCertificate(alias));
							break;
						}
						catch (Exception e1) {
							JOptionPane.showMessageDialog(this, "Error importing: " + e1.getMessage(), "Import PFX",
									JOptionPane.ERROR_MESSAGE);
						}
						finally {
							dialog.dispose();
						}
					}
				}
			}
		}
	}
	
	/**
	 * setKeyEntry replaces any existing ownKey entry with this key, protected by the store
	 * password and paired with a one-certificate chain; the store is then saved. The public-key
	 * algorithm name is printed to stderr.
	 */
	private void storeOwnKey(PrivateKey key, Certificate certificate) throws Exception {
		KeyStore store = Message.keyStore;
		System.err.println(certificate.getPublicKey().getAlgorithm());
		store.setKeyEntry("ownKey", key, Message.storePassword, new Certificate[] {certificate});
		Message.saveKeyStore();
	}
	
	/**
	 * Writes the pane's plain text, without colours, in the platform default charset, replacing
	 * any existing file. The explicit close lets flush errors reach the catch; closeQuietly covers
	 * a failed write.
	 */
	private void saveLog() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setDialogTitle(bundle.getString("jfc_DialogTitle"));
		int rv = fileChooser.showSaveDialog(this);
		if (rv == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(selectedFile)));
				try {
					writer.write(logPane.getText());
					writer.close();
				}
				finally {
					Closer.closeQuietly(writer);
				}
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(this, bundle.getString("Could_not_save_log_") + e.getMessage(), bundle.getString("Error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * The work runs off the event thread so the window stays responsive. Any Throwable is
	 * logged and Run is re-enabled; otherwise this method disables Run but never re-enables it.
	 */
	private void runOperation() {
		setRunEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					owner.runWork(false);
				} catch (Throwable e) {
					e.printStackTrace();
					logError(String.valueOf(e));
					setRunEnabled(true);
				}
				// Runs after both success and failure, resetting the operation label and blanking
				// the status.
				setOperationAndStatus(bundle.getString("jlOperation_Text"), "");
			}
		}).start();
	}
	
	/**
	 * Affects only Run; setMainButtonsEnabled also toggles archive, configure and password.
	 */
	void setRunEnabled(boolean enabled) {
		runButton.setEnabled(enabled);
	}
	
	/**
	 * Shows the settings dialog loaded from config until the user confirms settings that validate,
	 * apply and save, or cancels. With exit set, cancelling ends the process with status 0. The
	 * dialog's geometry is stored after every showing.
	 */
	void configure(GatewayConfig config, boolean exit) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (configDialog == null) {
			configDialog = new SettingsDialog(this, bundle.getString("FTP_Properties"), true);
		}
		// Reassigned and reloaded on every call, so a reused dialog always starts from the given
		// config.
		configDialog.messageService = owner;
		configDialog.loadSettings(config);
		configDialog.pack();
		WindowGeometryStore cfg = WindowGeometryStore.forSection("Message");
		try {
			// Uses the stored size, or else the packed width with a height of 525.
			Dimension size = cfg.getDimension("ConfigDlg", new Dimension(configDialog.getSize().width, 525));
			configDialog.setSize(size);
			configDialog.doLayout();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension dialogSize = configDialog.getSize();
			if (dialogSize.height > screenSize.height) {
				dialogSize.height = screenSize.height;
			}
			if (dialogSize.width > screenSize.width) {
				dialogSize.width = screenSize.width;
			}
			// The centred point is only the fallback; a stored position wins.
			Point location = new Point((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
			location = cfg.getPoint("ConfigDlg", location);
			configDialog.setLocation(location);
		}
		catch (Exception e) {
		}
		for (;;) {
			// The reused dialog keeps its flag between showings, so it is cleared first. Otherwise
			// a confirmation from an earlier showing would count as OK.
			configDialog.confirmed = false;
			setCursor(Cursor.getDefaultCursor());
			configDialog.setVisible(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Dimension size2 = configDialog.getSize();
			Point location2 = configDialog.getLocation();
			try {
				// Saved after every close, including cancel; storage errors are ignored.
				cfg.putDimension(size2, "ConfigDlg");
				cfg.putPoint(location2, "ConfigDlg");
			}
			catch (Exception e) {
			}
			if (!configDialog.confirmed) {
				if (exit)
					System.exit(0);
				break;
			}
			else {
				try {
					// Buttons stay disabled while settings are validated, applied and saved. On
					// any exception the error is shown and the dialog reopens without
					// loadSettings, with the buttons still disabled until the loop ends.
					GatewayConfig editedSettings = configDialog.collectSettings();
					setMainButtonsEnabled(false);
					ConfigValidator.validate(editedSettings);
					owner.applySettings(editedSettings);
					owner.saveSettings(true);
					break;
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(this, bundle.getString("Configuration_error_") + e.getMessage(), bundle
							.getString("Error"), JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
		}
		// Reached after both cancel and a successful save.
		setMainButtonsEnabled(true);
		setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Covers the four main buttons; help, save and clear are not affected.
	 */
	void setMainButtonsEnabled(boolean enabled) {
		setRunEnabled(enabled);
		configButton.setEnabled(enabled);
		archiveButton.setEnabled(enabled);
		passwordButton.setEnabled(enabled);
	}
	
	/**
	 * Packed, then centred within the clamped screen area; its geometry is not stored.
	 */
	private void showAbout() {
		CopyrightDialog dlg = new CopyrightDialog(this, "About Sample Message", true);
		dlg.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dlgSize = dlg.getSize();
		if (dlgSize.height > screenSize.height) {
			dlgSize.height = screenSize.height;
		}
		if (dlgSize.width > screenSize.width) {
			dlgSize.width = screenSize.width;
		}
		dlg.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);
		dlg.setVisible(true);
	}
	
	/**
	 * The archive store is handed over on each opening. The default size is 1015x760, and geometry
	 * is stored once setVisible returns. The cursor is reset before the dialog is shown.
	 */
	private void showArchive() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		archiveDialog.setArchiveStore(Message.archiveManager);
		WindowGeometryStore cfg = WindowGeometryStore.forSection("Message");
		Dimension size = cfg.getDimension("DlgArchive", new Dimension(1015, 760));
		archiveDialog.setSize(size);
		archiveDialog.doLayout();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dlgSize = archiveDialog.getSize();
		if (dlgSize.height > screenSize.height) {
			dlgSize.height = screenSize.height;
		}
		if (dlgSize.width > screenSize.width) {
			dlgSize.width = screenSize.width;
		}
		Point location = new Point((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);
		location = cfg.getPoint("DlgArchive", location);
		archiveDialog.setLocation(location);
		setCursor(Cursor.getDefaultCursor());
		archiveDialog.setVisible(true);
		cfg.putDimension(archiveDialog.getSize(), "DlgArchive");
		cfg.putPoint(archiveDialog.getLocation(), "DlgArchive");
		
	}
	
	private void changePassword() {
		char[] newPassword = PasswordDialog.changePassword(this, bundle, Message.storePassword);
		// null means the user cancelled, and nothing changes.
		if (newPassword == null) return;
		Key key = null;
		Certificate[] certChain = null;
		try {
			key = Message.keyStore.getKey("ownKey", Message.storePassword);
			certChain = Message.keyStore.getCertificateChain("ownKey");
			// The entry is re-protected under the new password before the global password changes.
			// If any step here throws, Message.storePassword still holds the old value.
			Message.keyStore.setKeyEntry("ownKey", key, newPassword, certChain);
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, bundle.getString("Psswd_not_changed"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		char[] oldPassword = Message.storePassword;
		// The global password is switched before the store is saved.
		Message.storePassword = newPassword;
		try {
			Message.saveKeyStoreOrExit();
			// Settings are saved again only when dontAskPasswd is set.
			if (owner.getSettings().dontAskPasswd) {
				owner.saveSettings(true);
			}
		}
		catch (RuntimeException e) {
			// On a RuntimeException, both the global password and the ownKey entry go back to the
			// old password and the store is saved again. A failure during that rollback is only
			// printed.
			Message.storePassword = oldPassword;
			try {
				Message.keyStore.setKeyEntry("ownKey", key, oldPassword, certChain);
				Message.saveKeyStoreOrExit();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			JOptionPane.showMessageDialog(this, bundle.getString("Psswd_not_changed"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
}
