package com.zalrorel.message;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Output conversion options, saved to and restored from Properties under fixed key names.
 */
public class OutputOptions
{
    static ResourceBundle messages=ResourceBundle.getBundle(
            "com.zalrorel.message.MessageRes",
            Message.locale
    );

    public static final byte PAGE_DELIM_MODE_TEXT	=1;
    public static final byte PAGE_DELIM_MODE_LINES	=2;
    public static final byte OEM_TYPE_ASCII			=1;
    public static final byte OEM_TYPE_EBCDIC		=2;

    String pageDelimiter=null;
    boolean pageEndsWithDelimiter=true;
    int pageDelimiterByLines=0;
    byte pageDelimiterMode=PAGE_DELIM_MODE_TEXT;
    String invoiceDelimiter=null;
    boolean keepEmptyPages=false;
    boolean convertCR=false;
    boolean convertOem=false;
    byte  oemType=OEM_TYPE_ASCII;
    boolean convertEbcdic=false;
    boolean useText=false;

    boolean useCustomEncoding;
    /**
     * Three parallel rows: keys, values and comments. Index i in each row forms one entry, so all
     * three rows must keep the same length.
     */
    String[][] customEncodings = new String [3][];

    LineSpacingSettings layout=new LineSpacingSettings();



    public OutputOptions()
    {
		customEncodings[0] = new String[0];
		customEncodings[1] = new String[0];
		customEncodings[2] = new String[0];

    }
    
    public String getPageDelimiter()
	{
		return pageDelimiter;
	}

	public boolean isPageEndsWithDelimiter()
	{
		return pageEndsWithDelimiter;
	}

	public int getPageDelimiterByLines()
	{
		return pageDelimiterByLines;
	}

	public byte getPageDelimiterMode()
	{
		return pageDelimiterMode;
	}

	public String getInvoiceDelimiter()
	{
		return invoiceDelimiter;
	}

	public boolean isKeepEmptyPages()
	{
		return keepEmptyPages;
	}

	public boolean isConvertCR()
	{
		return convertCR;
	}

	public boolean isConvertOem()
	{
		return convertOem;
	}
	
	public boolean isConvertEbcdic()
	{
		return convertEbcdic;
	}

	public boolean isUseText()
	{
		return useText;
	}

	public boolean isUseCustomEncoding()
	{
		return useCustomEncoding;
	}

	public String[][] getCustomEncodings()
	{
		return customEncodings;
	}

	public LineSpacingSettings getLayout()
	{
		return layout;
	}
	
	public byte getOemType()
	{
		return oemType;
	}
	

	public void validate() throws Exception
	{
		// Every check applies only when useText is set. In lines mode, the page length must be
		// between 1 and 1000 lines.
		if (useText && pageDelimiterMode==PAGE_DELIM_MODE_LINES && (pageDelimiterByLines<=0 || pageDelimiterByLines>1000)) 
			throw new Exception(messages.getString("Incorect_page_delim_by_lines"));

		if (useText && layout.getFontSize()<=0)
			throw new Exception(messages.getString("Invalid_font_size"));

		// The null check must stay before the equals check below, which would throw on null.
		if (useText && layout.getPaperFormat()==null)
			throw new Exception(messages.getString("PaperFormat_not_found"));

		if (useText && layout.getPaperFormat().equals(""))
			throw new Exception(messages.getString("Invalid_Paper_Format"));

		if (useText && layout.getOrientation()==null)
			throw new Exception(messages.getString("Orientation_not_found"));

		if (useText && layout.getOrientation().equals(""))
			throw new Exception(messages.getString("Invalid_Orientation"));
	}


