/*
 * Turns an input into an ImageSequence. A byte array is read as an in-memory TIFF, a RenderedImage
 * becomes a single image, and a File is reduced to its path. A path ending in .pdf is rendered to
 * a temporary TIFF by Ghostscript, while .tif and .tiff paths are opened directly. Any other input
 * raises IOException.
 */
package com.zalrorel.message.util;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.zalrorel.message.Message;
import com.zalrorel.message.PdfSettings;
import com.zalrorel.message.files.ProcessRunner;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.image.SingleImage;
import com.zalrorel.viperclients.common.image.TiffFileImages;
import com.zalrorel.viperclients.common.image.TiffStreamImages;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

public class TiffPieceFactory {

    public static ImageSequence create(Object input) throws IOException {
        if (input instanceof byte[]) {
            return new TiffStreamImages(new ByteArraySeekableStream((byte[])input));
        }else if (input instanceof RenderedImage) {
            return new SingleImage((RenderedImage)input);
        }else if (input instanceof File){
            // Falls through to the path checks below.
            input = ((File)input).getAbsolutePath();
        }
        
        if (input instanceof String){
            String str = (String)input;
            // Extension checks ignore case, so SCAN.PDF and page.TIFF are both accepted.
            if (str.toLowerCase().endsWith(".pdf")){
                return new TiffFileImages(convertPdfToTiff(str));
            }else if (str.toLowerCase().endsWith(".tif") || str.toLowerCase().endsWith(".tiff")){
                return new TiffStreamImages(new FileSeekableStream(str));
            }
        }
        
        throw new IOException("Invalid parameter in TiffPieceFactory create method(not an image or file convertable to tiff)");
    }

    /**
     * Returns a new temporary TIFF that the caller owns; the path argument is reused to hold
     * whichever file Ghostscript reads.
     */
    private static File convertPdfToTiff(String tiffAttachmentPath) throws IOException{

        PdfSettings conf = Message.getInstance().getSettings().getPdfSettings();
        
        File pdfFile =null;
        File psFile = null;
        File tiffFile;
        int ret;
        try {
            // With PDF conversion enabled, the configured pdf2ps command first writes a temporary
            // .ps file, which is deleted in the finally block whether or not a later step fails.
            if (conf.isConvertPdfAttachments()) {
                psFile = File.createTempFile("MSG_pdf2ps_attach", ".ps");
                // runProcess reports failures to start as RuntimeException, not IOException.
                ret = ProcessRunner.runProcess(
                        new String[]{conf.getPdf2psCommand(), tiffAttachmentPath, psFile.getAbsolutePath()}, null);
                if (ret != 0) {
                    throw new IOException("Error generating ps from pdf attachment. Return code " + ret);
                }
                tiffAttachmentPath = psFile.getAbsolutePath();
            }

            tiffFile = File.createTempFile("MSG_tiff_attach", ".tif");
            // Ghostscript renders the pages as Group 4 fax TIFF at 300 dpi on A4 paper.
            String gsCmdLine[] = new String[]{
                Message.ghostscriptPath,
                "-q", 
                "-dBATCH",
                "-dMaxBitmap=300000000",
                "-dNOPAUSE",
                "-dSAFER",
                "-sDEVICE=tiffg4",
                "-r300x300",
                "-sPAPERSIZE=a4",
                "-sOutputFile="+tiffFile.getAbsolutePath(),
                tiffAttachmentPath,
                "-c",
                "quit"};
            System.err.println("Invoking ghostscript to gen tiff from pdf attach. :" + tiffAttachmentPath);
            ret = ProcessRunner.runProcess(gsCmdLine, null);
            // A failed render deletes the TIFF file before throwing.
            if (ret != 0) {
                tiffFile.delete();
                throw new IOException("Error generating tiff. Ghostscript return code "+ret );
            }
        } finally {
            if (psFile!=null){
                psFile.delete();
            }
        }
        
        return tiffFile;
        
    }
}
