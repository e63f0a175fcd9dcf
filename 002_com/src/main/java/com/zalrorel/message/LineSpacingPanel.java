/*
 * Swing panel that adds a line-spacing spinner to the inherited font fields and converts between
 * those widgets and a LayoutSettings. createPanel lays out the inherited rows and then adds row 8,
 * which holds a label, the spinner and a unit label, all framed by a titled border. getSettings
 * and setSettings copy the font part through the superclass and the spacing through the spinner.
 */
package com.zalrorel.message;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class LineSpacingPanel extends FontSettingsPanel {
	/**
	 * The spinner starts at 0 and allows values from -30 to 30 in steps of 1.
	 */
	JSpinner lineSpacingSpinner = new JSpinner(new SpinnerNumberModel(0, -30, 30, 1));

	public LineSpacingPanel(ResourceBundle bundle){

		super(bundle);
		labelInsets=new Insets(0, 2, 0, 3);
		fieldInsets=new Insets(0, 0, 0, 0);
		fontWeight=1.0;
	}

	public JPanel createPanel() {
		JPanel mp = new JPanel(new GridBagLayout());
		layoutRows(mp, 0);
		// Anchor 13 is EAST and fill 0 is NONE, so the label sits against the spinner; the spinner
		// uses 10 (CENTER) with fill 2 (HORIZONTAL), and the unit label uses 17 (WEST).
		mp.add(new JLabel(resources.getString("label_Line_spacing"), 4), new GridBagConstraints(0, 8, 1, 1, 0.0D, 0.0D, 13, 0, labelInsets, 0, 0));
		mp.add(lineSpacingSpinner, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D, 10, 2, fieldInsets, 0, 0));
		mp.add(new JLabel(resources.getString("label_Points"), 4), new GridBagConstraints(2, 8, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		
		mp.setBorder(new TitledBorder(BorderFactory.createLineBorder(SystemColor.controlText, 1), resources.getString("Printing")));
		
		return mp;
	}

	public LayoutSettings getSettings() throws Exception {
		LayoutSettings s = new LayoutSettings();
		super.saveFontSettings(s);
		// The cast holds because the model was built from int values, so getValue returns an
		// Integer.
		s.setLineSpacing(((Integer) lineSpacingSpinner.getValue()).intValue());
		return s;
	}

	public void setSettings(LayoutSettings settings) {
		lineSpacingSpinner.setValue(settings.getLineSpacing());
		super.loadFontSettings(settings);
	}
}
