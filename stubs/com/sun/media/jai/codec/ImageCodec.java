// Small replacement for the JAI class ImageCodec, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import com.sun.media.jai.codecimpl.TIFFImageDecoder;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Creates TIFF decoders and encoders (TIFF is the only format; the name is not looked at). */
public abstract class ImageCodec {

    /** The decoder reads from the stream while pages are decoded, so close the stream after. */
    public static ImageDecoder createImageDecoder(String name, SeekableStream src, Object param) {
        return new TIFFImageDecoder(src.in);
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream out, TIFFEncodeParam param) {
        return image -> encode(out, image, param);
    }

    /** Writes the image, then every {image, param} page of the param's extra images, as one TIFF. */
    private static void encode(OutputStream out, RenderedImage first, TIFFEncodeParam param) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            writePage(writer, first, param);
            while (param.extraImages != null && param.extraImages.hasNext()) {
                Object[] page = (Object[]) param.extraImages.next();
                writePage(writer, (RenderedImage) page[0], (TIFFEncodeParam) page[1]);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    private static void writePage(ImageWriter writer, RenderedImage image, TIFFEncodeParam p) throws IOException {
        ImageWriteParam wp = writer.getDefaultWriteParam();
        if (p.compression == TIFFEncodeParam.COMPRESSION_GROUP4) {
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionType("CCITT T.6");
        }
        javax.imageio.plugins.tiff.TIFFDirectory dir = new javax.imageio.plugins.tiff.TIFFDirectory(
                new TIFFTagSet[] {BaselineTIFFTagSet.getInstance()}, null);
        if (p.writeTiled) {
            wp.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setTiling(p.tileWidth, p.tileHeight, 0, 0);
        } else if (p.tileHeight > 0) {
            dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP, TIFFField.TIFF_LONG, 1,
                    new long[] {p.tileHeight}).toImageIO());
        }
        // The writer recomputes the fields the image determines (size, compression, photometric).
        for (TIFFField f : p.extraFields) {
            dir.addTIFFField(f.toImageIO());
        }
        writer.writeToSequence(new IIOImage(image, null, dir.getAsMetadata()), wp);
    }
}
