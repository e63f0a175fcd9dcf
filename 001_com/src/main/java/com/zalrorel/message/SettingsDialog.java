/*
 * A settings dialog that spreads the client's whole configuration over tabs, fills its widgets
 * from a GatewayConfig in loadSettings and reads them back into a new GatewayConfig in
 * collectSettings. Field initializers create most sub-panels before the constructor body runs.
 * buildUi, with the createSendersPanel, createPdfPanel and createOptionsPanel helpers, then places
 * those panels and wires their listeners. The gateway list holds ServerSetting items in a
 * DefaultListModel; the add, edit and remove handlers keep the naming-filter panel's groups in
 * step by gateway name. Key exchange first collects, validates and applies the on-screen settings
 * to messageService, and then asks it to exchange a certificate for the selected gateway. The two
 * PS-splitting test buttons run the text-extraction and splitting utilities against the first
 * sender's local folder without saving anything.
 */
package com.zalrorel.message;

import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.naming.NameFileFilter;
import com.zalrorel.message.naming.NameFilterPanel;
import com.zalrorel.message.util.PageSplitResult;
import com.zalrorel.message.util.PostScriptUtil;
import com.zalrorel.viperclients.common.LinkLabel;
import com.zalrorel.viperclients.common.MailSettingsPanel;
import com.zalrorel.viperclients.common.NetworkSettingsPanel;
import com.zalrorel.viperclients.common.TimeoutSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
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
import javax.swing.JDialog;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 *	Dialog with the client settings.
 */
public class SettingsDialog extends JDialog {
    /**
     * Set to true only by the confirm button and to false by cancel. Both hide the dialog, so code
     * that shows it modally can read this afterwards to tell an accept from a dismiss.
     */
    boolean confirmed = false;

    /**
     * Supplies the key store that the gateway list renderer checks, and receives the applied
     * settings and the certificate-exchange request from exchangeKeys. It must be set before the
     * list is painted or keys are exchanged.
     */
    Message messageService;

