package com.zalrorel.message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zalrorel.message.converters.pcl.SymbolSets;
import com.zalrorel.message.files.MessageFormatter;

/**
 * Contains the settings used to convert PCL data: conversion method, fonts, symbol set and page options.
 */
public class PclSettings
{

	/** Constant used to define conversion method as text */
	static final byte METHOD_TEXT = 0;

	/** Constant used to define conversion method as pdf */
	static final byte METHOD_PDF = 1;

	/**
	 * The method used to convert pcl data. Possible values: <li>METHOD_TEXT - conversion to text</li> <li>METHOD_PDF -
	 * conversion to pdf</li>
	 */
	byte conversionMethod;

	/**
	 * The list of fonts with their physical ttf font files. Is checked in conjunction with <code>conversionMethod =
	 *            METHOD_PDF</code>
	 */
	public LinkedList<NamedValues> fonts;

	/** The "only preview" option */
	public boolean onlyPreview;

	/** Default symbol set used to define font. */
	String symbolSetId = "8U";

	/**
	 * Skip the eject page for the page orientation.
	 */
	boolean skipEjectPage;

	private static Logger log = LoggerFactory.getLogger(PclSettings.class);

	PclSettings(byte conversionMethod, LinkedList<NamedValues> fonts, boolean onlyPreview, String symbolSetId,
			boolean skipEjectPage) {
		this.conversionMethod = conversionMethod;
		this.fonts = fonts;
		this.onlyPreview = onlyPreview;
		this.symbolSetId = symbolSetId;
		this.skipEjectPage = skipEjectPage;
	}

	PclSettings() {
		this.conversionMethod = METHOD_TEXT;
		this.fonts = new LinkedList<>();
	}
	
	public String getSymbolSetId() {
		return symbolSetId;
	}
	public boolean isSkipEjectPage() {
		return skipEjectPage;
	}
	
