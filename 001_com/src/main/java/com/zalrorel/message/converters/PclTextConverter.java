/*
 * Converts a PCL file into UTF-8 plain text, registered as format "TXT" with extension ".txt". The
 * text layout uses the page width and height from the profile's PDF settings. convertTempFile
 * writes into the temporary file and returns true on success. On any failure it logs the error to
 * both the config and the message log, closes the output, deletes the temporary file and returns
 * false.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.converters.pcl.PclTextParser;
import com.zalrorel.message.util.MessageResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.util.Set;

public class PclTextConverter extends PclConverter {
    public PclTextConverter(Set<File> files, MainFrame main) {
        super(files, main, "TXT", ".txt");
    }
    
    @Override
    protected boolean convertTempFile(File file, File tempFile, GatewayConfig profile) {
        PushbackInputStream in = null;
        OutputStreamWriter out = null;
        try {
            in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 10);
            out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(tempFile)), "UTF-8");
            new PclTextParser(profile.pdfSettings.getPageWidth(), profile.pdfSettings.getPageHeight(), out).parse(in);
            in.close();
            // The text is flushed and closed before returning true, so the temporary file holds
            // all of it.
            out.flush();
            out.close();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            String msg = MessageResources.format("Could_not_convert_pcl", file.getName());
            config.logError(msg);
            Message.getInstance().logError(msg);
            // The output is closed before the delete so the file is no longer held open; some
            // platforms refuse to delete an open file.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception closeEx) {
                }
            }
            // A failed delete is only reported on stderr, and the method still returns false.
            if (!tempFile.delete()) {
                System.err.println("Failed to delete pcl conversion temporary file");
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) {
                }
            }
        }
        return false;
    }
}
