/*
 * Converts PCL to PostScript in two steps. PdfConverter parses the source into a temporary PDF.
 * The gateway's pdf2psCommand then runs on that PDF and writes the PostScript into the temp file
 * supplied by PclConverter.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.converters.pcl.PdfConverter;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.util.ProcessRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PushbackInputStream;
import java.util.Set;

public class PclToPdfConverter extends PclConverter
{
    public PclToPdfConverter(Set<File> keptFiles, MainFrame config) 
    {
        // The target is PostScript even though the class name says PDF; the PDF exists only as an
        // intermediate file.
        super(keptFiles, config, "PS", ".ps");
    }


    @Override 
    protected boolean convertTempFile(File file, File tempFile, GatewayConfig profile) 
    {
        int errCode = 0;
        PushbackInputStream in = null;
        File tempPdfFile = null;
        try {
            tempPdfFile = File.createTempFile("MSG", ".pdf", FileUtil.getOrCreateTempDir(file.getParentFile()));
            in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 10);
            // Both the input and the output settings come from the gateway's PDF settings.
            PdfConverter pdfConverter = new PdfConverter(profile.pdfSettings.getInputSettings(), profile.pdfSettings.getOutputSettings());
            pdfConverter.parse(in);
            pdfConverter.writePdf(tempPdfFile.getAbsolutePath());

            // The external command gets the PDF path first and the output path second.
            String[] command = {
                profile.pdf2psCommand,
                tempPdfFile.getAbsolutePath(),
                tempFile.getAbsolutePath()
            };
            errCode = ProcessRunner.run(command, config);
            // Any non-zero exit code is collapsed to 1, so only success versus failure is kept.
            errCode = (errCode != 0) ? 1 : 0;
        } catch(Exception e) {
            errCode = 1;
            e.printStackTrace();
            String failMessage = MessageResources.format("Could_not_convert_pcl", file.getName());
            config.logError(failMessage);
            Message.getInstance().logError(failMessage);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }

            // The intermediate PDF is deleted on both success and failure.
            if ((tempPdfFile != null) && !tempPdfFile.delete()) {
                System.err.println("Failed to delete enhanced pcl conversion pdf temporary file");
            }
        }

        // On failure the caller's temp file is deleted here, because PclConverter returns without
        // touching it.
        if (errCode != 0) {
            if (!tempFile.delete()) {
                System.err.println("Failed to delete pcl conversion temporary file");
            }
            return false;
        }

        return true;
    }
}
