/*
 * Converts PCL to PostScript in two stages. PclPdfConverter first renders the PCL into an
 * intermediate PDF temp file, using the configured symbol set and eject-page option. The
 * configured pdf2ps command then turns that PDF into the target file. On any failure the method
 * logs and reports the error, deletes the target, and returns false.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.converters.pcl.PclPdfConverter;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.files.ProcessRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PushbackInputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PclToPsConverter extends PclConverter {
    private static Logger logger = LoggerFactory.getLogger(PclToPsConverter.class);

    public PclToPsConverter(final Set<File> convertedFiles, final MessageMainFrame owner) {
        super(convertedFiles, owner, "PS", ".ps");
    }

    @Override
    protected boolean convertToTarget(final File fileToConvert, final File targetFile, final AppConfig appconfig) {
        boolean error = false;
        File temp = null;

        PushbackInputStream in = null;
        try {
            // The intermediate PDF sits in the same temp directory the caller uses, and the
            // finally block always deletes it.
            temp = File.createTempFile("MSG", ".pdf", FileUtils.getTempDir(fileToConvert.getParentFile()));
            in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(fileToConvert)), 10);

            // The symbol set and eject-page flag come from the PCL settings of the message being
            // processed.
            final PclPdfConverter conv = new PclPdfConverter(appconfig.getPclSettings().getSymbolSetId(),
                    appconfig.getPclSettings().isSkipEjectPage());
            conv.process(in);
            conv.writePdf(temp.getAbsolutePath());

            // The external command is called as command, input PDF, output path; any non-zero exit
            // code counts as failure.
            final int result = ProcessRunner.runProcess(new String[] { appconfig.getPdfSettings().getPdf2psCommand(),
                    temp.getAbsolutePath(), targetFile.getAbsolutePath() }, reporter);
            if (result != 0) {
                error = true;
            }
        } catch (final Exception e) {
            // Exceptions from either stage end up here and are reported twice: to the activity log
            // and through the Message singleton.
            logger.error("Converting PCL file {} to PS", fileToConvert, e);
            String errorMessage = MessageFormatter.formatMessage("Could_not_convert_pcl", new Object[] {
                    fileToConvert.getName() });
            reporter.logActivityError(errorMessage);
            Message.getInstance().reportError(errorMessage);
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            if (temp != null) {
                final boolean deleted = temp.delete();
                if (!deleted) {
                    logger.error("Failed to delete enhanced pcl conversion pdf temporary file '{}'", temp);
                }
            }
        }

        // The target is deleted on failure, so the caller never archives or moves a partial
        // output.
        if (error) {
            final boolean deleted = targetFile.delete();
            if (!deleted) {
                logger.error("Failed to delete pcl conversion temporary file '{}'", targetFile);
            }
            return false;
        }
        return true;
    }

}
