package com.zalrorel.message.converters;

import com.v2.util.FileUtils;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.OutputOptions;
import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.naming.NameFileFilter;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.PostScriptUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Set;

public class TextFileConverter extends AbstractConverter {
	private final ConversionResult sink;
	private final Set<File> processedFiles;

	public TextFileConverter(final ConversionResult sink, Set<File> processedFiles, MainFrame config) {
		super(config);
		this.sink = sink;
		this.processedFiles = processedFiles;
	}

	@Override
	protected File[] findFiles(NameEntry nameEntry, File folder, boolean recurse) {
		// Nothing is scanned for an enabled entry.
		if (nameEntry.isGatewayRemoved()) {
			//nothing is scanned for an enabled entry
			return null;
		}
		NameFileFilter txtScanFilter = new NameFileFilter();
		if (nameEntry.isActive(getFormatName())) {
			String prefix = nameEntry.getIdentifier(getFormatName());
			txtScanFilter.setPrefix(prefix);
			String suffix = nameEntry.getSuffix(getFormatName());
			txtScanFilter.setSuffix(suffix);
			if (prefix.equals("") && suffix.equals("")) {
				//both prefix and suffix are blank. To exclude
				//possible clashes with internal files, tag as 
				//"excluded".
				txtScanFilter.setExcludePrefix("internal_" + nameEntry.getName() + "_");
				txtScanFilter.setExcludeSuffix(getTargetExtension() + "_internal");
			}
		} else {
			// Inactive format: only files carrying the internal prefix "internal_<name>_" and the
			// suffix ".txt_internal" are picked up.
			txtScanFilter.setPrefix("internal_" + nameEntry.getName() + "_");
			txtScanFilter.setSuffix(getInputSuffix() + "_internal");
		}
		return FileUtil.scanFolder(folder, recurse, txtScanFilter).files;
	}
	@Override
	protected String getFormatName() {
		return "TXT";
	}

	private String getInputSuffix() {
		return ".txt";
	}

	@Override
	protected String getTargetFormat() {
		return "PS";
	}

	@Override
	protected String getTargetExtension() {
		return ".ps";
	}
	
	@Override
	protected void applyNaming(NameEntry nameEntry, final ConvertOptions options) {
	//naming of the input files; internal names when the format is not active
		if (nameEntry.isActive(getFormatName())) {
			options.prefix = nameEntry.getIdentifier(getFormatName());
			options.suffix = nameEntry.getSuffix(getFormatName());
		} else {
			options.prefix = "internal_" + nameEntry.getName() + "_";
			options.suffix = getInputSuffix() + "_internal";
		}
	//naming of the output files
		if (nameEntry.isActive(getTargetFormat())) {
			options.fallbackPrefix = nameEntry.getIdentifier(getTargetFormat());
			options.fallbackSuffix = nameEntry.getSuffix(getTargetFormat());
		} else {
			options.fallbackPrefix = "internal_" + nameEntry.getName() + "_";
			options.fallbackSuffix = getTargetExtension() + "_internal";
		}
	}

