/*
 * Turns an attachment into an ImageSequence of TIFF pages; the attachment can be given as bytes,
 * an image, a File or a path. create picks the wrapper from the argument's runtime type. PDF paths
 * first go through convertPdfToTiff, which runs external tools (an optional pdf2ps step, then
 * Ghostscript) into temporary files and returns the resulting TIFF. I/O failures leave both
 * methods as undeclared throws through sneakyThrow.
 */
package com.zalrorel.message.files;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.zalrorel.message.Message;
import com.zalrorel.message.PdfSettings;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.image.SingleImage;
import com.zalrorel.viperclients.common.image.TiffFileImages;
import com.zalrorel.viperclients.common.image.TiffStreamImages;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Converting various objects to TIFF representation
 */
public class TiffPieceFactory {

  private static Logger logger = LoggerFactory.getLogger(TiffPieceFactory.class);


  public static ImageSequence create(Object piece) {
    try {
      if (piece instanceof byte[]) {
        return new TiffStreamImages(new ByteArraySeekableStream((byte[]) piece));
      }
      if (piece instanceof RenderedImage) {
        return new SingleImage((RenderedImage)piece);
      }
      // A File is turned into its absolute path so that the String branch below handles it.
      if (piece instanceof File) {
        piece = ((File)piece).getAbsolutePath();
      }
      if (piece instanceof String) {
        String piecePath = (String)piece;
        // The extension test ignores case, so "scan.PDF" also matches. PDF paths return here
        // before the TIFF test.
        if (piecePath.toLowerCase().endsWith(".pdf")) {
          return new TiffFileImages(convertPdfToTiff(piecePath));
        }
        if (piecePath.toLowerCase().endsWith("") || piecePath.toLowerCase().endsWith(".tiff")) {
          return new TiffStreamImages(new FileSeekableStream(piecePath));
        }
      }
      // Reached for null, for unsupported types and for paths that neither extension test accepts;
      // the catch below rethrows the error unchecked.
      throw new IOException("Invalid parameter in TiffPieceFactory create method(not an image or file convertable to tiff)");
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
  }

  /**
   * The intermediate PostScript file is always deleted. The TIFF temp file is deleted only when
   * Ghostscript fails, and otherwise the caller gets it.
   */
  private static File convertPdfToTiff(String piecePath) {
    PdfSettings pdfSettings = Message.getInstance().getSettings().getPdfSettings();

    File f2 = null;
    File tiffPath = null;
    try {
      // When this setting is on, the configured command first renders the PDF to PostScript, and
      // Ghostscript then reads that file instead of the PDF.
      if (pdfSettings.isConvertPdfAttachments()) {
        f2 = File.createTempFile("MSG_pdf2ps_attach", "");
        String cmd = pdfSettings.getPdf2psCommand();
        String[] m_pdf2ps = { cmd, piecePath, f2.getAbsolutePath()};
        int rc = ProcessRunner.runProcess(m_pdf2ps, null); // pdf2ps
        if (rc != 0) {
          throw new IOException("Error generating ps from pdf attachment. Return code " + rc);
        }
        piecePath = f2.getAbsolutePath();
      }

      tiffPath = File.createTempFile("MSG_tiff_attach", "");
      // -dBATCH and -dNOPAUSE make Ghostscript run without user interaction. tiffg4 produces Group
      // 4 fax-compressed TIFF pages on A4 paper, written to the temp file.
      String[] m_pdf2tiff = { Message.ghostscriptPath, "", "-dBATCH",
          "-dMaxBitmap=300000000", "-dNOPAUSE", "-dSAFER", "-sDEVICE=tiffg4", "",
          "-sPAPERSIZE=a4", "-sOutputFile=" + tiffPath.getAbsolutePath(), piecePath, "", "quit"}; // ps2tiff
      logger.info("Invoking ghostscript to gen tiff from pdf attach : {}", piecePath);
      int rc = ProcessRunner.runProcess(m_pdf2tiff, null); // ps2tiff
      if (rc != 0) {
        // On a nonzero exit, the partial TIFF is removed before the error is raised.
        tiffPath.delete();
        throw new IOException("Error generating tiff. Ghostscript return code " + rc);
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    } finally {
      if (f2 != null) {
        f2.delete();
      }
    }
    return tiffPath;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
