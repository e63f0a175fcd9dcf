/*
 * Converts a PDF file to PostScript by running the external command named in the profile. The
 * original PDF bytes are attached under a derived target name, and the PDF is then replaced on
 * disk by the PostScript file with that name. The format is "PDF", the target format "PS" and the
 * extension ".ps".
 */
package com.zalrorel.message.converters;

import com.v2.util.FileUtils;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.util.ProcessRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfConverter extends AbstractConverter {
    public PdfConverter(MainFrame main) {
        super(main);
    }
    
    @Override
    protected String getFormatName() {
        return "PDF";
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
    protected void convertFile(File file, ConversionResult attachments, ConvertOptions options) throws Exception {
        FilePair pair;
        try {
            // The bytes are read before conversion because the PDF is deleted later and the
            // attachment still needs its content.
            byte[] data = FileUtils.readBytes(file);
            String baseName = "";
            try {
                // For example, with prefix "INV_" and suffix ".pdf", "INV_123.pdf" gives "123",
                // and fallbacks "" and ".ps" give "123.ps". A name shorter than prefix plus suffix
                // throws here; baseName then stays empty unless both fallbacks are empty, in which
                // case the current time in milliseconds keeps the name from being empty.
                baseName = file.getName().substring(options.prefix.length(), file.getName().length() - options.suffix.length());
            }
            catch (IndexOutOfBoundsException ex) {
                if (options.fallbackPrefix.equals("") && options.fallbackSuffix.equals("")) {
                    baseName += System.currentTimeMillis();
                }
            }
            String targetName = options.fallbackPrefix + baseName + options.fallbackSuffix;
            // The PostScript output goes to a temporary directory derived from the PDF's folder
            // and is later renamed into that folder.
            File psTemp = File.createTempFile("MSG", ".ps", FileUtil.getOrCreateTempDir(file.getParentFile()));
            pair = new FilePair(psTemp, new File(file.getParent(), targetName));
            // A non-zero exit code is logged and the temporary file removed. Nothing is attached,
            // and the PDF stays in place.
            if (ProcessRunner.runAndWait(new String[] { options.profile.pdf2psCommand, file.getAbsolutePath(), psTemp.getAbsolutePath() }, config) != 0) {
                String msg = MessageResources.format("Could_not_convert_pdf", file.getName());
                config.logError(msg);
                Message.getInstance().logError(msg);
                psTemp.delete();
                return;
            }
            // The attachment is recorded before the PDF is deleted. If the delete fails, the
            // attachment is removed again and the PostScript output discarded.
            attachments.addFile(targetName, file.getName(), data);
            if (file.delete()) {
                if (!pair.source.renameTo(pair.target)) {
                    // A failed rename after the PDF was deleted reaches the caller as an
                    // IOException.
                    throw new IOException("Can not move file from temp folder.");
                }
            }
            else {
                pair.source.delete();
                attachments.removeFile(pair.target.getName());
                config.logError(MessageResources.format("Could_not_delete", file.getName()));
            }
        }
        catch (FileNotFoundException ex) {
        }
    }
}
