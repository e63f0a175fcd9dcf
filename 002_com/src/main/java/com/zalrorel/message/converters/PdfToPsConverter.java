package com.zalrorel.message.converters;

import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.files.ProcessRunner;
import com.a.d.BinaryFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/*
 * Batch Converter.
 */
public class PdfToPsConverter extends BaseConverter {

    public PdfToPsConverter(final MessageMainFrame owner) {
        super(owner);
    }

    @Override
    protected String getPrimaryType() {
        return "PDF";
    }

    @Override
    protected String getSecondaryType() {
        return "PS";
    }

    @Override
    protected String getInternalName() {
        return ".ps";
    }

    /*
     * converts a single PDF file and moves the result next to it
     */
    @Override
    protected void convertFile(final File f, final ConvertedFiles outputZip, final ConversionRequest request) throws IOException {
        try {
            // read in the entire source file
            final byte[] file_bytes = BinaryFiles.readBytes(f);

            // Strip off prefixes and suffixes
            String targetName = "";
            try {
                // Affixes are cut by length, as in the PCL converters. A name shorter than both
                // affixes yields an empty name, or a millisecond timestamp when both output
                // affixes are empty.
                targetName = f.getName().substring(request.inputPrefix.length(), f.getName().length() - request.inputSuffix.length());
            } catch (final IndexOutOfBoundsException e) {
                if (request.outputPrefix.equals("") && request.outputSuffix.equals("")) {
                    // deal with the file name-string destination iff no
                    // prefixes or suffixes
                    targetName += System.currentTimeMillis();
                }
            }
            // write the name with prefix+suffix
            targetName = request.outputPrefix + targetName + request.outputSuffix;
            // The result stays in a temp file until the source has been deleted.
            final File tmpFile = File.createTempFile("MSG", ".ps", FileUtils.getTempDir(f.getParentFile()));
            final TempFilePair tmpPair = new TempFilePair(tmpFile, new File(f.getParent(), targetName));

            // PDF conversion
            final int result = ProcessRunner.runProcess(new String[] { request.message.getPdfSettings().getPdf2psCommand(),
                    f.getAbsolutePath(), tmpFile.getAbsolutePath() }, reporter);
            // end of PDF conversion

            if (result != 0) {
                // On failure the temp file is removed, nothing is archived, and the source stays
                // in place.
                final String errorMessage = MessageFormatter.formatMessage("Could_not_convert_pdf", new Object[] { f.getName() });
                reporter.logActivityError(errorMessage);
                Message.getInstance().reportError(errorMessage);
                tmpFile.delete();
                return;
            }

            (outputZip).add(targetName, f.getName(), file_bytes);

            // Delete the souce file
            final boolean source_deleted = f.delete();
            if (source_deleted == false) { // deletion has failed
                // tell the user that we can not erase files
                // undo adding the new file to the zip
                tmpFile.delete();
                (outputZip).remove(tmpPair.targetFile.getName());
                reporter.logActivityError(MessageFormatter.formatMessage("Could_not_delete", new Object[] { f.getName() }));
            } else {
                // only if the deletion has been successful we move files from TEMP
                // to the final destination
                if (!tmpPair.tempFile.renameTo(tmpPair.targetFile)) {
                    // This is reached only after the source has already been deleted.
                    (outputZip).remove(tmpPair.targetFile.getName());
                    Files.write(f.toPath(), file_bytes);
                    tmpPair.tempFile.delete();
                    throw new IOException("Can not move file from temp folder.");
                }
            }
        } catch (final FileNotFoundException fnfe) {
            // This file no longer exists
        }
    }
}