    /**
     * Shared by every instance and handed to several sub-panels. It is loaded once, at class
     * initialization, with Message.locale, so a later change of that locale does not reach this
     * dialog's texts.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale); // NOI18N

    /**
     * Creates the settings dialog
     * @param parent the parent frame
     * @param title the dialog title
     * @param modal whether the dialog is modal
     */
    public SettingsDialog(Frame parent, String title, boolean modal) {
        // All field initializers, including the sub-panels, run right after this call, so those
        // panels already exist when buildUi adds them below.
        super(parent, title, modal);
        // Any exception raised while building the UI is printed and swallowed, so the constructor
        // still returns a dialog, possibly only partly built.
        try {

            // Each row shows a key icon when the key store holds an alias equal to the gateway
            // name, and a no-key icon otherwise. The check runs on every repaint, which is why
            // exchangeKeys repaints the list when it finishes.
            gatewayList.setCellRenderer(new DefaultListCellRenderer() {

                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // super supplies the standard selection colours and the item's toString text,
                    // and it clears the icon because the value is not an Icon; only the icon is
                    // changed below.
                    JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    if (value != null) {
                        ServerSetting item = (ServerSetting) value;
                        String alias = item.name;

                        try {
                            // If the service or its key store cannot be reached, the exception is
                            // printed below and the row is drawn as a plain label with neither
                            // icon.
                            KeyStore ks = messageService.getKeyStore();

                            if (ks.containsAlias(alias)) {
                                l.setIcon(Icons.keyIcon);
                            } else {
                                l.setIcon(Icons.noKeyIcon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return l;
                }
            });
            // Runs after the renderer is installed and before the two sub-dialogs are created,
            // because those dialogs take the localized title that buildUi sets.
            buildUi();
            // Both sub-dialogs are modal and owned by this dialog. loadSettings fills their
            // entries and collectSettings reads them back, so they must exist before either of
            // those methods is called.
            allowedHostsDialog = new ArchiveConnectionsDialog(this, getTitle(), true);
            allowedUsersDialog = new CredentialsDialog(this, getTitle(), true);
            // Sizes the dialog to the preferred size of the tabbed content built above.
            pack();

        } // end try
        catch (Exception ex) {
            ex.printStackTrace();
        } // end catch
    }

    /** generates the UI that corresponds to the fields */
    void buildUi() {
        // Replaces the title passed to the constructor with the localized one.
        setTitle(bundle.getString("Title")); // NOI18N
        // The icons are read before any panel is built because createPdfPanel and
        // createSendersPanel pass browseIcon to their Browse buttons. Read any later, those
        // buttons would get null.
        browseIcon = Icons.browseIcon;
        okIcon = Icons.applyIcon;
        cancelIcon = Icons.cancelIcon;

        //--- top-level buttons
        JButton jButton1 = new JButton();
        jButton1.setIcon(okIcon);
        jButton1.setText(bundle.getString("jButton1_Text")); // NOI18N
        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onConfirm(e);
            }
        });


        JButton jButtonCancel = new JButton();
        jButtonCancel.setIcon(cancelIcon);
        jButtonCancel.setText(bundle.getString("jButtonCancel_Text")); // NOI18N
        jButtonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        // The proxy host starts disabled to match the unchecked proxy box; onProxyToggled and
        // loadSettings enable it again.
        proxyHostField.setEnabled(false);

        // A ChangeListener fires on rollover and press as well as on selection, and also when
        // loadSettings calls setSelected, so onProxyToggled may run many times. It only copies the
        // selected state to the other controls, so repeated calls give the same result.
        proxyEnabledBox.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                onProxyToggled(e);
            }
        });
        proxyEnabledBox.setText(bundle.getString("jcbProxy_Text")); // NOI18N
        // The default port stays shown until loadSettings replaces it; loadSettings blanks it
        // again when the proxy is off.
        proxyPortField.setText("8080"); // NOI18N

        JButton jButton9 = new JButton();
        jButton9.setText(bundle.getString("jButton9_Text")); // NOI18N
        jButton9.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                exchangeKeys(e);
            }
        });

        JButton jButton7 = new JButton();
        jButton7.setText(bundle.getString("jButton7_Text")); // NOI18N
        jButton7.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                editGateway(e);
            }
        });

        JButton jButton6 = new JButton();
        jButton6.setText(bundle.getString("jButton6_Text")); // NOI18N
        jButton6.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                removeGateway(e);
            }
        });

        JButton jButton5 = new JButton();
        jButton5.setText(bundle.getString("jButton5_Text")); // NOI18N
        jButton5.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addGateway(e);
            }
        });
        // The model is still empty here, and JList ignores an index past its size, so nothing is
        // selected until loadSettings selects the first gateway.
        gatewayList.setSelectedIndex(0);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so the edit, remove and exchange handlers
        // each deal with a single selected index.
        gatewayList.setSelectionMode(0);
        gatewayList.setVisibleRowCount(4);
        limitUploadSizeBox.setText(bundle.getString("Limit_upload_size")); // NOI18N
        authenticationBox.setText(bundle.getString("Authentication")); // NOI18N
        passwordLabel.setText(bundle.getString("Password")); // NOI18N
        usernameLabel.setText(bundle.getString("Username")); // NOI18N
        splitPsBox.setHorizontalAlignment(SwingConstants.LEADING);
        splitPsBox.setHorizontalTextPosition(SwingConstants.LEADING);
        splitPsBox.setText(bundle.getString("Split_PS_Files")); // NOI18N
        splitPsBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onSplitChanged(e);
            }
        });
        splitStartBox.setActionCommand("Split using start page keyword:");
        splitStartBox.setHorizontalTextPosition(SwingConstants.LEADING);
        splitStartBox.setText(bundle.getString("Split_using_start")); // NOI18N
        splitStartBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onSplitStartChanged(e);
            }
        });

        splitEndBox.setHorizontalTextPosition(SwingConstants.LEADING);
        splitEndBox.setText(bundle.getString("Split_using_end_page")); // NOI18N
        splitEndBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onSplitEndChanged(e);
            }
        });
        // Font style 0 is Font.PLAIN.
        startKeywordArea.setFont(new Font("Monospaced", 0, 12)); // NOI18N
        startKeywordArea.setText(""); // NOI18N
        startKeywordArea.setRows(3);
        endKeywordArea.setFont(new Font("Monospaced", 0, 12)); // NOI18N
        endKeywordArea.setText(""); // NOI18N
        endKeywordArea.setRows(3);
        JButton jButton11 = new JButton();
        jButton11.setMaximumSize(new Dimension(88, 25));
        jButton11.setMargin(new Insets(0, 0, 0, 0));
        jButton11.setText(bundle.getString("Test")); // NOI18N
        jButton11.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                testSamplePs(e);
            }
        });

        JButton jButton111 = new JButton();
        jButton111.setMargin(new Insets(0, 0, 0, 0));
        jButton111.setText(bundle.getString("Test")); // NOI18N
        jButton111.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                testGenerate(e);
            }
        });


        // The tab pane fills the centre and the OK/Cancel row sits to the south. Wrapping the
        // equal-width GridLayout of buttons in a default FlowLayout panel keeps the buttons at
        // their preferred size and centred.
        JPanel contentPane = new JPanel(new BorderLayout());
        getContentPane().add(contentPane);
        JTabbedPane tabbedPane = new JTabbedPane();
        contentPane.add(tabbedPane, BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 2, 0));
        buttonsPanel.add(jButton1, null);
        buttonsPanel.add(jButtonCancel, null);
        JPanel dim = new JPanel();
        dim.add(buttonsPanel, null);
        contentPane.add(dim, BorderLayout.SOUTH);
        // Tabs are added in this order: local configuration, server configuration, text invoice,
        // PCL, PDF, HTML, PS splitting, name filter, TIFF printing and options.
        tabbedPane.add(createSendersPanel(), bundle.getString("Local_Configuration")); // NOI18N


        JPanel gatewayPanel = new JPanel(new BorderLayout());
        tabbedPane.add(gatewayPanel, bundle.getString("Server_Configuration")); // NOI18N
        JPanel gatewaySettings = new JPanel(new GridBagLayout());
        gatewayPanel.add(gatewaySettings, BorderLayout.NORTH);
        // In the gateway grid, the list spans columns 0 to 2 over rows 0 to 4. The add, remove,
        // key-exchange and edit buttons sit in column 3 at rows 0, 2, 3 and 4. The proxy fields
        // fill row 5, proxy authentication row 6 and the network button row 7. Anchors 10 and 11
        // are GridBagConstraints.CENTER and NORTH.
        gatewaySettings.add(jButton5, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                             10, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        gatewaySettings.add(jButton6, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                                             11, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));
        JScrollPane gatewayListScrollPane = new JScrollPane();
        gatewayListScrollPane.getViewport().add(gatewayList, null);
        // Internal padding of 220 by 100 pixels keeps the list a usable size even when it holds
        // only a few gateways.
        gatewaySettings.add(gatewayListScrollPane, new GridBagConstraints(0, 0, 3, 5, 1.0, 0.0,
                                                                          10, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 0, 4), 220, 100));

        gatewaySettings.add(jButton7, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
                                                             11, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));
        gatewaySettings.add(jButton9, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
                                                             11, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, 0), 0, 0));
        gatewaySettings.add(proxyEnabledBox, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                                                    16, GridBagConstraints.NONE, new Insets(0, 14, 0, 0), 0, 0));
        gatewaySettings.add(proxyPortField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                                   17, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 42, 0));
        gatewaySettings.add(proxyHostField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
                                                                   10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 75, 0));
        gatewaySettings.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                                 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        JPanel proxyAutPanel = new JPanel(new GridBagLayout());
        // The proxy authentication controls share a nested grid under the proxy host column. Row 0
        // holds the checkbox, the user label and field, and the password label and field; row 1
        // holds the upload-size box. Anchors 16 and 17 are SOUTHWEST and WEST.
        gatewaySettings.add(proxyAutPanel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                                                  10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        proxyAutPanel.add(passwordLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                                10, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
        proxyAutPanel.add(usernameField, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
                                                                10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
        proxyAutPanel.add(authenticationBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                    17, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        proxyAutPanel.add(usernameLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                                10, GridBagConstraints.NONE, new Insets(0, 9, 0, 3), 0, 0));
        proxyAutPanel.add(passwordField, new GridBagConstraints(4, 0, 1, 1, 0.5, 0.0,
                                                                10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));

        proxyAutPanel.add(limitUploadSizeBox, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
                                                                     17, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        JButton jButtonNetwork = new JButton(bundle.getString("label_Network_settings") + "...");
        gatewaySettings.add(jButtonNetwork, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                                   13, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        jButtonNetwork.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The network panel is edited in place inside a confirm dialog. Its settings are
                // copied first and written back unless the user presses OK, so Cancel or closing
                // the window leaves them as they were.
                TimeoutSettings t = networkSettingsPanel.getSettings();

                if (JOptionPane.showConfirmDialog(SettingsDialog.this, new Object[]{networkSettingsPanel},
                                                  bundle.getString("label_Network_settings"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    networkSettingsPanel.setSettings(t);
                }
            }
        });

        tabbedPane.add(textInvoicePanel, bundle.getString("Text_Invoice"));    // NOI18N


        tabbedPane.add(pclPanel, bundle.getString("PCL_tab")); // NOI18N
        tabbedPane.add(createPdfPanel(), bundle.getString("PDF_tab")); // NOI18N

        // htmlPanel and tiffPanel build their tab contents at this point, while textInvoicePanel
        // and pclPanel are added directly as components.
        tabbedPane.add(htmlPanel.buildPanel(), bundle.getString("HTML_tab")); // NOI18N


        JPanel psSplitPanel = new JPanel(new BorderLayout());
        tabbedPane.add(psSplitPanel, bundle.getString("PS_Splitting")); // NOI18N

        tabbedPane.add(namingFilterPanel, bundle.getString("Name_filter")); // NOI18N

        tabbedPane.add(tiffPanel.createPanel(), bundle.getString("tiff_Printing_Tab")); // NOI18N
        tabbedPane.add(createOptionsPanel(), bundle.getString("Options"));

        // The PS split settings put the master split box on row 0, then the start-keyword and
        // end-keyword boxes on rows 1 and 2. Each of those sits beside a three-row keyword area
        // that takes the spare width. Anchors 13 and 12 are EAST and NORTHEAST.
        JPanel settingsPanel = new JPanel(new GridBagLayout());
        settingsPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
                                                 bundle.getString("Title"))); // NOI18N
        settingsPanel.add(splitPsBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                             13, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        settingsPanel.add(splitStartBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                12, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        settingsPanel.add(splitEndBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                              12, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        settingsPanel.add(new JScrollPane(startKeywordArea), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                                                    10, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
        settingsPanel.add(new JScrollPane(endKeywordArea), new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                                                                  10, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
        psSplitPanel.add(settingsPanel, BorderLayout.NORTH);


        // The hint box lists four numbered steps: copy sample files, test text extraction, test
        // splitting, then inspect the spool folder. Only steps 2 and 3 have buttons.
        JPanel hintsPanel = new JPanel(new BorderLayout());
        psSplitPanel.add(hintsPanel, BorderLayout.CENTER);
        JPanel flowPanel = new JPanel(new BorderLayout());
        hintsPanel.add(flowPanel, BorderLayout.NORTH);
        JPanel flowPanel2 = new JPanel();
        flowPanel.add(flowPanel2, BorderLayout.CENTER);
        flowPanel2.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.
                                                                                 createLineBorder(SystemColor.controlText, 1),
                                                                                 bundle.getString("Testing")), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        flowPanel2.setLayout(new GridBagLayout());
        flowPanel2.add(new JLabel(bundle.getString("Step") + " 1"),
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                              18, GridBagConstraints.NONE, new Insets(0, 0, 2, 10), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Step") + " 2"),
                       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                              18, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Step") + " 3"),
                       new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                              17, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Copy_sample_PS_file_s")),
                       new GridBagConstraints(1, 0, 4, 1, 1.0, 0.0,
                                              10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        flowPanel2.add(jButton11, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                         18, GridBagConstraints.NONE, new Insets(3, 10, 0, 10), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Text_extraction")),
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              18, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Split_PS_file_s_")),
                       new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                              17, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        flowPanel2.add(jButton111, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0,
                                                          17, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Inspect_SPOOL_folder")),
                       new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0,
                                              17, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
        flowPanel2.add(new JLabel(bundle.getString("Step") + " " + 4),
                       new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                              17, GridBagConstraints.NONE, new Insets(2, 0, 0, 10), 0, 0));
    }
    /**
     * Filled from Icons at the start of buildUi; null until then.
     */
    private ImageIcon browseIcon = null;
    private ImageIcon okIcon = null;
    private ImageIcon cancelIcon = null;

    /** called when the confirm button is clicked */
    void onConfirm(ActionEvent e) {
        // Hides the dialog without checking any input; a port value that is not a number is only
        // detected when collectSettings runs.
        confirmed = true;
        setVisible(false);
    }

    /** called when the cancel button is clicked */
    void onCancel(ActionEvent e) {
        confirmed = false;
        setVisible(false);
    }

    /**
     * Limits the chooser to directories and hands it to pickPath, which starts from the field's
     * current text and writes back the chosen absolute path.
     */
    private void browseDirectory(JTextField textField) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        pickPath(fc, textField);
    }

    private void pickPath(JFileChooser fc, JTextField textField) {
        try {
            // Text that is empty or names no existing folder still goes to the chooser, which then
            // opens a nearby existing directory or its default one. Any exception is ignored so
            // the chooser still opens.
            fc.setCurrentDirectory(new File(textField.getText()));
        } catch (Exception e) {
        }

        // Only an approved choice overwrites the field; cancelling keeps the previous text.
        if (fc.showOpenDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
            textField.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }
    /**
     * The proxy port text is parsed only by collectSettings, and only when the proxy box is
     * checked.
     */
    private final JTextField proxyHostField = new JTextField();
    private final JCheckBox proxyEnabledBox = new JCheckBox();
    private final JTextField proxyPortField = new JTextField();

    /** called when the add gateway button is clicked */
    void addGateway(ActionEvent e) {
        // The same panel instance is reused on every pass of the loop below, so after a validation
        // error the dialog reopens with what the user typed.
        GatewayPanel gp = new GatewayPanel();
        DefaultListModel model = (DefaultListModel) gatewayList.getModel();

        // Loops until the entry validates or the user cancels. A failed check shows an error and
        // continues the loop; a valid entry adds the gateway and breaks out.
        while (JOptionPane.showConfirmDialog(this, new Object[]{gp}, bundle.getString("New_Gateway"),
                                             JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                String name = gp.gatewayIdField.getText();

                if (name.equals("")) {
                    throw new Exception(bundle.getString("ID_is_required"));
                }

                // Names are compared case-sensitively with String.equals, so "GW1" and "gw1" may
                // coexist. collectSettings uses each name as the key of that gateway's entry.
                for (int i = 0; i < model.size(); i++) {
                    if (((ServerSetting) model.elementAt(i)).name.equals(name)) {
                        throw new Exception(MessageFormat.format(bundle.getString("GW_ID_already_exists"), name));
                    }
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("Configuration_error"),
                                              JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // New gateways start with the flag set to false, in the slot that loadSettings fills
            // from whether the key store already holds that alias.
            model.addElement(new ServerSetting(gp.gatewayIdField.getText(), false, gp.urlField.getText(),
                                               gp.backupUrlField.getText()));
            // Selecting the new row matters because exchangeKeys, offered just below, acts on the
            // selected index.
            gatewayList.setSelectedIndex(model.getSize() - 1);
            // Registers a naming-filter group under the new name, passing null as the old name
            // where editGateway passes the previous name on a rename.
            namingFilterPanel.setFilterGroup(gp.gatewayIdField.getText(), null);

            // Offers a key exchange right away; exchangeKeys asks once more before it applies the
            // settings.
            if (JOptionPane.showConfirmDialog(this, bundle.getString("Would_you_like_to"), // NOI18N
                                              bundle.getString("KeyPair_Exchange"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { // NOI18N
                exchangeKeys(null);

            }

            break;
        }
    }

    /**removes the selected gateway */
    void removeGateway(ActionEvent e) {
        // With nothing selected there is nothing to remove.
        if (gatewayList.getSelectedIndex() < 0) {
            return;
        }

        DefaultListModel model = (DefaultListModel) gatewayList.getModel();
        // DefaultListModel.remove returns the removed element, and its name is then used to
        // disable that gateway's naming-filter group.
        ServerSetting item = (ServerSetting) model.remove(gatewayList.getSelectedIndex());
        namingFilterPanel.disableGroup(item.name);
    }

    /** called when the edit gateway button is clicked */
    void editGateway(ActionEvent e) {
        if (gatewayList.getSelectedIndex() < 0) {
            return;
        }

        // The index is kept so that the duplicate check can skip the entry being edited and
        // model.set can write back to the same row.
        int index = gatewayList.getSelectedIndex();
        DefaultListModel model = (DefaultListModel) gatewayList.getModel();
        final ServerSetting item = (ServerSetting) model.getElementAt(index);
        GatewayPanel gp = new GatewayPanel();
        final String oldName = item.name;
        gp.gatewayIdField.setText(item.name);
        gp.urlField.setText(item.url);

        // The path is null for a gateway loaded without a backupUrl property; the field then stays
        // empty.
        if (item.path != null) {
            gp.backupUrlField.setText(item.path);
        }

        while (JOptionPane.showConfirmDialog(this, new Object[]{gp}, bundle.getString("Gateway_Properties"),
                                             JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                String name = gp.gatewayIdField.getText();

                // The checks run only when the name changed, so an unchanged name never fails the
                // duplicate test against itself. Example: renaming A to B while B sits at another
                // index fails, while keeping the name A passes.
                if (!name.equals(oldName)) {
                    if (gp.gatewayIdField.getText().equals("")) // NOI18N
                    {
                        throw new Exception(bundle.getString("ID_is_required"));
                    }

                    for (int i = 0; i < model.size(); i++) {
                        if (i != index && ((ServerSetting) model.elementAt(i)).name.equals(name)) {
                            throw new Exception(MessageFormat.format(bundle.getString("GW_ID_already_exists"), name));
                        }
                    }
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("Configuration_error"),
                                              JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // The ServerSetting is updated in place. The model.set call on the same object still
            // makes the model notify the list, so the row repaints.
            item.name = gp.gatewayIdField.getText();
            item.url = gp.urlField.getText();
            // An empty backup field is stored as an empty path, which collectSettings then leaves
            // out of the gateway's properties.
            item.path = gp.backupUrlField.getText();
            model.set(index, item);

            // Only a rename moves the naming-filter group from the old name to the new one.
            if (!item.name.equals(oldName)) {
                namingFilterPanel.setFilterGroup(item.name, oldName);
            }

            break;
        }
    }

    /** called when the certificate exchange button is clicked */
    void exchangeKeys(ActionEvent e) {
        // A selected gateway is required because the exchange is made for that gateway's name.
        if (gatewayList.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
            return;
        }

        // After confirmation, the whole dialog state is collected and pushed to messageService
        // first. The exchange therefore uses the settings currently on screen, including a gateway
        // just added and not yet saved.
        if (JOptionPane.
                showConfirmDialog(this, bundle.getString("Configuration_changes"),
                                  bundle.getString("KeyPair_Exchange"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            GatewayConfig newConfig = null;

            try {
                // Throws with a localized message when the proxy port or the archive port text is
                // not a number.
                newConfig = collectSettings();
            } // catch
            catch (Exception ignored) {
                JOptionPane.showMessageDialog(this, ignored.getMessage(), bundle.getString("Input_error"),
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }

            // commit to the message service
            try {
                // A config that fails validation or cannot be applied stops here, before any
                // certificate request is made.
                ConfigValidator.validate(newConfig);
                messageService.applySettings(newConfig);
            } catch (Exception eConfig) {
                JOptionPane.showMessageDialog(this, eConfig.getMessage(), bundle.getString("Input_error"),
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }

            DefaultListModel model = (DefaultListModel) gatewayList.getModel();
            final ServerSetting item = (ServerSetting) model.getElementAt(gatewayList.getSelectedIndex());

            if (item == null) {
                JOptionPane.showMessageDialog(this, bundle.getString("You_must_select_a"));
            } else {
                try {
                    // The success message appears only when exchangeCertificate returns true. A
                    // false result shows nothing, and an exception is printed and reported in an
                    // error box.
                    if (messageService.exchangeCertificate(item.name)) {
                        JOptionPane.showMessageDialog(this, bundle.getString("Key_exchange"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("Error"),
                                                  JOptionPane.ERROR_MESSAGE);
                } // catch
                item.enabled = true;
            }

            // Repainting runs the renderer again, so the row's key icon reflects the key store
            // after the exchange.
            gatewayList.repaint();

            return;
        } // if

    }

    /** called when the proxy enable checkbox is clicked */
    void onProxyToggled(ChangeEvent e) {
        // Every proxy-dependent control follows the checkbox, including the authentication fields
        // and the upload-size box.
        proxyHostField.setEnabled(proxyEnabledBox.isSelected());
        proxyPortField.setEnabled(proxyEnabledBox.isSelected());
        usernameField.setEnabled(proxyEnabledBox.isSelected());
        passwordField.setEnabled(proxyEnabledBox.isSelected());
        authenticationBox.setEnabled(proxyEnabledBox.isSelected());
        passwordLabel.setEnabled(proxyEnabledBox.isSelected());
        usernameLabel.setEnabled(proxyEnabledBox.isSelected());
        limitUploadSizeBox.setEnabled(proxyEnabledBox.isSelected());
    }

    /** loads the configuration */
    void loadSettings(GatewayConfig config) {
        // populate the gateways list
        DefaultListModel model = (DefaultListModel) gatewayList.getModel();
        // The list is rebuilt from scratch, so a second call replaces all gateways instead of
        // adding to them.
        model.removeAllElements();

        // Each config key is a gateway name whose Properties supply url and an optional backupUrl.
        for (String key : config.keySet()) {
            Properties gatewayProps = config.get(key);
            boolean found = false;

            try {
                // Uses the static Message.keyStore, while the renderer asks messageService. On a
                // key store error the exception is printed and the flag stays false.
                found = Message.keyStore.containsAlias(key);
            } catch (KeyStoreException exKs) {
                exKs.printStackTrace();
            }

            // A missing backupUrl property gives a null path; editGateway and collectSettings both
            // check for that.
            model.addElement(new ServerSetting(key, found, gatewayProps.getProperty("url"), gatewayProps.getProperty("backupUrl")));
        }

        // select first gateway
        gatewayList.setSelectedIndex(0);

        // The panel gets a new list, so adding or removing senders there does not change
        // config.senders itself.
        senderListPanel.setSenders(new LinkedList<SenderConfig>(config.senders));
        spoolSubdirsBox.setSelected(config.spoolDirHasSubdirs);
        archivePathField.setText(config.archivePath);

        // proxy
        proxyEnabledBox.setSelected(config.useProxy);
        proxyHostField.setText(config.proxyAddr);
        proxyPortField.setText(String.valueOf(config.proxyPort));

        // When the proxy is off, the host and port are blanked after being set, so no value shows.
        // collectSettings then stores 8080 without parsing the port field.
        if (config.useProxy) {
            proxyHostField.setEnabled(true);
            proxyPortField.setEnabled(true);
        } else {
            proxyHostField.setEnabled(false);
            proxyPortField.setEnabled(false);
            proxyHostField.setText("");
            proxyPortField.setText("");
        }

        // setSelected above already fired onProxyToggled through its ChangeListener, but only if
        // the state changed; these calls cover the case where it stayed the same.
        usernameField.setEnabled(proxyEnabledBox.isSelected());
        passwordField.setEnabled(proxyEnabledBox.isSelected());
        authenticationBox.setEnabled(proxyEnabledBox.isSelected());
        passwordLabel.setEnabled(proxyEnabledBox.isSelected());
        usernameLabel.setEnabled(proxyEnabledBox.isSelected());
        limitUploadSizeBox.setEnabled(proxyEnabledBox.isSelected());

        // receiver ID
        if (config.receiverId != null && !config.receiverId.equals("")) {
            receiverIdField.setText(config.receiverId);
        } else {
            // An empty or missing receiver ID is shown as 0_0, which collectSettings then saves
            // unless the user edits it.
            receiverIdField.setText("0_0"); // NOI18N
        }

        // polling frequency
        intervalSlider.setValue(config.pollInterval / 1000 / 60);

        // The poll interval set just above is converted from the config's milliseconds to slider
        // minutes: 5400000 / 1000 / 60 = 90. The slider's model keeps the value inside 1 to 720,
        // and a changed value fires onIntervalChanged to refresh the label.
        runEveryBox.setSelected(config.runEvery);
        runAtBox.setSelected(config.runAt);
        // Minutes after midnight are split into hours and minutes: 870 gives 14 and 30.
        hoursSpinner.setValue(config.runAtMinutes / 60);
        minutesSpinner.setValue(config.runAtMinutes % 60);

        limitUploadSizeBox.setSelected(config.splitFiles);
        usernameField.setText(config.proxyUser);
        passwordField.setText(config.proxyPass);
        authenticationBox.setSelected(config.proxyAuth);

        // The language is stored as the combo index in text form. A non-numeric or out-of-range
        // value throws, the exception is ignored, and the current selection stays.
        try {
            languageCombo.setSelectedIndex(Integer.parseInt(config.language));
        } catch (Exception e) {
        } // end catch

        // Remote access by user and by host are exclusive. The checkbox enables the users button
        // and disables the hosts button, matching the checkbox listener in createSendersPanel.
        allowRemoteBox.setSelected(config.allowRemoteByUser);
        allowedHostsButton.setEnabled(!config.allowRemoteByUser);
        allowedUsersButton.setEnabled(config.allowRemoteByUser);
        allowedHostsDialog.showEntries(config.allowedIps);
        allowedUsersDialog.setEntries(config.remoteUsers);
        archivePortField.setText(String.valueOf(config.port));

        // usePsSplit codes are 0 for no splitting, 1 for splitting at the start keyword and 2 for
        // splitting at the end keyword. A value above 2 ticks the split box with neither mode
        // selected.
        splitPsBox.setSelected(config.usePsSplit > 0);
        splitStartBox.setSelected(config.usePsSplit == 1);
        splitEndBox.setSelected(config.usePsSplit == 2);
        startKeywordArea.setText(config.psPageStart);
        endKeywordArea.setText(config.psPageEnd);
        textInvoicePanel.setSettings(config.serverSettings);
        namingFilterPanel.setNameMap(config.namingByGateway);
        tiffPanel.setSettings(config.tiffSettings);

        // Exactly one PDF radio ends up selected: the none radio when usePdf is false, otherwise
        // the send or convert radio depending on sendPdfDirectly. updatePdfControls is called
        // directly because setSelected does not fire the radios' action listeners.
        noPdfRadio.setSelected(!config.usePdf);
        sendPdfRadio.setSelected(config.usePdf && config.sendPdfDirectly);
        convertPdfRadio.setSelected(config.usePdf && !config.sendPdfDirectly);
        pdf2psPathField.setText(config.pdf2psCommand);
        convertPdf2PsBox.setSelected(config.convPdfAttToPs);
        updatePdfControls();

        textInvoicePanel.reset();
        logPathField.setText(config.logPath);
        dontAskPasswordBox.setSelected(config.dontAskPasswd);

        ignoreGsErrorBox.setSelected(config.ignoreGsErr);

        // The remaining panels load their own parts. The pairing is psSettings with the HTML
        // panel, pdfSettings with the PCL panel and attachmentSettings with the network panel, and
        // collectSettings reads them back in the same pairs.
        htmlPanel.applySettings(config.psSettings);
        mailSettingsPanel.setSettings(config.commonSettings);
        pclPanel.setSettings(config.pdfSettings);
        attachmentPanel.loadSettings(config);
        networkSettingsPanel.setSettings(config.attachmentSettings);
        autoExportPanel.setSettings(config.reportSettings);
    }

    /**
     * Formats the slider's minutes as hours and minutes. For 90: secs is 5400, 5400 / 3600 gives 1
     * hour and (5400 % 3600) / 60 gives 30 minutes, shown as 1h 30m.
     */
    void onIntervalChanged(ChangeEvent e) {
        int secs = intervalSlider.getValue() * 60;
        intervalLabel.setText(((secs / 3600) + "h " + ((secs % 3600) / 60) + "m")); // NOI18N
    }

    /**
     * Builds a new GatewayConfig from the widgets and does not touch the one passed to
     * loadSettings. It throws with a localized message when the proxy port (checked only when the
     * proxy is on) or the archive port is not an integer; a throw discards the partly filled
     * object.
     */
    public GatewayConfig collectSettings() throws Exception {
        GatewayConfig newConfig = new GatewayConfig();
        // Minutes are converted to milliseconds, the inverse of loadSettings: 90 × 60 × 1000 =
        // 5400000.
        newConfig.pollInterval = intervalSlider.getValue() * 60 * 1000;

        newConfig.runEvery = runEveryBox.isSelected();
        newConfig.runAt = runAtBox.isSelected();
        // Hours and minutes are combined into minutes after midnight: 14 × 60 + 30 = 870. The
        // Integer casts hold because each SpinnerNumberModel was built with int values.
        newConfig.runAtMinutes = (Integer) hoursSpinner.getValue() * 60 + (Integer) minutesSpinner.getValue();
        newConfig.archivePath = archivePathField.getText();
        newConfig.useProxy = proxyEnabledBox.isSelected();
        newConfig.proxyAddr = proxyHostField.getText();
        // Stored as the combo index in text, for example "2" for the third entry. loadSettings
        // parses it back, so the order of languageCombo's items fixes what each stored number
        // means.
        newConfig.language = (languageCombo.getSelectedIndex() + "");
        // Uses the same rule as testGenerate: split off gives 0, the start box gives 1, and
        // anything else with split on gives 2. Split on with neither mode box ticked is therefore
        // saved as end-keyword splitting.
        newConfig.usePsSplit = (splitPsBox.isSelected() ? (splitStartBox.isSelected() ? 1 : 2) : 0);
        newConfig.psPageEnd = endKeywordArea.getText();
        newConfig.psPageStart = startKeywordArea.getText();

        try {
            // With the proxy off, the port text is ignored even when it is empty, and 8080 is
            // stored.
            if (newConfig.useProxy) {
                newConfig.proxyPort = Integer.parseInt(proxyPortField.getText());
            } else {
                newConfig.proxyPort = 8080;
            }
        } catch (NumberFormatException ex) {
            throw new Exception(bundle.getString("Invalid_proxy_port")); // NOI18N
        }

        DefaultListModel model = (DefaultListModel) gatewayList.getModel();

        // Writes one Properties entry per gateway, keyed by its name, in list order. backupUrl is
        // written only for a non-empty path, so loadSettings later reads it back as null.
        for (int i = 0; i < model.getSize(); i++) {
            ServerSetting item = (ServerSetting) model.get(i);
            Properties props = new Properties();
            props.setProperty("url", item.url);

            if (item.path != null && !item.path.isEmpty()) {
                props.setProperty("backupUrl", item.path);
            }

            newConfig.put(item.name, props);
        } // for

        newConfig.senders = senderListPanel.getSenders();
        newConfig.spoolDirHasSubdirs = spoolSubdirsBox.isSelected();
        newConfig.receiverId = receiverIdField.getText();
        newConfig.proxyAuth = authenticationBox.isSelected();
        newConfig.proxyUser = usernameField.getText();
        // getPassword returns a char array, which is turned into a String for the config.
        newConfig.proxyPass = new String(passwordField.getPassword());
        newConfig.splitFiles = limitUploadSizeBox.isSelected();

        try {
            newConfig.port = Integer.parseInt(archivePortField.getText());
        } // try
        catch (Exception ex) {
            throw new Exception(bundle.getString("Invalid_port_number")); // NOI18N
        } // end catch

        newConfig.serverSettings = textInvoicePanel.getSettings();
        newConfig.namingByGateway = namingFilterPanel.getNameMap();
        newConfig.tiffSettings = tiffPanel.getSettings();

        newConfig.psSettings = htmlPanel.getSettings();

        // The inverse of loadSettings: usePdf is true unless the none radio is selected, and
        // sendPdfDirectly is true only for the send radio. The pdf2ps command is trimmed, while
        // the other paths are kept exactly as typed.
        newConfig.usePdf = !noPdfRadio.isSelected();
        newConfig.sendPdfDirectly = sendPdfRadio.isSelected();
        newConfig.pdf2psCommand = pdf2psPathField.getText().trim();

        newConfig.logPath = logPathField.getText();
        newConfig.dontAskPasswd = dontAskPasswordBox.isSelected();
        newConfig.ignoreGsErr = ignoreGsErrorBox.isSelected();

        newConfig.commonSettings = mailSettingsPanel.getSettings();
        newConfig.pdfSettings = pclPanel.getSettings();
        // The attachment panel writes its fields straight into newConfig instead of returning a
        // value.
        attachmentPanel.saveSettings(newConfig);
        newConfig.attachmentSettings = networkSettingsPanel.getSettings();
        newConfig.allowRemoteByUser = allowRemoteBox.isSelected();
        newConfig.allowedIps = allowedHostsDialog.getEntries();
        newConfig.remoteUsers = allowedUsersDialog.getEntries();
        newConfig.reportSettings = autoExportPanel.getSettings();
        newConfig.convPdfAttToPs = convertPdf2PsBox.isSelected();

        return newConfig;
    }

    void browseArchive(ActionEvent e) {
        browseDirectory(archivePathField);
    }

    /**
     * Packs the allowed-hosts dialog to its preferred size and centres it on the screen, showing a
     * wait cursor while packing. The size is capped at the screen so the computed location never
     * goes negative. Example: a 400×300 dialog on a 1920×1080 screen goes to 760, 390.
     */
    void showAllowedHosts(ActionEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        allowedHostsDialog.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension hostsDlg = allowedHostsDialog.getSize();

        if (hostsDlg.height > screen.height) {
            hostsDlg.height = screen.height;
        }

        if (hostsDlg.width > screen.width) {
            hostsDlg.width = screen.width;
        }

        allowedHostsDialog.setLocation((screen.width - hostsDlg.width) / 2, (screen.height - hostsDlg.height) / 2);
        setCursor(Cursor.getDefaultCursor());
        allowedHostsDialog.setVisible(true);
    }

    /**
     * Searches the first sender's local folder for a sample PostScript file and shows its
     * extracted text, so the split keywords can be chosen from it.
     */
    void testSamplePs(ActionEvent e) {
        try {
            // Only the first sender's local path is searched. With no senders, get(0) throws and
            // the Throwable handler below reports it.
            List<SenderConfig> list = senderListPanel.getSenders();

            // get the first line collection
            SenderConfig lineCollection = list.get(0);

            File dir = new File(lineCollection.localPath);
            File[] psFiles = null;

            // get a name file filter
            TreeMap<String, NameEntry> map = namingFilterPanel.getNameMap();
            NameFileFilter nameFilter = new NameFileFilter();

            // look for a PS prefix
            for (NameEntry entry : map.values()) {
                // Only entries whose isGatewayRemoved() returns false are tried. The map is a TreeMap,
                // so entries are visited in key order.
                if (entry.isGatewayRemoved()) {
                    continue;
                }

                final String docType = "PS"; // NOI18N

                // Each gateway entry builds a filter. If the PS document type is active, the
                // filter matches the entry's own identifier and suffix; otherwise it matches the
                // internal_<name>_ prefix with the .ps_internal suffix.
                if (entry.isActive(docType)) {
                    nameFilter.setPrefix(entry.getIdentifier(docType));
                    nameFilter.setSuffix(entry.getSuffix(docType));
                } // if
                else {
                    nameFilter.setPrefix("internal_" + entry.getName() + "_"); // NOI18N
                    nameFilter.setSuffix(".ps_internal"); // NOI18N
                } // end else

                // search for appropriate files with this filter
                psFiles = dir.listFiles(nameFilter);

                // The first entry whose filter finds a file ends the search, and only the first
                // file of that listing is read; File.listFiles guarantees no order. listFiles
                // returns null for a missing or unreadable folder.
                if (psFiles != null && psFiles.length > 0) {
                    break;
                }
            }

            // did we find a file
            if (psFiles == null || psFiles.length == 0) {
                // Reached when no entry matched any file, or when the map is empty and psFiles
                // stays null.
                throw new Exception(bundle.getString("No_PS_files_found"));
            }

            // parse the extracted text
            String text = PostScriptUtil.extractText(psFiles[0]);


            // create output dialog
            JTextArea area = new JTextArea(20, 80);
            area.setFont(new Font("Monospaced", 0, 12)); // NOI18N
            JScrollPane scroll = new JScrollPane();
            TitledBorder entryBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                                                                                         new Color(142, 142, 142)), bundle.getString("Sample_extracted_text")); // NOI18N

            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(entryBorder);

            area.setEditable(false);
            area.setWrapStyleWord(true);

            area.setLineWrap(true);

            // Each form feed in the extracted text is replaced by a dashed separator line. The
            // form feed is not a regex metacharacter, so replaceAll matches it literally.
            area.setText(text.replaceAll(String.valueOf('\f'), "\n---^-v-^-v-^-v-^-v-^-v-^-v-^-v-^-v---\n"));

            panel.add(scroll, BorderLayout.CENTER);
            scroll.getViewport().add(area, null);

            JOptionPane.showMessageDialog(this, panel, bundle.getString("Test"), JOptionPane.INFORMATION_MESSAGE);
        } // try
        catch (Throwable ex) {
            // The error text falls back to the throwable's toString when its message is null or
            // empty, for example a NullPointerException without a message.
            String message = ex.getMessage();

            if (message == null) {
                message = ""; // NOI18N
            } // end if

            if (message.length() == 0) {
                message = ex.toString();
            } // end if

            javax.swing.JOptionPane.showMessageDialog(this, message, bundle.getString("Configuration_error"),
                                                      javax.swing.JOptionPane.ERROR_MESSAGE);
        } // end catch
    }

    /**
     * Runs the real splitter against the first sender's local folder with the current keyword
     * texts, without saving any settings, and reports how many PS files it produced.
     */
    void testGenerate(ActionEvent e) {
        try {
            // The mode is computed as in collectSettings; 0 means splitting is off, so there is
            // nothing to test.
            int mode = (splitPsBox.isSelected() ? (splitStartBox.isSelected() ? 1 : 2) : 0);

            if (mode == 0) {
                throw new Exception(bundle.getString("Select_split_criteria")); // NOI18N
            }

            List<SenderConfig> list = senderListPanel.getSenders();

            // get the first line collection
            SenderConfig lineCollection = list.get(0);

            // get a name file filter
            final TreeMap<String, NameEntry> map = namingFilterPanel.getNameMap();

            PageSplitResult majorGen = PostScriptUtil.splitPsFiles(map, lineCollection.localPath,
                                                                   mode, startKeywordArea.getText(),
                                                                   endKeywordArea.getText(), true);
            JOptionPane.showMessageDialog(this, MessageFormat.format(bundle.getString("_x_PS_generated"), majorGen.getCount()),
                                          bundle.getString("Test"), JOptionPane.INFORMATION_MESSAGE);
        } // end try
        catch (Exception ex) {
            // Uses the same message fallback as testSamplePs, but only Exception is caught here,
            // so an Error thrown by the splitter propagates.
            String message = ex.getMessage();

            if (message == null) {
                message = ""; // NOI18N
            } // end if

            if (message.length() == 0) {
                message = ex.toString();
            } // end if

            javax.swing.JOptionPane.showMessageDialog(this, message, bundle.getString("Configuration_error"), // NOI18N
                                                      javax.swing.JOptionPane.ERROR_MESSAGE);
        } // end catch
    }

    /**Change other settings */
    void onSplitStartChanged(ActionEvent e) {
        // Ticking start mode turns splitting on and clears end mode, so at most one mode is
        // ticked. Unticking start mode changes nothing else, which leaves split on with no mode;
        // collectSettings saves that as end mode.
        if (splitStartBox.isSelected()) {
            splitPsBox.setSelected(true);
            splitEndBox.setSelected(false);
        } // if

    }

    /**Change other settings */
    void onSplitEndChanged(ActionEvent e) {
        // Mirrors onSplitStartChanged for end mode: ticking it turns splitting on and clears start
        // mode.
        if (splitEndBox.isSelected()) {
            splitPsBox.setSelected(true);
            splitStartBox.setSelected(false);
        } // if

    }

    /**Change other settings */
    void onSplitChanged(ActionEvent e) {
        // Turning splitting on defaults to end-keyword mode; turning it off clears both modes, so
        // collectSettings stores 0.
        if (splitPsBox.isSelected()) {
            splitEndBox.setSelected(true);
            splitStartBox.setSelected(false);
        } // if
        else {
            splitEndBox.setSelected(false);
            splitStartBox.setSelected(false);
        } // end else

    }

    /** lets the user pick a TIFF file for the given field */
    void browseTiffFolder(JTextField field) {
        JFileChooser fc = new JFileChooser();

        try {
            // Starts in the folder that holds the current file, so /img/a.tif opens /img.
            // getParentFile returns null for a bare name or empty text, and the chooser then opens
            // its default folder; exceptions are ignored.
            fc.setCurrentDirectory(new File(field.getText()).getParentFile());
        }// end try
        catch (Exception e) {
        } // end catch

        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new FileFilter() {

            // Directories are accepted so the user can navigate; files must end in .tif or .tiff
            // in any letter case.
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".tif") || // NOI18N
                        f.getName().toLowerCase().endsWith(".tiff"); // NOI18N
            }

            public String getDescription() {
                return bundle.getString("TIFF_Image"); // NOI18N
            }
        });

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            field.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }
    /**
     * The PDF tab's widgets are created by createPdfPanel and read by loadSettings,
     * collectSettings and updatePdfControls, so buildUi must run before any of those.
     */
    private JRadioButton noPdfRadio;
    private JRadioButton sendPdfRadio;
    private JRadioButton convertPdfRadio;
    private JLabel pdf2psPathLabel;
    private JTextField pdf2psPathField;
    private JButton pdf2psBrowseButton;
    private JCheckBox convertPdf2PsBox;

    /**
     * Lays out the PDF tab with a single GridBagConstraints object that is changed between
     * components. Rows 0 to 2 hold the three radios, row 3 holds the convert-attachments box with
     * a 30-pixel gap above, and row 4 holds the label, path field and Browse button.
     */
    private JPanel createPdfPanel() {
        GridBagLayout gridBagLayout = new GridBagLayout();
        JPanel panel = new JPanel(gridBagLayout);
        GridBagConstraints gbc = new GridBagConstraints();

        //--- "Dont use" radiobutton
        noPdfRadio = new JRadioButton(bundle.getString("label_no_PDF"));
        int horInset = 20;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, horInset, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        // The component is added without constraints and then given its own through
        // setConstraints. That call copies the current values, so changing gbc afterwards does not
        // move components already placed.
        panel.add(noPdfRadio);
        gridBagLayout.setConstraints(noPdfRadio, gbc);

        //--- "Send pdf directly" radiobutton
        sendPdfRadio = new JRadioButton(bundle.getString("label_Send_PDF_directly"));
        gbc.gridy = 1;
        gbc.insets = new Insets(0, horInset, 0, 0);
        panel.add(sendPdfRadio);
        gridBagLayout.setConstraints(sendPdfRadio, gbc);

        //--- "Convert to PS"
        convertPdfRadio = new JRadioButton(bundle.getString("label_convert_PDF"));
        gbc.gridy = 2;
        panel.add(convertPdfRadio);
        gridBagLayout.setConstraints(convertPdfRadio, gbc);

        int indnt = 30;
        // group them

        ButtonGroup group = new ButtonGroup();
        group.add(noPdfRadio);
        group.add(sendPdfRadio);
        group.add(convertPdfRadio);
        // The group keeps exactly one radio selected; the none radio is on until loadSettings
        // chooses.
        group.setSelected(noPdfRadio.getModel(), true);

        //--- "Convert PDF to PS" checkbox
        convertPdf2PsBox = new JCheckBox(bundle.getString("label_Convert_PDF2PS")); // NOI18N
        convertPdf2PsBox.setMargin(new Insets(0, 0, 0, 0));
        convertPdf2PsBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        gbc.gridy = 3;
        gbc.insets = new Insets(indnt, horInset, 0, 0);
        panel.add(convertPdf2PsBox);
        gridBagLayout.setConstraints(convertPdf2PsBox, gbc);


        //--- "PDF2PS Path"
        pdf2psPathLabel = new JLabel(bundle.getString("pdf2ps_Path"), SwingConstants.RIGHT); // NOI18N
        gbc.gridwidth = 1;
        // Row 4, directly below the checkbox.
        gbc.gridy++;
        gbc.insets = new Insets(2, horInset, 2, 2);
        panel.add(pdf2psPathLabel);
        gridBagLayout.setConstraints(pdf2psPathLabel, gbc);

        //--- field and button
        pdf2psPathField = new JTextField();
        pdf2psPathField.setMargin(new Insets(0, 0, 0, 0));
        // Only the path field stretches, taking all the extra width through weightx 1.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.insets = new Insets(2, 4, 2, 2);
        gbc.weightx = 1.0;
        panel.add(pdf2psPathField);
        gridBagLayout.setConstraints(pdf2psPathField, gbc);

        pdf2psBrowseButton = new javax.swing.JButton(bundle.getString("label_Browse"), browseIcon); // NOI18N
        pdf2psBrowseButton.setMargin(new Insets(0, 0, 0, 0));
        // Picks a single file rather than a folder, starting from the field's current text through
        // pickPath.
        pdf2psBrowseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                pickPath(fc, pdf2psPathField);
            }
        });
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 2;
        gbc.insets = new Insets(2, 2, 2, 0);
        gbc.weightx = 0.0;
        panel.add(pdf2psBrowseButton);
        gridBagLayout.setConstraints(pdf2psBrowseButton, gbc);

        // the label and button should change their state depending on the
        // "Convert PDF to PS" controls
        ActionListener updatePdfConvertControls = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updatePdfControls();
            }
        };
        // One listener is shared by all four controls because each of them can change whether a
        // PDF-to-PS path is needed.
        noPdfRadio.addActionListener(updatePdfConvertControls);
        sendPdfRadio.addActionListener(updatePdfConvertControls);
        convertPdfRadio.addActionListener(updatePdfConvertControls);
        convertPdf2PsBox.addActionListener(updatePdfConvertControls);

        // Placing the grid at NORTH keeps it at its preferred height at the top of the tab instead
        // of centring it vertically.
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(panel, BorderLayout.NORTH);
        return contentPane;
    }

    void browseLogPath(ActionEvent e) {
        browseDirectory(logPathField);
    }

    /**
     * Always allows the dialog to close.
     */
    boolean canClose() {
        return true;
    }
    /**
     * Holds ServerSetting items; the add, edit, remove, load and collect code all cast the model
     * to DefaultListModel.
     */
    private final JList gatewayList = new JList(new DefaultListModel());
    private ArchiveSettingsPanel senderListPanel;
    private JTextField archivePathField;
    private JTextField receiverIdField;
    private JCheckBox runEveryBox;
    private JCheckBox runAtBox;
    private JSlider intervalSlider;
    private JLabel intervalLabel;
    /**
     * Ranges are 0 to 23 and 0 to 59 for the time-of-day run; collectSettings combines them into
     * minutes after midnight.
     */
    private final JSpinner hoursSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner minutesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private JTextField logPathField;
    private JTextField archivePortField;
    private JCheckBox allowRemoteBox;
    private JButton allowedHostsButton;
    private JButton allowedUsersButton;
    /**
     * Created in the constructor after buildUi, so they are used only by button handlers,
     * loadSettings and collectSettings.
     */
    private ArchiveConnectionsDialog allowedHostsDialog;
    private CredentialsDialog allowedUsersDialog;

    /**
     * Builds the local configuration tab. The sender panel spans rows 0 to 9 in columns 1 to 4.
     * Later rows count from row = 9: receiver ID at row+1, scheduling at row+2, log path at row+3,
     * archive path at row+5 after a 20-pixel gap, archive port and remote buttons at row+6, the
     * auto-export link at row+7 and its panel at row+8.
     */
    private JPanel createSendersPanel() {
        // main panel
        GridBagLayout gridBagLayout = new GridBagLayout();
        JPanel panel = new JPanel(gridBagLayout);
        GridBagConstraints gbc = new GridBagConstraints();

        // Senders label
        JLabel sendersLabel = new JLabel(bundle.getString("label_Senders"), SwingConstants.RIGHT); // NOI18N
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 2, 0);
        gbc.ipadx = 0;
        gbc.ipady = 10;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(sendersLabel);
        gridBagLayout.setConstraints(sendersLabel, gbc);

        // senders panel
        senderListPanel = new ArchiveSettingsPanel();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 10;
        gbc.gridwidth = 4;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(senderListPanel);
        gridBagLayout.setConstraints(senderListPanel, gbc);

        // The last row the sender panel covers; the rows below are offsets from it.
        int row = 9;

        // Receiver ID
        JLabel receiverIdLabel = new JLabel(bundle.getString("label_Receiver_ID"));
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 1;
        gbc.insets = new Insets(0, 2, 2, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(receiverIdLabel);
        gridBagLayout.setConstraints(receiverIdLabel, gbc);

        // receiver ID field
        receiverIdField = new JTextField();
        JTextField field = receiverIdField;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 1;
        gbc.gridy = row + 1;
        gbc.insets = new Insets(0, 15, 0, 0);
        // 330 pixels of internal padding keep the receiver ID field wide.
        gbc.ipadx = 330;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        // "Scheduling" label
        JLabel schedulingLabel = new JLabel(bundle.getString("Scheduling"), SwingConstants.TRAILING);
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 2;
        gbc.insets = new Insets(0, 2, 2, 0);
        gbc.ipadx = 0;
        gbc.ipady = 10;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(schedulingLabel);
        gridBagLayout.setConstraints(schedulingLabel, gbc);

        // scheduling panel
        JPanel updatePanel = new JPanel(new BorderLayout());

        // The two checkboxes sit in a two-row grid on the west side, with a matching two-row grid
        // of slider and hour:minute spinners beside them, so each checkbox lines up with its
        // control.
        JPanel fb = new JPanel(new GridLayout(2, 1));
        runEveryBox = new JCheckBox(bundle.getString("jcbRunEvery_Text"));
        fb.add(runEveryBox);
        runAtBox = new JCheckBox(bundle.getString("jcbRunAt_Text"));
        fb.add(runAtBox);

        updatePanel.add(fb, BorderLayout.WEST);

        fb = new JPanel(new GridLayout(2, 1));
        {
            JPanel sp = new JPanel(new BorderLayout());
            {
                intervalSlider = new JSlider();

                intervalSlider.setMajorTickSpacing(60);
                // Slider values are minutes from 1 to 720, that is up to 12 hours, with major
                // ticks every hour and minor ticks every half hour.
                intervalSlider.setMaximum(12 * 60);
                intervalSlider.setMinimum(1);
                intervalSlider.setMinorTickSpacing(30);
                intervalSlider.setPaintTicks(true);
                intervalSlider.addChangeListener(new ChangeListener() {

                    public void stateChanged(ChangeEvent e) {
                        onIntervalChanged(e);
                    }
                });

                sp.add(intervalSlider, BorderLayout.CENTER);

                intervalLabel = new JLabel();
                intervalLabel.setMinimumSize(new Dimension(40, 17));
                intervalLabel.setPreferredSize(new Dimension(50, 17));
                // A placeholder until the slider's first change event writes the hours and
                // minutes.
                intervalLabel.setText("hh:mm"); // NOI18N
                sp.add(intervalLabel, BorderLayout.EAST);
            }
            fb.add(sp);

            sp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            sp.add(hoursSpinner);
            sp.add(new JLabel(":")); // NOI18N
            sp.add(minutesSpinner);
            fb.add(sp);
        }

        updatePanel.add(fb, BorderLayout.CENTER);

        // finish the scheduling panel
        JPanel field2 = updatePanel;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 1;
        gbc.gridy = row + 2;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field2);
        gridBagLayout.setConstraints(field2, gbc);

        // "Log path" label
        JLabel logPathLabel = new JLabel(bundle.getString("label_Log_Path"));
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 3;
        gbc.insets = new Insets(0, 2, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(logPathLabel);
        gridBagLayout.setConstraints(logPathLabel, gbc);

        // Log path field
        logPathField = new JTextField();
        JTextField field3 = logPathField;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 1;
        gbc.gridy = row + 3;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field3);
        gridBagLayout.setConstraints(field3, gbc);

        // Log path button
        JButton logPathBtn = new JButton(bundle.getString("label_Browse"),
                                         browseIcon);
        logPathBtn.setMargin(new Insets(0, 0, 0, 0));
        logPathBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseLogPath(e);
            }
        });
        JButton button = logPathBtn;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 4;
        gbc.gridy = row + 3;
        gbc.insets = new Insets(0, 3, 0, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(button);
        gridBagLayout.setConstraints(button, gbc);

        // Archive label
        JLabel archiveLabel = new JLabel(bundle.getString("Archive"));
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 5;
        gbc.insets = new Insets(20, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(archiveLabel);
        gridBagLayout.setConstraints(archiveLabel, gbc);

        // archive path field
        archivePathField = new JTextField("");
        JTextField field4 = archivePathField;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 1;
        gbc.gridy = row + 5;
        gbc.insets = new Insets(20, 15, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field4);
        gridBagLayout.setConstraints(field4, gbc);

        // archive path button
        JButton archivePathBtn = new JButton(bundle.getString("label_Browse"), browseIcon);
        archivePathBtn.setMargin(new Insets(0, 0, 0, 0));
        archivePathBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseArchive(e);
            }
        });
        JButton button2 = archivePathBtn;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 4;
        gbc.gridy = row + 5;
        gbc.insets = new Insets(20, 3, 0, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(button2);
        gridBagLayout.setConstraints(button2, gbc);

        // archive port label
        JLabel archivePortLabel = new JLabel(bundle.getString("Archive_port"));
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 6;
        gbc.insets = new Insets(0, 2, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(archivePortLabel);
        gridBagLayout.setConstraints(archivePortLabel, gbc);

        // archive port field
        archivePortField = new JTextField(5);
        JTextField field5 = archivePortField;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = row + 6;
        gbc.insets = new Insets(0, 15, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field5);
        gridBagLayout.setConstraints(field5, gbc);

        // allow remote panel
        JPanel allowRemotePanel = new JPanel();

        allowRemoteBox = new JCheckBox(bundle.getString("label_Allow_remote_by_user"));
        allowRemoteBox.setMargin(new Insets(0, 0, 0, 0));
        // Selecting the box enables the users button and disables the hosts button; clearing it
        // does the opposite.
        allowRemoteBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                boolean sel = allowRemoteBox.isSelected();
                allowedUsersButton.setEnabled(sel);
                allowedHostsButton.setEnabled(!sel);
            }
        });
        allowRemotePanel.add(allowRemoteBox);

        allowedHostsButton = new JButton(bundle.getString("allowed_hosts"));

        allowedHostsButton.setMargin(new Insets(0, 0, 0, 0));
        allowedHostsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showAllowedHosts(e);
            }
        });
        allowRemotePanel.add(allowedHostsButton);

        allowedUsersButton = new JButton(bundle.getString("label_Allowed_users"));
        allowedUsersButton.setMargin(new Insets(0, 0, 0, 0));
        allowedUsersButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Uses a fixed 400×150 size, capped at the screen size for the centring: on a
                // 1920×1080 screen it lands at 760, 465.
                allowedUsersDialog.setSize(400, 150);
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension hostsDlg = allowedUsersDialog.getSize();

                if (hostsDlg.height > screen.height) {
                    hostsDlg.height = screen.height;
                }

                if (hostsDlg.width > screen.width) {
                    hostsDlg.width = screen.width;
                }

                allowedUsersDialog.setLocation((screen.width - hostsDlg.width) / 2, (screen.height - hostsDlg.height) / 2);
                allowedUsersDialog.setVisible(true);
            }
        });
        allowRemotePanel.add(allowedUsersButton);

        // finish allow remote panel
        JPanel jPanel2 = allowRemotePanel;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 2;
        gbc.gridy = row + 6;
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(jPanel2);
        gridBagLayout.setConstraints(jPanel2, gbc);

        // autoexport link label
        final LinkLabel autoExportLink = new LinkLabel("<html><u>" + bundle.getString("label_Autoexport") + "</html>",
                                                       autoExportPanel);
        autoExportLink.setActive(false);
        LinkLabel label = autoExportLink;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row + 7;
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(label);
        gridBagLayout.setConstraints(label, gbc);

        // autoexport panel
        AutoExportPanel jPanel4 = autoExportPanel;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 1;
        gbc.gridy = row + 8;

        Dimension autoExportLinkLabelPrefSize = autoExportLink.getPreferredSize();

        // A negative left inset shifts the auto-export panel left by the link's preferred width
        // minus 15 pixels, so it starts under the link in column 0. A 120-pixel link gives an
        // inset of -105.
        gbc.insets = new Insets(5, -autoExportLinkLabelPrefSize.width + 15, 0, 5);

        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(jPanel4);
        gridBagLayout.setConstraints(jPanel4, gbc);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(panel, BorderLayout.NORTH);
        return contentPane;
    }

    /**
     * These sub-panels are created as field initializers, which run before the constructor body,
     * so buildUi can add them as tabs.
     */
    private final TextInvoicePanel textInvoicePanel = new TextInvoicePanel(this);
    private final PclPanel pclPanel = new PclPanel();
    private JCheckBox dontAskPasswordBox;
    private JCheckBox ignoreGsErrorBox;

    private final AutoExportPanel autoExportPanel = new AutoExportPanel();
    private JCheckBox spoolSubdirsBox;
    private AttachmentOptionsPanel attachmentPanel;

    /**build the content panel for all additional options */
    private JScrollPane createOptionsPanel() {
        // Builds the options tab. Row 0 holds the language, rows 1 to 3 the checkboxes, rows 4 and
        // 5 are spacers, row 7 holds the attachment panel and row 8 a spacer. A titled panel
        // encloses rows 5 to 8, and the mail settings are laid in from row 8. The grid is wrapped
        // in a scroll pane so the tab can scroll when it is taller than the view.
        GridBagLayout gridBagLayout = new GridBagLayout();
        JPanel panel = new JPanel(gridBagLayout);
        GridBagConstraints gbc = new GridBagConstraints();

        int rowpos = 0;
        JPanel langPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        langPanel.add(new JLabel(bundle.getString("Language")));
        langPanel.add(languageCombo);
        Component field = langPanel;
        int horInset = 20;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        dontAskPasswordBox = new JCheckBox(bundle.getString("label_Dont_ask_passwd"));
        dontAskPasswordBox.setMargin(new Insets(0, 0, 0, 0));

        dontAskPasswordBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        field = dontAskPasswordBox;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = ++rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        ignoreGsErrorBox = new JCheckBox(bundle.getString("label_Ignore_gs_err")); // NOI18N
        ignoreGsErrorBox.setMargin(new Insets(0, 0, 0, 0));
        ignoreGsErrorBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        field = ignoreGsErrorBox;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = ++rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        spoolSubdirsBox = new JCheckBox(bundle.getString("label_Spoolfolder_has_subdirs")); // NOI18N
        spoolSubdirsBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        spoolSubdirsBox.setMargin(new Insets(0, 0, 0, 0));
        // Switches the attachment panel's document-folder mode with this box. The listener fires
        // only on user clicks, not when loadSettings calls setSelected.
        spoolSubdirsBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                attachmentPanel.setDocFolderMode(spoolSubdirsBox.isSelected());
            }
        });
        field = spoolSubdirsBox;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = ++rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        JLabel emptyLabel = new JLabel("  ");
        field = emptyLabel;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = ++rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        emptyLabel = new JLabel("  ");
        field = emptyLabel;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = ++rowpos;
        gbc.insets = new Insets(2, horInset, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        // the attachments border spans the rows from here on
        attachmentPanel = new AttachmentOptionsPanel(bundle);
        field = attachmentPanel;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        // Two rows below the last spacer, leaving row 6 empty inside the border.
        gbc.gridy = rowpos + 2;
        gbc.insets = new Insets(2, horInset, 2, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        emptyLabel = new JLabel("  ");
        field = emptyLabel;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = rowpos + 3;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        JPanel jPanel7 = new JPanel(new BorderLayout());

        jPanel7.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1),
                                                           bundle.getString("title_Attachments")));
        // The border panel is non-opaque and added after the attachment panel, so it is painted
        // beneath it and only its titled outline shows around rows 5 to 8.
        jPanel7.setOpaque(false);
        field = jPanel7;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = rowpos;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        panel.add(field);
        gridBagLayout.setConstraints(field, gbc);

        // The mail settings panel receives this grid and row 8 as the place to put its own
        // components.
        mailSettingsPanel.layoutPanel(panel, rowpos + 3);
        JPanel jPanel3 = new JPanel(new BorderLayout());
        jPanel3.add(panel, BorderLayout.NORTH);
        return new JScrollPane(jPanel3);
    }

    private void updatePdfControls() {
        // The pdf2ps path is needed to convert PDFs before sending or to convert PDF attachments.
        // When neither is chosen, the label, field and button are disabled but keep their text.
        boolean allowConvPdf = convertPdfRadio.isSelected() || convertPdf2PsBox.isSelected();
        pdf2psPathLabel.setEnabled(allowConvPdf);
        pdf2psPathField.setEnabled(allowConvPdf);
        pdf2psBrowseButton.setEnabled(allowConvPdf);
    }
    /**
     * PS split controls; collectSettings and testGenerate turn their states into the 0, 1 or 2
     * mode code.
     */
    private final JCheckBox splitPsBox = new JCheckBox();
    private final JCheckBox splitStartBox = new JCheckBox();
    private final JCheckBox splitEndBox = new JCheckBox();
    private final JTextArea startKeywordArea = new JTextArea();
    private final JTextArea endKeywordArea = new JTextArea();

    /**
     * The HTML options panel.
     */
    private final HtmlOptionsPanel htmlPanel = new HtmlOptionsPanel(bundle);

    /**The panel for name filters */
    private final NameFilterPanel namingFilterPanel = new NameFilterPanel();

    /**The panel for TIFF settings */
    private final com.zalrorel.viperclients.common.PrintSettingsPanel tiffPanel = new com.zalrorel.viperclients.common.PrintSettingsPanel(bundle);

    /**The language combo */
    private final JComboBox languageCombo = new JComboBox(new Object[]{"English", "Deutsch", "Français", "Magyar",
                                                                       "Sloven\u010Dina", "Espa\u00F1ol", "Polski"});

    private final MailSettingsPanel mailSettingsPanel = new MailSettingsPanel(SettingsDialog.bundle);

    /** the network settings panel */
    private final NetworkSettingsPanel networkSettingsPanel = new NetworkSettingsPanel(bundle);

    /**
     * Proxy authentication and upload-size controls; onProxyToggled and loadSettings enable them
     * together with the proxy checkbox.
     */
    private final JCheckBox limitUploadSizeBox = new JCheckBox();
    private final JTextField usernameField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    private final JCheckBox authenticationBox = new JCheckBox();
    private final JLabel passwordLabel = new JLabel();
    private final JLabel usernameLabel = new JLabel();
}
