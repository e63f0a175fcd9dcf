package com.zalrorel.message.converters.pcl;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A TrueType font loaded from a file, together with its metrics.
 */
public class EmbeddedFont {
    private Font font;
    private TrueTypeMetrics info;
    private String path;

    byte[] data;

    /**
     * Constructs an embedded font.
     *
     * @param path the path to the font file
     */
    public EmbeddedFont(String path) {
        // Any failure (missing file, unreadable font) is rethrown unchecked, although the
        // constructor declares no exception.
        try {
            this.path = path;
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(path));
                // The file is read twice: once by AWT here and once more from the path by
                // TrueTypeMetrics.
                font = Font.createFont(Font.TRUETYPE_FONT, in);
                info = new TrueTypeMetrics(path);
            }
            finally {
                // Close failures are swallowed so they cannot replace an exception from the read.
                if (in != null) try { in.close(); } catch (Exception e) {}
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only deriveFont uses this constructor; the metrics object is shared, not rebuilt.
     */
    private EmbeddedFont(Font f, TrueTypeMetrics fi) {
        font = f;
        info = fi;
    }

    /**
     * Returns the AWT font object.
     *
     * @return the AWT font object
     */
    Font getFont() { return font; }

    /**
     * Returns the object with information about the font.
     *
     * @return the object with information about the font.
     */
    TrueTypeMetrics getInfo() { return info; }

    /**
     * Clones this font with the specified font attributes
     * @param fats the text attributes to apply
     * @return a clone of this font with the specified font attributes
     */
    EmbeddedFont deriveFont(Map<TextAttribute, Float> fats) {
        Font dF = font.deriveFont(fats);
        // The copy keeps the path so getData can still load bytes. Data is shared only if it was
        // already loaded at derive time.
        EmbeddedFont derived = new EmbeddedFont(dF, info);
        derived.path = path;
        derived.data = data;

        return derived;
    }

    @Override
    public int hashCode() {
        // Equal fonts have equal PostScript names, so this hash agrees with equals. A null font
        // hashes to 0.
        return (font == null ? 0 : font.getPSName().hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EmbeddedFont))
            return false;

        EmbeddedFont other = (EmbeddedFont) obj;
        // Size and other derived attributes are not compared, so fonts derived at different sizes
        // are equal.
        if (!font.getPSName().equals(other.font.getPSName()))
            return false;
        if (info.isItalic() != other.info.isItalic())
            return false;
        if (info.getWeightClass() != other.info.getWeightClass())
            return false;
        return true;
    }

    public byte[] getData() throws IOException {
        // The file bytes are read on first call and cached for later calls.
        if (data == null) {
            FileInputStream fin = null;
            try {
                File f = new File(path);
                fin = new FileInputStream(f);
                byte[] buf = new byte[(int) f.length()];
                new DataInputStream(fin).readFully(buf);
                data = buf;
            }
            finally {
                if (fin != null) try { fin.close(); } catch (Exception e) {}
            }
        }
        return data;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so the compiler allows the throw. It
        // never returns; the return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
