/*
 * Reads a TrueType font file's table directory, then its head, OS/2, hhea and hmtx tables, keeping
 * the values needed for PDF font metrics. Everything is parsed in the constructor; the file is
 * closed afterwards, and on any failure it is closed and the original exception is rethrown
 * unchecked. The tables are read in a fixed order, because OS/2 parsing and the width table depend
 * on head and hhea values already loaded. The public getters convert font units to thousandths of
 * an em by dividing by the head table's unitsPerEm.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the metrics out of a TrueType font.
 */
public class TrueTypeMetrics {

    /**
     * Standard OS/2 usWeightClass values, comparable with the result of getWeightClass.
     */
    public final static short WEIGHT_100 = 100; // Thin
    public final static short WEIGHT_200 = 200; // Extra Light(Ultra Light)
    public final static short WEIGHT_300 = 300; // Light
    public final static short WEIGHT_400 = 400; // Normal(Regular)
    public final static short WEIGHT_500 = 500; // Medium
    public final static short WEIGHT_600 = 600; // Semi Bold(Demi Bold)
    public final static short WEIGHT_700 = 700; // Bold
    public final static short WEIGHT_800 = 800; // Extra Bold(Ultra Bold)
    public final static short WEIGHT_900 = 900; // Black(Heavy)

    /**
     * Maps each four-character table tag to {offset from file start, length in bytes}.
     */
    private final HashMap<String, int[]> tableDirectory = new HashMap<String, int[]>();

    private RandomAccessFile file;
    private HeadTable headTable;
    private Os2Table os2Table;
    private HheaTable hheaTable;
    private int[] glyphWidths;

    private static Logger log = LoggerFactory.getLogger(TrueTypeMetrics.class);

    public TrueTypeMetrics(String filename) {
        loadFile(filename);
    }

