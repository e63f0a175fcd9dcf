/*
 * Holds the automatic archive-export options and copies them to and from a Properties object under
 * keys starting with autoExport.
 */
package com.zalrorel.message;

import java.util.Properties;

public class AutoExportSettings {
	
	boolean autoExport;
	int monthsNo;
	int runAtMinutes;
	String folder = "";
	
	public void load(Properties p) {
		autoExport = Boolean.parseBoolean(p.getProperty("autoExportArchives"));
		try {
			monthsNo = Integer.parseInt(p.getProperty("autoExportMonthsNo", "1"));
			// A missing or unparsable value falls back to 1, and so does any value below 1, so
			// "0", "-3" and "x" all become 1.
			if (monthsNo < 1) monthsNo = 1;
		} catch (Exception e) {
			monthsNo = 1;
		}
		try {
			// A missing key makes parseInt(null) throw, so the 720-minute default (12*60) applies,
			// as it does for any non-numeric text.
			runAtMinutes = Integer.parseInt(p.getProperty("autoExportRunAtMinutes"));
		} catch (Exception e) {
			runAtMinutes = 12 * 60; // noon
		}
		folder = p.getProperty("autoExportFolder", "");
	}
	
	public void save(Properties p) {
		p.setProperty("autoExportArchives", String.valueOf(autoExport));
		p.setProperty("autoExportMonthsNo", String.valueOf(monthsNo));
		p.setProperty("autoExportRunAtMinutes", String.valueOf(runAtMinutes));
		p.setProperty("autoExportFolder", folder);
	}
	
}