	@Override
	protected void convertFile(File inputFile, final ConversionResult result, final ConvertOptions options) throws Exception {
		try {
			ArrayList<FilePair> filePairs = new ArrayList<FilePair>();

		//get the output settings of the profile.
			OutputOptions outputOptions = options.profile.outputOptions;
			byte[] raw = FileUtils.readBytes(inputFile);
			String separator = outputOptions.getInvoiceDelimiter();
			// An empty delimiter is replaced by a long string not expected in the text, so the
			// whole file stays one part.
			if (separator.equals("")) {
				separator = "This string can not be found on an invoice; it's a dummy string that should not appear anywhere else";
			}

			//replace every <xx> in the separator with the character of that code
			for (int i = 0; i < 256; i++) {
				String hexcode = "<" + Integer.toString(i / 16, 16) + Integer.toString(i % 16, 16) + ">";
				separator = separator.replaceAll(hexcode, "" + (char)i);
			}

			String text = null;

			//files known to the sink are read as UTF-8 without code page conversion.
			if (sink.hasFile(inputFile.getName())) {
				//this is a PCL file
				System.out.println("!!!!!!!!!!!!!!!is from pcl");
				text = new String(raw, "UTF-8");
			} else {
				if (outputOptions.isConvertEbcdic()) {
					// EBCDIC bytes are decoded and re-encoded with the platform default charset
					// before any OEM decoding, so that decoding sees the converted bytes.
					raw = new String(raw, "cp500").getBytes();
				}
				if (outputOptions.isConvertOem()) {
					if (outputOptions.getOemType() == 1) {
						text = CodePageDecoder.decodeCp437(raw);
					} else {
						text = CodePageDecoder.decodeCp850(raw);
					}
				} else {
					text = new String(raw);
				}
			}
			
	//convert line feeds in the separator to CRLF
			if (outputOptions.isConvertCR()) {
				separator = separator.replaceAll("\n", "\r\n");
			}
			
		//if we are using a custom encoding table, prep for encoding the text now.
			if (outputOptions.isUseCustomEncoding()) {
				// Row 0 holds regex patterns and row 1 their replacements, matched by index.
				String[][] customEncodings = outputOptions.getCustomEncodings();
				int count = customEncodings[0].length;
				for (int i = 0; i < count; i++) {
					String replacement = customEncodings[1][i];
					char[] replacementChars = replacement.toCharArray();
					char[] resultChars = new char[replacementChars.length];
					int it = 0;
					// "\n" and "\r" in a replacement become LF and CR. Any other "\x" keeps its
					// backslash, so escapes meant for replaceAll survive. resultChars never
					// overflows because the output is never longer than the input: "a\nb" (4
					// chars) becomes 3.
					for (int j = 0; j < replacementChars.length; j++) {
						resultChars[it] = replacementChars[j];
						if (replacementChars[j] == '\\') {
							j++;
							if (j < replacementChars.length) {
								if (replacementChars[j] == 'n') {
									resultChars[it] = '\n';
								} else if (replacementChars[j] == 'r') {
									resultChars[it] = '\r';
								} else {
									it++;//move along one step so that we maintain the '\' before the next char
									resultChars[it] = replacementChars[j];
								}
							}
						}
						it++;
					}
					replacement = new String(resultChars, 0, it);
					text = text.replaceAll(customEncodings[0][i], replacement);
				}
			}

			int start = 0;

	//log that the file is skipped because it has no content
			if (text.length() == 0) {
				config.log(MessageFormat.format(LocalizedMessages.getString("Skipping_file"), inputFile.getName()) + " (0 bytes)");
			}

	//This is what we're going to be using to reference the file pages.
			int prefixLength = options.prefix.length();
			int suffixLength = options.suffix.length();
			String origName = "";
			try {
				// The name is cut by the prefix and suffix lengths without checking them, e.g.
				// prefix "in_" and suffix ".txt" turn "in_abc.txt" into "abc".
				origName = inputFile.getName().substring(prefixLength, inputFile.getName().length() - suffixLength);
			} catch (IndexOutOfBoundsException e) {
				// A name shorter than prefix plus suffix gets a timestamp only when both fallbacks
				// are empty; otherwise origName stays "".
				if (options.fallbackPrefix.equals("") && options.fallbackSuffix.equals("")) {
					//the name does not fit the prefix and suffix; use a timestamp instead
					origName += System.currentTimeMillis();
				}
			}

			int count = 0;
			while (start < text.length()) {
			//cut the text at each separator; every part becomes its own PS file.
				int temp = start;
				int pos = separator.length();
				int idx;
				String currentInput = null;

				idx = text.indexOf(separator, temp);
				int nextStart;
				if (idx >= 0) {
					// Each part keeps its separator at its end.
					nextStart = idx + pos;
				} else {
					nextStart = text.length();
				}
				String inputSubstring = text.substring(temp, nextStart);
				if (inputSubstring.trim().length() > 0) {
				//only entering this if there will be printable text on the page; skipping the pages with nothing on them.
					TextPagePrinter tpp = new TextPagePrinter();
					tpp.setText(inputSubstring);
					// Mode 1 paginates by page delimiter, with a fixed "<0c>" for files known to
					// the sink; other modes paginate by line count.
					if (outputOptions.getPageDelimiterMode() == 1) {
						String sep = "";
						if (sink.hasFile(inputFile.getName())) {
							sep = "<0c>";
						} else {
							sep = outputOptions.getPageDelimiter();
							if ("".equals(sep)) {
								sep = "llaaaaalalasdfhasdfhaslkdfhaskjdhfkashdfkjashdfkhasdkfhaslkdfhalsdhflqepfuejh";
							}
						}
						tpp.setTextWithSeparator(sep, outputOptions.isPageEndsWithDelimiter(),
								outputOptions.getLayout(), outputOptions.isConvertCR());
					} else {
						tpp.setLinesPerPage(outputOptions.getPageDelimiterByLines(), outputOptions.getLayout());
					}
					// count also advances for skipped blank parts, so part numbers can have gaps:
					// "abc.0...", "abc.2...".
					currentInput = options.fallbackPrefix + origName + "." + count + options.fallbackSuffix;
					File temp_file = File.createTempFile("MSG", ".ps", FileUtil.getOrCreateTempDir(inputFile.getParentFile()));
					tpp.exportPostScript(temp_file);	//write the pages as PostScript to the temp file
				    // An empty PostScript file is deleted and neither moved nor recorded.
				    if (temp_file.length() > 0) {
						filePairs.add(new FilePair(temp_file, new File(inputFile.getParent(), currentInput)));
						// Orientation is applied to the temp file before it is moved to the
						// target.
						PostScriptUtil.applyOrientation(temp_file, outputOptions.getLayout());
						result.addFile(currentInput, inputFile.getName(), raw);
				    } else {
				    	temp_file.delete();
				    }
				}
				start = nextStart;
				count++;
			}
			
			if (!outputOptions.isKeepEmptyPages()) {
				// Outputs are moved only after the input is deleted. If deleting fails, the temp
				// outputs are dropped so no part is left both converted and pending. A failed
				// rename throws, leaving parts already moved in place.
				if (inputFile.delete()) {
					for (int i = 0, stop = filePairs.size(); i < stop; i++) {
						final FilePair filePair = filePairs.get(i);
						if (!filePair.source.renameTo(filePair.target)) {
							throw new IOException("Can not move file from temp folder.");
						}
					}
				} else {
					//if we cannot delete the source file, then delete the target files,
					int stop = filePairs.size();
					for (int i = 0; i < stop; i++) {
						final FilePair filePair = filePairs.get(i);
						final File temp = filePair.source;
						temp.delete();
						result.removeFile(filePair.target.getName());
					}
					//and report that the source file could not be deleted.
					config.log(com.zalrorel.message.util.MessageResources.format("Could_not_delete", inputFile.getName()));
				}
			} else {
				//files known to the sink are deleted once converted
				if (sink.hasFile(inputFile.getName())) {
					boolean isDeleted = inputFile.delete();
					if (!isDeleted) {
	//if we cannot delete the source file, drop the new files and report it
						int stop = filePairs.size();
						for (int i = 0; i < stop; i++) {
							final FilePair filePair = filePairs.get(i);
							final File temp = filePair.source;
							temp.delete();
							result.removeFile(filePair.target.getName());
						}
						config.log(com.zalrorel.message.util.MessageResources.format("Could_not_delete", inputFile.getName()));
						return;
					}
				}
				for (int i = 0, stop = filePairs.size(); i < stop; i++) {
					final FilePair filePair = filePairs.get(i);
					if (!filePair.source.renameTo(filePair.target)) {
						throw new IOException("Can not move file from temp folder.");
					}
				}
	//remember the converted input file
				if (!sink.hasFile(inputFile.getName())) {
					processedFiles.add(inputFile);
				}
			}
		} catch (FileNotFoundException fnf) {
	//the input file is gone; skip it
		}
	}
}