    private void loadFile(String filename) {
        try {
            file = new RandomAccessFile(filename, "r");
            // sfnt version
            file.skipBytes(4);
            int numTables = file.readUnsignedShort();
            // searchRange, entrySelector, rangeShift
            file.skipBytes(6);

            // Each directory record is 16 bytes: tag, checksum, offset and length, 4 bytes each.
            for (int i = 0; i < numTables; i++) {
                String name = readTag(4);
                // checksum
                file.skipBytes(4);
                int[] position = new int[2];
                position[0] = file.readInt();
                // Length
                position[1] = file.readInt();
                tableDirectory.put(name, position);
            }

            // Order matters: readOs2Table falls back on headTable.unitsPerEm, and readHmtxTable
            // needs hhea's numberOfHMetrics and head's unitsPerEm.
            readHeadTable();
            readOs2Table();
            readHheaTable();

            log.trace("Font header : {}", headTable);
            log.trace("OS2 : {}", os2Table);

            readHmtxTable();
            log.trace("Glyph widths : {}", Arrays.toString(glyphWidths));
            file.close();
        } catch (Throwable throwable) {
            // The file is null when the RandomAccessFile constructor itself threw.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException closeException) {
                    throwable.addSuppressed(closeException);
                }
            }
            // A close failure is attached as suppressed so the original exception is the one that
            // escapes.
            throw rethrow(throwable);
        }
    }

    private void readHeadTable() throws Exception {
        headTable = new HeadTable();
        int[] position = tableDirectory.get("head");
        if (position == null)
            throw new Exception("Table 'head' does not exist ");

        file.seek(position[0]);
        // Version number, fontRevision, checkSumAdjustment, magicNumber, flags
        file.skipBytes(18);
        headTable.unitsPerEm = file.readUnsignedShort();
        // Created, modified : long
        file.skipBytes(16);
        //  xMin, yMin, xMax, yMax : FWord
        headTable.xMin = file.readShort();
        headTable.yMin = file.readShort();
        headTable.xMax = file.readShort();
        headTable.yMax = file.readShort();
    }

    /**
     * OS/2 table.
     */
    private class Os2Table {
        short xAvgCharWidth; // FWORD
        int usWeightClass; // USHORT
        int usWidthClass; // USHORT
        short fsType; // FSTYPE
        short ySubscriptXSize;
        short ySubscriptYSize;
        short ySubscriptXOffset;
        short ySubscriptYOffset;
        short ySuperscriptXSize;
        short ySuperscriptYSize;
        short ySuperscriptXOffset;
        short ySuperscriptYOffset;
        short yStrikeoutSize;
        short yStrikeoutPosition;
        short sFamilyClass;
        byte[] panose = new byte[10]; // 10 bytes
        byte[] achVendId = new byte[4]; // CHAR
        int fsSelection; // USHORT
        int usFirstCharIndex;
        int usLastCharIndex;
        short sTypoAscender;
        short sTypoDescender;
        short sTypoLineGap;
        int usWinAscent;
        int usWinDescent;
        int codePageRange1;
        int codePageRange2;
        int sCapHeight;

        @Override
        public String toString() {
            // Scales to thousandths of the em the same way as the public getters.
            return "os2 metrics: ascent=" + sTypoAscender * 1000 / headTable.unitsPerEm + " descent=" + sTypoDescender * 1000 / headTable.unitsPerEm + " capheight=" + sCapHeight * 1000 / headTable.unitsPerEm;
        }
    }

    /**
     * get ascender in 1/1000.
     */
    public int getAscent() {
        // With sTypoAscender 1638 and unitsPerEm 2048, 1638000 / 2048 truncates to 799.
        return os2Table.sTypoAscender * 1000 / headTable.unitsPerEm;
    }

    /**
     * get descender in 1/1000.
     */
    public int getDescent() {
        return os2Table.sTypoDescender * 1000 / headTable.unitsPerEm;
    }

    /**
     * get capheight in 1/1000.
     */
    public int getCapHeight() {
        return os2Table.sCapHeight * 1000 / headTable.unitsPerEm;
    }

    /**
     * Data from 'hhea' table
     */
    private class HheaTable {
        short ascender;
        short descender;
        short lineGap;
        @SuppressWarnings({"unused"})
        int advanceWidthMax;
        @SuppressWarnings({"unused"})
        short minLeftSideBearing;
        @SuppressWarnings({"unused"})
        short minRightSideBearing;
        @SuppressWarnings({"unused"})
        short xMaxExtent;
        @SuppressWarnings({"unused"})
        short caretSlopeRise;
        @SuppressWarnings({"unused"})
        short caretSlopeRun;

        @SuppressWarnings({"unused"})
        int numberOfHMetrics;
    }

    private void readOs2Table() throws Exception {
        os2Table = new Os2Table();
        int[] position = tableDirectory.get("OS/2");
        if (position == null)
            throw new Exception("Table 'OS/2' does not exist ");

        // Fields are read strictly in table order; adding, removing or reordering a read shifts
        // every value after it.
        int t = position[0];
        file.seek(t);
        int version = file.readUnsignedShort();
        os2Table.xAvgCharWidth = file.readShort();
        os2Table.usWeightClass = file.readUnsignedShort();
        os2Table.usWidthClass = file.readUnsignedShort();
        os2Table.fsType = file.readShort();
        os2Table.ySubscriptXSize = file.readShort();
        os2Table.ySubscriptYSize = file.readShort();
        os2Table.ySubscriptXOffset = file.readShort();
        os2Table.ySubscriptYOffset = file.readShort();
        os2Table.ySuperscriptXSize = file.readShort();
        os2Table.ySuperscriptYSize = file.readShort();
        os2Table.ySuperscriptXOffset = file.readShort();
        os2Table.ySuperscriptYOffset = file.readShort();
        os2Table.yStrikeoutSize = file.readShort();
        os2Table.yStrikeoutPosition = file.readShort();
        os2Table.sFamilyClass = file.readShort();
        file.readFully(os2Table.panose);
        // 16 bytes
        file.skipBytes(16);
        file.readFully(os2Table.achVendId);
        os2Table.fsSelection = file.readUnsignedShort();
        os2Table.usFirstCharIndex = file.readUnsignedShort();
        os2Table.usLastCharIndex = file.readUnsignedShort();
        os2Table.sTypoAscender = file.readShort();
        os2Table.sTypoDescender = file.readShort();
        os2Table.sTypoLineGap = file.readShort();
        os2Table.usWinAscent = file.readUnsignedShort();
        os2Table.usWinDescent = file.readUnsignedShort();
        os2Table.codePageRange1 = 0;
        os2Table.codePageRange2 = 0;
        // Version 0 tables end after usWinDescent, so the code page ranges stay 0 for them.
        if (version > 0) {
            os2Table.codePageRange1 = file.readInt();
            os2Table.codePageRange2 = file.readInt();
        }
        if (version > 1) {
            // sxHeight
            file.skipBytes(2);
            os2Table.sCapHeight = file.readShort();
        } else {
            // Older tables have no cap height, so 70% of the em is used; unitsPerEm 2048 gives
            // 1433.
            os2Table.sCapHeight = (int) (0.7 * headTable.unitsPerEm);
        }

    }

    private void readHheaTable() throws Exception {
        hheaTable = new HheaTable();
        int[] position = tableDirectory.get("hhea");
        if (position == null)
            throw new Exception("Table 'hhea' does not exist ");

        // The 4-byte offset skips the table's version field.
        file.seek(position[0] + 4);
        hheaTable.ascender = file.readShort();
        hheaTable.descender = file.readShort();
        hheaTable.lineGap = file.readShort();
        hheaTable.advanceWidthMax = file.readUnsignedShort();
        hheaTable.minLeftSideBearing = file.readShort();
        hheaTable.minRightSideBearing = file.readShort();
        hheaTable.xMaxExtent = file.readShort();
        hheaTable.caretSlopeRise = file.readShort();
        hheaTable.caretSlopeRun = file.readShort();

        // Skips caretOffset, four reserved shorts and metricDataFormat, 2 + 8 + 2 bytes.
        file.skipBytes(12);

        hheaTable.numberOfHMetrics = file.readUnsignedShort();
    }

    /**
     * Read data from 'hmtx' table
     * <p/>
     * Retrieve the advance width of each hMetrics entry.
     */
    private void readHmtxTable() throws Exception {
        int[] position = tableDirectory.get("hmtx");
        if (position == null)
            throw new Exception("Table 'hmtx' does not exist ");

        int t = position[0];

        // long hMetrics[numberOfHMetrics] : USHORT advanceWidth, SHORT lsb
        // widths are scaled to thousandths of the em
        file.seek(t);

        // Only the numberOfHMetrics long entries are read; the array has exactly that many slots.
        glyphWidths = new int[hheaTable.numberOfHMetrics];
        for (int i = 0; i < hheaTable.numberOfHMetrics; i++) {
            int advanceWidth = file.readUnsignedShort();
            // Integer scaling truncates: advance 1229 at 2048 units per em gives 1229000 / 2048 =
            // 600.
            glyphWidths[i] = (advanceWidth * 1000) / (headTable.unitsPerEm);
            // left side bearing
            file.readUnsignedShort();
        }
    }

    /**
     * Read a 4-byte tag
     */
    private String readTag(int length) throws IOException {
        byte[] b = new byte[length];
        file.readFully(b);
        return new String(b);
    }

    /**
     * Bounding box in glyph units
     */
    public float[] getBoundingBox() {
        // Float division keeps fractions: xMin -1361 at 2048 units per em gives about -664.55.
        float[] bbox = new float[4];
        bbox[0] = (float) (headTable.xMin * 1000) / (float) (headTable.unitsPerEm);
        bbox[1] = (float) (headTable.yMin * 1000) / (float) (headTable.unitsPerEm);
        bbox[2] = (float) (headTable.xMax * 1000) / (float) (headTable.unitsPerEm);
        bbox[3] = (float) (headTable.yMax * 1000) / (float) (headTable.unitsPerEm);
        return bbox;
    }

    /**
     * Read data from 'head' table
     */
    static class HeadTable {
        @SuppressWarnings({"unused"})
        int version;
        /**
         * Divisor for every scaled value; in the int computations a zero value would throw
         * ArithmeticException.
         */
        int unitsPerEm;
        short xMin;
        short yMin;
        short xMax;
        short yMax;
        int macStyle;

        @Override
        public String toString() {
            return "Bounding box: xMin=" + xMin * 1000 / unitsPerEm + " yMin=" + yMin * 1000 / unitsPerEm + " xMax=" + xMax * 1000 / unitsPerEm + " yMax=" + yMax * 1000 / unitsPerEm;
        }

    }

    /**
     * Returns the usWeightClass
     */
    public int getWeightClass() {
        return os2Table.usWeightClass;
    }

    /**
     * Returns if the font is italic
     */
    public boolean isItalic() {
        // Bit 0 of fsSelection is the italic flag.
        return (os2Table.fsSelection & 1) != 0;
    }

    /**
     * The cast to the type parameter is erased, so a checked exception passes through without
     * being declared; the return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
