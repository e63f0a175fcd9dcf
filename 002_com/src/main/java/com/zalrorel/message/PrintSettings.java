/*
 * Holds the options for turning text into printed pages (paging mode, delimiters, character
 * conversions, a custom encoding table and the layout) and stores them as flat Properties keys.
 * loadFrom reads back each key that saveTo writes and falls back to defaults for missing or
 * malformed values. validate checks only the settings that matter when useText is true and throws
 * on the first problem, with a localized message.
 */
package com.zalrorel.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Settings for text printing, stored in and loaded from {@link Properties}.
 */
public class PrintSettings {
	static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	/**
	 * The two values allowed for pageDelimiterMode; loadFrom turns anything else into
	 * MODE_PAGE_BY_DELIMITER.
	 */
	public static final byte MODE_PAGE_BY_DELIMITER = 1;
	public static final byte MODE_PAGE_BY_LINES = 2;

	public final static byte OEM_TYPE_DEFAULT = 1;
	public final static byte OEM_TYPE_ALTERNATE = 2;

	String pageDelimiter;
	boolean pageEndsWithDelim = true;
	int pageDelimiterByLines = 0;
	byte pageDelimiterMode = MODE_PAGE_BY_DELIMITER;
	String invoiceDelimiter;

	boolean onlyPreview = false;
	boolean convertCR = false;
	boolean convertOem = false;

	byte oemType=OEM_TYPE_DEFAULT;
	boolean convertEbcdic = false;

	boolean useText = false;
	boolean useCustomEncoding;
	/**
	 * Three parallel arrays: [0] holds keys, [1] values and [2] comments, and index i in each
	 * belongs to the same entry. They start empty.
	 */
	String[][] customEncoding = new String[3][0];

	LayoutSettings layout = new LayoutSettings();
	

	public PrintSettings() {
	}

	public final void setUseText(boolean useText) {
		this.useText = useText;
	}

	public String getPageDelimiter() {
		return pageDelimiter;
	}

	public boolean getPageEndsWithDelim() {
		return pageEndsWithDelim;
	}

	public int getPageDelimiterByLines() {
		return pageDelimiterByLines;
	}

	public byte getPageDelimiterMode() {
		return pageDelimiterMode;
	}

	public String getInvoiceDelimiter() {
		return invoiceDelimiter;
	}

	public boolean getOnlyPreview() {
		return onlyPreview;
	}

	public boolean getConvertCR() {
		return convertCR;
	}

	public boolean getConvertOem() {
		return convertOem;
	}
	

	public boolean getConvertEbcdic() {
		return convertEbcdic;
	}
	
	public boolean getUseText() {
		return useText;
	}

	public boolean getUseCustomEncoding() {
		return useCustomEncoding;
	}

	public String[][] getCustomEncoding() {
		return customEncoding;
	}

	public LayoutSettings getLayout() {
		return layout;
	}

	public byte getOemType() {
		return oemType;
	}

	public void validate() throws Exception {
		if(useText) {
			// Line paging needs 1 to 1000 lines per page, so 0 or 1001 fails. The checks run in
			// order and the first failure throws.
			if(pageDelimiterMode == MODE_PAGE_BY_LINES && (pageDelimiterByLines <= 0 || pageDelimiterByLines > 1000))
				throw new Exception(messages.getString("Incorect_page_delim_by_lines"));

			if(layout.getFontSize() <= 0)
				throw new Exception(messages.getString("Invalid_font_size"));

			// Null is checked before equals, which would otherwise throw a NullPointerException
			// instead of the localized message.
			if(layout.getPaperFormat() == null)
				throw new Exception(messages.getString("PaperFormat_not_found"));

			if(layout.getPaperFormat().equals(""))
				throw new Exception(messages.getString("Invalid_Paper_Format"));
			
			if(layout.getOrientation() == null)
				throw new Exception(messages.getString("Orientation_not_found"));

			if(layout.getOrientation().equals(""))
				throw new Exception(messages.getString("Invalid_Orientation"));
		
		}
	}

