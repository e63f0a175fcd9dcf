/*
 * Converts text files into PostScript. Each file is split into invoices at a configurable
 * delimiter, and each non-blank invoice is printed to its own .ps file through TextPrinter.
 * findFiles and configureOutput choose the same input affixes, so convertFile strips exactly what
 * the filter matched; for an inactive type the internal_<name>_ naming is used instead. Files
 * whose names pclDetector contains are treated as output of a PCL conversion: they are decoded as
 * UTF-8, split into pages at "<0c>", and deleted even in preview mode. Each output is staged in a
 * temp file and added to the archive, and is moved beside the source only after the source has
 * been handled.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.PrintSettings;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.filter.DocumentFilter;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.files.PsUtils;
import com.a.d.BinaryFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxtToPsConverter extends BaseConverter {
    /**
     * Looked up by file name to decide UTF-8 decoding, the "<0c>" page split and deletion in
     * preview mode.
     */
    private final ConvertedFiles pclDetector;
    /**
     * Receives each source converted in preview mode, except files produced by a PCL conversion,
     * which are deleted instead.
     */
    private final Set<File> convertedFiles;
    private static Logger logger = LoggerFactory.getLogger(TxtToPsConverter.class);

    public TxtToPsConverter(final ConvertedFiles pclDetector, final Set<File> convertedFiles, final MessageMainFrame owner) {
        super(owner);
        this.pclDetector = pclDetector;
        this.convertedFiles = convertedFiles;
    }

    @Override
    protected File[] findFiles(final ConversionOptions options, final File parent, final boolean deep) {
        // Returns null, not an empty array, for the options of a removed gateway.
        if (options.isGatewayRemoved()) {
            return null;
        }
        final DocumentFilter filter = new DocumentFilter();

        // Active TXT: the user's affixes select the inputs. Example: with gateway name "gw1" and
        // both affixes empty, names starting "internal_gw1_" or ending ".ps_internal" are
        // excluded.
        if (options.isActive(getPrimaryType())) {
            final String startsWith = options.getPrefix(getPrimaryType());
            filter.setPrefix(startsWith);

            final String endsWith = options.getSuffix(getPrimaryType());
            filter.setSuffix(endsWith);

            if (startsWith.equals("") && endsWith.equals("")) {
                filter.setExcludePrefix("internal_" + options.getName() + "_");
                filter.setExcludeSuffix(getInternalName() + "_internal");
            }
        } else {
            // Inactive TXT: only this gateway's intermediates match, e.g.
            // "internal_gw1_report.txt_internal".
            filter.setPrefix("internal_" + options.getName() + "_");
            filter.setSuffix(getTextExtension() + "_internal");
        }

        return FileUtils.collectDocuments(parent, deep, filter).files;
    }

    @Override
    protected String getPrimaryType() {
        return "TXT";
    }

    private String getTextExtension() {
        return ".txt";
    }

    /*
     * Always PS.
     */
    @Override
    protected String getSecondaryType() {
        return "PS";
    }

    @Override
    protected String getInternalName() {
        return ".ps";
    }

    @Override
    protected void configureOutput(final ConversionOptions options, final ConversionRequest request) {
        // Must mirror findFiles, since convertFile strips exactly these lengths from each file
        // name.
        if (options.isActive(getPrimaryType())) {
            request.inputPrefix = options.getPrefix(getPrimaryType());
            request.inputSuffix = options.getSuffix(getPrimaryType());
        } else {
            request.inputPrefix = "internal_" + options.getName() + "_";
            request.inputSuffix = getTextExtension() + "_internal";
        }
        if (options.isActive(getSecondaryType())) {
            // if the user actually specified prefixes/suffixes
            request.outputPrefix = options.getPrefix(getSecondaryType());
            request.outputSuffix = options.getSuffix(getSecondaryType());
        } else {
            // Example: with PS inactive, "internal_gw1_report.txt_internal" gives outputs such as
            // "internal_gw1_report.0.ps_internal".
            request.outputPrefix = "internal_" + options.getName() + "_";
            request.outputSuffix = getInternalName() + "_internal";
        }
    }

    @Override
    protected void convertFile(final File fi, final ConvertedFiles outputZip, final ConversionRequest request) throws IOException {
        try {
            final List<TempFilePair> tempFilePairs = new ArrayList<TempFilePair>();

            // read the print settings
            final PrintSettings ps = request.message.getPrintSettings();

            // Read in the entire source file.
            byte[] file_bytes = BinaryFiles.readBytes(fi);
            // Keeps the bytes as read, since file_bytes may be replaced by the EBCDIC re-encoding;
            // these are the bytes written back when the source is restored.
            final byte[] source_bytes = file_bytes;

            // This is the invoice delimiter. The text is divided into invoices at
            // the
            // delimiter.
            String delim = ps.getInvoiceDelimiter();
            // An empty delimiter is replaced by a literal meant never to occur, so the whole file
            // becomes one invoice.
            if (delim.equals("")) {
                delim = "This string can not be found on an invoice; it's a dummy string that should not appear anywhere else";
            }

            // replace <xx> hex codes by the character they stand for
            for (int i = 0; i < 256; i++) {
                // Each code 0 to 255 is tried in lowercase two-digit hex, e.g. i = 12 turns "<0c>"
                // into the character with code 12.
                delim = delim.replace("<" + Integer.toString(i / 16, 16) + Integer.toString(i % 16, 16) + ">", "" + (char) i);
            }

            String file = null;
            // Files produced by a PCL conversion are decoded as UTF-8 and skip the EBCDIC and OEM
            // options.
            if (pclDetector.contains(fi.getName())) {
                logger.trace("File '{}' is resulted from a PCL conversion", fi.getName());
                // TODO: find out if this encoding is correct
                file = new String(file_bytes, "UTF-8");
            } else {
                // The bytes are decoded as cp500 and re-encoded in the platform default charset,
                // so the later decoding sees platform-default bytes.
                if (ps.getConvertEbcdic()) {
                    // EBCDIC support.
                    file_bytes = new String(file_bytes, "cp500").getBytes();
                }
                // CP 437 or CP 850
                if (ps.getConvertOem()) {
                    // OEM type 1 selects CP437; any other value selects CP850.
                    if (ps.getOemType() == 1) {
                        file = CodePageTables.decodeCp437(file_bytes);
                    } else {
                        file = CodePageTables.decodeCp850(file_bytes);
                    }

                } else {
                    // platform default encoding
                    file = new String(file_bytes);
                }
            }

            // use CRLF line breaks in the delimiter
            if (ps.getConvertCR()) {
                // This runs after the hex decoding, so a "<0a>" in the delimiter also becomes a
                // CRLF.
                delim = delim.replaceAll("\n", "\r\n");
            }

            // string replacing
            if (ps.getUseCustomEncoding()) {
                // Row 0 holds regex patterns and row 1 their replacements, matched by index; row 1
                // needs at least as many entries as row 0.
                final String[][] s = ps.getCustomEncoding();
                for (int i = 0; i < s[0].length; i++) {
                    // Unescaping: "\n" and "\r" become a newline and a carriage return. Any other
                    // backslash pair is kept whole, so replaceAll then inserts the second
                    // character literally, e.g. "\$" yields "$".
                    final char[] chars = s[1][i].toCharArray();
                    final char[] newChars = new char[chars.length];
                    int j = 0;
                    for (int k = 0; k < chars.length; k++, j++) {
                        newChars[j] = chars[k];
                        if (chars[k] != '\\') {
                            continue;
                        }

                        if (++k < chars.length) {
                            if (chars[k] == 'n') {
                                newChars[j] = '\n';
                            } else if (chars[k] == 'r') {
                                newChars[j] = '\r';
                            } else {
                                newChars[++j] = chars[k];
                            }
                        }
                    }
                    // j counts the characters written, e.g. "a\nb" (four chars) gives three.
                    final String replacement = new String(newChars, 0, j);
                    file = file.replaceAll(s[0][i], replacement);
                }
            }

            // lastStart and start bound the current invoice, which ends just after its delimiter.
            int lastStart = 0, start = 0;
            // Report a completely empty input file
            if (file.length() == 0) {
                reporter.logActivityError(MessageFormat.format(messages.getString("Skipping_file"),
                        new Object[] { fi.getName() }) + " (0 bytes)");
            }

            // Go through delimiters to get pages
            int page_index = 0;
            // Strip off prefixes and suffixes
            String targetName = "";

            // Same stripping as in the other converters: a name shorter than its affixes leaves ""
            // or a timestamp.
            try {
                targetName = fi.getName().substring(request.inputPrefix.length(), fi.getName().length()
                        - request.inputSuffix.length());
            } catch (final IndexOutOfBoundsException e) {
                if (request.outputPrefix.equals("") && request.outputSuffix.equals("")) {
                    // deal with the file name-string destination iff no
                    // prefixes or suffixes
                    targetName += System.currentTimeMillis();
                }
            }
            // Example: "A--B" with delimiter "--" gives "A--" as index 0 and "B" as index 1, then
            // one empty pass. An empty file never enters the loop, so no output is produced, yet
            // the source is still deleted outside preview.
            while (lastStart < file.length()) {
                lastStart = start;
                start = file.indexOf(delim, lastStart);
                if (start < 0) {
                    start = file.length();
                }
                else {
                    start += delim.length();
                }
                final String data = file.substring(lastStart, start);
                // Blank invoices produce no file, but page_index still counts them, so output
                // numbers can have gaps.
                if (data.trim().length() > 0) {
                    final TextPrinter p = new TextPrinter();
                    p.setContent(data);

                    // Set up the print settings
                    if (ps.getPageDelimiterMode() == 1) {
                        // Mode 1 splits pages at a delimiter string; any other mode splits by a
                        // line count.
                        String splitDelimiter = ""; // by default, no page delimiter is used
                        if (pclDetector.contains(fi.getName())) {
                            splitDelimiter = "<0c>";
                        } else {
                            splitDelimiter = ps.getPageDelimiter();
                            // if the delimiter is empty, use a long string
                            // that never occurs in the text
                            if ("".equals(splitDelimiter)) {
                                splitDelimiter = "llaaaaalalasdfhasdfhaslkdfhaskjdhfkashdfkjashdfkhasdkfhaslkdfhalsdhflqepfuejh";
                            }
                        }

                        p.setText(splitDelimiter, ps.getPageEndsWithDelim(), ps.getLayout(), ps.getConvertCR());
                    } else {
                        p.configureLayout(ps.getPageDelimiterByLines(), ps.getLayout());
                    }

                    // Example: outputPrefix "out_", targetName "report", index 2 and suffix ".ps"
                    // give "out_report.2.ps".
                    final String targetFileName = request.outputPrefix + targetName + "." + page_index + request.outputSuffix;
                    final File tmpFile = File.createTempFile("MSG", ".ps", FileUtils.getTempDir(fi.getParentFile()));
                    p.printToFile(tmpFile);
                    // An empty print result is dropped without adding a pair or an archive entry.
                    if (tmpFile.length() > 0) {
                        tempFilePairs.add(new TempFilePair(tmpFile, new File(fi.getParent(), targetFileName)));
                        PsUtils.applyOrientation(tmpFile, ps.getLayout());
                        // Every page adds an entry that records the current file_bytes under its
                        // own target name.
                        outputZip.add(targetFileName, fi.getName(), file_bytes);
                    } else {
                        tmpFile.delete();
                    }
                }
                page_index++;
            }

            if (!ps.getOnlyPreview()) {
                // Outputs are moved only after the source is deleted; a failed move restores the
                // source and undoes every page.
                if (fi.delete()) { // Deleting the original txt file
                    int size = tempFilePairs.size();
                    for (int i = 0; i < size; i++) {
                        final TempFilePair pair = tempFilePairs.get(i);
                        if (!pair.tempFile.renameTo(pair.targetFile)) {
                            Files.write(fi.toPath(), source_bytes);
                            // Results already moved go too, so the restored source is converted once.
                            for (int j = 0; j < size; j++) {
                                final TempFilePair undo = tempFilePairs.get(j);
                                (j < i ? undo.targetFile : undo.tempFile).delete();
                                outputZip.remove(undo.targetFile.getName());
                            }
                            throw new IOException("Can not move file from temp folder.");
                        }
                    }
                } else {
                    // If unsuccessful deleting
                    int size = tempFilePairs.size();
                    // Deletion failed: all staged pages and their archive entries are discarded,
                    // and the source stays.
                    for (int i = 0; i < size; i++) {
                        final TempFilePair pair = tempFilePairs.get(i);
                        pair.tempFile.delete();
                        outputZip.remove(pair.targetFile.getName());
                    }
                    reporter.logActivityError(MessageFormatter.formatMessage("Could_not_delete", new Object[] { fi.getName() }));
                }
            } else if (pclDetector.contains(fi.getName()) && !fi.delete()) {
                int size = tempFilePairs.size();
                for (int i = 0; i < size; i++) {
                    final TempFilePair pair = tempFilePairs.get(i);
                    pair.tempFile.delete();
                    outputZip.remove(pair.targetFile.getName());
                }
                reporter.logActivityError(MessageFormatter.formatMessage("Could_not_delete", new Object[] { fi.getName() }));
            } else {
                // Plain preview: the source stays, and pages are moved beside it; a failed move
                // throws without undoing earlier moves.
                int size = tempFilePairs.size();
                for (int i = 0; i < size; i++) {
                    final TempFilePair pair = tempFilePairs.get(i);
                    if (!pair.tempFile.renameTo(pair.targetFile)) {
                        throw new IOException("Can not move file from temp folder.");
                    }
                }

                // PCL-derived files are not recorded here, since they were deleted in the branch
                // above.
                if (!pclDetector.contains(fi.getName())) {
                    convertedFiles.add(fi);
                }
            }
        } catch (final FileNotFoundException fnfe) {
            // This file no longer exists
        }
    }
}
