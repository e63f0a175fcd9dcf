/*
 * Adds two HTML printing flags to the font settings, with property keys prefixed "html_printing_".
 * Only useHtml is written and read here; useHtmlPreview lives only in memory.
 */
package com.zalrorel.message;

import java.util.Properties;

public class HtmlPrintingSettings extends FontSettings {

	private boolean useHtml;
	
	private boolean useHtmlPreview;
	
	public HtmlPrintingSettings() {
		// The prefix must be set before loadFrom or saveTo, since both build their keys from it.
		prefix = "html_printing_";
	}
	
	
	public boolean getUseHtml() {
		return useHtml;
	}

	public void setUseHtml(final boolean useHtml) {
		this.useHtml = useHtml;
	}

	public boolean getUseHtmlPreview() {
		return useHtmlPreview;
	}

	public void setUseHtmlPreview(final boolean useHtmlPreview) {
		this.useHtmlPreview = useHtmlPreview;
	}

	@Override
	public void loadFrom(final Properties p) {
		// A missing key parses as false.
		useHtml = Boolean.parseBoolean(p.getProperty(prefix+"useHtml"));
		super.loadFrom(p);
	}
	
	@Override
	public void saveTo(final Properties p) {
		p.setProperty(prefix+"useHtml", String.valueOf(useHtml));
		super.saveTo(p);
	}

}
