/*
 * Base for converters whose source files are PCL. It registers fonts from the gateway's PDF
 * settings before the common scan and conversion run. For each file it reads the bytes, derives
 * the output name and leaves the conversion into a temp file to convertTempFile. It then either
 * deletes the source and moves the output into place, or keeps the source and records it in the
 * shared set.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.SenderConfig;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.converters.pcl.FontRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PclConverter extends AbstractConverter
{
    private final Set<File> keptFiles;
    /**
     * Target format and extension come from the subclass constructor and feed the naming and
     * exclusion rules of the base class.
     */
    protected String targetFormat;
    protected String targetExtension;

    public PclConverter(Set<File> keptFiles, MainFrame config, String targetFormat, String targetExtension) {
        super(config);
        this.keptFiles = keptFiles;
        this.targetFormat = targetFormat;
        this.targetExtension = targetExtension;
    }

    
    @Override
    public ConversionResult convert(GatewayConfig config, SenderConfig senderConfig) throws Exception 
    {
        // Inside this method, config is the GatewayConfig parameter, which hides the inherited
        // MainFrame field of the same name.
        FontRegistry.registerFonts(config.pdfSettings.fontPath);
        return super.convert(config, senderConfig);
    }

    @Override
    protected String getFormatName() {
        return "PCL";
    }

    @Override
    protected String getTargetFormat() {
        return targetFormat;
    }

    @Override
    protected String getTargetExtension() {
        return targetExtension;
    }

    @Override
    protected void convertFile(File file, ConversionResult result, ConvertOptions options) throws Exception 
    {
        FileInputStream fis = null;
        try {
            List<FilePair> tempFilesPairs = new ArrayList<FilePair>();

            byte[] bytes = null;
            try {
                // The whole file is held in memory so that its contents can be stored with the
                // result.
                bytes = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                fis.read(bytes);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) { }
                }
            }

            // Same name derivation as the HTML converter: the source prefix and suffix are
            // stripped and the fallback parts added. A timestamp is used only when the name is too
            // short to strip and both fallback parts are empty.
            String cleanName = "";
            try {
                cleanName = file.getName().substring(options.prefix.length(), file.getName().length() - options.suffix.length());
            } catch (IndexOutOfBoundsException e) {
                if (options.fallbackPrefix.equals("") && options.fallbackSuffix.equals("")) {
                    cleanName += System.currentTimeMillis();
                }
            }
            String newName = options.fallbackPrefix + cleanName + options.fallbackSuffix;

            File tempFile = File.createTempFile("MSG", ".convFromPCL", FileUtil.getOrCreateTempDir(file.getParentFile()));
            // Only one pair is ever added here, but the moves and cleanups below loop over the
            // whole list.
            tempFilesPairs.add(new FilePair(tempFile, new File(file.getParent(), newName)));

            // On false nothing is recorded or moved; cleaning up tempFile is left to the subclass.
            if (!convertTempFile(file, tempFile, options.profile)) {
                return;
            }
            
            result.addFile(newName, file.getName(), bytes);
            
            // keepSource is read here from pdfSettings, not from psSettings as in the HTML
            // converter.
            if (!options.profile.pdfSettings.keepSource) {
                if (file.delete()) {
                    int fileCount = tempFilesPairs.size();
                    for (int j = 0; j < fileCount; j++) {
                        FilePair tempFilePair = tempFilesPairs.get(j);
                        if (!tempFilePair.source.renameTo(tempFilePair.target)) {
                            throw new IOException("Can not move file from temp folder.");
                        }
                    }
                }
                else {
                    // Deleting the source failed, so each temp output is dropped and its result
                    // entry removed, leaving the source untouched.
                    int fileCount = tempFilesPairs.size();
                    for (int j = 0; j < fileCount; j++) {
                        FilePair tempFilePair = tempFilesPairs.get(j);
                        tempFilePair.source.delete();
                        result.removeFile(tempFilePair.target.getName());
                    }
                    config.logError(MessageResources.format("Could_not_delete", file.getName()));
                }
            }
            else {
                int fileCount = tempFilesPairs.size();
                for (int j = 0; j < fileCount; j++) {
                    FilePair tempFilePair = tempFilesPairs.get(j);
                    if (!tempFilePair.source.renameTo(tempFilePair.target)) {
                        throw new IOException("Can not move file from temp folder.");
                    }
                }
                // stash this source file as we don't want to delete it
                keptFiles.add(file);
            }

        } catch (FileNotFoundException fnf) {
            // no-op - nothing to do file doesnt exist
        }
    }

    /**
     * Must write the converted output to tempFile and return true, or return false on failure.
     */
    protected abstract boolean convertTempFile(File file, File tempFile, GatewayConfig profile);
}
