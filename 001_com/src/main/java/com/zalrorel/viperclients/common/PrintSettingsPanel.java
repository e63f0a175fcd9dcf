/*
 * Adds printing choices to the page setup inherited from PageSetupPanel: whether to print, which
 * printer and how many copies, placed around the inherited media, orientation and margin rows.
 * createPanel builds the controls and must run before setSettings or getSettings. Choosing a
 * printer points the shared printerJob at it and rebuilds the media and orientation lists for that
 * printer. setSettings refreshes the printer list and disables every control when none is found,
 * while getSettings copies the choices into a GeneralSettings.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class PrintSettingsPanel extends PageSetupPanel {

    private JCheckBox printTiffsBox;
    private JComboBox printerCombo;
    private JSpinner copiesSpinner;


    public PrintSettingsPanel(ResourceBundle bundle) {
        super(bundle);
        // The panel keeps one printer job for its lifetime. The combo and setSettings change its
        // print service, and getSettings reads it back.
        printerJob = PrinterJob.getPrinterJob();
    }

    public JPanel createPanel() {

        JPanel p = new JPanel(new BorderLayout());
        JPanel tmpThis = new JPanel(new GridBagLayout());
        int topY = 0;


        JLabel printTiffsLabel = new JLabel(resources.getString("Print_tiffs"), SwingConstants.RIGHT);
        // Anchors 13 and 17 are GridBagConstraints.EAST and WEST, and fills 0 and 2 are NONE and
        // HORIZONTAL. Labels sit right-aligned in column 0 and inputs left-aligned in column 1.
        tmpThis.add(printTiffsLabel, new GridBagConstraints(0, topY, 1, 1, 0.0D, 0.0D, 13, 0, labelInsets, 0, 0));
        this.printTiffsBox = new JCheckBox();
        printTiffsBox.setMargin(new Insets(0, 0, 0, 0));
        printTiffsBox.setHorizontalAlignment(SwingConstants.LEFT);
        tmpThis.add(printTiffsBox, new GridBagConstraints(1, topY, 1, 1, 0.0D, 0.0D, 17, 0, labelInsets, 0, 0));
        topY++;

        JLabel printerLabel = new JLabel(resources.getString("tiff_Printer"), SwingConstants.RIGHT);
        tmpThis.add(printerLabel, new GridBagConstraints(0, topY, 1, 1, 0.0D, 0.0D, 13, 0, labelInsets, 0, 0));


        final PrintService[] printServices = PrinterJob.lookupPrintServices();
        Vector printServiceVector = new Vector();
        for (int i = 0; i < printServices.length; i++) {
            String printerName = printServices[i].getName();
            // Services whose names contain either of these two substrings are left out of the
            // list; setSettings applies the same filter.
            if ((!printerName.contains("GenericPostScriptPrinter")) && (!printerName.contains("MessagePrinter"))) {
                printServiceVector.add(printServices[i]);
            }
        }

        printerCombo = new JComboBox(printServiceVector);
        printerCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    PrintService printer = (PrintService) printerCombo.getSelectedItem();
                    printerJob.setPrintService(printer);

                    // Each list is rebuilt with ISO A4 and portrait passed in, and the previous
                    // media and orientation selections are then put back by value.
                    Object o = mediaCombo.getSelectedItem();
                    mediaCombo.setModel(new DefaultComboBoxModel(listMediaSizes(MediaSizeName.ISO_A4)));
                    mediaCombo.setSelectedItem(o);

                    Object o2 = orientationCombo.getSelectedItem();
                    orientationCombo.setModel(new DefaultComboBoxModel(listOrientations(OrientationRequested.PORTRAIT)));
                    orientationCombo.setSelectedItem(o2);
                } catch (Exception ex) {
                    printerCombo.setSelectedItem(printerJob.getPrintService());
                }
            }
        });
        tmpThis.add(printerCombo, new GridBagConstraints(1, topY, 2, 1, 0.0D, 0.0D, 17, 2, fieldInsets, 0, 0));
        topY++;

        // layoutRows places the inherited rows and returns a row index; one more is added before
        // the copies row.
        topY = layoutRows(tmpThis, topY);
        topY++;

        JLabel copiesLabel = new JLabel(resources.getString("label_Copies"), SwingConstants.RIGHT);
        tmpThis.add(copiesLabel, new GridBagConstraints(0, topY, 1, 1, 0.0D, 0.0D, 13, 0, labelInsets, 0, 0));
        // Copies range from 1 to 100, starting at 1 in steps of 1.
        this.copiesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        tmpThis.add(copiesSpinner, new GridBagConstraints(1, topY, 1, 1, 0.0D, 0.0D, 17, 2, fieldInsets, 0, 0));

        JPanel pprHolder = new JPanel(new BorderLayout());
        pprHolder.add(tmpThis, BorderLayout.WEST);
        p.add(pprHolder, BorderLayout.NORTH);
        return p;
    }

    /**
     * Printer and page setup are copied only when printing is ticked; otherwise the result carries
     * just the flag and the copy count. The cast assumes the spinner holds an Integer.
     */
    public GeneralSettings getSettings() throws Exception {
        GeneralSettings ppr = new GeneralSettings();
        ppr.setPrintEnabled(printTiffsBox.isSelected());
        ppr.setCopies(((Integer) copiesSpinner.getValue()).intValue());

        if (printTiffsBox.isSelected()) {
            PrintService s = printerJob.getPrintService();
            if (s != null) {
                ppr.setPrintService(s);
            }
            super.saveSetup(ppr);
        }
        return ppr;
    }

    public void setSettings(GeneralSettings ppr) {


        final PrintService[] printServices = PrinterJob.lookupPrintServices();
        Vector printServiceVector = new Vector();
        for (int i = 0; i < printServices.length; i++) {
            String printerName = printServices[i].getName();
            if ((!printerName.contains("GenericPostScriptPrinter")) && (!printerName.contains("MessagePrinter"))) {
                printServiceVector.add(printServices[i]);
            }
        }
        printerCombo.setModel(new DefaultComboBoxModel(printServiceVector));

        // With no usable printer the print box cannot be ticked, and every control is disabled at
        // the end.
        boolean enable = !printServiceVector.isEmpty();


        printTiffsBox.setSelected(enable && ppr.isPrintEnabled());

        // If the saved service is rejected, the combo falls back to the job's current printer.
        try {
            PrintService service = ppr.getPrintService();
            printerJob.setPrintService(service);
            printerCombo.setSelectedItem(service);
        } catch (Exception ex) {
            printerCombo.setSelectedItem(printerJob.getPrintService());
        }

        copiesSpinner.setValue(ppr.getCopies());
        super.loadSetup(ppr);

        setControlsEnabled(enable);

    }

    /**
     * Covers the inherited page setup controls too, so the whole panel turns on or off together.
     */
    private void setControlsEnabled(boolean enable) {
        printTiffsBox.setEnabled(enable);
        printerCombo.setEnabled(enable);
        mediaCombo.setEnabled(enable);
        orientationCombo.setEnabled(enable);
        leftMarginField.setEnabled(enable);
        rightMarginField.setEnabled(enable);
        topMarginField.setEnabled(enable);
        bottomMarginField.setEnabled(enable);
        marginUnitsCombo.setEnabled(enable);
        copiesSpinner.setEnabled(enable);
    }
}
