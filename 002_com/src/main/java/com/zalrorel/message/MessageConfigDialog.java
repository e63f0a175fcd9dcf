/*
 * Edits the whole application configuration in a tabbed Swing dialog covering senders and
 * scheduling, gateways and proxy, text, PCL, PDF, HTML, PostScript splitting, name filters, TIFF
 * printing and general options. applyResult copies an AppConfig into the controls, and buildResult
 * reads them back into a new AppConfig, throwing a localized exception when a port field cannot be
 * parsed. The constructor must finish building the controls and the two access dialogs before
 * applyResult runs, because applyResult writes to them directly. Adding, renaming or removing a
 * gateway keeps the name filter tab in step with the gateway list. A key exchange first builds,
 * validates and applies the values currently entered, and the splitting tab's test buttons run
 * extraction and splitting on the first sender's folder.
 */
package com.zalrorel.message;

import com.zalrorel.message.PsSplitSettings.SplitPosition;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.filter.DocumentFilter;
import com.zalrorel.message.filter.NameFilterPanel;
import com.zalrorel.message.files.PsUtils;
import com.zalrorel.message.files.SplitResult;
import com.zalrorel.viperclients.common.CollapsibleLabel;
import com.zalrorel.viperclients.common.MailSettingsPanel;
import com.zalrorel.viperclients.common.NetworkSettingsPanel;
import com.zalrorel.viperclients.common.PrintSettingsPanel;
import com.zalrorel.viperclients.common.TimeoutSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyStoreException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings dialog whose OK and Cancel buttons set the inherited accepted flag and hide the window,
 * so the code that showed it reads the flag and then calls buildResult to get the edited
 * configuration.
 */
public class MessageConfigDialog extends SettingsDialog {
    /**
     * Static, so it is already loaded when the instance field initializers below pass it to the
     * HTML, TIFF, mail and network panels; it uses the locale Message holds when this class is
     * initialized.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    /**
     * Set in the constructor from Message.getInstance(), before the cell renderer first runs; used
     * for key checks, for applying settings before a key exchange and for the exchange itself.
     */
    private Message messageSystem;

	/**
	 * Stay null until buildUi copies them from Icons, so the panel builders that read browseIcon
	 * must run after that assignment.
	 */
	private ImageIcon browseIcon = null;
	private ImageIcon okIcon = null;
	private ImageIcon cancelIcon = null;

	private final JTextField proxyHostField = new JTextField();
	private final JCheckBox proxyEnabledCheckBox = new JCheckBox();
	private final JTextField proxyPortField = new JTextField();
	/**
	 * The raw DefaultListModel holds ServerEndpoint objects; their order is the order in which
	 * buildResult puts them into the gateway map.
	 */
	private final JList<ServerEndpoint> gatewayList = new JList<>(new DefaultListModel());

	private SenderSettingsPanel senderPanel;
	private JTextField archivePathField;
	private JTextField receiverIdField;
	private JCheckBox runEveryCheckBox;
    private JCheckBox runAtCheckBox;
    private JSlider intervalSlider;
    private JLabel intervalLabel;
    /**
     * The spinner models limit the run-at time to hours 0 to 23 and minutes 0 to 59; buildResult
     * combines them into minutes since midnight.
     */
    private final JSpinner hourSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner minuteSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private JTextField logPathField;
    private JTextField archivePortField;
    private JCheckBox allowRemoteCheckBox;
    private JButton allowedHostsButton;
    private JButton allowedUsersButton;
    /**
     * Created in the constructor after buildUi; the button listeners that show them only read
     * these fields when clicked, so building the buttons earlier is fine.
     */
    private IpAccessDialog allowedHostsDialog;
    private CredentialsDialog allowedUsersDialog;

	private final TextSettingsPanel textInvoicePanel = new TextSettingsPanel(this);

	private final FontSettingsPanel2 pclPanel = new FontSettingsPanel2();
    private JRadioButton noPdfRadio;
    private JRadioButton sendPdfRadio;
    private JRadioButton convertPdfRadio;
    private JLabel pdf2psPathLabel;
    private JTextField pdf2psPathField;
    private JButton pdf2psBrowseButton;
    private JCheckBox convertPdf2PsCheckBox;

	private final HtmlPrintPanel htmlPanel = new HtmlPrintPanel(bundle);
	private final NameFilterPanel nameFilterPanel = new NameFilterPanel();
	private final PrintSettingsPanel tiffPanel = new PrintSettingsPanel(bundle);
	private final JComboBox<Language> languageCombo = new JComboBox<>(Language.values());

	private JCheckBox dontAskPasswordCheckBox;
	private JCheckBox ignoreGsErrorCheckBox;
	private final AutoExportPanel autoExportPanel = new AutoExportPanel();

	private JCheckBox subdirsCheckBox;
	private AttachmentSettingsPanel attachmentSettingsPanel;
	private final MailSettingsPanel customSettingsPanel = new MailSettingsPanel(bundle);
	private final NetworkSettingsPanel networkSettingsPanel = new NetworkSettingsPanel(bundle);

	private final JCheckBox limitUploadCheckBox = new JCheckBox();
	private final JTextField usernameField = new JTextField();
	private final JPasswordField passwordField = new JPasswordField();
	private final JCheckBox authenticationCheckBox = new JCheckBox();
	private final JLabel passwordLabel = new JLabel();
	private final JLabel usernameLabel = new JLabel();
	/**
	 * The splitting controls are shared by the PS splitting tab, applyResult, buildResult and the
	 * test buttons, which read their selection state directly.
	 */
	private final JCheckBox splitPsCheckBox = new JCheckBox();
	private final JCheckBox splitStartCheckBox = new JCheckBox();
	private final JCheckBox splitEndCheckBox = new JCheckBox();
	private final JTextArea startKeywordArea = new JTextArea();
	private final JTextArea endKeywordArea = new JTextArea();
	private static Logger log = LoggerFactory.getLogger(MessageConfigDialog.class);

