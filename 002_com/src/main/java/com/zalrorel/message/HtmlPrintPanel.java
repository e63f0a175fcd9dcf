/*
 * Builds the settings panel for HTML printing: two checkboxes, one for using HTML and one for
 * preview only, followed by the font row and page rows of the base classes. It also converts
 * between these controls and HtmlPrintSettings. buildPanel creates the checkboxes, so it must run
 * before createSettings or loadSettings. Both the listener and loadSettings allow preview only to
 * be checked and enabled only while use HTML is checked.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HtmlPrintPanel extends FontSettingsPanel {
    private JCheckBox useHtmlCheckBox;
    private JCheckBox onlyPreviewCheckBox;

    public HtmlPrintPanel(ResourceBundle bundle) {
        super(bundle);
        // Set after the base constructor and before buildPanel reaches layoutRows, so the font row
        // uses the default font label.
        fontLabelKey = "label_Default_font";
    }

    public JPanel buildPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel subPanel = new JPanel(new GridBagLayout());
        subPanel.add(new JLabel(resources.getString("label_Use_html"), JLabel.RIGHT),
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            insets, 0, 0));
        useHtmlCheckBox = new JCheckBox();
        useHtmlCheckBox.setMargin(new Insets(0, 0, 0, 0));
        useHtmlCheckBox.setHorizontalAlignment(JCheckBox.LEFT);
        useHtmlCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean state = useHtmlCheckBox.isSelected();
                // Unchecking use HTML clears and disables preview only. Checking it enables the
                // box but leaves its value as it was, which is unchecked after an earlier clear.
                onlyPreviewCheckBox.setSelected(state && onlyPreviewCheckBox.isSelected());
                onlyPreviewCheckBox.setEnabled(state);
            }
        });
        subPanel.add(useHtmlCheckBox,
                     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            insets, 0, 0));
        subPanel.add(new JLabel(resources.getString("label_Only_preview"), JLabel.RIGHT),
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            insets, 0, 0));
        onlyPreviewCheckBox = new JCheckBox();
        onlyPreviewCheckBox.setMargin(new Insets(0, 0, 0, 0));
        onlyPreviewCheckBox.setHorizontalAlignment(JCheckBox.LEFT);
        subPanel.add(onlyPreviewCheckBox,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            insets, 0, 0));
        // Rows 0 and 1 hold the checkboxes, so the inherited rows start at 2.
        layoutRows(subPanel, 2);
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(subPanel, BorderLayout.WEST);
        panel.add(panel2, BorderLayout.NORTH);
        return panel;
    }

    /**
     * When the size is not a number, this fails with the localized Exception from saveFontSettings
     * and returns no settings object.
     */
    public HtmlPrintSettings createSettings()throws Exception {
        HtmlPrintSettings pageSetup = new HtmlPrintSettings();
        pageSetup.setUseHtml(useHtmlCheckBox.isSelected());
        pageSetup.setOnlyPreview(onlyPreviewCheckBox.isSelected());
        saveFontSettings(pageSetup);
        return pageSetup;
    }

    public void loadSettings(HtmlPrintSettings pageSetup) {
        boolean state = pageSetup.getUseHtml();
        useHtmlCheckBox.setSelected(state);
        onlyPreviewCheckBox.setSelected(state && pageSetup.getOnlyPreview());
        onlyPreviewCheckBox.setEnabled(state);
        loadFontSettings(pageSetup);
    }
}