	public void storeToProperties(Properties props)
	{
		props.setProperty("useText", ""+useText);
		props.setProperty("convertOem", ""+convertOem);
		props.setProperty("oemType", ""+oemType);
		// The key is spelled "convertEBCIDIC" here and on load; changing only one side loses the
		// setting.
		props.setProperty("convertEBCIDIC", ""+convertEbcdic);
		props.setProperty("useCustomEncoding",Boolean.toString(this.useCustomEncoding));
		// Rows 1 and 2 are indexed with row 0's length.
		int customEncodingsLength = customEncodings[0].length;
		for (int i = 0; i < customEncodingsLength; i++)
		    {
			props.setProperty("customEncodingKey." + i, customEncodings[0][i]);
			props.setProperty("customEncodingValue." + i, customEncodings[1][i]);
				props.setProperty("customEncodingComment." + i, customEncodings[2][i]);
		    }
		
		layout.saveTo(props);

		// Properties rejects null values, so a null delimiter is not stored.
		if (invoiceDelimiter != null)
			props.setProperty("invoiceDelimiter", invoiceDelimiter);
		props.setProperty("pageDelimiterMode", String.valueOf(pageDelimiterMode));
		if (pageDelimiter != null)
			props.setProperty("pageDelimiter", pageDelimiter);
		props.setProperty("pageEndsWithDelim", String.valueOf(pageEndsWithDelimiter));
		props.setProperty("pageDelimiterByLines", String.valueOf(pageDelimiterByLines));
		props.setProperty("convertCR", ""+convertCR);
	}

	
	public void loadFromProperties(Properties props)
	{
		boolean  booleanValue;
		String stringValue;
		byte byteValue;
		int intValue;

		// A missing key becomes "null" and so reads as false.
		useText			=(""+props.getProperty("useText")).equals("true");
		convertOem		=(""+props.getProperty("convertOem")).equals("true");
		
		try{
			// An unparsable or unknown value falls back to ASCII.
			oemType =Byte.parseByte((props.getProperty("oemType", String.valueOf(OEM_TYPE_ASCII))));
			if (oemType!=OEM_TYPE_ASCII && oemType!=OEM_TYPE_EBCDIC) oemType=OEM_TYPE_ASCII;
			} catch(Exception ex)
			{
			oemType = OEM_TYPE_ASCII;
			}
		
		convertEbcdic	=(""+props.getProperty("convertEBCIDIC")).equals("true");

		useCustomEncoding = Boolean.parseBoolean(props.getProperty("useCustomEncoding"));
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> comments = new ArrayList<String>();
		int index = 0; 
		// Entries are read from index 0 up to the first missing key or value. Keys .0, .1 and .3
		// yield two entries. A missing comment becomes "".
		while(true)
		{
		String key = props.getProperty("customEncodingKey." + index);
		String value = props.getProperty("customEncodingValue." + index);
			String comment = props.getProperty("customEncodingComment." + index,"");
		if (key==null || value==null)
			{
		    break;
			}
		keys.add(key);
		values.add(value);
			comments.add(comment);
		index++;
		}
		
		customEncodings[0] = new String[keys.size()];
		keys.toArray(customEncodings[0]);
		customEncodings[1] = new String[keys.size()];
		values.toArray(customEncodings[1]);
		customEncodings[2] = new String[keys.size()];
		comments.toArray(customEncodings[2]);

		layout.loadFrom(props);
		
		// A missing delimiter reads as "", meaning no split.
		stringValue		=props.getProperty("invoiceDelimiter", "");		invoiceDelimiter=stringValue;
		stringValue		=props.getProperty("pageDelimiter", "");			pageDelimiter=stringValue;

		booleanValue	=Boolean.parseBoolean(props.getProperty("pageEndsWithDelim", String.valueOf(true)));
		pageEndsWithDelimiter=booleanValue;

		try{
			byteValue=Byte.parseByte((props.getProperty("pageDelimiterMode", String.valueOf(PAGE_DELIM_MODE_TEXT))));
			if (byteValue!=PAGE_DELIM_MODE_TEXT && byteValue!=PAGE_DELIM_MODE_LINES) byteValue=PAGE_DELIM_MODE_TEXT;
		} catch(Exception ex)
		{
			byteValue = PAGE_DELIM_MODE_TEXT;
		}
		pageDelimiterMode=byteValue;
		
		try{
			// An unparsable value becomes 0, which validate rejects in lines mode when useText is
			// set.
			intValue=Integer.parseInt(props.getProperty("pageDelimiterByLines", "0"));
		} catch(Exception ex)
		{
			intValue=0;
		}
		pageDelimiterByLines=intValue;

		convertCR		=(""+props.getProperty("convertCR")).equals("true");
	}
	
}
