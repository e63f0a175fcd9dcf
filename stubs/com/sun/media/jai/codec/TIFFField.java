// Small replacement for the JAI class TIFFField, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;

/** A TIFF directory entry; data is byte[], char[] (SHORT), long[] (LONG) or long[][] (RATIONAL). */
public class TIFFField {
    public static final int TIFF_BYTE = 1;
    public static final int TIFF_SHORT = 3;
    public static final int TIFF_LONG = 4;
    public static final int TIFF_RATIONAL = 5;

    private final int tag;
    private final int type;
    private final int count;
    private final Object data;

    public TIFFField(int tag, int type, int count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
    }

    /** Value i of a RATIONAL field as {numerator, denominator}. */
    public long[] getAsRational(int i) {
        return ((long[][]) data)[i];
    }

    /** The same entry for the javax.imageio writer, under the baseline tag when it takes this type. */
    javax.imageio.plugins.tiff.TIFFField toImageIO() {
        TIFFTag t = BaselineTIFFTagSet.getInstance().getTag(tag);
        if (t == null || !t.isDataTypeOK(type)) {
            t = new TIFFTag("Tag" + tag, tag, 1 << type);
        }
        return new javax.imageio.plugins.tiff.TIFFField(t, type, count, data);
    }
}
