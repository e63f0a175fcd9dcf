// Small replacement for the JAI class JAI, written for this project on javax.imageio.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;

/**
 * The operations the program names, on one-band images at origin 0: "add" (two sources),
 * "transpose" (source, TransposeDescriptor turn) and "subsamplebinarytogray" (source, Float x and
 * y scales in (0, 1]).
 */
public final class JAI {

    public static RenderedImage create(String operation, ParameterBlock pb) {
        return create(operation, pb, null);
    }

    public static RenderedImage create(String operation, ParameterBlock pb, RenderingHints hints) {
        switch (operation) {
        case "add":
            return add(pb.getRenderedSource(0), pb.getRenderedSource(1));
        case "transpose":
            return transpose(pb.getRenderedSource(0), (Integer) pb.getObjectParameter(0));
        case "subsamplebinarytogray":
            return subsampleBinaryToGray(pb.getRenderedSource(0),
                    ((Number) pb.getObjectParameter(0)).floatValue(), ((Number) pb.getObjectParameter(1)).floatValue());
        default:
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    /**
     * The sum of two bilevel pages over the area both cover, as ink: a pixel is black where it is
     * black in either source. The result is 1-bit with pixel 0 white.
     */
    private static BufferedImage add(RenderedImage a, RenderedImage b) {
        int w = Math.min(a.getWidth(), b.getWidth());
        int h = Math.min(a.getHeight(), b.getHeight());
        byte[] whiteBlack = {-1, 0};
        BufferedImage sum = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, whiteBlack, whiteBlack, whiteBlack));
        Raster ra = raster(a);
        Raster rb = raster(b);
        boolean[] inkA = ink(a.getColorModel(), ra);
        boolean[] inkB = ink(b.getColorModel(), rb);
        int[] rowA = new int[w];
        int[] rowB = new int[w];
        for (int y = 0; y < h; y++) {
            ra.getSamples(0, y, w, 1, 0, rowA);
            rb.getSamples(0, y, w, 1, 0, rowB);
            for (int x = 0; x < w; x++) {
                rowA[x] = inkA[rowA[x]] || inkB[rowB[x]] ? 1 : 0;
            }
            sum.getRaster().setSamples(0, y, w, 1, 0, rowA);
        }
        return sum;
    }

    /** The image turned clockwise by 90 or 270 degrees, with the same colour model. */
    private static BufferedImage transpose(RenderedImage image, int degrees) {
        Raster src = raster(image);
        int w = image.getWidth();
        int h = image.getHeight();
        WritableRaster dst = src.createCompatibleWritableRaster(h, w);
        int[] row = new int[w];
        for (int band = 0; band < src.getNumBands(); band++) {
            for (int y = 0; y < h; y++) {
                src.getSamples(0, y, w, 1, band, row);
                if (degrees == 90) {
                    dst.setSamples(h - 1 - y, 0, 1, w, band, row);
                } else {
                    for (int i = 0, j = w - 1; i < j; i++, j--) {
                        int t = row[i];
                        row[i] = row[j];
                        row[j] = t;
                    }
                    dst.setSamples(y, 0, 1, w, band, row);
                }
            }
        }
        ColorModel cm = image.getColorModel();
        return new BufferedImage(cm, dst, cm.isAlphaPremultiplied(), null);
    }

    /** A grey image scaled by (sx, sy): each pixel shows the share of white in the area it covers. */
    private static BufferedImage subsampleBinaryToGray(RenderedImage image, float sx, float sy) {
        int w = image.getWidth();
        int h = image.getHeight();
        int dw = Math.max(1, (int) (w * sx));
        int dh = Math.max(1, (int) (h * sy));
        Raster src = raster(image);
        boolean[] ink = ink(image.getColorModel(), src);
        int[] column = new int[w];
        int[] perColumn = new int[dw];
        for (int x = 0; x < w; x++) {
            column[x] = Math.min(dw - 1, (int) (x * sx));
            perColumn[column[x]]++;
        }
        BufferedImage gray = new BufferedImage(dw, dh, BufferedImage.TYPE_BYTE_GRAY);
        int[] row = new int[w];
        int[] white = new int[dw];
        int rows = 0;
        for (int y = 0; y < h; y++) {
            src.getSamples(0, y, w, 1, 0, row);
            for (int x = 0; x < w; x++) {
                if (!ink[row[x]]) {
                    white[column[x]]++;
                }
            }
            rows++;
            int dy = Math.min(dh - 1, (int) (y * sy));
            if (y == h - 1 || Math.min(dh - 1, (int) ((y + 1) * sy)) != dy) {
                for (int x = 0; x < dw; x++) {
                    gray.getRaster().setSample(x, dy, 0, 255 * white[x] / (rows * perColumn[x]));
                }
                Arrays.fill(white, 0);
                rows = 0;
            }
        }
        return gray;
    }

    /** For each sample value of a one-band image: whether its colour is dark. */
    private static boolean[] ink(ColorModel cm, Raster raster) {
        boolean[] ink = new boolean[1 << raster.getSampleModel().getSampleSize(0)];
        for (int s = 0; s < ink.length; s++) {
            int rgb = cm.getRGB(s);
            ink[s] = (rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114 < 128000;
        }
        return ink;
    }

    private static Raster raster(RenderedImage image) {
        while (image instanceof PlanarImage) {
            image = ((PlanarImage) image).image;
        }
        return image instanceof BufferedImage ? ((BufferedImage) image).getRaster() : image.getData();
    }
}
