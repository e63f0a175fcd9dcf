/*
 * Adds an integer line spacing to the inherited font settings and saves it in Properties under the
 * key prefix plus "lineSpacing". The constructor sets that prefix to empty, and load and save both
 * handle this field before calling the superclass.
 */
package com.zalrorel.message;

import java.util.Properties;

public class LineSpacingSettings extends FontSettings {
	private int lineSpacing = 0;

	public LineSpacingSettings() {
		prefix = "";
	}

	/**
	 * @return the lineSpacing
	 */
	public int getLineSpacing() {
		return lineSpacing;
	}

	/**
	 * @param lineSpacing
	 *            the lineSpacing to set
	 */
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	@Override
	public void loadFrom(Properties p) {
		try {
			// A missing key turns into the text "null" here, so parsing fails and the value falls
			// back to 0, as it does for any non-numeric text.
			lineSpacing = Integer.parseInt("" + p.getProperty(prefix + "lineSpacing"));
		} catch (Throwable t) {
			lineSpacing = 0;
		}
		super.loadFrom(p);
	}

	@Override
	public void saveTo(Properties p) {
		p.setProperty(prefix + "lineSpacing", "" + lineSpacing);
		super.saveTo(p);
	}

}
