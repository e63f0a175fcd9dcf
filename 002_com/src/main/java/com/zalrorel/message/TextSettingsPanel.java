/*
 * Builds a Swing panel for text-invoice print options and copies its controls to and from a
 * PrintSettings object. The constructor builds a general-options block, a pair of save/load
 * buttons, a LineSpacingPanel and a delimiter block; the builders store each control in a field
 * that getSettings reads and setSettings writes. Listeners keep dependent controls in step: the
 * OEM checkbox enables the DOS/UNIX radios, the custom-encoding checkbox enables the browse
 * button, and the delimiter-mode radios choose which input is editable. Whether preview-only can
 * be ticked depends on the text-invoice checkbox and on the parent dialog. Save and load send the
 * current settings through a Properties file and remember the chosen directories in user
 * preferences.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.util.IoUtils;
import com.zalrorel.viperclients.common.util.UserPrefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

public class TextSettingsPanel extends JPanel {
    /**
     * Resolved once, when the class is initialised, using Message.locale, so that locale must be
     * set before this class is first touched; later locale changes do not relabel the panel. The
     * same bundle is handed to the LineSpacingPanel.
     */
    static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    private JCheckBox useTextInvoicesCheck;
    private JCheckBox onlyPreviewCheck;
    private JCheckBox oemToAnsiCheck;
    private ButtonGroup encodingGroup;
    private JRadioButton dosButton;
    private JRadioButton unixButton;
    private JCheckBox ebcdicCheck;
    private JCheckBox customEncodingCheck;
    private JButton browseButton;
    /**
     * Created once per panel in the constructor and kept for its whole life, so the custom
     * encoding data and the browse directory survive between uses of the browse button.
     */
    private final CustomEncodingDialog encodingDialog;
    private final MessageConfigDialog parentFrame;
    /**
     * Both choosers are created lazily on the first save or load and then reused, so a second
     * click opens in the directory the user last visited.
     */
    private JFileChooser saveChooser;
    private JFileChooser loadChooser;
    /**
     * Field initialisers run before the constructor body, and the static bundle is already loaded
     * by then; this panel fills the centre of the top row and supplies the layout part of
     * PrintSettings.
     */
    private final LineSpacingPanel customTablePanel = new LineSpacingPanel(messages);
    private JRadioButton byTextButton;
    private JRadioButton byLinesButton;
    private ButtonGroup delimiterGroup;
    private JTextArea pageDelimiterArea;
    private JCheckBox endsWithDelimiterCheck;
    private JFormattedTextField lineCountField;
    private JTextArea invoiceDelimiterArea;
    private JCheckBox convertCrCheck;
    public TextSettingsPanel(MessageConfigDialog parentFrame) {
        this.parentFrame = parentFrame;
        encodingDialog = new CustomEncodingDialog(parentFrame);
        // Restores the directory the encoding dialog was last browsed from, which onBrowseEncoding
        // stores under the same preference key.
        encodingDialog.setDirectory(UserPrefs.getInstance("Message").getDirectory("CustomEncodingBrowseCurrentDirectory"));
        setLayout(new BorderLayout());
        final JPanel topPanel = new JPanel(new BorderLayout());
        // The builder methods assign the control fields as a side effect, so getSettings,
        // setSettings and the listeners depend on the constructor having run all of them.
        topPanel.add(buildGeneralPanel(), BorderLayout.WEST);
        topPanel.add(buildSaveLoadPanel(), BorderLayout.EAST);
        topPanel.add(customTablePanel.createPanel(), BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
        add(buildDelimiterPanel(), BorderLayout.CENTER);
    }

    /**
     * Reads every control into a fresh PrintSettings without validation. It is declared to throw
     * Exception; onSaveSettings catches that and shows the message.
     */
    public PrintSettings getSettings() throws Exception {
        final PrintSettings settings = new PrintSettings();
        settings.useText = useTextInvoicesCheck.isSelected();
        settings.onlyPreview = onlyPreviewCheck.isSelected();
        settings.useCustomEncoding = customEncodingCheck.isSelected();
        settings.customEncoding = encodingDialog.getData();
        settings.convertCR = convertCrCheck.isSelected();

        settings.convertEbcdic = ebcdicCheck.isSelected();
        settings.convertOem = oemToAnsiCheck.isSelected();
        // 1 = DOS, 2 = UNIX
        if (dosButton.isSelected()) {
            settings.oemType = 1;
        } else {
            settings.oemType = 2;
        }
        settings.invoiceDelimiter = invoiceDelimiterArea.getText();

        settings.pageDelimiter = pageDelimiterArea.getText();
        settings.pageEndsWithDelim = endsWithDelimiterCheck.isSelected();
        // 1 = by text, 2 = by lines
        settings.pageDelimiterMode = byTextButton.isSelected() ? (byte) 1 : (byte) 2;
        // An empty field, or one that has never been given a value, returns null here; that case
        // is stored as 0.
        final Integer lineCount = (Integer) lineCountField.getValue();
        if (lineCount == null) {
            settings.pageDelimiterByLines = 0;
        } else {
            settings.pageDelimiterByLines = lineCount;
        }

        // Line spacing and layout values come entirely from the embedded LineSpacingPanel.
        settings.layout = customTablePanel.getSettings();

        return settings;
    }

    /**
     * The radios are only disabled, not cleared, so the DOS/UNIX choice is kept and still reported
     * by getSettings while OEM conversion is off.
     */
    private void updateFormatButtons() {
        boolean selected = oemToAnsiCheck.isSelected();
        dosButton.setEnabled(selected);
        unixButton.setEnabled(selected);
    }

    /**
     * Preview-only is allowed when text invoices are ticked or the parent dialog reports a
     * preview. For example, if the text box is unticked and isPreviewAvailable is false, the box
     * is unticked and greyed out, so getSettings cannot report onlyPreview as true for a control
     * the user cannot change.
     */
    void updatePreviewState() {
        boolean enabled = useTextInvoicesCheck.isSelected() || parentFrame.isPreviewAvailable();
        if (!enabled) {
            onlyPreviewCheck.setSelected(false);
        }
        onlyPreviewCheck.setEnabled(enabled);
    }

    /**
     * The order of steps matters: each radio group is set before its update method runs, so the
     * enabled and editable states match the loaded values. Programmatic setSelected does not fire
     * ActionListeners, which is why those updates are called here explicitly. The preview-only
     * enabled state is not recomputed here.
     */
    public void setSettings(PrintSettings settings) {
        useTextInvoicesCheck.setSelected(settings.useText);
        onlyPreviewCheck.setSelected(settings.onlyPreview);

        oemToAnsiCheck.setSelected(settings.convertOem);
        // Mirrors getSettings: only 1 selects DOS and any other value selects UNIX.
        if (settings.oemType == 1) {
            encodingGroup.setSelected(dosButton.getModel(), true);
        } else {
            encodingGroup.setSelected(unixButton.getModel(), true);
        }
        updateFormatButtons();
        ebcdicCheck.setSelected(settings.convertEbcdic);

        customEncodingCheck.setSelected(settings.useCustomEncoding);
        // Set directly because ticking the checkbox in code does not run onCustomEncodingChanged.
        browseButton.setEnabled(settings.useCustomEncoding);
        encodingDialog.setData(settings.customEncoding);

        pageDelimiterArea.setText(settings.pageDelimiter);
        invoiceDelimiterArea.setText(settings.invoiceDelimiter);
        endsWithDelimiterCheck.setSelected(settings.pageEndsWithDelim);
        lineCountField.setValue(settings.pageDelimiterByLines);
        // Only mode 1 selects by-text; any other value, including one read from a file, selects
        // by-lines.
        if (settings.pageDelimiterMode == 1) {
            delimiterGroup.setSelected(byTextButton.getModel(), true);
        } else {
            delimiterGroup.setSelected(byLinesButton.getModel(), true);
        }
        updateDelimiterEditable();
        convertCrCheck.setSelected(settings.convertCR);
        customTablePanel.setSettings(settings.layout);
    }

    /**
     * Reads the checkbox live on every call, so callers see the current tick and not a value
     * cached at load time.
     */
    boolean isUseTextInvoices() {
        return useTextInvoicesCheck.isSelected();
    }

    /**
     * Puts the checkboxes and radios in column 0, rows 0 to 6, right-aligned with their text on
     * the left, and puts the browse button in column 1 beside the custom-encoding box on row 6. A
     * single constraints object is reused, and every property is reset before each add so nothing
     * carries over from the previous control.
     */
    private JPanel buildGeneralPanel() {
        final GridBagLayout layout = new GridBagLayout();
        final JPanel controlsPanel = new JPanel(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        // The chained assignment sets both the field read by getSettings/setSettings and a local
        // used for layout.
        final JCheckBox useTextInvoicesCheck = this.useTextInvoicesCheck = new JCheckBox(messages.getString("label_Use_text_invoices"));
        useTextInvoicesCheck.setHorizontalTextPosition(SwingConstants.LEFT);
        useTextInvoicesCheck.setMargin(new Insets(0, 0, 0, 0));
        useTextInvoicesCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updatePreviewState();
            }
        });
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(useTextInvoicesCheck);
        // GridBagLayout.setConstraints stores a copy of the constraints, which is what makes it
        // correct to mutate and reuse the same object for the next control.
        layout.setConstraints(useTextInvoicesCheck, constraints);
        final JCheckBox onlyPreviewCheck = this.onlyPreviewCheck = new JCheckBox(messages.getString("label_Only_preview"));
        onlyPreviewCheck.setHorizontalTextPosition(SwingConstants.LEFT);
        onlyPreviewCheck.setMargin(new Insets(0, 0, 0, 0));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(onlyPreviewCheck);
        layout.setConstraints(onlyPreviewCheck, constraints);
        final JCheckBox oemToAnsiCheck = this.oemToAnsiCheck = new JCheckBox(messages.getString("label_OEM_to_ANSI"));
        oemToAnsiCheck.setHorizontalTextPosition(SwingConstants.LEFT);
        oemToAnsiCheck.setMargin(new Insets(0, 0, 0, 0));
        oemToAnsiCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateFormatButtons();
            }
        });
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 2;
        // From here to the EBCDIC row, the top insets shrink to 0 and the bottom insets to 1, so
        // the OEM box, its two radios and the EBCDIC box sit closer together than the other rows.
        constraints.insets = new Insets(2, 2, 1, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(oemToAnsiCheck);
        layout.setConstraints(oemToAnsiCheck, constraints);
        // Makes DOS and UNIX mutually exclusive; no button is selected until setSettings picks one
        // or the user clicks.
        ButtonGroup encodingGroup = this.encodingGroup = new ButtonGroup();
        final JRadioButton dosButton = this.dosButton = new JRadioButton("DOS");
        dosButton.setHorizontalTextPosition(SwingConstants.LEFT);
        dosButton.setMargin(new Insets(0, 0, 0, 0));
        encodingGroup.add(dosButton);
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.insets = new Insets(0, 2, 1, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(dosButton);
        layout.setConstraints(dosButton, constraints);
        final JRadioButton unixButton = this.unixButton = new JRadioButton("UNIX");
        unixButton.setHorizontalTextPosition(SwingConstants.LEFT);
        unixButton.setMargin(new Insets(0, 0, 0, 0));
        encodingGroup.add(unixButton);
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.insets = new Insets(0, 2, 1, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(unixButton);
        layout.setConstraints(unixButton, constraints);
        final JCheckBox ebcdicCheck = this.ebcdicCheck = new JCheckBox(messages.getString("EBCIDIC"));
        ebcdicCheck.setHorizontalTextPosition(SwingConstants.LEFT);
        ebcdicCheck.setMargin(new Insets(0, 0, 0, 0));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.insets = new Insets(0, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(ebcdicCheck);
        layout.setConstraints(ebcdicCheck, constraints);
        final JCheckBox customEncodingCheck = this.customEncodingCheck = new JCheckBox(messages.getString("label_CustomEncoding"));
        customEncodingCheck.setHorizontalTextPosition(SwingConstants.LEFT);
        customEncodingCheck.setMargin(new Insets(0, 0, 0, 0));
        customEncodingCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onCustomEncodingChanged(actionEvent);
            }
        });
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(customEncodingCheck);
        layout.setConstraints(customEncodingCheck, constraints);
        // Opens the custom encoding dialog; it is enabled only through the custom-encoding
        // checkbox or setSettings.
        final JButton browseButton = this.browseButton = new JButton("...");
        browseButton.setMargin(new Insets(0, 0, 0, 0));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onBrowseEncoding(actionEvent);
            }
        });
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy = 6;
        constraints.insets = new Insets(0, 0, 1, 0);
        // Adds 6 pixels of internal width so the short "..." label still gives a clickable button.
        constraints.ipadx = 6;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(browseButton);
        layout.setConstraints(browseButton, constraints);
        final JPanel generalPanel = new JPanel(new BorderLayout());
        // The line colour follows the system control-text colour.
        generalPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1), messages.getString("General")));
        generalPanel.add(controlsPanel, BorderLayout.CENTER);
        return generalPanel;
    }

    /**
     * Stacks the two buttons in a one-column grid and places that grid in NORTH of a BorderLayout,
     * so the buttons keep their preferred height instead of stretching to the full height of the
     * top row.
     */
    private JPanel buildSaveLoadPanel() {
        final JPanel buttonPanel = new JPanel(new BorderLayout());
        final JPanel buttonGrid = new JPanel(new GridLayout(2, 1));
        final JButton saveButton = new JButton(messages.getString("Save"), Icons.saveIcon);
        saveButton.setHorizontalAlignment(SwingConstants.LEADING);
        saveButton.setMargin(new Insets(0, 0, 0, 0));
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onSaveSettings(actionEvent);
            }
        });
        buttonGrid.add(saveButton);
        final JButton loadButton = new JButton(messages.getString("Load"), Icons.browseIcon);
        loadButton.setHorizontalAlignment(SwingConstants.LEADING);
        loadButton.setMargin(new Insets(0, 0, 0, 0));
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onLoadSettings(actionEvent);
            }
        });
        buttonGrid.add(loadButton);
        buttonPanel.add(buttonGrid, BorderLayout.NORTH);
        // The empty border pushes the buttons down 8 pixels and in 2 pixels from the neighbouring
        // settings.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 2, 0, 0));

        return buttonPanel;
    }

    /**
     * Uses a three-column grid: labels in column 0, the mode radios and CR checkbox in column 1,
     * and the text inputs in column 2. The page delimiter area spans rows 0 to 4, the ends-with
     * box sits on row 5, by-lines and its count share row 6, the invoice delimiter spans rows 7 to
     * 11, and CR conversion sits on row 12.
     */
    private JPanel buildDelimiterPanel() {
        final GridBagLayout layout = new GridBagLayout();
        final JPanel controlsPanel = new JPanel(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        final JLabel pageDelimiterLabel = new JLabel(messages.getString("label_Page_delimiter"));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(pageDelimiterLabel);
        layout.setConstraints(pageDelimiterLabel, constraints);
        final ButtonGroup delimiterGroup = this.delimiterGroup = new ButtonGroup();
        final JRadioButton byTextButton = this.byTextButton = new JRadioButton(messages.getString("label_By_text"));
        byTextButton.setMargin(new Insets(0, 0, 0, 0));
        delimiterGroup.add(byTextButton);
        byTextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateDelimiterEditable();
            }
        });
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(byTextButton);
        layout.setConstraints(byTextButton, constraints);
        // A monospaced font makes spacing and alignment inside delimiter text visible, since
        // delimiters are matched as typed.
        final JTextArea pageDelimiterArea = this.pageDelimiterArea = new JTextArea();
        pageDelimiterArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        final JScrollPane pageDelimiterScroll = new JScrollPane(pageDelimiterArea);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 5;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 4, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 1;
        // The weights of 1 here and on the invoice delimiter area let the two text areas share all
        // extra width and height when the dialog grows.
        constraints.weighty = 1;
        controlsPanel.add(pageDelimiterScroll);
        layout.setConstraints(pageDelimiterScroll, constraints);
        final JCheckBox endsWithDelimiterCheck = this.endsWithDelimiterCheck = new JCheckBox(messages.getString("label_Page_ends_with_delimiter"));
        endsWithDelimiterCheck.setMargin(new Insets(0, 0, 0, 0));
        // Starts ticked, so a panel that never receives setSettings reports pageEndsWithDelim as
        // true.
        endsWithDelimiterCheck.setSelected(true);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = 5;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(endsWithDelimiterCheck);
        layout.setConstraints(endsWithDelimiterCheck, constraints);
        final JRadioButton byLinesButton = this.byLinesButton = new JRadioButton(messages.getString("label_By_lines"));
        byLinesButton.setMargin(new Insets(0, 0, 0, 0));
        delimiterGroup.add(byLinesButton);
        byLinesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateDelimiterEditable();
            }
        });
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy = 6;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(byLinesButton);
        layout.setConstraints(byLinesButton, constraints);
        // Accepts only whole numbers from 1 to 1000. With setAllowsInvalid(false), a keystroke
        // that would leave an out-of-range value is refused as it is typed; for example, typing
        // another 0 after 1000 is rejected.
        NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
        formatter.setMinimum(1);
        formatter.setMaximum(1000);
        formatter.setAllowsInvalid(false);
        final JFormattedTextField lineCountField = this.lineCountField = new JFormattedTextField(formatter);
        lineCountField.setHorizontalAlignment(SwingConstants.RIGHT);
        lineCountField.setColumns(5);
        // Pinning the minimum and maximum sizes to the five-column preferred size stops
        // GridBagLayout from collapsing or stretching the field when space is tight.
        Dimension preferredSize = lineCountField.getPreferredSize();
        lineCountField.setMinimumSize(preferredSize);
        lineCountField.setMaximumSize(preferredSize);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = 6;
        constraints.insets = new Insets(2, 4, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(lineCountField);
        layout.setConstraints(lineCountField, constraints);

        final JLabel invoiceDelimiterLabel = new JLabel(messages.getString("label_Invoice_delimiter"));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(invoiceDelimiterLabel);
        layout.setConstraints(invoiceDelimiterLabel, constraints);

        final JTextArea invoiceDelimiterArea = this.invoiceDelimiterArea = new JTextArea();
        invoiceDelimiterArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        final JScrollPane invoiceDelimiterScroll = new JScrollPane(invoiceDelimiterArea);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 5;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = 7;
        constraints.insets = new Insets(2, 4, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        controlsPanel.add(invoiceDelimiterScroll);
        layout.setConstraints(invoiceDelimiterScroll, constraints);

        // The two literals join into the single key label_Convert_CR.
        final JLabel convertCrLabel = new JLabel(messages.getString("label_" +
                "Convert_CR"));
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 12;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(convertCrLabel);
        layout.setConstraints(convertCrLabel, constraints);
        // The checkbox has no text of its own; the label in column 0 on the same row serves as its
        // caption.
        final JCheckBox convertCrCheck = this.convertCrCheck = new JCheckBox();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy = 12;
        constraints.insets = new Insets(2, 0, 2, 2);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        controlsPanel.add(convertCrCheck);
        layout.setConstraints(convertCrCheck, constraints);


        final JPanel delimiterPanel = new JPanel(new BorderLayout());
        delimiterPanel.add(controlsPanel, BorderLayout.CENTER);
        // A titled black line border frames the delimiter block, separating it from the general
        // options above it.
        delimiterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), messages.getString("Delimiters")));

        return delimiterPanel;
    }

    /**
     * Called only from the checkbox listener; setSettings keeps the button in step itself.
     */
    void onCustomEncodingChanged(ActionEvent actionEvent) {
        browseButton.setEnabled(customEncodingCheck.isSelected());
    }

    /**
     * Centres the encoding dialog on the screen. getSize returns a copy, so the clamping only
     * affects the position calculation and not the dialog's real size. For a 1280x1024 screen and
     * a 600x400 dialog the location is (340, 312); a dialog 1500 wide is clamped to 1280, giving x
     * = 0.
     */
    void onBrowseEncoding(ActionEvent actionEvent) {
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlgSize = encodingDialog.getSize();
        if (dlgSize.height > screenSize.height) {
            dlgSize.height = screenSize.height;
        }
        if (dlgSize.width > screenSize.width) {
            dlgSize.width = screenSize.width;
        }
        encodingDialog.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);

        encodingDialog.setVisible(true);
        // Stores whatever directory the dialog reports after setVisible returns; the constructor
        // of the next panel reads it back under the same key.
        UserPrefs.getInstance("Message").putDirectory(encodingDialog.getDirectory(), "CustomEncodingBrowseCurrentDirectory");
    }

    /**
     * On approval, the directory is saved to preferences before writing, so it is remembered even
     * if the write fails. The catch blocks go from the most specific to the most general exception
     * type: FileNotFoundException gets a creation error, any other IOException gets a save error,
     * and anything else, including a failure in getSettings, shows its own message.
     */
    void onSaveSettings(ActionEvent actionEvent) {
        if (saveChooser == null) {
            saveChooser = new JFileChooser();
            saveChooser.setCurrentDirectory(UserPrefs.getInstance("Message").getDirectory("TxtSettingsSaveDir"));
            saveChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            saveChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        if (saveChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            UserPrefs.getInstance("Message").putDirectory(saveChooser.getCurrentDirectory(), "TxtSettingsSaveDir");
            File selectedFile = saveChooser.getSelectedFile();
            try {
                final Properties properties = new Properties();
                // The current control state is serialised into an empty Properties object by
                // PrintSettings itself, then written to the chosen file under a fixed header
                // comment.
                getSettings().saveTo(properties);
                IoUtils.storeProperties(properties, "Message text properties", selectedFile);
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(this, messages.getString("File_creation_error"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, messages.getString("File_save_error"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, messages.getString("Configuration_error_") +
                        e.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads the file into a fresh PrintSettings and applies it only after parsing succeeds, so a
     * read or parse failure leaves the controls unchanged and shows a single generic error.
     */
    void onLoadSettings(ActionEvent actionEvent) {
        if (loadChooser == null) {
            loadChooser = new JFileChooser();
            loadChooser.setCurrentDirectory(UserPrefs.getInstance("Message").getDirectory("TxtSettingsLoadDir"));
            loadChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        if (loadChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            UserPrefs.getInstance("Message").putDirectory(loadChooser.getCurrentDirectory(), "TxtSettingsLoadDir");
            File selectedFile = loadChooser.getSelectedFile();
            try {
                PrintSettings settings = new PrintSettings();
                settings.loadFrom(IoUtils.loadProperties(selectedFile));
                setSettings(settings);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, messages.getString("File_read_error"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Toggles editability rather than the enabled state, so the inactive input stays visible and
     * its text is kept. If neither radio is selected, both inputs become read-only.
     */
    private void updateDelimiterEditable() {
        pageDelimiterArea.setEditable(delimiterGroup.isSelected(byTextButton.getModel()));
        lineCountField.setEditable(delimiterGroup.isSelected(byLinesButton.getModel()));
    }

}
