/*
 * Holds the automatic export options and moves them to and from a Properties object under four
 * keys. load falls back to defaults: a missing, unparsable or below-1 month count becomes 1, a
 * missing or unparsable run time becomes 720 minutes, and a missing folder becomes an empty
 * string.
 */
package com.zalrorel.message;

import java.util.Properties;

public class AutoExportSettings  {

	boolean exportArchives;
	int exportMonths;
	String exportFolder = "";
	int runAtMinutes;

	public final boolean getExportArchives() {
		return exportArchives;
	}

	public final void setExportArchives(boolean value) {
		exportArchives = value;
	}

	public void load(Properties properties) {
		// parseBoolean yields false for a missing key or any text other than true, ignoring case.
		exportArchives = Boolean.parseBoolean(properties.getProperty("autoExportArchives"));
		try {
			exportMonths = Integer.parseInt(properties.getProperty("autoExportMonthsNo", "1"));
			if (exportMonths < 1) {
				exportMonths = 1;
			}
		} catch (Exception exception) {
			exportMonths = 1;
		}
		try {
			runAtMinutes = Integer.parseInt(properties.getProperty("autoExportRunAtMinutes"));
		} catch (Exception exception1) {
			runAtMinutes = 720;
		}
		exportFolder = properties.getProperty("autoExportFolder", "");
	}

	public void save(Properties properties) {
		properties.setProperty("autoExportArchives", String.valueOf(exportArchives));
		properties.setProperty("autoExportMonthsNo", String.valueOf(exportMonths));
		properties.setProperty("autoExportRunAtMinutes", String.valueOf(runAtMinutes));
		properties.setProperty("autoExportFolder", exportFolder);
	}

}
