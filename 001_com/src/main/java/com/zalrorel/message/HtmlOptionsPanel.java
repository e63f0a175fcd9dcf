/*
 * Builds a Swing options panel with a use-HTML checkbox and an only-preview checkbox, and converts
 * between those controls and HtmlPrintingSettings. buildPanel must run before getSettings or
 * applySettings, since it creates the checkboxes they read. Preview can be ticked only while HTML
 * is ticked.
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

/**
 * Options panel for HTML printing, with two checkboxes plus the font rows supplied by
 * FontSettingsPanel.
 */
public class HtmlOptionsPanel extends FontSettingsPanel
{
  private JCheckBox useHtmlCheck;
  private JCheckBox onlyPreviewCheck;

  public HtmlOptionsPanel(ResourceBundle bundle)
  {
    super(bundle);
    // Replaces the inherited label key, so the font row is captioned with the default-font text.
    this.fontLabelKey = "label_Default_font";
  }

  public JPanel buildPanel()
  {
    JPanel mainPanel = new JPanel(new BorderLayout());

    JPanel panel = new JPanel(new GridBagLayout());
    // Alignment 4 is RIGHT; with anchor 13 (EAST) in column 0 the caption sits against its
    // checkbox, which anchor 17 (WEST) places in column 1.
    JLabel l = new JLabel(this.resources.getString("label_Use_html"), 4);
    panel.add(l, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 
      13, 0, this.insets, 0, 0));
    this.useHtmlCheck = new JCheckBox();
    this.useHtmlCheck.setMargin(new Insets(0, 0, 0, 0));
    this.useHtmlCheck.setHorizontalAlignment(2);
    this.useHtmlCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        boolean enable = HtmlOptionsPanel.this.useHtmlCheck.isSelected();
        // Unticking HTML clears and disables preview; ticking it re-enables preview but leaves it
        // unticked, so preview is never selected while HTML is off.
        HtmlOptionsPanel.this.onlyPreviewCheck.setSelected(enable && HtmlOptionsPanel.this.onlyPreviewCheck.isSelected());
        HtmlOptionsPanel.this.onlyPreviewCheck.setEnabled(enable);
      }
    });
    panel.add(this.useHtmlCheck, new GridBagConstraints(1, 0, 1, 1, 0.0D, 
      0.0D, 17, 0, this.insets, 0, 0));

    l = new JLabel(this.resources.getString("label_Only_preview"), 4);
    panel.add(l, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 
      13, 0, this.insets, 0, 0));
    this.onlyPreviewCheck = new JCheckBox();
    this.onlyPreviewCheck.setMargin(new Insets(0, 0, 0, 0));
    this.onlyPreviewCheck.setHorizontalAlignment(2);
    panel.add(this.onlyPreviewCheck, new GridBagConstraints(1, 1, 1, 1, 
      0.0D, 0.0D, 17, 0, this.insets, 0, 0));

    // Rows 0 and 1 are taken, so the inherited font rows are laid out from row 2.
    layoutRows(panel, 2);

    // Nesting West inside North keeps the grid at its preferred size in the top-left corner
    // instead of stretching with the panel.
    JPanel p2 = new JPanel(new BorderLayout());
    p2.add(panel, "West");
    mainPanel.add(p2, "North");

    return mainPanel;
  }

  public HtmlPrintingSettings getSettings() throws Exception
  {
    HtmlPrintingSettings s = new HtmlPrintingSettings();
    s.setUseHtml(this.useHtmlCheck.isSelected());
    s.setUseHtmlPreview(this.onlyPreviewCheck.isSelected());
    super.saveFontSettings(s);
    return s;
  }

  public void applySettings(HtmlPrintingSettings s)
  {
    boolean useHtml = s.getUseHtml();
    this.useHtmlCheck.setSelected(useHtml);
    // Applies the listener's rule to stored values: a saved preview flag is dropped when HTML is
    // off.
    this.onlyPreviewCheck.setSelected((useHtml) && (s.getUseHtmlPreview()));
    this.onlyPreviewCheck.setEnabled(useHtml);
    super.loadFontSettings(s);
  }
}
