package com.zalrorel.viperclients.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The TIFF printer is kept by name while no print service has it, and found once it has (CUPS queue TiffPdf, .ci/run). */
class GeneralSettingsTest {

  @Test
  void aPrinterThatCannotBeFoundIsSavedBackAndUsedOnceItIsThere() {
    Properties loaded = new Properties();
    loaded.setProperty("tiff_printing_printer", "NotInstalled");
    GeneralSettings settings = new GeneralSettings();
    settings.load(loaded);
    Properties saved = new Properties();
    settings.save(saved);
    assertEquals("NotInstalled", saved.getProperty("tiff_printing_printer"));

    loaded.setProperty("tiff_printing_printer", "TiffPdf");
    settings.load(loaded);
    assertEquals("TiffPdf", settings.getPrintService().getName());
  }
}
