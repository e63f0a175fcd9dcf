package com.zalrorel.viperclients.common;

import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Settings of the tiff printing tab: whether processed tiffs are printed, on which printer, how
 * many copies, and the page setup. The printer is kept and stored by name, also while no print
 * service of that name is found, and looked up by that name when it is needed.
 */
public class GeneralSettings extends PageSetup {
    private boolean printEnabled;
    private String printerName;
    private int copies = 1;

    public GeneralSettings() {
        prefix = "tiff_printing_";
    }

    public boolean isPrintEnabled() {
        return printEnabled;
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    /**
     * Without a chosen printer (or while none of its name is found) this is the default printer,
     * null if there is none.
     */
    public PrintService getPrintService() {
        for (PrintService service : PrinterJob.lookupPrintServices()) {
            if (service.getName().equals(printerName)) {
                return service;
            }
        }
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    public void setPrintService(PrintService printService) {
        this.printerName = printService == null ? null : printService.getName();
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * A missing or non-numeric copy count becomes 1.
     */
    public void load(Properties p) {
        loadFrom(p);
        printEnabled = Boolean.parseBoolean(p.getProperty(prefix + "enabled"));
        try {
            copies = Integer.parseInt(p.getProperty(prefix + "copies"));
        } catch (Exception e) {
            copies = 1;
        }
        printerName = p.getProperty(prefix + "printer");
    }

    public void save(Properties p) {
        saveTo(p);
        p.setProperty(prefix + "enabled", String.valueOf(printEnabled));
        p.setProperty(prefix + "copies", String.valueOf(copies));
        if (printerName != null) {
            p.setProperty(prefix + "printer", printerName);
        }
    }
}