	/**
	 * Builds the dialog once; call applyResult afterwards to load a configuration into it.
	 */
	public MessageConfigDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
        // Must be set before any list cell is drawn, because the renderer below asks it whether
        // each gateway has a key.
        messageSystem = Message.getInstance();
        try {
            // Renderer that keeps the default text of each ServerEndpoint and adds an icon showing
            // whether a key is stored for that gateway name.
            gatewayList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(
                        JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null) {
                        String gatewayName = (((ServerEndpoint)value).name);
                        try {
                            // Looks the key up for every row each time a row is drawn, so after a
                            // key exchange a repaint of the list is enough to show the new icon.
                            label.setIcon(messageSystem.hasGatewayKey(gatewayName) ? Icons.keyIcon : Icons.noKeyIcon);
                        } catch (Exception e) {
                            // A failed lookup is only logged; the row is still returned with its
                            // text and no key icon.
                            log.error("Showing info for gateway {}", gatewayName, e);
                        }
                    }
                    return label;
                }

            });
            
			// Builds every tab first; the access dialogs are created afterwards and pack() sizes
			// the window to the finished content.
			buildUi();
			allowedHostsDialog = new IpAccessDialog(this, getTitle(), true);
			allowedUsersDialog = new CredentialsDialog(this, getTitle(), true);
			pack();
		} catch (Exception ex) {
			// Any failure during construction is only logged, so the dialog can still be shown
			// with some controls missing.
			log.error("Initializing", ex);
		}
	}

	/**
	 * Creates all controls and listeners and assembles the tabs in their display order; the
	 * sender, PDF and options tabs are built by helper methods that also create the fields
	 * applyResult later fills.
	 */
	void buildUi() {
	        setTitle(bundle.getString("Title"));

		// Copied before the tab helpers run, because createPdfPanel and createSendersPanel put
		// browseIcon on their Browse buttons.
		browseIcon = Icons.browseIcon;
		okIcon = Icons.applyIcon;
		cancelIcon = Icons.cancelIcon;

		JButton okButton = new JButton();
		okButton.setIcon(okIcon);
		okButton.setText(bundle.getString("jButton1_Text"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm(e);
			}
		});
		JButton cancelButton = new JButton();
		cancelButton.setIcon(cancelIcon);
		cancelButton.setText(bundle.getString("jButtonCancel_Text"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel(e);
			}
		});

		// The host field starts disabled; the change listener then mirrors the proxy checkbox onto
		// all proxy controls, and it also fires when setSelected is called from code.
		proxyHostField.setEnabled(false);
		proxyEnabledCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateProxyFields(e);
			}
		});
		proxyEnabledCheckBox.setText(bundle.getString("jcbProxy_Text"));
		// Starts with the same port number that buildResult stores when the proxy is turned off.
		proxyPortField.setText("8080");
		JButton exchangeKeysButton = new JButton();
		exchangeKeysButton.setText(bundle.getString("jButton9_Text"));
		exchangeKeysButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exchangeKeys(e);
			}
		});
		JButton editGatewayButton = new JButton();
		editGatewayButton.setText(bundle.getString("jButton7_Text"));
		editGatewayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editGateway(e);
			}
		});
		JButton removeGatewayButton = new JButton();
		removeGatewayButton.setText(bundle.getString("jButton6_Text"));
		removeGatewayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeGateway(e);
			}
		});
		JButton addGatewayButton = new JButton();
		addGatewayButton.setText(bundle.getString("jButton5_Text"));
		addGatewayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addGateway(e);
			}
		});
		// The model is still empty here, so this selects nothing; applyResult selects the first
		// row again after it loads the gateways.
		gatewayList.setSelectedIndex(0);
		gatewayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		gatewayList.setVisibleRowCount(4);

		limitUploadCheckBox.setText(bundle.getString("Limit_upload_size"));
		authenticationCheckBox.setText(bundle.getString("Authentication"));
		passwordLabel.setText(bundle.getString("Password"));
		usernameLabel.setText(bundle.getString("Username"));
		splitPsCheckBox.setHorizontalAlignment(SwingConstants.LEADING);
		splitPsCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
		splitPsCheckBox.setText(bundle.getString("Split_PS_Files"));
		// Toggling the master checkbox resets the start/end choice, see onSplitPsToggled.
		splitPsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSplitPsToggled(e);
			}
		});
		splitStartCheckBox.setActionCommand("Split using start page keyword:");
		splitStartCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
		splitStartCheckBox.setText(bundle.getString("Split_using_start"));
		// The start and end checkboxes act as a pair: choosing one clears the other and turns
		// splitting on.
		splitStartCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSplitStartSelected(e);
			}
		});
		splitEndCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
		splitEndCheckBox.setText(bundle.getString("Split_using_end_page"));
		splitEndCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSplitEndSelected(e);
			}
		});
		// Keyword areas use a fixed-width font and three visible rows; they are saved exactly as
		// typed, with no trimming.
		startKeywordArea.setFont(new java.awt.Font("Monospaced", 0, 12));
		startKeywordArea.setText("");
		startKeywordArea.setRows(3);
		endKeywordArea.setFont(new java.awt.Font("Monospaced", 0, 12));
		endKeywordArea.setText("");
		endKeywordArea.setRows(3);
		JButton testExtractionButton = new JButton();
		testExtractionButton.setMaximumSize(new Dimension(88, 25));
		testExtractionButton.setMargin(new Insets(0, 0, 0, 0));
		testExtractionButton.setText(bundle.getString("Test"));
		testExtractionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testExtraction(e);
			}
		});
		JButton testSplitButton = new JButton();
		testSplitButton.setMargin(new Insets(0, 0, 0, 0));
		testSplitButton.setText(bundle.getString("Test"));
		testSplitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testSplit(e);
			}
		});

		// Root panel: the tabs fill the centre and the OK/Cancel row sits at the bottom.
		JPanel buildPanel = new JPanel(new BorderLayout());
		getContentPane().add(buildPanel);

		JTabbedPane tabs = new JTabbedPane();
		buildPanel.add(tabs, BorderLayout.CENTER);

		// A one-row grid gives OK and Cancel the same width.
		JPanel selectPanel = new JPanel(new GridLayout(1, 0, 2, 0));
		selectPanel.add(okButton, null);
		selectPanel.add(cancelButton, null);

		JPanel bottomPanel = new JPanel();
		bottomPanel.add(selectPanel, null);

		buildPanel.add(bottomPanel, BorderLayout.SOUTH);
		// Tab order on screen: local, server, text invoice, PCL, PDF, HTML, PS splitting, name
		// filter, TIFF printing, options.
		tabs.add(createSendersPanel(), bundle.getString("Local_Configuration"));

		JPanel gatewayTabPanel = new JPanel(new BorderLayout());
		tabs.add(gatewayTabPanel, bundle.getString("Server_Configuration"));

		// Gateway grid: the list spans columns 0 to 2 and rows 0 to 4; Add, Remove, Exchange keys
		// and Edit sit in column 3 at rows 0, 2, 3 and 4; the proxy row, the credentials row and
		// the network button take rows 5, 6 and 7.
		JPanel topGatewayPanel = new JPanel(new GridBagLayout());
		gatewayTabPanel.add(topGatewayPanel, BorderLayout.NORTH);
		topGatewayPanel.add(addGatewayButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		topGatewayPanel.add(removeGatewayButton, new GridBagConstraints(3, 2, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));

		JScrollPane gatewayScroll = new JScrollPane();
		gatewayScroll.getViewport().add(gatewayList, null);
		// The internal padding of 220 by 100 pixels gives the list a usable size even with few
		// gateways.
		topGatewayPanel.add(gatewayScroll, new GridBagConstraints(0, 0, 3, 5, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 0, 4), 220, 100));
		topGatewayPanel.add(editGatewayButton, new GridBagConstraints(3, 4, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));
		topGatewayPanel.add(exchangeKeysButton, new GridBagConstraints(3, 3, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));
		// Proxy row: the checkbox in column 0, the host in column 1 (the only one that grows), the
		// port in column 2.
		topGatewayPanel.add(proxyEnabledCheckBox, new GridBagConstraints(0, 5, 1, 1, 0, 0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 14, 0, 0), 0, 0));
		topGatewayPanel.add(proxyPortField, new GridBagConstraints(2, 5, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 42, 0));
		topGatewayPanel.add(proxyHostField, new GridBagConstraints(1, 5, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 75, 0));
		topGatewayPanel.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Proxy credentials sit in their own nested grid so the checkbox, labels and the two
		// fields, which share the width equally, line up on one row under the host field.
		JPanel credentialsPanel = new JPanel(new GridBagLayout());
		topGatewayPanel.add(credentialsPanel, new GridBagConstraints(1, 6, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		credentialsPanel.add(passwordLabel, new GridBagConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
		credentialsPanel.add(usernameField, new GridBagConstraints(2, 0, 1, 1, 0.5, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
		credentialsPanel.add(authenticationCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		credentialsPanel.add(usernameLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 9, 0, 3), 0, 0));
		credentialsPanel.add(passwordField, new GridBagConstraints(4, 0, 1, 1, 0.5, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
		// The upload size limit checkbox is saved as the proxy's splitFiles flag.
		credentialsPanel.add(limitUploadCheckBox, new GridBagConstraints(0, 1, 3, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		JButton networkButton = new JButton(bundle.getString("label_Network_settings") + "...");
		topGatewayPanel.add(networkButton, new GridBagConstraints(2, 7, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		networkButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Takes the current settings before the panel is shown, because the panel is
				// edited in place inside the option pane.
				TimeoutSettings settings = networkSettingsPanel.getSettings();
				int result = JOptionPane.showConfirmDialog(MessageConfigDialog.this,
						new Object[] { networkSettingsPanel, },
						bundle.getString("label_Network_settings"), JOptionPane.OK_CANCEL_OPTION);
				// Cancel, or closing the option pane, puts the earlier settings back, so only OK
				// keeps the changes.
				if (result != JOptionPane.OK_OPTION) {
					networkSettingsPanel.setSettings(settings);
				}
			}
		});

		tabs.add(textInvoicePanel, bundle.getString("Text_Invoice"));
		tabs.add(pclPanel, bundle.getString("PCL_tab"));
		tabs.add(createPdfPanel(), bundle.getString("PDF_tab"));

		// The HTML panel builds its own content; it is loaded and read through loadSettings and
		// createSettings.
		tabs.add(htmlPanel.buildPanel(), bundle.getString("HTML_tab"));

		// Added to the tabs while still empty; its content is filled in further down, which Swing
		// allows.
		JPanel psSplitPanel = new JPanel(new BorderLayout());
		tabs.add(psSplitPanel, bundle.getString("PS_Splitting"));
		tabs.add(nameFilterPanel, bundle.getString("Name_filter"));
		tabs.add(tiffPanel.createPanel(), bundle.getString("tiff_Printing_Tab"));
		tabs.add(createOptionsPanel(), bundle.getString("Options"));

		// Splitting options grid: checkboxes on the left in rows 0 to 2, with the start and end
		// keyword areas beside their checkboxes and the only column that grows.
		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
				bundle.getString("Title")));
		optionsPanel.add(splitPsCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(splitStartCheckBox, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(splitEndCheckBox, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(new JScrollPane(startKeywordArea), new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
		optionsPanel.add(new JScrollPane(endKeywordArea), new GridBagConstraints(1, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
		psSplitPanel.add(optionsPanel, BorderLayout.NORTH);

		JPanel finalPanel = new JPanel(new BorderLayout());
		psSplitPanel.add(finalPanel, BorderLayout.CENTER);

		JPanel rightUpPanel = new JPanel(new BorderLayout());
		finalPanel.add(rightUpPanel, BorderLayout.NORTH);

		// Test steps 1 to 4: copy sample files, test text extraction, test splitting, then inspect
		// the spool folder.
		JPanel testingPanel = new JPanel();
		rightUpPanel.add(testingPanel, BorderLayout.CENTER);
		testingPanel.setBorder(BorderFactory.createCompoundBorder(
						new TitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
								bundle.getString("Testing")),
						BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		testingPanel.setLayout(new GridBagLayout());
		testingPanel.add(new JLabel(bundle.getString("Step") + " 1"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 10), 0,
				0));
		testingPanel.add(new JLabel(bundle.getString("Step") + " 2"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0,
				0));
		testingPanel.add(new JLabel(bundle.getString("Step") + " 3"), new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		testingPanel.add(new JLabel(bundle.getString("Copy_sample_PS_file_s")), new GridBagConstraints(1, 0, 4, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 2, 0), 0, 0));
		testingPanel.add(testExtractionButton, new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 10, 0, 10), 0, 0));
		testingPanel.add(new JLabel(bundle.getString("Text_extraction")), new GridBagConstraints(1, 1, 1, 1, 0,
				0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
				0, 0));
		testingPanel.add(new JLabel(bundle.getString("Split_PS_file_s_")), new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		testingPanel.add(testSplitButton, new GridBagConstraints(2, 2, 2, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		testingPanel.add(new JLabel(bundle.getString("Inspect_SPOOL_folder")), new GridBagConstraints(1, 3, 3, 1,
				1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0),
				0, 0));
		testingPanel.add(new JLabel(bundle.getString("Step") + " " + 4), new GridBagConstraints(0, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 10), 0,
				0));
	}

	/**
	 * Marks the dialog accepted and hides it; with a modal dialog this returns control to the code
	 * that showed it.
	 */
	void confirm(ActionEvent e) {
		accepted = true;
		setVisible(false);
	}

	/**
	 * Marks the dialog not accepted and hides it; nothing in the controls is reset.
	 */
	void cancel(ActionEvent e) {
		accepted = false;
		setVisible(false);
	}

	/**
	 * Opens a directory-only chooser and writes the chosen path into the given field.
	 */
	private void browseDirectory(JTextField textField) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooseInto(jFileChooser, textField);
	}

    /**
     * Starts the chooser at the field's current text and, on approval, replaces that text with the
     * absolute path of the selection; cancelling leaves the field as it was.
     */
    private void chooseInto(JFileChooser jFileChooser, JTextField textField) {
        try {
        	// An unusable starting path is ignored so the chooser still opens.
        	jFileChooser.setCurrentDirectory(new File(textField.getText()));
		} catch (Exception ignored) {
		}
		if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			textField.setText(jFileChooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Asks for a new gateway ID and URL, repeating the prompt until the input is valid or the user
	 * cancels, then adds the gateway and offers a key exchange for it.
	 */
	void addGateway(ActionEvent e) {
		GatewayPanel gatewayPanel = new GatewayPanel();
		DefaultListModel model = (DefaultListModel) gatewayList.getModel();
		// The same panel is shown on every pass, so values the user typed survive an error
		// message.
		while (true) {
			int result = JOptionPane.showConfirmDialog(this, new Object[] { gatewayPanel, },
					bundle.getString("New_Gateway"), JOptionPane.OK_CANCEL_OPTION);
			if (result != JOptionPane.OK_OPTION)
				return;
			try {
				String newName = gatewayPanel.gatewayIdField.getText();
				// An empty ID is rejected; the check is exact, so an ID made only of spaces is
				// accepted.
				if (newName.equals(""))
					throw new Exception(bundle.getString("ID_is_required"));
				// Compares against every listed gateway with case-sensitive equals; for example
				// "GW1" and "gw1" count as different IDs.
				for (int ix = 0; ix < model.size(); ++ix) {
					if (((ServerEndpoint) model.elementAt(ix)).name.equals(newName)) {
						throw new Exception(MessageFormat.format(bundle.getString("GW_ID_already_exists"), newName));
					}
				}
			} catch (Exception err) {
				// The validation exception carries a localized message that is shown, and continue
				// re-opens the prompt.
				JOptionPane.showMessageDialog(this, err.getMessage(), bundle
						.getString("Configuration_error"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// A new gateway starts with enabled false, which the key exchange later sets.
			ServerEndpoint newGw = new ServerEndpoint(gatewayPanel.gatewayIdField.getText(), false, gatewayPanel.urlField.getText());
			model.addElement(newGw);
			// Selecting the new row makes it the target of the key exchange offered next.
			gatewayList.setSelectedIndex(model.getSize()-1);
			// A null old name tells the name filter to add entries for this gateway rather than
			// rename them.
			nameFilterPanel.updateFilter(gatewayPanel.gatewayIdField.getText(), null);
			result = JOptionPane.showConfirmDialog(this, bundle.getString("Would_you_like_to"),
					bundle.getString("KeyPair_Exchange"), JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION)
				exchangeKeys(null);
			break;
		}
	}

	/**
	 * Removes the selected gateway from the list; with no selection nothing happens.
	 */
	void removeGateway(ActionEvent e) {
		if (gatewayList.getSelectedIndex() < 0)
			return;
		// remove returns the removed element, whose name is needed to lock its filter entries.
		ServerEndpoint old = (ServerEndpoint)((DefaultListModel)gatewayList.getModel()).remove(
				gatewayList.getSelectedIndex());
		// The removed gateway's name-filter rows stay, unchecked and locked.
		nameFilterPanel.disableFilter(old.name);
	}

	/**
	 * Edits the selected gateway's ID and URL, repeating the prompt until the input is valid or
	 * the user cancels.
	 */
	void editGateway(ActionEvent e) {
		if (gatewayList.getSelectedIndex() < 0)
			return;
		int index = gatewayList.getSelectedIndex();
		DefaultListModel<ServerEndpoint> model = (DefaultListModel) gatewayList.getModel();
		ServerEndpoint gateway = model.getElementAt(index);
		GatewayPanel gatewayPanel = new GatewayPanel();
		String oldName = gateway.name;
		// Pre-fills the panel with the current values so OK without changes keeps them.
		gatewayPanel.gatewayIdField.setText(gateway.name);
		gatewayPanel.urlField.setText(gateway.url);
		while (true) {
			int result = JOptionPane.showConfirmDialog(this, new Object[] { gatewayPanel, },
					bundle.getString("Gateway_Properties"), JOptionPane.OK_CANCEL_OPTION);
			if (result != JOptionPane.OK_OPTION)
				return;
			try {
				String newName = gatewayPanel.gatewayIdField.getText();
				// Only a changed name is checked, so keeping the old name never triggers the
				// duplicate or empty-ID error.
				if (!newName.equals(oldName)) {
					if (gatewayPanel.gatewayIdField.getText().equals(""))
						throw new Exception(bundle.getString("ID_is_required"));
					for (int ix = 0; ix < model.size(); ++ix) {
						// Skips the gateway being edited, so it does not count as a duplicate of
						// itself.
						if (ix != index && model.elementAt(ix).name.equals(newName)) {
							throw new Exception(MessageFormat.format(bundle.getString("GW_ID_already_exists"), newName));
						}
					}
				}
			} catch (Exception err) {
				JOptionPane.showMessageDialog(this, err.getMessage(), bundle
						.getString("Configuration_error"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// Mutates the existing ServerEndpoint object; setting it back into the model makes the
			// list redraw the row.
			gateway.name = gatewayPanel.gatewayIdField.getText();
			gateway.url = gatewayPanel.urlField.getText();
			model.set(index, gateway);
			// Renaming moves the name filter entries from the old name to the new one; a URL-only
			// change leaves the filters as they are.
			if (!gateway.name.equals(oldName)) {
				nameFilterPanel.updateFilter(gateway.name, oldName);
			}
			return;
		}
	}

	/**
	 * Applies the values currently in the dialog to the running Message instance and then
	 * exchanges keys with the selected gateway.
	 */
	void exchangeKeys(ActionEvent e) {
		// Without a selected gateway the user is told to pick one and nothing is applied.
		if (gatewayList.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
			return;
		}
		// The user must agree that the current configuration changes will be applied before the
		// exchange.
		int result = JOptionPane.showConfirmDialog(this, bundle.getString("Configuration_changes"), bundle
				.getString("KeyPair_Exchange"), JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION)
			return;

		AppConfig temp = null;
		try {
			// A port that cannot be parsed stops the exchange here with the localized message from
			// buildResult.
			temp = buildResult();
		} catch (Exception err) {
			JOptionPane.showMessageDialog(this, err.getMessage(), bundle.getString("Input_error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			// The built configuration is validated and then applied, so the exchange uses the
			// dialog's unsaved values rather than the stored configuration.
			ConfigChecker.validate(temp);
			messageSystem.setSettings(temp);
		} catch (Exception err) {
			JOptionPane.showMessageDialog(this, err.getMessage(), bundle.getString("Input_error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The selected gateway is read again after the settings have been applied.
		ServerEndpoint gw = gatewayList.getModel().getElementAt(gatewayList.getSelectedIndex());
		if (gw == null) {
			JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
		} else {
			try {
				// A confirmation is shown only when exchangeKey returns true; exceptions are
				// logged and shown in an error box.
				if (messageSystem.exchangeKey(gw.name))
					JOptionPane
							.showMessageDialog(this, bundle.getString("Key_exchange"));
			} catch (Exception err) {
				log.error("Exchanging keys", err);
				JOptionPane.showMessageDialog(this, err.getMessage(), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
			gw.enabled = true;
		}
		// Repainting makes the renderer look up the key again, so the row icon reflects the
		// result.
		gatewayList.repaint();
	}

	/**
	 * Enables or disables every proxy-related field and label together, following the proxy
	 * checkbox.
	 */
	void updateProxyFields(ChangeEvent e) {
		proxyHostField.setEnabled(proxyEnabledCheckBox.isSelected());
		proxyPortField.setEnabled(proxyEnabledCheckBox.isSelected());
		usernameField.setEnabled(proxyEnabledCheckBox.isSelected());
		passwordField.setEnabled(proxyEnabledCheckBox.isSelected());
		authenticationCheckBox.setEnabled(proxyEnabledCheckBox.isSelected());
		passwordLabel.setEnabled(proxyEnabledCheckBox.isSelected());
		usernameLabel.setEnabled(proxyEnabledCheckBox.isSelected());
		limitUploadCheckBox.setEnabled(proxyEnabledCheckBox.isSelected());
	}

	@Override
	void applyResult(AppConfig config) {
		DefaultListModel model = (DefaultListModel)gatewayList.getModel();
		// The list is rebuilt from scratch, so repeated calls do not leave gateways from an
		// earlier load.
		model.removeAllElements();
		// Each gateway entry carries the endpoint name in its username and the URL in its
		// password; buildResult writes them back the same way, so the two methods must change
		// together.
		for (Credentials gw : config.getGateways().values()) {
			boolean hasKey = false;
			try {
				hasKey = messageSystem.hasGatewayKey(gw.getUsername());
			} catch (KeyStoreException ignored) {}
			ServerEndpoint endpoint = new ServerEndpoint(gw.getUsername(), hasKey, gw.getPassword());
			endpoint.backupUrl = gw.getBackupUrl();
			model.addElement(endpoint);
		}
		// Selects the first gateway; with no gateways this selects nothing.
		gatewayList.setSelectedIndex(0);
		senderPanel.setSenders(config.getSenders());
		subdirsCheckBox.setSelected(config.isSpoolDirHasSubdirs());
		archivePathField.setText(config.getArchive().getArchivePath());
		ProxySettings proxy = config.getProxy();
		proxyEnabledCheckBox.setSelected(proxy.isUseProxy());
        proxyHostField.setText(proxy.getProxyAddress());
        proxyPortField.setText(String.valueOf(proxy.getProxyPort()));
        // With the proxy off, host and port are disabled and emptied, which is harmless because
        // buildResult then stores port 8080 without parsing the field.
        if (proxy.isUseProxy()) {
			proxyHostField.setEnabled(true);
			proxyPortField.setEnabled(true);
		} else {
			proxyHostField.setEnabled(false);
			proxyPortField.setEnabled(false);
			proxyHostField.setText("");
			proxyPortField.setText("");
        }
        // The credential controls follow the checkbox just set, as updateProxyFields does.
        usernameField.setEnabled(proxyEnabledCheckBox.isSelected());
        passwordField.setEnabled(proxyEnabledCheckBox.isSelected());
        authenticationCheckBox.setEnabled(proxyEnabledCheckBox.isSelected());
        passwordLabel.setEnabled(proxyEnabledCheckBox.isSelected());
        usernameLabel.setEnabled(proxyEnabledCheckBox.isSelected());
        limitUploadCheckBox.setEnabled(proxyEnabledCheckBox.isSelected());
        // A missing or empty receiver ID is shown as "0_0" and is saved that way unless the user
        // changes it.
        if (config.getReceiverID() != null && !config.getReceiverID().equals(""))
            receiverIdField.setText(config.getReceiverID());
        else
            receiverIdField.setText("0_0");
        PollSettings poll = config.getPoll();
        // Converts milliseconds to whole minutes for the slider, for example 5,400,000 ms gives
        // 90; the slider keeps values inside its 1 to 720 range.
        intervalSlider.setValue(poll.getPollInterval() / 1000 / 60);
        runEveryCheckBox.setSelected(poll.getRunEvery());
        runAtCheckBox.setSelected(poll.getRunAt());
        // Splits minutes since midnight into hour and minute, for example 845 gives 14 and 5,
        // shown as 14:05.
        hourSpinner.setValue(poll.getRunAtMinutes() / 60);
        minuteSpinner.setValue(poll.getRunAtMinutes() % 60);
        limitUploadCheckBox.setSelected(proxy.isSplitFiles());
        usernameField.setText(proxy.getProxyUser());
        passwordField.setText(proxy.getProxyPass());
        authenticationCheckBox.setSelected(proxy.isProxyAuth());
        try {
			// The stored language code is parsed as an integer; if parsing or lookup fails, the
			// combo keeps its previous choice.
			languageCombo.setSelectedItem(Language.fromCode(Integer.parseInt(config.getLanguage())));
		} catch(Exception ignored) {}
		MessageConfig archive = config.getArchive();
        // Sets the host and user buttons directly because setSelected does not fire the checkbox's
        // action listener: user access and host access are never enabled at the same time.
        allowRemoteCheckBox.setSelected(archive.isAllowRemoteByUser());
        allowedHostsButton.setEnabled(!archive.isAllowRemoteByUser());
        allowedUsersButton.setEnabled(archive.isAllowRemoteByUser());
        allowedHostsDialog.showEntries(archive.getAllowedIPs());
        allowedUsersDialog.setCredentials(archive.getRemoteUsers());
        archivePortField.setText(String.valueOf(archive.getPort()));

        PsSplitSettings poj = config.getPageRange();
        splitPsCheckBox.setSelected(poj.isPageSplit());
        // Each checkbox is ticked only when the stored position matches it, so at most one of them
        // is set.
        splitStartCheckBox.setSelected(poj.getSplitPosition() == SplitPosition.START);
        splitEndCheckBox.setSelected(poj.getSplitPosition() == SplitPosition.END);
        startKeywordArea.setText(poj.getPsPageStart());
        endKeywordArea.setText(poj.getPsPageEnd());
        textInvoicePanel.setSettings(config.getPrintSettings());
        nameFilterPanel.setFilters(config.getNamingMap());
        tiffPanel.setSettings(config.getGeneral());
		PdfSettings pdf2Ps = config.getPdfSettings();
        // Maps two flags onto three radios: PDF off selects "no PDF"; PDF on with direct sending
        // selects "send"; PDF on without direct sending selects "convert".
        noPdfRadio.setSelected(!pdf2Ps.isUsePdf());
        sendPdfRadio.setSelected(pdf2Ps.isUsePdf() && pdf2Ps.isSendPdfDirectly());
        convertPdfRadio.setSelected(pdf2Ps.isUsePdf() && !pdf2Ps.isSendPdfDirectly());
        pdf2psPathField.setText(pdf2Ps.getPdf2psCommand());
        convertPdf2PsCheckBox.setSelected(pdf2Ps.isConvertPdfAttachments());
        // Needed because setting radios from code does not fire their action listeners, so the
        // pdf2ps path controls would otherwise keep a stale enabled state.
        updatePdfControls();
        logPathField.setText(config.getLogPath());
        dontAskPasswordCheckBox.setSelected(config.isDontAskPasswd());
        ignoreGsErrorCheckBox.setSelected(config.isIgnoreGSErr());
        htmlPanel.loadSettings(config.getHtmlSettings());
        customSettingsPanel.setSettings(config.getMailSettings());
        pclPanel.applySettings(config.getPclSettings());
        // Runs after the PCL tab is loaded, because isPreviewAvailable reads it.
        textInvoicePanel.updatePreviewState();
        // The spool subfolder flag is passed directly, since setting the checkbox above does not
        // run its action listener.
        attachmentSettingsPanel.loadSettings(config.getAttachments(), config.isSpoolDirHasSubdirs());
        networkSettingsPanel.setSettings(config.getTimeoutSettings());
        autoExportPanel.applySettings(config.getArchive().getMailSettings());
    }

    /**
     * Shows the slider's minutes as hours and minutes, for example 90 gives 5400 seconds, 5400 /
     * 3600 = 1 hour and (5400 % 3600) / 60 = 30 minutes, so "1h 30m".
     */
    void updateIntervalLabel(ChangeEvent e) {
		int sec = intervalSlider.getValue() * 60;
		intervalLabel.setText(sec / 3600 + "h " + ((sec % 3600) / 60) + "m");
	}

	@Override
	public AppConfig buildResult() throws Exception {
		AppConfig result = new AppConfig();
        PollSettings poll = result.getPoll();
        // Slider minutes to milliseconds, for example 90 gives 90 * 60 * 1000 = 5,400,000.
        poll.setPollInterval(intervalSlider.getValue() * 60 * 1000);
        poll.setRunEvery(runEveryCheckBox.isSelected());
        poll.setRunAt(runAtCheckBox.isSelected());
        // Minutes since midnight, for example 14:05 gives 14 * 60 + 5 = 845, matching the split
        // done in applyResult.
        poll.setRunAtMinutes((Integer)hourSpinner.getValue() * 60 + (Integer)minuteSpinner.getValue());
        MessageConfig archive = result.getArchive();
        archive.setArchivePath(archivePathField.getText());
        ProxySettings proxy = result.getProxy();
        proxy.setUseProxy(proxyEnabledCheckBox.isSelected());
        proxy.setProxyAddress(proxyHostField.getText());
        result.setLanguage(String.valueOf(((Language)languageCombo.getSelectedItem()).getCode()));

		PsSplitSettings poj = result.getPageRange();
		poj.setPageSplit(splitPsCheckBox.isSelected());
		// END is saved whenever the start checkbox is not ticked, including when neither checkbox
		// is ticked.
		poj.setSplitPosition(splitStartCheckBox.isSelected() ? SplitPosition.START : SplitPosition.END);
		poj.setPsPageEnd(endKeywordArea.getText());
		poj.setPsPageStart(startKeywordArea.getText());

		// The port field is parsed only while the proxy is on; an empty or non-numeric value then
		// fails with the localized invalid-port message.
		try {
			if (proxy.isUseProxy())
				proxy.setProxyPort(Integer.parseInt(proxyPortField.getText()));
			else
				proxy.setProxyPort(8080);
		} catch (NumberFormatException err) {
			throw new Exception(bundle.getString("Invalid_proxy_port"));
		}
		// Gateways are written in list order and keyed by name, so a later entry with the same
		// name would replace an earlier one; the add and edit prompts reject duplicates.
		DefaultListModel model = (DefaultListModel) gatewayList.getModel();
		for (int ix = 0; ix < model.getSize(); ++ix) {
			ServerEndpoint endpoint = (ServerEndpoint) model.get(ix);
			Credentials cred = new Credentials();
			cred.setUsername(endpoint.name);
			cred.setPassword(endpoint.url);
			cred.setBackupUrl(endpoint.backupUrl);
			result.getGateways().put(endpoint.name, cred);
		}
		result.setSenders(senderPanel.getSenders());
		result.setSpoolDirHasSubdirs(subdirsCheckBox.isSelected());
        result.setReceiverID(receiverIdField.getText());
        proxy.setProxyAuth(authenticationCheckBox.isSelected());
        proxy.setProxyUser(usernameField.getText());
        // getPassword returns a char array, which is turned into the String the proxy settings
        // store.
        proxy.setProxyPass(new String(passwordField.getPassword()));
        proxy.setSplitFiles(limitUploadCheckBox.isSelected());
        // The archive port is always parsed, so an empty field makes buildResult fail even when
        // remote access is off.
        try {
			archive.setPort(Integer.parseInt(archivePortField.getText()));
		} catch (Exception err) {
			throw new Exception(bundle.getString("Invalid_port_number"));
		}

		result.setPrintSettings(textInvoicePanel.getSettings());
		result.setNamingMap(nameFilterPanel.getFilters());
        result.setGeneral(tiffPanel.getSettings());
		
		result.setHtmlSettings(htmlPanel.createSettings());
		PdfSettings pdf2 = result.getPdfSettings();
        // The inverse of the radio mapping in applyResult: PDF is used unless "no PDF" is chosen,
        // and sent directly only with the send radio; the pdf2ps command is trimmed.
        pdf2.setUsePdf(!noPdfRadio.isSelected());
        pdf2.setSendPdfDirectly(sendPdfRadio.isSelected());
        pdf2.setPdf2psCommand(pdf2psPathField.getText().trim());
        result.setLogPath(logPathField.getText());
        result.setDontAskPasswd(dontAskPasswordCheckBox.isSelected());
        result.setIgnoreGSErr(ignoreGsErrorCheckBox.isSelected());
		result.setMailSettings(customSettingsPanel.getSettings());
		result.setPclSettings(pclPanel.getSettings());

        attachmentSettingsPanel.saveSettings(result.getAttachments());
        result.setTimeoutSettings(networkSettingsPanel.getSettings());
        
        // The allowed hosts and users are read from their dialogs whether or not the matching mode
        // is active, so both lists are kept.
        archive.setAllowRemoteByUser(allowRemoteCheckBox.isSelected());
        archive.setAllowedIPs(allowedHostsDialog.getEntries());
        archive.setRemoteUsers(allowedUsersDialog.getCredentials());
        archive.setMailSettings(autoExportPanel.readSettings());
        pdf2.setConvertPdfAttachments(convertPdf2PsCheckBox.isSelected());
		return result;
	}

	void browseArchive(ActionEvent e) {
	    browseDirectory(archivePathField);
	}
	
	/**
	 * Sizes the allowed hosts dialog to its content, limits it to the screen and centres it before
	 * showing it.
	 */
	void showAllowedHosts(ActionEvent e) {
		// The wait cursor covers the pack step and is reset before the dialog is shown.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		allowedHostsDialog.pack();
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = allowedHostsDialog.getSize();
		// Clamping keeps the centring offsets from going negative on small screens.
		if (dialogSize.height > size.height)
			dialogSize.height = size.height;
		if (dialogSize.width > size.width)
			dialogSize.width = size.width;
		// Centres the dialog, for example a 400 by 150 dialog on a 1920 by 1080 screen lands at
		// (760, 465).
		allowedHostsDialog.setLocation((size.width - dialogSize.width) / 2, (size.height - dialogSize.height) / 2);
		setCursor(Cursor.getDefaultCursor());
		allowedHostsDialog.setVisible(true);
	}

	/**
	 * Finds a sample PostScript file in the first sender's folder using the name filters as
	 * currently entered and shows the text extracted from it, with page breaks made visible.
	 */
	void testExtraction(ActionEvent e) {
		try {
			// Uses only the first sender; with no senders, get(0) throws and the catch below shows
			// its message.
			ArchiveRequest sender = senderPanel.getSenders().get(0);
			File spool = new File(sender.folder);
			TreeMap<String, ConversionOptions> map = nameFilterPanel.getFilters();
			DocumentFilter filter = new DocumentFilter();
			File[] fileArray = null;
			// Tries each filter in map order and stops at the first one that matches at least one
			// file in the spool folder.
			for (ConversionOptions options : map.values()) {
				// Filters of removed gateways stay in the map but are skipped here.
				if (options.isGatewayRemoved())
					continue;
				String suffix = "";
				// An active PS filter supplies its own prefix and suffix; otherwise the file name
				// pattern is internal_, the filter name and an underscore, ending in .ps_internal.
				if (options.isActive("PS")) {
					filter.setPrefix(options.getPrefix("PS"));
					filter.setSuffix(options.getSuffix("PS"));
				} else {
					filter.setPrefix("internal_" + options.getName() + "_");
					filter.setSuffix(".ps_internal");
				}
				// listFiles returns null when the folder does not exist or cannot be read, which
				// the checks below treat like no match.
				fileArray = spool.listFiles(filter);
				if (fileArray != null && fileArray.length > 0 )
					break;
			}
			// No filters, an unreadable folder or no matching files all end in the same localized
			// "no PS files" error.
			if (fileArray == null || fileArray.length == 0) {
				throw new Exception(bundle.getString("No_PS_files_found"));
			}
			// Only the first matching file is extracted; the order of listFiles is not defined, so
			// with several matches any of them may be chosen.
			String result = PsUtils.extractText(fileArray[0]);
			JTextArea textArea = new JTextArea(20, 80);
			textArea.setFont(new java.awt.Font("Monospaced", 0, 12));
			JScrollPane pane = new JScrollPane();
			TitledBorder extractBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), bundle.getString("Sample_extracted_text"));
			JPanel borderPanel = new JPanel(new BorderLayout());
			borderPanel.setBorder(extractBorder);
			textArea.setEditable(false);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			// Character 12 is the form feed, which marks page breaks in the extracted text; each
			// is replaced by a dashed divider line so pages stand apart.
			textArea.setText(result.replaceAll(String.valueOf((char)12), "\n---^-v-^-v-^-v-^-v-^-v-^-v-^-v-^-v---\n"));
			borderPanel.add(pane, BorderLayout.CENTER);
			pane.getViewport().add(textArea, null);
			JOptionPane.showMessageDialog(this, borderPanel, bundle.getString("Test"), JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable err) {
			// Uses the exception's message and falls back to its toString when the message is null
			// or empty, so the box is never blank.
			String errMsg = err.getMessage();
			if (errMsg == null)
				errMsg = "";
			if (errMsg.length() == 0)
				errMsg = err.toString();
			JOptionPane.showMessageDialog(this, errMsg, bundle.getString("Configuration_error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs PostScript splitting on the first sender's folder with the filters, position and
	 * keywords as currently entered, and reports how many files were produced.
	 */
	void testSplit(ActionEvent e) {
		try {
			// 0 means splitting is off, 1 splits at the start keyword and 2 at the end keyword;
			// with splitting on but neither box ticked, 2 is used.
			int splitPos = 0;
			if (splitPsCheckBox.isSelected())
				splitPos = splitStartCheckBox.isSelected() ? 1 : 2;
			// Splitting must be turned on before a test can run.
			if (splitPos == 0)
				throw new Exception(bundle.getString("Select_split_criteria"));

			ArchiveRequest sender = senderPanel.getSenders().get(0);
			SplitResult result = PsUtils.splitPostScript(nameFilterPanel.getFilters(), sender.folder,
					splitPos == 1 ? SplitPosition.START : SplitPosition.END, startKeywordArea.getText(), endKeywordArea.getText(), true);

			// The localized message receives the number of files the split produced.
			JOptionPane.showMessageDialog(this, MessageFormat.format(bundle.getString("_x_PS_generated"), result.fileCount()),
					bundle.getString("Test"), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception err) {
			String errMsg = err.getMessage();
			if (errMsg == null)
				errMsg = "";
			if (errMsg.length() == 0)
				errMsg = err.toString();
			JOptionPane.showMessageDialog(this, errMsg, bundle.getString("Configuration_error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Makes the start option behave like a radio button: ticking it turns splitting on and clears
	 * the end option, while unticking it changes nothing else.
	 */
	void onSplitStartSelected(ActionEvent e) {
		if (splitStartCheckBox.isSelected()) {
			splitPsCheckBox.setSelected(true);
			splitEndCheckBox.setSelected(false);
		}
	}

	/**
	 * The mirror of onSplitStartSelected for the end option.
	 */
	void onSplitEndSelected(ActionEvent e) {
		if (splitEndCheckBox.isSelected()) {
			splitPsCheckBox.setSelected(true);
			splitStartCheckBox.setSelected(false);
		}
	}

	/**
	 * Turning splitting on chooses the end keyword by default; turning it off clears both choices.
	 */
	void onSplitPsToggled(ActionEvent e) {
		if (splitPsCheckBox.isSelected()) {
			splitEndCheckBox.setSelected(true);
			splitStartCheckBox.setSelected(false);
		} else {
			splitEndCheckBox.setSelected(false);
			splitStartCheckBox.setSelected(false);
		}
	}
	
	/**
	 * Lets the user pick a TIFF file and writes its absolute path into the given field.
	 */
	void browseTiff(JTextField textField) {
		JFileChooser jFileChooser = new JFileChooser();
		try {
			// Starts in the folder of the current path; a bare file name has no parent, and a null
			// current directory makes the chooser use the user's default folder.
			jFileChooser.setCurrentDirectory(new File(textField.getText()).getParentFile());
		} catch (Exception ignored) {
		}

		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Directories are accepted so the user can still navigate; files must end in .tif or .tiff
		// in any letter case.
		jFileChooser.setFileFilter(new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".tif")
						|| pathname.getName().toLowerCase().endsWith(".tiff"));
			}

			public String getDescription() {
				return bundle.getString("TIFF_Image");
			}
		});
		if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			textField.setText(jFileChooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Builds the PDF tab: three radio buttons choosing how PDF files are handled, a checkbox for
	 * converting PDF attachments, and a pdf2ps path row with a Browse button.
	 */
	private JPanel createPdfPanel() {
		GridBagLayout upperSeparatedLayout = new GridBagLayout();
		JPanel downPanel = new JPanel(upperSeparatedLayout);
		// One constraints object is reused for every component; GridBagLayout copies it in
		// setConstraints, so later changes do not affect components already placed.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		noPdfRadio = new JRadioButton(bundle.getString("label_no_PDF"));
		int left = 20;
		Component uiComponent = noPdfRadio;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(10, left, 0, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		// Each component is added first and given its constraints afterwards.
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		sendPdfRadio = new JRadioButton(bundle.getString("label_Send_PDF_directly"));
		uiComponent = sendPdfRadio;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, left, 0, 0);
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		convertPdfRadio = new JRadioButton(bundle.getString("label_convert_PDF"));
		uiComponent = convertPdfRadio;
		gridBagConstraints.gridy = 2;
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		// Leaves a 30-pixel gap above the attachment checkbox to separate it from the radio group.
		int top = 30;

		// The group allows one radio at a time, starting with "no PDF"; applyResult then sets the
		// stored choice.
		ButtonGroup pdfGroup = new ButtonGroup();
		pdfGroup.add(noPdfRadio);
		pdfGroup.add(sendPdfRadio);
		pdfGroup.add(convertPdfRadio);
		pdfGroup.setSelected(noPdfRadio.getModel(), true);
		convertPdf2PsCheckBox = new JCheckBox(bundle.getString("label_Convert_PDF2PS"));
		convertPdf2PsCheckBox.setMargin(new Insets(0, 0, 0, 0));
		convertPdf2PsCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		uiComponent = convertPdf2PsCheckBox;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(top, left, 0, 0);
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		pdf2psPathLabel = new JLabel(bundle.getString("pdf2ps_Path"), SwingConstants.RIGHT);
		uiComponent = pdf2psPathLabel;
		// From here on components take one column each, so the label, field and Browse button
		// share row 4.
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		pdf2psPathField = new javax.swing.JTextField();
		pdf2psPathField.setMargin(new Insets(0, 0, 0, 0));
		uiComponent = pdf2psPathField;
		// Only the path field stretches with the dialog width.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.insets = new Insets(2, 4, 2, 2);
		gridBagConstraints.weightx = 1;
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		// Browse picks a file, not a folder, for the pdf2ps path.
		pdf2psBrowseButton = new JButton(bundle.getString("label_Browse"), browseIcon);
		pdf2psBrowseButton.setMargin(new Insets(0, 0, 0, 0));
		pdf2psBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jFileChooser = new JFileChooser();
				jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooseInto(jFileChooser, pdf2psPathField);
			}
		});
		uiComponent = pdf2psBrowseButton;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 0);
		gridBagConstraints.weightx = 0;
		downPanel.add(uiComponent);
		upperSeparatedLayout.setConstraints(uiComponent, gridBagConstraints);
		// One listener for all three radios and the attachment checkbox keeps the path controls in
		// step with any change.
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePdfControls();
			}
		};
		noPdfRadio.addActionListener(actionListener);
		sendPdfRadio.addActionListener(actionListener);
		convertPdfRadio.addActionListener(actionListener);
		convertPdf2PsCheckBox.addActionListener(actionListener);
		// Placing the grid at NORTH keeps it at its preferred height at the top of the tab.
		JPanel locBorderedPanelUpper = new JPanel(new BorderLayout());
		locBorderedPanelUpper.add(downPanel, BorderLayout.NORTH);

		return locBorderedPanelUpper;
	}

	void browseLogPath(ActionEvent e) {
		 browseDirectory(logPathField);
	}

	/**
	 * PCL converted to text goes through the text invoice converter, so the text "Only preview"
	 * also applies to it when text invoices are off.
	 */
	boolean isPreviewAvailable() {
		return pclPanel.isTextConversion();
	}

	/**
	 * Every input counts as valid here; the port fields are checked in buildResult instead.
	 */
	boolean isInputValid() {
		return true;
	}

	/**
	 * Builds the local configuration tab: the sender list, receiver ID, scheduling, log path,
	 * archive path and port with remote access buttons, and the collapsible auto-export section.
	 */
	private JPanel createSendersPanel() {
		GridBagLayout layoutManager = new GridBagLayout();
		JPanel panel = new JPanel(layoutManager);
		GridBagConstraints gbc = new GridBagConstraints();
		JLabel senderLabel = new JLabel(bundle.getString("label_Senders"), SwingConstants.RIGHT);
		Component component = senderLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 2, 0);
		gbc.ipadx = 0;
		gbc.ipady = 10;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// The sender panel spans rows 0 to 9 and four columns, so every later row is counted from
		// row 9.
		senderPanel = new SenderSettingsPanel(true);
		component = senderPanel;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 10;
		gbc.gridwidth = 4;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);
		// The next rows are placed relative to the last row the sender panel covers.
		int row = 9; // spans till 9

		JLabel receiverIdLabel = new JLabel(bundle.getString("label_Receiver_ID"));
		component = receiverIdLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 1;
		gbc.insets = new Insets(0, 2, 2, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		receiverIdField = new javax.swing.JTextField();
		component = receiverIdField;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = row + 1;
		gbc.insets = new Insets(0, 15, 0, 0);
		// The internal padding of 330 pixels makes the receiver ID field wide even when the panel
		// is narrow.
		gbc.ipadx = 330;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		component = new JLabel(bundle.getString("Scheduling"), SwingConstants.TRAILING);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 2;
		gbc.insets = new Insets(0, 2, 2, 0);
		gbc.ipadx = 0;
		gbc.ipady = 10;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// Scheduling cell: the two checkboxes on the left, and on the right the interval slider
		// row above the run-at spinner row.
		JPanel uiComponent = new JPanel(new BorderLayout());
		JPanel pollPanel = new JPanel(new GridLayout(2, 1));
		runEveryCheckBox = new JCheckBox(bundle.getString("jcbRunEvery_Text"));
		pollPanel.add(runEveryCheckBox);
		runAtCheckBox = new JCheckBox(bundle.getString("jcbRunAt_Text"));
		pollPanel.add(runAtCheckBox);
		uiComponent.add(pollPanel, BorderLayout.WEST);

		JPanel timePanel = new JPanel(new GridLayout(2, 1));
		JPanel sliderPanel = new JPanel(new BorderLayout());
		// The slider runs from 1 to 720 minutes (12 hours), with major ticks every hour and minor
		// ticks every half hour.
		intervalSlider = new JSlider();
		intervalSlider.setMajorTickSpacing(60);
		intervalSlider.setMaximum(720);
		intervalSlider.setMinimum(1);
		intervalSlider.setMinorTickSpacing(30);
		intervalSlider.setPaintTicks(true);
		intervalSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateIntervalLabel(e);
			}
		});
		sliderPanel.add(intervalSlider, BorderLayout.CENTER);
		intervalLabel = new JLabel();
		intervalLabel.setMinimumSize(new Dimension(40, 17));
		intervalLabel.setPreferredSize(new Dimension(50, 17));
		// This placeholder is replaced on the first slider change, which applyResult causes when
		// it sets the stored interval.
		intervalLabel.setText("hh:mm");
		sliderPanel.add(intervalLabel, BorderLayout.EAST);
		timePanel.add(sliderPanel);
		JPanel runAtPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		runAtPanel.add(hourSpinner);
		runAtPanel.add(new JLabel(":"));
		runAtPanel.add(minuteSpinner);
		timePanel.add(runAtPanel);
		uiComponent.add(timePanel, BorderLayout.CENTER);

		component = uiComponent;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = row + 2;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		JLabel logPathLabel = new JLabel(bundle.getString("label_Log_Path"));
		component = logPathLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 3;
		gbc.insets = new Insets(0, 2, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		logPathField = new javax.swing.JTextField();
		component = logPathField;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = row + 3;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		JButton logPathButton = new JButton(bundle.getString("label_Browse"), browseIcon);
		logPathButton.setMargin(new Insets(0, 0, 0, 0));
		logPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseLogPath(e);
			}
		});

		component = logPathButton;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = row + 3;
		gbc.insets = new Insets(0, 3, 0, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// The archive rows start at row 14, leaving row 13 empty.
		JLabel archiveLabel = new JLabel(bundle.getString("Archive"));
		component = archiveLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 5;
		gbc.insets = new Insets(20, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// The archive path field uses the same Browse helper as the log path field and is
		// restricted to folders.
		archivePathField = new JTextField("");
		component = archivePathField;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = row + 5;
		gbc.insets = new Insets(20, 15, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		JButton archiveButton = new JButton(bundle.getString("label_Browse"), browseIcon);
		archiveButton.setMargin(new Insets(0, 0, 0, 0));
		archiveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseArchive(e);
			}
		});

		component = archiveButton;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = row + 5;
		gbc.insets = new Insets(20, 3, 0, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		JLabel portArchiveLabel = new JLabel(bundle.getString("Archive_port"));
		component = portArchiveLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 6;
		gbc.insets = new Insets(0, 2, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// A five-column field for the archive port; its text must parse as an integer when
		// buildResult runs.
		archivePortField = new JTextField(5);
		component = archivePortField;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row + 6;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		JPanel portPanel = new JPanel();
		allowRemoteCheckBox = new JCheckBox(bundle.getString("label_Allow_remote_by_user"));
		allowRemoteCheckBox.setMargin(new Insets(0, 0, 0, 0));
		// Keeps exactly one of the two access buttons enabled: users when remote access by user is
		// ticked, hosts when it is not.
		allowRemoteCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean selected = allowRemoteCheckBox.isSelected();
				allowedUsersButton.setEnabled(selected);
				allowedHostsButton.setEnabled(!selected);
			}
		});
		portPanel.add(allowRemoteCheckBox);
		allowedHostsButton = new JButton(bundle.getString("allowed_hosts"));
		allowedHostsButton.setMargin(new Insets(0, 0, 0, 0));
		allowedHostsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAllowedHosts(e);
			}
		});
		portPanel.add(allowedHostsButton);
		allowedUsersButton = new JButton(bundle.getString("label_Allowed_users"));
		allowedUsersButton.setMargin(new Insets(0, 0, 0, 0));
		allowedUsersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The allowed users dialog gets a fixed 400 by 150 size, clamped to the screen and
				// centred, rather than being packed.
				allowedUsersDialog.setSize(400, 150);
				Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension dialogSize = allowedUsersDialog.getSize();
				if (dialogSize.height > size.height)
					dialogSize.height = size.height;
				if (dialogSize.width > size.width)
					dialogSize.width = size.width;
				allowedUsersDialog.setLocation((size.width - dialogSize.width) / 2, (size.height - dialogSize.height) / 2);
				allowedUsersDialog.setVisible(true);
			}
		});
		
		portPanel.add(allowedUsersButton);
		component = portPanel;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 2;
		gbc.gridy = row + 6;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// The underlined HTML label toggles the auto-export panel and starts collapsed.
		CollapsibleLabel autoExportLabel = new CollapsibleLabel("<html><u>" + bundle.getString("label_Autoexport") + "</html>", autoExportPanel);
		autoExportLabel.setExpanded(false);
		component = autoExportLabel;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = row + 7;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		component = autoExportPanel;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridx = 1;
		gbc.gridy = row + 8;
		Dimension lblSize = autoExportLabel.getPreferredSize();
		// The negative left inset pulls the panel back under the label column, for example a
		// 100-pixel label gives -85, so the panel starts 15 pixels right of column 1's edge minus
		// the label width.
		gbc.insets = new Insets(5, -lblSize.width + 15, 0, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(component);
		layoutManager.setConstraints(component, gbc);

		// Wrapping at NORTH keeps the grid at its preferred height at the top of the tab.
		uiComponent = new JPanel(new BorderLayout());
		uiComponent.add(panel, BorderLayout.NORTH);
		return uiComponent;
	}

	/**
	 * Builds the options tab: language, password prompt, Ghostscript error handling and spool
	 * subfolders, followed by the attachment settings, a titled frame and the mail settings, all
	 * inside a scroll pane.
	 */
	private JScrollPane createOptionsPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		JPanel panel = new JPanel(gridBagLayout);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		int left = 20;

		JPanel uiComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		uiComponent.add(new JLabel(bundle.getString("Language")));
		uiComponent.add(languageCombo);
		Component component = uiComponent;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		dontAskPasswordCheckBox = new JCheckBox(bundle.getString("label_Dont_ask_passwd"));
		dontAskPasswordCheckBox.setMargin(new Insets(0, 0, 0, 0));
		dontAskPasswordCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		component = dontAskPasswordCheckBox;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);
		ignoreGsErrorCheckBox = new JCheckBox(bundle.getString("label_Ignore_gs_err"));
		ignoreGsErrorCheckBox.setMargin(new Insets(0, 0, 0, 0));
		ignoreGsErrorCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		component = ignoreGsErrorCheckBox;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		subdirsCheckBox = new JCheckBox(bundle.getString("label_Spoolfolder_has_subdirs"));
		subdirsCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		subdirsCheckBox.setMargin(new Insets(0, 0, 0, 0));
		// Tells the attachment panel right away when the spool folder setting changes.
		subdirsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attachmentSettingsPanel.setInDocFolder(subdirsCheckBox.isSelected());
			}
		});
		component = subdirsCheckBox;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);
		// The rows after the four option checkboxes are counted from row 4.
		int row = 4;
		component = new JLabel("  ");
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		// Empty labels work as spacer rows inside the grid.
		component = new JLabel("  ");
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row + 1;
		gridBagConstraints.insets = new Insets(2, left, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		// The attachment panel sits in row 7, inside the area covered by the titled frame below.
		attachmentSettingsPanel = new AttachmentSettingsPanel(bundle);
		component = attachmentSettingsPanel;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row + 3;
		gridBagConstraints.insets = new Insets(2, left, 2, 5);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);
		component = new JLabel("  ");
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row + 4;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		// The non-opaque titled panel spans rows 5 to 8 and takes all extra space, so its border
		// frames the attachment settings without hiding them.
		JPanel extraPanel = new JPanel(new BorderLayout());
		extraPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
				bundle.getString("title_Attachments")));
		extraPanel.setOpaque(false);
		component = extraPanel;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row + 1;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;

		panel.add(component);
		gridBagLayout.setConstraints(component, gridBagConstraints);

		// Hands the same grid and the next row index, 8, to the mail settings panel for its own
		// components.
		customSettingsPanel.layoutPanel(panel, row + 4);
		
		uiComponent = new JPanel(new BorderLayout());
		uiComponent.add(panel, BorderLayout.NORTH);
		// The scroll pane keeps the long options tab usable when the dialog is smaller than the
		// content.
		return new JScrollPane(uiComponent);
	}

    /**
     * The pdf2ps path is needed when PDF files are converted or when PDF attachments are
     * converted, so the label, field and Browse button are enabled in either case.
     */
    private void updatePdfControls() {
        boolean enabled = convertPdfRadio.isSelected() || convertPdf2PsCheckBox.isSelected();
        pdf2psPathLabel.setEnabled(enabled);
        pdf2psPathField.setEnabled(enabled);
        pdf2psBrowseButton.setEnabled(enabled);
    }
}
