/*
 * Extends the font settings with an integer line spacing, stored under the inherited prefix as
 * "lineSpacing" and read before the font part.
 */
package com.zalrorel.message;

import java.util.Properties;

public class LayoutSettings extends FontSettings {
	private int lineSpacing = 0;

	public LayoutSettings() {
		prefix = "";
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	@Override
	public void loadFrom(Properties p) {
		try {
			// A missing key turns into the text "null", fails to parse and falls back to 0, as
			// does any malformed value.
			lineSpacing = Integer.parseInt(""+p.getProperty(prefix+"lineSpacing"));
		} catch(Throwable t) {
			lineSpacing = 0;
		}
		super.loadFrom(p);
	}

	@Override
	public void saveTo(Properties p) {
		p.setProperty(prefix+"lineSpacing", ""+lineSpacing);
		super.saveTo(p);
	}
}
