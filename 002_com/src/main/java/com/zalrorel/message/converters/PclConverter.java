/*
 * Base for converters that turn a PCL file into another format through a subclass hook, then
 * stage, archive and place the result. convert registers the configured PCL fonts and then hands
 * off to the BaseConverter flow. convertFile reads the source into memory, builds the target name
 * from the request's input and output affixes, and has convertToTarget write into a temp file.
 * After a successful conversion the source bytes go into the archive under the target name. Then
 * either the source is deleted and the temp file renamed beside it, or, in preview mode, the
 * source stays and is recorded in the shared convertedFiles set.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.ArchiveRequest;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.converters.pcl.FontCache;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PclConverter extends BaseConverter {
    /**
     * Reported as the secondary type, e.g. "PS" or "TXT".
     */
    protected String formatName;
    /**
     * Reported as the internal name, e.g. ".ps".
     */
    protected String extension;
    /**
     * Shared set that receives each source converted in preview mode, where the source is kept
     * rather than deleted.
     */
    private final Set<File> convertedFiles;

    public PclConverter(final Set<File> convertedFiles, final MessageMainFrame owner, final String formatName, final String extension) {
        super(owner);
        this.convertedFiles = convertedFiles;
        this.formatName = formatName;
        this.extension = extension;
    }

    @Override
    public ConvertedFiles convert(final AppConfig message, final ArchiveRequest archiveRequest) throws IOException {
        // Fonts are registered on every convert call, before any file of the batch is processed by
        // the base flow.
        FontCache.registerFonts(message.getPclSettings().fonts);
        return super.convert(message, archiveRequest);
    }

    @Override
    protected String getPrimaryType() {
        return "PCL";
    }

    @Override
    protected String getSecondaryType() {
        return this.formatName;
    }

    @Override
    protected String getInternalName() {
        return this.extension;
    }

    /*
     * converts a single PCL file and moves the result next to it
     */
    @Override
    protected void convertFile(final File fileToConvert, final ConvertedFiles destinationArchive, final ConversionRequest request) throws IOException {
        try {
            final List<TempFilePair> tempFilePairs = new ArrayList<TempFilePair>();

            // Read in the entire source file.
            byte[] file_bytes = null;
            FileInputStream f_in = null;
            try {
                // The buffer size comes from the file length cast to int, so the whole file is
                // held in memory; these bytes later restore the source if the final move fails.
                file_bytes = new byte[(int) fileToConvert.length()];
                f_in = new FileInputStream(fileToConvert);
                f_in.readNBytes(file_bytes, 0, file_bytes.length);
            } finally {
                if (f_in != null) {
                    try {
                        f_in.close();
                    } catch (final Exception ex) {
                    }
                }
            }

            // strip off prefixes and suffixes
            String targetName = "";
            try {
                // Example: prefix "in_", suffix ".pcl", name "in_a.pcl" gives "a". A name shorter
                // than prefix plus suffix throws, leaving "" or, with no output affixes, a
                // millisecond timestamp as the name.
                targetName = fileToConvert.getName().substring(request.inputPrefix.length(), fileToConvert.getName().length()
                        - request.inputSuffix.length());
            } catch (final IndexOutOfBoundsException e) {
                if (request.outputPrefix.equals("") && request.outputSuffix.equals("")) {
                    // deal with the file name-string destination iff no
                    // prefixes or suffixes
                    targetName += System.currentTimeMillis();
                }
            }
            // write the name with prefix+suffix
            targetName = request.outputPrefix + targetName + request.outputSuffix;

            // The result is staged in a temp file first, so nothing appears beside the source
            // until the source's deletion has succeeded.
            final File tmpFile = File.createTempFile("MSG", ".convFromPCL", FileUtils.getTempDir(fileToConvert.getParentFile()));
            // Only one pair is ever added here; the list keeps the undo loops below in the same
            // shape as in other converters.
            tempFilePairs.add(new TempFilePair(tmpFile, new File(fileToConvert.getParent(), targetName)));

            // call the child class specific PCL conversion
            final boolean succeeded = convertToTarget(fileToConvert, tmpFile, request.message);
            // end of PCL conversion

            // stop if the conversion failed
            if (!succeeded) {
                // Nothing is archived and the source stays; the shown subclasses have already
                // logged the error and deleted tmpFile.
                return;
            }

            // The archive entry is added before the source is deleted, so each failure path below
            // has to remove it again.
            destinationArchive.add(targetName, fileToConvert.getName(), file_bytes);

            // delete the source file
            if (!request.message.getPclSettings().onlyPreview) {
                final boolean source_deleted = fileToConvert.delete();
                if (source_deleted == false) { // deletion has failed
                    // Deletion failed: the staged output is discarded and its archive entry
                    // removed, so the source remains for a later attempt.
                    int size = tempFilePairs.size();
                    for (int i = 0; i < size; i++) {
                        final TempFilePair pair = tempFilePairs.get(i);
                        pair.tempFile.delete();
                        destinationArchive.remove(pair.targetFile.getName());
                    }
                    reporter.logActivityError(MessageFormatter.formatMessage("Could_not_delete", fileToConvert.getName()));
                } else {
                    // only if the deletion has been successful we move files from TEMP
                    // to the final destination
                    int size = tempFilePairs.size();
                    for (int i = 0; i < size; i++) {
                        final TempFilePair pair = tempFilePairs.get(i);
                        // The source is already gone here, so a failed rename restores it from the
                        // bytes read earlier before throwing.
                        if (!pair.tempFile.renameTo(pair.targetFile)) {
                            destinationArchive.remove(pair.targetFile.getName());
                            Files.write(fileToConvert.toPath(), file_bytes);
                            pair.tempFile.delete();
                            throw new IOException("Can not move file from temp folder.");
                        }
                    }
                }
            } else {
                int size = tempFilePairs.size();
                for (int i = 0; i < size; i++) {
                    final TempFilePair pair = tempFilePairs.get(i);
                    // Preview keeps the source; a failed rename throws and leaves the archive
                    // entry in place.
                    if (!pair.tempFile.renameTo(pair.targetFile)) {
                        throw new IOException("Can not move file from temp folder.");
                    }
                }
                convertedFiles.add(fileToConvert);
            }

        } catch (final FileNotFoundException fnfe) {
            // This file no longer exists
        }
    }

    /**
     * Contract: write the converted form of fileToConvert into tmpFile and return true on success,
     * or false after handling the error.
     */
    protected abstract boolean convertToTarget(File fileToConvert, File tmpFile, AppConfig message);
}
