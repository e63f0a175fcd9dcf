/*
 * Base for page layout settings: paper format name, orientation, unit code and four integer
 * margins. All values are saved to Properties under keys built as prefix + name, with the prefix
 * set by subclasses. load replaces missing or malformed values with defaults (ISO_A4, PORTRAIT,
 * zeros), so a fresh Properties yields a usable setup. store writes all seven keys back in the
 * same scheme.
 */
package com.zalrorel.viperclients.common;

import java.util.Properties;

public abstract class PageSetup {
	/**
	 * Prepended to every key by plain concatenation: a prefix of "print." gives keys such as
	 * "print.leftMargin".
	 */
	protected String prefix;

	String paperFormat = null;
	String orientation = null;

	int leftMargin = 0;
	int rightMargin = 0;
	int topMargin = 0;
	int bottomMargin = 0;

	int unit = 0;

	public String getPaperFormat() {
		return paperFormat;
	}

	public void setPaperFormat(String paperFormat) {
		this.paperFormat = paperFormat;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void load(Properties properties) {
		paperFormat = properties.getProperty(prefix + "paperFormat");
		// An empty value is treated like a missing key.
		if (paperFormat == null || paperFormat.equals("")) {
			paperFormat = "ISO_A4";
		}
		orientation = properties.getProperty(prefix + "orientation");
		if (orientation == null || orientation.equals("")) {
			orientation = "PORTRAIT";
		}

		// A missing key gives "0" through the default, and unparsable text is also reset to 0.
		String unitStr = properties.getProperty(prefix + "unit", "0");
		try {
			unit = Integer.parseInt(unitStr);
		} catch (Exception e) {
			unit = 0;
		}
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so the
			// margin falls back to 0.
			leftMargin = Integer.parseInt(properties.getProperty(prefix + "leftMargin"));
		} catch (Exception e) {
			leftMargin = 0;
		}
		try {
			rightMargin = Integer.parseInt(properties.getProperty(prefix + "rightMargin"));
		} catch (Exception e) {
			rightMargin = 0;
		}
		try {
			bottomMargin = Integer.parseInt(properties.getProperty(prefix + "bottomMargin"));
		} catch (Exception e) {
			bottomMargin = 0;
		}
		try {
			topMargin = Integer.parseInt(properties.getProperty(prefix + "topMargin"));
		} catch (Exception e) {
			topMargin = 0;
		}
	}

	public void store(Properties properties) {
		properties.setProperty(prefix + "paperFormat", paperFormat);
		properties.setProperty(prefix + "orientation", orientation);
		// Numbers are written as decimal strings, which load parses back.
		properties.setProperty(prefix + "unit", String.valueOf(unit));
		properties.setProperty(prefix + "leftMargin", String.valueOf(leftMargin));
		properties.setProperty(prefix + "rightMargin", String.valueOf(rightMargin));
		properties.setProperty(prefix + "topMargin", String.valueOf(topMargin));
		properties.setProperty(prefix + "bottomMargin", String.valueOf(bottomMargin));
	}
}
