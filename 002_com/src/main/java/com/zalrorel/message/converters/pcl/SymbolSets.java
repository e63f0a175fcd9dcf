package com.zalrorel.message.converters.pcl;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * The PCL symbol sets, keyed by their ID such as "8U" (Roman-8, the fallback set) or "0N"
 * (ISO 8859-1). A set is a table of 256 chars indexed by the byte code; each entry is the Unicode
 * character printed for that code, '\uffff' where the set defines none.
 */
public class SymbolSets {

    /** The IDs of the known sets, in the order offered for selection. */
    public static final String[] ids = { "0N", "0U", "2N", "8U", "9E", "10U", "12U", "17U", "19U" };

    /** The charset each set of ids decodes like; Roman-8 is ASCII with its own upper half. */
    private static final String[] CHARSETS = { "ISO-8859-1", "US-ASCII", "ISO-8859-2", "US-ASCII", "windows-1250",
            "IBM437", "IBM850", "IBM852", "windows-1252" };

    private static final String FALLBACK = "8U";

    /** Roman-8 codes 0xA0 to 0xFF. */
    private static final String ROMAN8_UPPER = "\u00a0\u00c0\u00c2\u00c8\u00ca\u00cb\u00ce\u00cf\u00b4\u02cb\u02c6\u00a8\u02dc\u00d9\u00db\u20a4"
            + "\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2"
            + "\u00e2\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fc"
            + "\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4"
            + "\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u0160\u0161\u00da\u0178\u00ff"
            + "\u00de\u00fe\u00b7\u00b5\u00b6\u00be\u2014\u00bc\u00bd\u00aa\u00ba\u00ab\u25a0\u00bb\u00b1\uffff";

    private static final HashMap<String, char[]> sets = new HashMap<>();

    static {
        byte[] codes = new byte[256];
        for (int i = 0; i < codes.length; i++)
            codes[i] = (byte) i;
        for (int i = 0; i < ids.length; i++) {
            char[] chars = new String(codes, Charset.forName(CHARSETS[i])).toCharArray();
            if (ids[i].equals(FALLBACK))
                ROMAN8_UPPER.getChars(0, ROMAN8_UPPER.length(), chars, 0xA0);
            for (int c = 0; c < chars.length; c++) {
                if (chars[c] == '\ufffd')
                    chars[c] = '\uffff';
            }
            sets.put(ids[i], chars);
        }
    }

    /**
     * The table of the set with this ID, or null if the set is not known.
     */
    public static char[] find(String id) {
        return sets.get(id);
    }

    public static char[] getChars(String id) {
        return find(id);
    }

    /**
     * The table of the set with this value as a font header holds it: the number times 32 plus
     * the letter's code minus 64 (8U = 277). Null if the set is not known.
     */
    public static char[] getChars(Integer value) {
        return find(value / 32 + "" + (char) (value % 32 + 64));
    }

    /**
     * The table of a set as a symbol set command selects it, number and letter ("8U", "08U");
     * null if the set is not known.
     */
    public static char[] lookup(String id) {
        int last = id.length() - 1;
        try {
            return getChars(Integer.parseInt(id.substring(0, last)) * 32 + id.charAt(last) - 64);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The table of the configured default set, Roman-8 if that set is not known.
     */
    public static char[] forFont(String id) {
        char[] chars = find(id);
        return chars != null ? chars : find(FALLBACK);
    }
}
