/*
 * Builds the settings form for the automatic archive export. The form has a checkbox with a month
 * count (1 to 99), an export folder field with a Browse button that opens a directory chooser, and
 * hour and minute spinners for the run time. applySettings copies an AutoExportSettings into the
 * controls, and readSettings builds a fresh one from them, storing the run time as minutes since
 * midnight. The checkbox switches the other controls on or off through setControlsEnabled. The
 * constructor lays everything out with GridBagLayout, reusing one constraints object and changing
 * only the fields that differ from the previous component.
 */
package com.zalrorel.message;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class AutoExportPanel extends JPanel {

	/**
	 * Loaded once when the class is initialised, in the locale held by Message.locale; every label
	 * text below is looked up in it.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	private final JCheckBox archivesCheckBox;
	private final JSpinner monthsSpinner;
	private final JTextField folderField;
	private final JButton browseButton;
	private final JSpinner hoursSpinner;
	private final JSpinner minutesSpinner;
	private final JLabel archivesLabel;
	private final JLabel monthsLabel;
	private final JLabel runAtLabel;
	private final JLabel folderLabel;

	public AutoExportPanel() {

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		JPanel component1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		archivesCheckBox = new JCheckBox();
		archivesCheckBox.setMargin(new Insets(0, 0, 0, 0));
		// Action events come only from user clicks, not from setSelected, so applySettings has to
		// sync the enabled state itself.
		archivesCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setControlsEnabled(archivesCheckBox.isSelected());
			}
		});

		component1.add(archivesCheckBox);
		archivesLabel = new JLabel(bundle.getString("label_Auto_exp_archives"));
		component1.add(archivesLabel);
		// Starts at 1 with a floor of 1, the same floor AutoExportSettings.load enforces.
		monthsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
		component1.add(monthsSpinner);
		monthsLabel = new JLabel(bundle.getString("label_months"));
		component1.add(monthsLabel);

		JPanel component = component1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridheight = 1;
		// Row 0 spans all three columns so the checkbox line is not squeezed into the label
		// column.
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 0d;
		constraints.weighty = 0d;
		add(component);
		// GridBagLayout stores a copy of the constraints, so the same object can be changed for
		// the next component without affecting this one.
		layout.setConstraints(component, constraints);

		folderLabel = new JLabel(bundle.getString("label_Export_folder"));
		JLabel component2 = folderLabel;
		constraints.gridwidth = 1;
		constraints.gridy = 1;
		// The extra left inset indents the folder row under the checkbox line; the run-time row
		// uses the same value.
		constraints.insets = new Insets(2, 12, 2, 2);
		add(component2);
		layout.setConstraints(component2, constraints);

		folderField = new JTextField();
		JTextField component3 = folderField;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		// Only the text field takes extra horizontal space, so widening the panel stretches it and
		// leaves the label and button at their preferred sizes.
		constraints.weightx = 1d;
		add(component3);
		layout.setConstraints(component3, constraints);

		browseButton = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFolder(folderField);
			}
		});

		JButton component4 = browseButton;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 2;
		constraints.weightx = 0d;
		add(component4);
		layout.setConstraints(component4, constraints);

		runAtLabel = new JLabel(bundle.getString("jcbRunAt_Text"));
		JLabel component5 = runAtLabel;
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.insets = new Insets(2, 12, 2, 2);
		add(component5);
		layout.setConstraints(component5, constraints);

		JPanel component6 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Hours 0 to 23 and minutes 0 to 59 keep the combined run time between 0 and 1439 minutes.
		hoursSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
		component6.add(hoursSpinner);
		component6.add(new JLabel(" : "));
		minutesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		component6.add(minutesSpinner);

		JPanel component7 = component6;
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(2, 2, 2, 2);
		add(component7);
		layout.setConstraints(component7, constraints);
	}

	private void browseFolder(JTextField field) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		showFolderChooser(fileChooser, field);
	}

	private void showFolderChooser(JFileChooser fileChooser, JTextField field) {
		try {
			// Any exception while pointing the chooser at the current field text is swallowed,
			// leaving the chooser at its default directory.
			fileChooser.setCurrentDirectory(new File(field.getText()));
		} catch (Exception exception) {
			// ignore
		}
		// The field is replaced only when the user approves a selection; cancelling leaves its
		// text unchanged.
		if (fileChooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
			field.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	private void setControlsEnabled(boolean enabled) {
		monthsSpinner.setEnabled(enabled);
		monthsLabel.setEnabled(enabled);
		folderLabel.setEnabled(enabled);
		// The folder field is made read-only rather than disabled, and the checkbox itself is
		// never touched here, so the user can always turn the export back on.
		folderField.setEditable(enabled);
		browseButton.setEnabled(enabled);
		runAtLabel.setEnabled(enabled);
		hoursSpinner.setEnabled(enabled);
		minutesSpinner.setEnabled(enabled);
		archivesLabel.setEnabled(enabled);
	}

	public void applySettings(AutoExportSettings settings) {
		archivesCheckBox.setSelected(settings.exportArchives);
		monthsSpinner.setValue(settings.exportMonths);
		folderField.setText(settings.exportFolder);
		// Splits minutes since midnight into the two spinners, e.g. 750 gives 12 hours and 30
		// minutes.
		hoursSpinner.setValue(settings.runAtMinutes / 60);
		minutesSpinner.setValue(settings.runAtMinutes % 60);
		setControlsEnabled(archivesCheckBox.isSelected());
	}

	public AutoExportSettings readSettings() {
		AutoExportSettings settings = new AutoExportSettings();
		settings.exportArchives = archivesCheckBox.isSelected();
		// The casts hold because the spinners' SpinnerNumberModels were built from int values and
		// keep Integer values.
		settings.exportMonths = (Integer)monthsSpinner.getValue();
		settings.exportFolder = folderField.getText();
		// Inverse of applySettings: 12 hours and 30 minutes give 12 * 60 + 30 = 750.
		settings.runAtMinutes = ((Integer)hoursSpinner.getValue()) * 60 + ((Integer)minutesSpinner.getValue());
		return settings;
	}
}
