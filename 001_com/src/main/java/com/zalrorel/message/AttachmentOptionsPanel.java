/*
 * Builds a Swing panel for editing the attachment settings of a GatewayConfig: a mode combo, two
 * radio buttons for where attachments are stored, and controls for matching attachments by
 * document name or by their first N characters, plus a folder path with a browse button.
 * loadSettings copies a config into the controls and saveSettings writes them back. Which controls
 * are enabled depends on the combo index and the docFolderMode field. updateEnabledState
 * recomputes this when the combo selection or the folder mode changes, while the location buttons
 * toggle only the prefix controls.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

public class AttachmentOptionsPanel extends javax.swing.JPanel {
	private final JComboBox modeCombo;
	private final JRadioButton docFolderButton;
	private final JRadioButton attachmentsFolderButton;
	private final JRadioButton prefixByDocButton;
	private final JRadioButton prefixFirstButton;
	private final JFormattedTextField prefixLengthField;
	private final JLabel prefixLengthLabel;
	private final JLabel folderLabel;
	private final JTextField folderField;
	private final JButton browseButton;
	/**
	 * Set only through setDocFolderMode. In automatic mode it decides which location button is
	 * enabled and whether the prefix controls are enabled; it starts false.
	 */
	private boolean docFolderMode;

	public AttachmentOptionsPanel(ResourceBundle bundleIn) {
		final ResourceBundle bundle = bundleIn;
		
		this.setLayout(new BorderLayout());
		
		JPanel main = new JPanel(new GridBagLayout());
		this.add(main, BorderLayout.NORTH);
		
		JPanel howPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		howPanel.add(new JLabel(bundle.getString("label_Use")));
		String disabledStr = bundle.getString("label_Disable");
		String interactiveStr = bundle.getString("label_Interactive");
		String automaticStr = bundle.getString("label_Automatic");
		// The item order fixes the indexes 0 = disabled, 1 = interactive, 2 = automatic, which
		// loadSettings, saveSettings and both enable checks rely on.
		modeCombo = new JComboBox(new Object[]{disabledStr, interactiveStr, automaticStr});
		howPanel.add(modeCombo);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;		
		gbc.gridx = 0;
		gbc.gridy = 0;
		main.add(howPanel, gbc);

		docFolderButton 
			= new JRadioButton(bundle.getString("label_Attachments_in_doc_folder"));
		attachmentsFolderButton 
			= new JRadioButton(bundle.getString("label_Attachments_in_attachments_folder"));
		attachmentsFolderButton.setSelected(true);
		ButtonGroup attachmentLocationGroup = new ButtonGroup();
		attachmentLocationGroup.add(docFolderButton);
		attachmentLocationGroup.add(attachmentsFolderButton);
		gbc.gridy = 1;
		main.add(docFolderButton, gbc);
		gbc.gridy = 2;
		main.add(attachmentsFolderButton, gbc);
		
		JPanel prefixPanel = new JPanel(new GridBagLayout());
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// The 30-pixel left inset indents the prefix controls beneath the location buttons.
		gbc.insets = new Insets(0, 30, 0, 0);
		main.add(prefixPanel, gbc);
		
		prefixByDocButton = new JRadioButton(bundle.getString("label_Prefixed_by_doc_name_wo_ext"));
		prefixByDocButton.setSelected(true);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		// A width of three columns lets the radio button and the length row span the folder label,
		// field and browse button placed below them.
		gbc.gridwidth = 3;
		gbc.insets = new Insets(0, 0, 0, 0);
		prefixPanel.add(prefixByDocButton, gbc);
		
		JPanel lengthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		prefixFirstButton = new JRadioButton(bundle.getString("label_First"));
		lengthPanel.add(prefixFirstButton);
		ButtonGroup prefixGroup = new ButtonGroup();
		prefixGroup.add(prefixByDocButton);
		prefixGroup.add(prefixFirstButton);

		NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		formatter.setMinimum(1);
		formatter.setMaximum(999);
		// With bounds 1 to 999 and invalid edits refused, typed input that would leave the number
		// outside that range is rejected as it is typed.
		formatter.setAllowsInvalid(false);
		prefixLengthField = new JFormattedTextField(formatter);
		prefixLengthField.setHorizontalAlignment(SwingConstants.RIGHT);
		prefixLengthField.setColumns(2);
		lengthPanel.add(prefixLengthField);

		prefixLengthLabel = new JLabel(bundle.getString("label_characters_must_match"));
		lengthPanel.add(prefixLengthLabel);
		gbc.gridy = 1;
		prefixPanel.add(lengthPanel, gbc);
		
		folderLabel = new JLabel(bundle.getString("label_Attachments_folder"));
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		prefixPanel.add(folderLabel, gbc);
		folderField = new JTextField();
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 3, 0, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		prefixPanel.add(folderField, gbc);
		
		browseButton = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chosen directory's absolute path replaces the text of folderField.
				browseForFolder(folderField);
			}
		});
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 3, 0, 0);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		prefixPanel.add(browseButton, gbc);
		
		modeCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Changing the selection fires one event for the item deselected and one for the
				// item selected, so filtering on SELECTED runs the update once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateEnabledState();
				}
			}
		});
		
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The prefix controls are enabled only in automatic mode with the
				// attachments-folder option chosen; choosing the document-folder button in
				// automatic mode disables them.
				boolean controlsEnabled = (modeCombo.getSelectedIndex() == 2) && attachmentsFolderButton.isSelected();
				setPrefixControlsEnabled(controlsEnabled);
			}
		};
		
		docFolderButton.addActionListener(listener);
		attachmentsFolderButton.addActionListener(listener);
		// The combo starts at index 0, so this first call leaves every option control disabled.
		updateEnabledState();
	}
	
	/**
	 * Unlike setPrefixControlsEnabled, this also toggles the two location radio buttons.
	 */
	private void setControlsEnabled(boolean enabled) {
		docFolderButton.setEnabled(enabled);
		attachmentsFolderButton.setEnabled(enabled);
		prefixByDocButton.setEnabled(enabled);
		prefixFirstButton.setEnabled(enabled);
		prefixLengthField.setEnabled(enabled);
		prefixLengthLabel.setEnabled(enabled);
		folderLabel.setEnabled(enabled);
		folderField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}
	
	private void setPrefixControlsEnabled(boolean enabled) {
		prefixByDocButton.setEnabled(enabled);
		prefixFirstButton.setEnabled(enabled);
		prefixLengthField.setEnabled(enabled);
		prefixLengthLabel.setEnabled(enabled);
		folderLabel.setEnabled(enabled);
		folderField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}
	
	private void browseForFolder(JTextField fileFieldIn) {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		showFolderChooser(fileChooser, fileFieldIn);
	}
	
	private void showFolderChooser(JFileChooser chooserIn, JTextField fileFieldIn) {
		final JFileChooser fileChooser = chooserIn;
		final JTextField fileField = fileFieldIn;
		// The chooser starts in the folder already typed, and any exception is ignored so the
		// chooser keeps its default directory.
		try { fileChooser.setCurrentDirectory(new File(fileField.getText())); }
		catch (Exception e) {}
		final int choiceResult 
			= fileChooser.showOpenDialog(this);
		// On cancel or error the field keeps its previous text.
		if (choiceResult == JFileChooser.APPROVE_OPTION) {
	    	final File myDirFile = fileChooser.getSelectedFile();
    		fileField.setText(myDirFile.getAbsolutePath());
		}
	}
	
	private void updateEnabledState() {
		// In automatic mode only the location button matching docFolderMode stays enabled. For
		// example, with docFolderMode true the document-folder button is enabled, and the
		// attachments-folder button and all prefix controls are disabled.
		if ( modeCombo.getSelectedIndex() == 2) {
			docFolderButton.setEnabled(docFolderMode);
			attachmentsFolderButton.setEnabled(!docFolderMode);
			setPrefixControlsEnabled(!docFolderMode);
		}
		else {
			setControlsEnabled(false);
		}
	}
	
	public void loadSettings(GatewayConfig settingsIn) {
		GatewayConfig settings = settingsIn;
		final int index;
		// A false allowAttachments selects disabled whatever askForAttachments holds.
		if (!settings.allowAttachments) {
			// Disable
			index = 0;
		}
		else if (settings.askForAttachments) {
			// Interactive
			index = 1;
		}
		else {
			// Automatic
			index = 2;
		}
		// If the index changes, the combo's item listener runs updateEnabledState.
		modeCombo.setSelectedIndex(index);
		setDocFolderMode(settings.spoolDirHasSubdirs);

		if (settings.attMatchedByFirstNChars) {
			// Match by first N characters
			prefixFirstButton.setSelected(true);
			prefixByDocButton.setSelected(false);
		}
		else {
			// Match by document name
			prefixFirstButton.setSelected(false);
			prefixByDocButton.setSelected(true);
		}
		// The cast stores an Integer, which is the type saveSettings casts the field value back
		// to.
		prefixLengthField.setValue((int) settings.attMatchingCharCount);
		folderField.setText(settings.attachmentsFolderPath);
	}
	
	public void saveSettings(GatewayConfig settingsIn) {
		GatewayConfig settings = settingsIn;
		final int index = modeCombo.getSelectedIndex();
		// Reverses the mapping in loadSettings: index 2 gives allowAttachments true and
		// askForAttachments false.
		settings.allowAttachments = (index != 0);
		settings.askForAttachments = (index == 1);
		settings.attMatchedByFirstNChars 
			= prefixFirstButton.isSelected();
		settings.attMatchingCharCount 
			= (short) (((Integer) prefixLengthField.getValue()).intValue());
		settings.attachmentsFolderPath = folderField.getText();
	}
	
	public void setDocFolderMode(boolean docFolderModeIn) {
		// Returning early when the mode is unchanged skips resetting the buttons and recomputing
		// the enabled state.
		if (docFolderMode == docFolderModeIn) {
			return;
		}
		docFolderMode = docFolderModeIn;
		docFolderButton.setSelected(docFolderMode);
		attachmentsFolderButton.setSelected(!docFolderMode);
		updateEnabledState();
	}
	
	/**
	 * Shows the panel in a frame with the MessageRes bundle and document-folder mode turned on, so
	 * the layout can be viewed on its own.
	 */
	public static void main(String[] args) {
		final JFrame frame = new JFrame("Test");
		ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes");
		final AttachmentOptionsPanel panel = new AttachmentOptionsPanel(bundle);
		panel.setDocFolderMode(true);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}
}