	void loadProperties(Properties props)
	{
		// Missing or unknown symbol set ids fall back to "8U".
		this.symbolSetId = props.getProperty("pcl_symbolSetID", "8U");
		if (SymbolSets.find(symbolSetId) == null)
			// Set the default symbol set id
			symbolSetId = "8U";
		skipEjectPage = Boolean.parseBoolean(props.getProperty("skipEjectPageForPageOrientation"));
		// Built-in fonts are added before user or default entries. A loaded font with the same
		// name only replaces the file list of the built-in one. The false flag keeps them
		// non-removable in the panel.
		fonts.add(new NamedValues("Arial", new LinkedList<String>(), false));
		fonts.add(new NamedValues("Courier", new LinkedList<String>(), false));
		fonts.add(new NamedValues("Garamond", new LinkedList<String>(), false));
		fonts.add(new NamedValues("Times Roman", new LinkedList<String>(), false));

		try
		{
			// A missing key means "0". Unparsable values or values other than 0 or 1 fall back to
			// text conversion.
			conversionMethod = Byte.parseByte(props.getProperty("pclConvertionMethod", "0"));
			if (conversionMethod != METHOD_TEXT && conversionMethod != METHOD_PDF)
			{
				conversionMethod = METHOD_TEXT;
			}
		}
		catch (Exception exception)
		{
			conversionMethod = METHOD_TEXT;
		}

		// Try to load fonts from the user settings
		if (loadFonts(props, null) > 0)
			// user settings are present - they should be applied
			return;

		// Reached only when props have no "font.0" entry. Any OS name containing "windows" maps to
		// "windows". Otherwise the raw name is the suffix, for example "Linux" gives
		// "fonts.Linux".
		String osName = System.getProperty("os.name");
		if (osName != null)
		{
			if (osName.toLowerCase().indexOf("windows") != -1)
			{
				osName = "windows";
			}
		}
		else
		{
			osName = "unknown";
		}

		// Load default settings from fonts.[OS] file
		File defaultSettings = new File(Message.getInputFolder(), "fonts." + osName);
		// Without the defaults file only the built-in fonts, which have no files, remain.
		if (!defaultSettings.exists())
			return;

		File windowsFolder = null;
		if (osName.equals("windows"))
		{
			String temp = null;
			try
			{
				// Lookup order for the fonts folder is: the "windir" variable, then a "system32"
				// entry in "path", then a "windows" or "winnt" folder on any root.
				temp = System.getenv("windir");
			}
			catch (Throwable exception1)
			{

			}

			if (temp != null)
			{
				windowsFolder = new File(temp + File.separator + "Fonts");
			}
			else
			{
				try
				{
					temp = System.getenv("path");
				}
				catch (Throwable exception2)
				{
				}

				if (temp == null || temp.indexOf("system32") == -1)
				{
					File[] roots = File.listRoots();

					for (final File root : roots)
					{
						// Check standard location for Windows
						File temp2 = new File(root, "windows");
						if (temp2.exists())
						{
							windowsFolder = new File(temp2, "Fonts");
							break;
						}

						// Check for Windows NT
						temp2 = new File(root, "winnt");
						if (temp2.exists())
						{
							windowsFolder = new File(temp2, "Fonts");
							break;
						}
					}
				}
				else
				{
					// Find Windows folder by "path" settings.
					StringTokenizer tokenizer = new StringTokenizer(temp, File.pathSeparator);
					while (tokenizer.hasMoreTokens())
					{
						String aFolder = tokenizer.nextToken();
						if (aFolder.endsWith("system32"))
						{
							// For example, "C:\Windows\system32" gives "C:\Windows\Fonts". There
							// is no break, so the last matching entry wins.
							windowsFolder = new File(new File(aFolder).getParent(), "Fonts");
						}
					}
				}
			}
		}

		Properties defaultProperties = new Properties();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(defaultSettings);
			defaultProperties.load(fis);
			// When a fonts folder was found it is prepended to each file name. Otherwise the names
			// are used as written.
			loadFonts(defaultProperties, windowsFolder == null ? null : windowsFolder.getAbsolutePath());
		}
		catch (Exception exception)
		{
			log.error("Failed to load default fonts definition file '{}'", defaultSettings);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception exception)
				{

				}
			}
		}
	}

	/**
	 * Method is used to load a list of ttf fonts from the Properties list.
	 * @param props
	 *            the Properties object
	 * @param folder
	 *            the folder prepended to the font file names, or null
	 * @return the number of loaded items, if this value is zero - then data is not populated to "fonts" attribute.
	 */
	private int loadFonts(Properties props, String folder)
	{
		// Reads "font.N" for the name, "font.N.canBeDeleted" for the flag, and "font.N.0",
		// "font.N.1" and so on for files. For example, font.0=Arial with font.0.0=arial.ttf. Each
		// sequence stops at its first missing index.
		int i = 0;
		while (true)
		{
			String prefix = "font." + i;

			String fontName = props.getProperty(prefix);
			if (fontName == null)
			{
				break;
			}

			final int initialCount = 1;
			boolean canBeDeleted = Boolean.parseBoolean(props.getProperty(prefix + ".canBeDeleted"));
			int j = 0;
			// List of ttf font files.
			LinkedList<String> fontFiles = new LinkedList<String>();
			do
			{
				String fontFile = props.getProperty(prefix + "." + j);
				if (fontFile == null)
				{
					break;
				}
				if (folder == null)
				{
					fontFiles.addLast(fontFile);
				}
				else
				{
					fontFiles.addLast(folder + File.separator + fontFile);
				}
				j += initialCount;
			} while (true);
			NamedValues index = new NamedValues(fontName, fontFiles, canBeDeleted);
			// fonts must be in compareTo order. An existing match keeps its flag and only gets the
			// new files. A new font is inserted at the decoded insertion point.
			int position = Collections.binarySearch(fonts, index, NamedValues::compareByName);
			if (position >= 0)
			{
				fonts.get(position).setValues(fontFiles);
			}
			else
			{
				fonts.add((position * -1) - 1, index);
			}
			i += initialCount;
		}
		// This counts the font entries read, including ones that only replaced file lists.
		return i;
	}

	/**
	 * Fills parameters of PCL Settings to Properties object in the user format.
	 * @param props
	 *            to fill.
	 */
	void saveProperties(Properties props)
	{
		// Writes the same keys loadFonts reads. isLocked() is written as "canBeDeleted".
		props.setProperty("pclConvertionMethod", conversionMethod + "");
		int fontCount = 0;
		for (NamedValues i : fonts)
		{
			String prefix = "font." + fontCount;
			props.setProperty(prefix, i.getName());
			props.setProperty(prefix + ".canBeDeleted", String.valueOf(i.isLocked()));
			int j = 0;
			for (String e : i.getValues())
			{
				props.setProperty(prefix + "." + j, e);
				j++;
			}
			fontCount++;
		}
		props.setProperty("pcl_symbolSetID", symbolSetId);
		props.setProperty("skipEjectPageForPageOrientation", String.valueOf(skipEjectPage));
	}

	/**
	 * Ensures that the fonts are enough to perform the pdf conversion.
	 * @throws Exception
	 *             if a font has no files or a font file doesn't exist
	 */
	void validateFonts() throws Exception
	{
		// Only pdf conversion needs font files. It stops at the first font without files or with a
		// path that is missing or a directory.
		if (conversionMethod == METHOD_PDF)
		{
			if (fonts.size() == 0)
			{
				throw new Exception(Message.bundle.getString("TrueType_pcl_replacements_needed"));
			}
			for (NamedValues f : fonts)
			{
				LinkedList<String> rezones = f.getValues();
				if (rezones.size() == 0)
				{
					throw new Exception(MessageFormatter.formatMessage("TrueType_definitions_needed_for", f.getName()));
				}
				for (String fileName : rezones)
				{
					File file = new File(fileName);

					if (!file.exists() || file.isDirectory())
					{
						throw new Exception(
								MessageFormatter.formatMessage("TrueType_file_doesn't_exist",
										new String[] { file.getAbsolutePath(), f.getName() }));
					}
				}
			}
		}
	}
}
