/*
 * Wraps a TrueType font file as both an AWT Font and a TrueTypeFontReader for metrics, and lazily
 * loads the file's raw bytes. deriveFont makes resized copies that share the reader, path and byte
 * cache, while equals treats two instances as the same face when PostScript name, italic flag and
 * weight all match.
 */
package com.zalrorel.message.converters.pcl;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class FontFile {
    private Font font;
    private TrueTypeFontReader reader;
    private String path;
    
    byte[] cachedBytes;
    
    /**
     * Parses the file twice, once through AWT from the stream and once by path for metrics; the
     * stream is closed either way and close errors are ignored.
     */
    public FontFile(String path) throws Exception {
        this.path = path;
        
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            font = Font.createFont(Font.TRUETYPE_FONT, in);
            reader = new TrueTypeFontReader(path);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ikEx) {}
            }
        }
    }
    
    /**
     * Used only by deriveFont, which sets path and cache afterwards.
     */
    private FontFile(Font font, TrueTypeFontReader reader) {
        this.font = font;
        this.reader = reader;
    }
    
    Font getFont() {
        return this.font;
    }
    
    TrueTypeFontReader getMetrics() {
        return reader;
    }
    
    /**
     * The byte cache is copied by reference as it stands now, so a copy made before readBytes has
     * run reads the file again on its own.
     */
    FontFile deriveFont(Map<TextAttribute,Float> props) {
        Font newFont = this.font.deriveFont(props);
        FontFile ff = new FontFile(newFont, this.reader);
        ff.path = path;
        ff.cachedBytes = cachedBytes;
        return ff;
    }
    
    public boolean equals(Object o) {
        if (o instanceof FontFile) {
            FontFile ff = (FontFile) o;
            
            // Point size is not compared, so resized copies of one face are equal.
            if (!font.getPSName().equals(ff.font.getPSName())) {
                return false;
            } else if (reader.isItalic() != ff.reader.isItalic()) {
                return false;
            } else if (reader.getWeight() != ff.reader.getWeight()) {
                return false;
            }

            return true;
            
        } else {
            return false;
        }
    }
    
    /**
     * Reads the whole file once and returns the same array on later calls; the buffer size is the
     * file length cast to int.
     */
    public byte[] readBytes() throws Exception {
        if (cachedBytes == null) {
            FileInputStream byteIn = null;
            try {
                File fo = new File(path);
                byteIn = new FileInputStream(fo);
                byte[] buf = new byte[(int)fo.length()];
                new DataInputStream(byteIn).readFully(buf);
                cachedBytes = buf;
            } finally {
                if (byteIn != null) {
                    try { byteIn.close(); } catch (Exception e) {}
                }
            }
        }
        
        return cachedBytes;
    }
}
