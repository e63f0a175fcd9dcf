package com.zalrorel.viperclients.common;

import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Settings of the tiff printing tab: whether processed tiffs are printed, on which printer, how
 * many copies, and the page setup. The printer is stored by name.
 */
public class GeneralSettings extends PageSetup {
    private boolean printEnabled;
    private PrintService printService;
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
     * Without a chosen printer (or with one no longer installed) this is the default printer,
     * null if there is none.
     */
    public PrintService getPrintService() {
        return printService != null ? printService : PrintServiceLookup.lookupDefaultPrintService();
    }

    public void setPrintService(PrintService printService) {
        this.printService = printService;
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
        printService = null;
        String printer = p.getProperty(prefix + "printer");
        for (PrintService service : PrinterJob.lookupPrintServices()) {
            if (service.getName().equals(printer)) {
                printService = service;
            }
        }
    }

    public void save(Properties p) {
        saveTo(p);
        p.setProperty(prefix + "enabled", String.valueOf(printEnabled));
        p.setProperty(prefix + "copies", String.valueOf(copies));
        if (printService != null) {
            p.setProperty(prefix + "printer", printService.getName());
        }
    }
}
