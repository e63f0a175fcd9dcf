/*
 * Converts one HTML file to PostScript and decides what happens to the original. The file's bytes
 * are reformatted line by line, rendered into a temp file through the shared HtmlPrinter, oriented
 * by PsUtils, then recorded in ConvertedFiles. Unless only a preview is configured, the original
 * is deleted and the temp file is moved to the target name. In preview mode the original stays and
 * is added to processedFiles.
 */
package com.zalrorel.message.converters;

import com.a.d.BinaryFiles;
import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.files.PsUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlConverter extends BaseConverter {

	private final Set<File> processedFiles;

	private static Logger logger = LoggerFactory
			.getLogger(HtmlConverter.class);

	public HtmlConverter(Set<File> processedFiles, MessageMainFrame reporter) {
		super(reporter);
		this.processedFiles = processedFiles;
	}

	@Override
	protected String getPrimaryType() {
		return "HTML";
	}

	@Override
	protected String getSecondaryType() {
		return "PS";
	}

	@Override
	protected String getInternalName() {
		return ".ps";
	}

	@Override
	@SneakyThrows
	protected void convertFile(File file, ConvertedFiles convertedFiles,
			ConversionRequest convReq) {
		try {
			byte[] content = BinaryFiles.readBytes(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(content)));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(baos);
			String line = null;
			// add an empty line after each line ending with an opening tag
			while ((line = reader.readLine()) != null) {
				writer.println(line);
				if (line.endsWith(">")) {
					// Scans back from just before the final '>' to the nearest '<'. For "<p>", '<'
					// is at 0 and the next char is 'p', so a blank line follows; for "</p>" none
					// does; for "a>" no '<' is found, so none does.
					for (int i = line.length() - 2; i >= 0; i--) {
						if (line.charAt(i) == '<') {
							if (line.charAt(i + 1) != '/') {
								writer.println();
							}
							break;
						}
					}
				}
			}
			writer.flush();
			writer.close();
			reader.close();
			byte[] baosByte = baos.toByteArray();
			String outputPrefix;
			try {
				// Cuts inputPrefix and inputSuffix off by length only: "in_report.htm" with "in_"
				// and ".htm" gives "report". A name too short for them throws, and the fallback
				// adds the current millis only when both output affixes are empty, so the name is
				// never empty.
				outputPrefix = file.getName().substring(convReq.inputPrefix.length(),
						file.getName().length() - convReq.inputSuffix.length());
			} catch (IndexOutOfBoundsException e) {
				outputPrefix = "";
				if (convReq.outputPrefix.equals("")
						&& convReq.outputSuffix.equals("")) {
					outputPrefix += System.currentTimeMillis();
				}
			}
			String outputFileName = convReq.outputPrefix + outputPrefix
					+ convReq.outputSuffix;
			// The temp file goes in FileUtils' temp dir, but the target stays in the input file's
			// own directory.
			File tempFile = File.createTempFile("MSG", ".ps",
					FileUtils.getTempDir(file.getParentFile()));
			TempFilePair tempFilePair = new TempFilePair(tempFile, new File(
					file.getParent(), outputFileName));
			try {
				HtmlPrinter.getInstance().printHtml(baosByte, tempFile,
						convReq.message.getHtmlSettings());
				PsUtils.applyOrientation(tempFile, convReq.message.getHtmlSettings());
			} catch (Exception e) {
				logger.error("Converting html file {}", file, e);
				String message = MessageFormatter.formatMessage(
						"Could_not_convert_html", file.getName());
				reporter.logActivityError(message);
				Message.getInstance().reportError(message);
				tempFile.delete();
				return;
			}
			// Recorded before any move, so a failed move can take the entry back out.
			convertedFiles.add(outputFileName, file.getName(), content);
			if (!convReq.message.getHtmlSettings().getOnlyPreview()) {
				// The original is deleted first. If the rename then fails, its bytes are written
				// back from content before the exception.
				if (file.delete()) {
					if (!tempFilePair.tempFile
							.renameTo(tempFilePair.targetFile)) {
						convertedFiles.remove(tempFilePair.targetFile.getName());
						Files.write(file.toPath(), content);
						tempFilePair.tempFile.delete();
						throw new IOException(
								"Can not move file from temp folder.");
					}
				} else {
					// A failed delete only logs an error and does not throw, so the loop over
					// other files can go on.
					tempFilePair.tempFile.delete();
					convertedFiles.remove(tempFilePair.targetFile.getName());
					reporter.logActivityError(MessageFormatter.formatMessage(
							"Could_not_delete", file.getName()));
				}
			} else {
				if (!tempFilePair.tempFile.renameTo(tempFilePair.targetFile)) {
					throw new IOException(
							"Can not move file from temp folder.");
				}
				// Reached only after a successful rename.
				processedFiles.add(file);
			}
		} catch (FileNotFoundException e) {
			// a file that cannot be found is skipped
		}

	}

}
