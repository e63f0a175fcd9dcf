/*
 * Adds a font and size row to a page setup panel on top of PageSetupPanel. It also copies those
 * two values between the combos and a FontSettings object, then leaves the remaining page settings
 * to the base class. Subclasses change fontLabelKey and fontWeight before layoutRows runs to set
 * the label text and how much spare width the font combo takes.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.PageSetupPanel;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class FontSettingsPanel extends PageSetupPanel {

    JComboBox<String> fontCombo = new JComboBox<>(GraphicsEnvironment.
                                                          getLocalGraphicsEnvironment().
                                                          getAvailableFontFamilyNames());
    /**
     * Only sizes 6 to 14 are offered. The combo is not editable, so in loadFontSettings a stored
     * size outside this list, or an unknown font name, leaves the current selection unchanged.
     */
    JComboBox<String> sizeCombo = new JComboBox<>(new String[]{"6","7","8","9","10","11","12","13","14"});
    protected double fontWeight = 0.0;
    protected String fontLabelKey = "label_Font";

    public FontSettingsPanel(ResourceBundle bundle) {
        super(bundle);
        // The first print service whose name contains "GenericPostScriptPrinter" is used for the
        // inherited printerJob. If setting it fails, printerJob becomes null; with no match,
        // printerJob keeps whatever the base class set.
        PrintService[] service = PrinterJob.lookupPrintServices();
        for (PrintService aService : service) {
            if (aService.getName().indexOf("GenericPostScriptPrinter") >= 0) {
                try {
                    printerJob = PrinterJob.getPrinterJob();
                    printerJob.setPrintService(aService);
                } catch (Exception ex) {
                    printerJob = null;
                }
                break;
            }
        }
    }

    @Override
    protected int layoutRows(JPanel panel, int row) {
        panel.add(new JLabel(resources.getString(fontLabelKey)),
                  new GridBagConstraints(0, row, 1, 1, 0.0, 0.0
                                         , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                         insets, 0, 0));
        panel.add(fontCombo,
                  new GridBagConstraints(1, row, 2, 1, fontWeight, 0.0
                                         , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         fillInsets, 0, 0));
        panel.add(new JLabel(resources.getString("label_Font_size")),
                  new GridBagConstraints(3, row, 1, 1, 0.0, 0.0
                                         , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                         insets, 0, 0));
        panel.add(sizeCombo,
                  new GridBagConstraints(4, row, 1, 1, 0.0, 0.0
                                         , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         insets, 0, 0));
        // Takes one grid row, columns 0 to 4, and passes the next row number to the base class for
        // its own rows.
        return super.layoutRows(panel, row+1);
    }

    public void saveFontSettings(FontSettings pageSetup) throws Exception {
        pageSetup.setFont(fontCombo.getSelectedItem().toString());
        try {
            pageSetup.setFontSize(Integer.parseInt((String)sizeCombo.getSelectedItem()));
        } catch (NumberFormatException fe) {
            throw new Exception(resources.getString("Invalid_font_size"));
        }
        super.saveSetup(pageSetup);
    }

    public void loadFontSettings(FontSettings pageSetup) {
        String font = pageSetup.getFont();
        // With no stored font, Monospaced is selected; a size of 0, the value before any loading,
        // selects 7.
        if (font == null) {
            fontCombo.setSelectedItem("Monospaced");
        } else {
            fontCombo.setSelectedItem(font);
        }
        int sz = pageSetup.getFontSize();
        if (sz == 0) {
            sizeCombo.setSelectedItem("7");
        } else {
            sizeCombo.setSelectedItem("" + sz);
        }
        super.loadSetup(pageSetup);
    }
}
