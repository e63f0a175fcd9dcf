package com.zalrorel.message.files;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.zalrorel.viperclients.common.image.TiffStreamImages;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiffPaperComposerTest {

  @TempDir
  Path dir;

  @Test
  void joinsGroup4PagesThatSplitBackWithTheirInk() throws Exception {
    File second = dir.resolve("attachment.tif").toFile();
    Files.write(second.toPath(), group4(new int[] {50, 60}));

    byte[] joined = TiffPaperComposer.combineTiffPages(group4(new int[] {10, 20}, new int[] {30, 40}), List.of(second));

    int[][] marks = {{10, 20}, {30, 40}, {50, 60}};
    try (TiffStreamImages pages = new TiffStreamImages(new ByteArraySeekableStream(joined))) {
      assertEquals(3, pages.getPageCount());
      int i = 0;
      for (RenderedImage page : pages) {
        assertEquals(-1, page.getColorModel().getRGB(0), "pixel 0 is white");
        assertArrayEquals(new long[] {300, 1}, ((TIFFDirectory) page.getProperty("tiff_directory")).getField(282).getAsRational(0));
        Raster r = page.getData();
        int[] m = marks[i++];
        assertEquals(0xff000000, page.getColorModel().getRGB(r.getDataElements(m[0], m[1], null)), "mark stays black");
        assertEquals(1, java.util.Arrays.stream(r.getSamples(0, 0, 120, 80, 0, (int[]) null)).sum(), "only the mark is inked");
      }
    }
    ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
    reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(joined)));
    assertEquals(4, javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(reader.getImageMetadata(2)).getTIFFField(259).getAsInt(0), "CCITT T.6");
  }

  /** A Group 4 TIFF of 120x80 white pages, each with one black pixel at the given point. */
  private static byte[] group4(int[]... marks) throws Exception {
    byte[] whiteBlack = {-1, 0};
    IndexColorModel cm = new IndexColorModel(1, 2, whiteBlack, whiteBlack, whiteBlack);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionType("CCITT T.6");
      writer.prepareWriteSequence(null);
      for (int[] m : marks) {
        BufferedImage page = new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_BINARY, cm);
        page.getRaster().setSample(m[0], m[1], 0, 1);
        writer.writeToSequence(new IIOImage(page, null, null), param);
      }
      writer.endWriteSequence();
    }
    return out.toByteArray();
  }
}