	public void saveTo(Properties p) {
		p.setProperty("useText", ""+useText);
		p.setProperty("convertOem", ""+convertOem);
		p.setProperty("oemType", ""+oemType);
		// loadFrom reads the same key spelling, so the two must change together.
		p.setProperty("convertEBCIDIC", ""+convertEbcdic);
		p.setProperty("useCustomEncoding", Boolean.toString(useCustomEncoding));
		// The key array's length drives the loop, so the value and comment arrays must be at least
		// as long. Entries are written as customEncodingKey.0, .1 and so on, in order.
		int maxKey = customEncoding[0].length;
		
		for(int i=0; i<maxKey; i++) {
			
			p.setProperty("customEncodingKey." + i, customEncoding[0][i]);
			p.setProperty("customEncodingValue." + i, customEncoding[1][i]);
			p.setProperty("customEncodingComment." + i, customEncoding[2][i]);
		}
		// LayoutSettings uses an empty prefix, so its keys sit unprefixed next to these.
		layout.saveTo(p);

		// Null delimiters are left out; loadFrom then reads them back as empty strings, so they
		// are never null after a load.
		if(invoiceDelimiter != null)
			p.setProperty("invoiceDelimiter", invoiceDelimiter);
		p.setProperty("pageDelimiterMode", String.valueOf(pageDelimiterMode));
		if(pageDelimiter != null)
			p.setProperty("pageDelimiter", pageDelimiter);
		p.setProperty("pageEndsWithDelim", String.valueOf(pageEndsWithDelim));
		p.setProperty("pageDelimiterByLines", String.valueOf(pageDelimiterByLines));
		p.setProperty("convertCR", ""+convertCR);
	}

	public void loadFrom(Properties p) {

		// ""+null gives "null", so a missing key reads as false. Only the exact lowercase text
		// "true" turns the option on, unlike Boolean.parseBoolean, which ignores case.
		useText = (""+p.getProperty("useText")).equals("true");
		convertOem =(""+p.getProperty("convertOem")).equals("true");

		try {
			// A missing key parses the default. A value other than 1 or 2, or unparsable text such
			// as "x" or "300" (outside the byte range), falls back to OEM_TYPE_DEFAULT.
			oemType=Byte.parseByte(p.getProperty("oemType",String.valueOf(OEM_TYPE_DEFAULT)));
			if(oemType!=OEM_TYPE_DEFAULT && oemType!=OEM_TYPE_ALTERNATE)
				oemType=OEM_TYPE_DEFAULT;
		} catch(Exception e) {
			oemType=OEM_TYPE_DEFAULT;
		}
		
		convertEbcdic =(""+p.getProperty("convertEBCIDIC")).equals("true");
		useCustomEncoding = Boolean.parseBoolean(p.getProperty("useCustomEncoding"));
		int i=0;
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		List<String> comments = new ArrayList<String>();
		// Reads entries from index 0 upward and stops at the first index that lacks a key or a
		// value; a missing comment becomes "". Example: keys and values at .0, .1 and .3 load two
		// entries and drop .3.
		while(true) {
			String key = p.getProperty("customEncodingKey." + i);
			String value = p.getProperty("customEncodingValue." + i);
			String comment = p.getProperty("customEncodingComment." + i, "");
			if(key == null || value == null) break;
			
			keys.add(key);
			values.add(value);
			comments.add(comment);
			i++;				
		}
		
		// Only the inner arrays are replaced, so an array obtained earlier from getCustomEncoding
		// sees the new rows.
		customEncoding[0] = new String[keys.size()];
		keys.toArray(customEncoding[0]);
		
		customEncoding[1] = new String[keys.size()];
		values.toArray(customEncoding[1]);
		
		customEncoding[2] = new String[keys.size()];
		comments.toArray(customEncoding[2]);
		
		layout.loadFrom(p);
		invoiceDelimiter = p.getProperty("invoiceDelimiter", "");
		pageDelimiter = p.getProperty("pageDelimiter", "");
		// A missing key gives true; any text other than "true" in any letter case gives false.
		pageEndsWithDelim = Boolean.parseBoolean(p.getProperty("pageEndsWithDelim", String.valueOf(true)));

		try {
			pageDelimiterMode = Byte.parseByte(p.getProperty("pageDelimiterMode", String.valueOf(MODE_PAGE_BY_DELIMITER)));
			if(pageDelimiterMode != MODE_PAGE_BY_DELIMITER && pageDelimiterMode != MODE_PAGE_BY_LINES)
				pageDelimiterMode = MODE_PAGE_BY_DELIMITER;
		} catch(Exception e) {
			pageDelimiterMode = MODE_PAGE_BY_DELIMITER;
		}
        try {
            // A missing or unparsable value gives 0. No range check happens here; validate
            // enforces 1 to 1000 only in line mode with useText set.
            pageDelimiterByLines = Integer.parseInt(p.getProperty("pageDelimiterByLines", "0"));
        } catch(Exception e) {
            pageDelimiterByLines = 0;
        }
        
		convertCR = (""+p.getProperty("convertCR")).equals("true");
	}
}
