/*
 * Supplies PclConverter's conversion hook for text output: convertToTarget streams the PCL file
 * through TextPrinterConverter into the target file. Any exception is logged and reported, the
 * target is deleted, and false is returned.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.converters.pcl.TextPrinterConverter;
import com.zalrorel.message.files.MessageFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts PCL to UTF-8 text, using the configured symbol set and eject page option.
 */
public class PclToTxtConverter extends PclConverter {
    private static Logger logger = LoggerFactory.getLogger(PclToTxtConverter.class);

    public PclToTxtConverter(final Set<File> convertedFiles, final MessageMainFrame owner) {
        super(convertedFiles, owner, "TXT", ".txt");
    }

    @Override
    protected boolean convertToTarget(final File inputPclFile, final File target, final AppConfig appconfig) {
        PushbackInputStream in = null;
        OutputStreamWriter out = null;
        try {
            in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(inputPclFile)), 10);
            // The writer always encodes as UTF-8, which matches how TxtToPsConverter decodes files
            // coming from a PCL conversion.
            out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(target)), "UTF-8");
            new TextPrinterConverter(appconfig.getPclSettings().getSymbolSetId(), appconfig.getPclSettings().isSkipEjectPage(), out).process(in);
            in.close();
            // Flush and close write out the buffered text before success is reported.
            out.flush();
            out.close();
        } catch (Exception t) {
            logger.error("Converting PCL file {} to TXT", inputPclFile, t);
            String errorMessage = MessageFormatter.formatMessage("Could_not_convert_pcl", new Object[] {
                    inputPclFile.getName() });
            reporter.logActivityError(errorMessage);
            Message.getInstance().reportError(errorMessage);
            // The writer is closed before the delete, so the target is no longer held open when it
            // is removed.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            final boolean deleted = target.delete();
            if (!deleted) {
                logger.error("Failed to delete pcl conversion temporary file '{}'", target);
            }
            return false;
        } finally {
            // The input is closed on every path; closing it again after the close in the try block
            // has no further effect.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }

        return true;
    }
}
