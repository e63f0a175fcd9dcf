/*
 * Handles PostScript files: reads and rewrites their orientation comments, extracts their text
 * through Ghostscript and splits a folder's files into page ranges. detectOrientation scans the
 * start of a file for orientation hints and maps them to the PORTRAIT, LANDSCAPE or SEASCAPE
 * codes. splitPostScript calls extractText, which runs ps2ascii through ProcessRunner, cuts the
 * text into pages at form feeds and looks for a keyword on each page. PsPageSplitter writes each
 * page range to a new file, and the names are recorded in a SplitResult.
 */
package com.zalrorel.message.files;

import com.zalrorel.message.Message;
import com.zalrorel.message.PsSplitSettings;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.filter.DocumentFilter;
import com.zalrorel.viperclients.common.PageSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PsUtils
{
	/**
	 * Orientation codes returned by detectOrientation, which also uses -1 internally for a value
	 * not found yet.
	 */
	public static int PORTRAIT = 0;
	public static int LANDSCAPE = 1;
	public static int SEASCAPE = 2;

	private static Logger LOGGER = LoggerFactory.getLogger(PsUtils.class);
	
	/**
	 * Rewrites the DSC orientation comments in place when the page setup is not portrait. The
	 * %%Orientation: line is replaced whole and the rest of the file moved, so the length may change.
	 */
	public static void applyOrientation(File psFile, PageSetup pageSetup) throws IOException
	{
		// A portrait setup leaves the file untouched; any value other than PORTRAIT or LANDSCAPE
		// is written as seascape below.
		if (!pageSetup.getOrientation().equals("PORTRAIT"))
		{
			String line;
			RandomAccessFile raf = new RandomAccessFile(psFile, "rw");
			try
			{
			// pos holds the start of the line just read, because after readLine the file pointer
			// is already past that line.
			long pos = 0;
			do
			{
				line = raf.readLine();
				if (line == null)
				{
					// Without a %%ViewingOrientation: line the method returns with the file
					// unchanged; the finally block still closes it.
					return;
				}
				if (line.startsWith("%%ViewingOrientation: "))
				{
					break;
				}
				pos = raf.getFilePointer();
			}
			while (true);
			// The new 30-character line is written over the old bytes without moving the rest of
			// the file.
			raf.seek(pos);
			if (pageSetup.getOrientation().equals("LANDSCAPE"))
			{
				raf.writeBytes("%%ViewingOrientation: 0 1 -1 0");
			}
			else
			{
				// seascape
				raf.writeBytes("%%ViewingOrientation: 0 -1 1 0");
			}
			raf.seek(0);
			pos = 0;
			do
			{
				line = raf.readLine();
				if (line == null)
				{
					// Without an %%Orientation: line, only the viewing orientation has been
					// rewritten.
					return;
				}
				if (line.startsWith("%%Orientation: "))
				{
					break;
				}
				pos = raf.getFilePointer();
			}
			while (true);
			// Keep everything after the old line's text, including its terminator.
			byte[] rest = new byte[(int) (raf.length() - pos - line.length())];
			// line.length() serves as a byte count because RandomAccessFile.readLine turns each
			// byte into one character.
			raf.seek(pos + line.length());
			raf.readFully(rest);
			raf.seek(pos);
			// Both landscape and seascape setups get Landscape here.
			raf.writeBytes("%%Orientation: Landscape");
			raf.write(rest);
			// When the old line was longer, setLength cuts the stale bytes past the new end;
			// replacing "%%Orientation: Portrait" (23 characters) with this 24-character line
			// makes the file one byte longer and cuts nothing.
			raf.setLength(raf.getFilePointer());
			}
			finally
			{
				raf.close();
			}
		}
	}

	public static int detectOrientation(File file) throws IOException
	{
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// Only what one read call returns, at most 50000 bytes, is scanned; a shorter file
			// leaves the rest of the buffer as zero bytes.
			byte[] buf = new byte[50000];
			in.read(buf);
			return detectOrientation(buf);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// error closing stream
				}
			}
		}
	}
	
	/**
	 * Checks %%ViewingOrientation:, then %%Orientation:, then /mysetup [, then %%PageOrientation:,
	 * using only the first kind found; any exception while scanning yields PORTRAIT.
	 */
	public static int detectOrientation(byte[] first50k)
	{
		try
		{
			int result, end;
			int pos;
			String text;
			StringTokenizer st;
			result = PORTRAIT;
			final String viewingOrientationKW = "%%ViewingOrientation:";
			final String orientationKW = "%%Orientation: ";
			final String mysetupKW = "/mysetup [";
			// Bytes are decoded with the platform default charset.
			text = new String(first50k);
			pos = text.indexOf(viewingOrientationKW);
			if (pos >= 0)
			{
				pos += viewingOrientationKW.length(); // move pos to line start
				try
				{
					// The four numbers after the keyword form a matrix: "0 -1 1 0" gives SEASCAPE,
					// "0 1 -1 0" gives LANDSCAPE, any other such as "1 0 0 1" stays PORTRAIT, and
					// fewer than four integers also gives PORTRAIT.
					st = new StringTokenizer(text.substring(pos).trim(), " \n");
					int a = Integer.parseInt(st.nextToken().trim());
					int b = Integer.parseInt(st.nextToken().trim());
					int c = Integer.parseInt(st.nextToken().trim());
					int d = Integer.parseInt(st.nextToken().trim());
					String orientation = null;
					if (a == 0 && b == -1 && c == 1 && d == 0)
					{
						result = SEASCAPE;
					}
					else
					{
						if (a == 0 && b == 1 && c == -1 && d == 0)
						{
							result = LANDSCAPE;
						}
					}
				}
				catch (Exception e)
				{
					// invalid format
					result = PORTRAIT;
				}
			}
			else
			{
				pos = text.indexOf(orientationKW);
				if (pos >= 0)
				{
					String orientation = null;
					// -1 marks that no known value was found yet, so a line such as
					// "%%Orientation: (atend)" is skipped and the next %%Orientation: line is
					// tried; if none matches, the result falls back to PORTRAIT.
					result = -1;
					do
					{
						pos += orientationKW.length(); // move pos to line start
						// The value ends at the next newline; with no newline after it, substring
						// throws and the outer catch returns PORTRAIT.
						orientation = new StringTokenizer(text.substring(pos,
								text.indexOf("\n", pos)).trim()).nextToken()
								.trim();
						if (orientation.equals("Portrait"))
						{
							result = PORTRAIT;
						}
						else if (orientation.equals("Landscape"))
						{
							result = LANDSCAPE;
						}
						else if (orientation.equals("Seascape"))
						{
							result = SEASCAPE;
						}
						if (result == -1)
						{
							pos = text.indexOf(orientationKW, pos);
						}
					}
					while (pos > 0 && pos < first50k.length && result == -1);
					if (result == -1)
					{
						result = PORTRAIT;
					}
				}
				else
				{
					text = new String(first50k);
					pos = text.indexOf(mysetupKW);
					if (pos >= 0)
					{
						pos += mysetupKW.length(); // move pos to line start
						st = new StringTokenizer(text.substring(pos).trim(), " \n");
						// A nonzero first element means portrait; otherwise the sign of the second
						// decides, so "[ 0 1 ..." gives LANDSCAPE and "[ 0 -1 ..." gives SEASCAPE.
						if (Double.parseDouble(st.nextToken().trim()) != 0.0)
						{
							result = PORTRAIT;
						}
						else
						{
							result = Double.parseDouble(st.nextToken().trim()) > 0.0 ? LANDSCAPE
									: SEASCAPE;
						}

					}
					else
					{
						// Last fallback; a missing keyword or an unrecognized value leaves
						// PORTRAIT.
						final String pageOrientationKW = "%%PageOrientation: ";
						pos = text.indexOf(pageOrientationKW);
						if (pos >= 0)
						{
							pos += pageOrientationKW.length(); // move pos to line start
							end = text.indexOf("\n", pos);
							String orientation = new StringTokenizer(text
									.substring(pos, end).trim()).nextToken()
									.trim();
							if (orientation.equals("Portrait"))
							{
								result = PORTRAIT;
							}
							else if (orientation.equals("Landscape"))
							{
								result = LANDSCAPE;
							}
							else if (orientation.equals("Seascape"))
							{
								result = SEASCAPE;
							}
						}
					}
				}
			}
			
			return result;
		}
		catch (Exception e)
		{
			return PORTRAIT;
		}
	}

	// splits the postscript files of a folder into multiple files at the pages holding the given keyword
	public static SplitResult splitPostScript(SortedMap<String,ConversionOptions> conversionOptions,
			String psInputFolder, PsSplitSettings.SplitPosition splitPos, String psPageStart, String psPageEnd, boolean headless)
	{
		LOGGER.trace("splitPos : {}", splitPos.name());
		LOGGER.trace("psPageStart : {}", psPageStart);
		LOGGER.trace("psPageEnd : {}", psPageEnd);

		String suffix = ".tempsplit"; // used to signal splits to not be re-split

		SplitResult splitResult = new SplitResult();
		File dir = new File(psInputFolder);
		// One filter is reused and reconfigured for every options entry.
		DocumentFilter f = new DocumentFilter();
		for (ConversionOptions options : conversionOptions.values())
		{
			if (options.isGatewayRemoved())
			{
				continue; // skip the options of a removed gateway
			}

			String outExt;
			String pattern = "";
			// With PS output active, files are matched by the PS prefix and suffix; otherwise by
			// "internal_<name>_" and ".ps_internal", and the split files keep the matched suffix
			// as their extension.
			if (options.isActive("PS"))
			{
				f.setPrefix(options.getPrefix("PS"));
				pattern = options.getSuffix("PS");
				f.setSuffix(pattern);
				outExt = pattern;
			}
			else
			{
				String internalFilename = "internal_" + options.getName() + "_";
				f.setPrefix(internalFilename);
				pattern = ".ps_internal";
				f.setSuffix(pattern);
				outExt = pattern;
			}

			// listFiles gives null when the folder is missing or cannot be listed, which is
			// handled like an empty folder.
			File[] files = dir.listFiles(f);
			if (files == null || files.length == 0)
			{
				continue;
			}
			for (File inputFile : files)
			{
				// Files that an earlier run of this method wrote carry the marker before their
				// extension and are not split again.
				if (inputFile.getName().endsWith(suffix + outExt))
				{
					continue;
				}
				try
				{
					if (FileUtils.skipLockedFile(inputFile, Message.getInstance().frame))
					{
						continue;
					}

					String text = extractText(inputFile);

					// split the text at the "end of page" characters
					int index = 0;
					int pageEnd;
					ArrayList<String> pages = new ArrayList<String>();
					// Pages are the pieces before each form feed, so "A\fB\fC" gives the pages "A"
					// and "B"; text after the last form feed is not a page.
					while ((pageEnd = text.indexOf(String.valueOf('\f'), index)) >= 0)
					{
						pages.add(text.substring(index, pageEnd));
						index = pageEnd + 1;
					}

					PsPageSplitter pageSplitter = new PsPageSplitter(inputFile);
					int start = 0; // first page in new doc
					int end = 0; // last page in new doc
					LOGGER.trace("Number of pages: {}", pages.size());
					for (int idx = 0; idx < pages.size(); idx++)
					{
						LOGGER.trace("Page {}", idx);
						String page = pages.get(idx);
						// With five pages and the start keyword on pages 0 and 3, page 0 writes
						// nothing because idx is 0, page 3 writes pages 0-2 as
						// "in.ps.0-2.tempsplit.ps" when the suffix is ".ps", and pages 3-4 are
						// written after the loop.
						if (splitPos == PsSplitSettings.SplitPosition.START && psPageStart.length() > 0)
						{
							// split at start
							LOGGER.trace("Page start keywd at pos: {}", page.indexOf(psPageStart));
							if (page.indexOf(psPageStart) >= 0)
							{
								if (idx > 0)
								{
									// ending the previous document
									end = idx - 1;
									File splitFile = new File(inputFile.getParent(), inputFile.getName() + "." + start + "-" + end
											+ suffix + outExt);
									pageSplitter.writePageRange(start, end, splitFile);
									splitResult.addSourceName(splitFile.getName(), inputFile.getName());

									LOGGER.info("Pages extracted from {} to {}", start, end);
								}
								// starting a new document
								start = idx;
							}
						}
						else if (idx < pages.size() - 1 && splitPos == PsSplitSettings.SplitPosition.END && psPageEnd.length() > 0)
						{
							// split at end
							LOGGER.trace("Page end keywd at pos: {}", page.indexOf(psPageEnd));
							if (page.indexOf(psPageEnd) >= 0)
							{
								// ending the previous document
								end = idx;
								File splitFile = new File(inputFile.getParent(), inputFile.getName() + "." + start + "-" + end + suffix
										+ outExt);
								pageSplitter.writePageRange(start, end, splitFile);
								splitResult.addSourceName(splitFile.getName(), inputFile.getName());

								LOGGER.info("Pages extracted from {} to {}", start, end);

								// starting a new document
								start = idx + 1;
							}
						}
					}
					if (pages.size() > 0)
					{
						if (start < pages.size())
						{
							// start stays 0 when no keyword caused a split, so no file is written
							// and the input is not recorded; otherwise the last range is written
							// and the input file joins the result's list.
							if (start > 0)
							{
								// split the rest of the file after the split point
								end = pages.size() - 1;
								File splitFile = new File(inputFile.getParent(), inputFile.getName() + "." + start + "-" + end + suffix
										+ outExt);
								pageSplitter.writePageRange(start, end, splitFile);
								splitResult.addSourceName(splitFile.getName(), inputFile.getName());

								splitResult.addFile(inputFile);
							}
						}
						else
						{
							splitResult.addFile(inputFile);
						}
					}
				}
				catch (Exception e)
				{
					// In headless mode the error is neither shown in the frame nor logged; in both
					// modes the exception propagates and ends the whole split.
					if (!headless)
					{
						Message.getInstance().frame.logActivityError(MessageFormatter.formatMessage("Error_spliting_ps_aborting_", inputFile.getName()));

						LOGGER.error("Error when spliting ps file: {}. Aborting...", inputFile.getName(), e);
					}
					throw e;
				}
			}
		}
		return splitResult;
	}

	private static String runPs2Ascii(File inputFile, String bind) {
		try
		{
			// grab the text from the file
			String[] ps2AsciiOpt = {
			Message.ghostscriptPath,
			"-q",
			"-dNODISPLAY",
			"-dSAFER",
			bind,
			"-dWRITESYSTEMDICT",
			"-dSIMPLE",
			new File(Message.getInputFolder(), "set_version.ps").getAbsolutePath(),
			"ps2ascii.ps",
			inputFile.getAbsolutePath(),
			"-c",
			"quit"};

			LOGGER.debug("Invoking ps2ascii");

			// startProcess drains standard error; standard output is read here to end of stream
			// before waitFor, so the child does not stall on a full pipe.
			Process process = ProcessRunner.startProcess(ps2AsciiOpt, Message.bundle.getString("Exception_running"), Message.getInstance().frame);
			InputStream in = process.getInputStream();

			byte[] buf = new byte[10 * 1000];
			StringBuilder sb = new StringBuilder();
			int read;

			while ((read = in.read(buf)) > 0)
			{
				sb.append(new String(buf, 0, read));
			}

			in.close();
			int rc = process.waitFor();
			// A nonzero exit code becomes an exception even when text was read.
			if (rc != 0)
			{
				Exception e = new Exception("Error extracting text from ps file: " + inputFile.getName()
						+ ".Process returned code " + rc);
				throw e;
			}

			return sb.toString();
		}
		catch (Throwable t)
		{
			// The original throwable, checked or not, is rethrown without wrapping; the return
			// type only lets this be written as a throw statement.
			throw sneakyThrow(t);
		}
	}

	public static String extractText(File inputFile)
	{
		try
		{
			// Ghostscript first runs with -dDELAYBIND; any exception from that run, including
			// checked ones rethrown unwrapped, triggers a second run with -dNOBIND, whose failure
			// reaches the caller.
			return runPs2Ascii(inputFile, "-dDELAYBIND");
		}
		catch (Exception e)
		{
			return runPs2Ascii(inputFile, "-dNOBIND");
		}
	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is erased at runtime, so the original object is thrown as it is.
		throw (T) t;
	}
}
