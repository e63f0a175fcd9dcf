package com.zalrorel.message.converters.pcl.pdf;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A map of Unicode character values to glyph names, read from the Adobe Glyph List in the
 * adobeglyphlist.txt resource.
 * </p>
 * <p/>
 * <p>
 * Comment lines starting with '#' and entries whose code column holds more than one value are skipped.
 * </p>
 */
public class PDFGlyphList {

    /**
     * Keyed by the Unicode value, so a later line with the same code replaces the earlier name.
     */
    private static HashMap<Character, String> glyphNames = new HashMap();

    private static Logger logger = LoggerFactory.getLogger(PDFGlyphList.class);

    static {

        LineNumberReader in = null;

        try {

            in = new LineNumberReader(new InputStreamReader(PDFGlyphList.class.getResourceAsStream("adobeglyphlist.txt")));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                // Each non-comment line is split on ';': the first field is the glyph name, the
                // second its code in hexadecimal.
                StringTokenizer st = new StringTokenizer(line, ";");
                String name = st.nextToken();
                String c4 = st.nextToken();
                // A space in the code field means several codes; such entries get no mapping.
                if (c4.indexOf(' ') >= 0) {
                    continue;
                }
                // For example, "0041" gives 0x41. The cast keeps only the low 16 bits of the
                // parsed value.
                glyphNames.put(new Character((char) Integer.parseInt(c4, 16)), name);
            }
        } catch (Exception ex) {
            logger.error("Parsing adobeglyphlist.txt file", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Lookup the glyph name for a given character.
     *
     * @param c the character
     * @return the name, or null if the character is not in the list
     */
    public static String glyphName(char c) {
        return glyphNames.get(new Character(c));
    }
}
