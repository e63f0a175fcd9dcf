/*
 * Reads font metrics from a TrueType file on disk and exposes them scaled to 1000 units per em.
 * The constructor opens the file, maps each table tag to its offset and length, then reads the
 * head, OS/2, hhea and hmtx tables in that order, printing diagnostics to standard output, and
 * closes the file even on failure. That order matters: OS/2 and hmtx divide by unitsPerEm from
 * head, and hmtx sizes its array from hhea. Every getter reads the parsed tables, so they work
 * only after the constructor returns normally; a missing required table makes it throw.
 */
package com.zalrorel.message.converters.pcl;

import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Reader for TrueType font file
 * 
 */
public class TrueTypeFontReader {

    /**
     * Holds values from the head table; readHeadTable does not set version or checksum.
     */
    static class FontHeader 
    {
        int version;
        int unitsPerEm;
        short xMin;
        short yMin;
        short xMax;
        short yMax;
        int checksum;
        
        @Override
        public String toString()
        {
            // Printing the raw values is a side effect of every toString call, including the
            // println in loadFont.
            System.out.println("upem=" + unitsPerEm + " xMin=" + xMin + " yMin=" + yMin + " xMax=" + xMax + " yMax=" + yMax);
            // Integer division truncates toward zero, so xMin -1000 with unitsPerEm 2048 gives
            // -488.
            return "Bounding box: xMin=" + ((xMin * 1000) / unitsPerEm) + 
            " yMin=" + ((yMin * 1000) / unitsPerEm) + " xMax=" + ((xMax * 1000) / unitsPerEm) + " yMax=" + ((yMax* 1000) / unitsPerEm);
        }
    }
    
    public static final short CODE_100 = 100;
    public static final short CODE_200 = 200;
    public static final short CODE_300 = 300;
    public static final short CODE_400 = 400;
    public static final short CODE_500 = 500;
    public static final short CODE_600 = 600;
    public static final short CODE_700 = 700;
    public static final short CODE_800 = 800;
    public static final short CODE_900 = 900;

    
    /**
     * An inner, non-static class because toString reads unitsPerEm from the enclosing reader's
     * headTable.
     */
    private class OS2
    {
        short avgCharWidth;
        int weightClass;
        int widthClass;
        short fsType;
        short subscriptXSize,subscriptYSize,subscriptXOffset,subscriptYOffset;
        short superscriptXSize,superscriptYSize,superscriptXOffset,superscriptYOffset;
        short strikeoutSize,strikeoutPosition;
        short familyClass;
        byte[] panose = new byte[10];
        byte[] unicodeRange = new byte[4];

        int fsSelection;
        int firstCharIndex;
        int lastCharIndex;
        short typoAscender,typoDescender,typoLineGap;
        int winAscent,winDescent;
        int codePageRange1,codePageRange2;
        int capHeight;
        
        @Override
        public String toString()
        {
            return  "os2 metrics: ascent=" + ((typoAscender  * 1000)/ headTable.unitsPerEm) +
            " descent=" + ((typoDescender  * 1000)/ headTable.unitsPerEm) +
            " capheight=" + ((capHeight * 1000)/ headTable.unitsPerEm);

        }
    }
    
    private class HorizontalHeader
    {
        short ascender;
        short descender;
        short lineGap;
        int advanceWidthMax;
        short minLeftSideBearing,minRightSideBearing;
        short xMaxExtent;
        short caretSlopeRise,caretSlopeRun;
        int numberOfHMetrics;
    }

    
    /**
     * Maps each tag to {offset, length}; a repeated tag keeps the last entry read.
     */
    private final HashMap<String,int[]> tableDirectory = new HashMap<String,int[]>();
    private RandomAccessFile fontFile;
    private FontHeader headTable;
    private OS2 os2Table;
    private HorizontalHeader hheaTable;
    /**
     * Advance widths scaled to 1000 units per em, one per hmtx metric entry.
     */
    private int[] glyphWidths;
    
    public TrueTypeFontReader(String filename) throws Exception
    {
        loadFont(filename);
    }
    
    private void loadFont(String filename) throws Exception {
        fontFile = new RandomAccessFile(filename, "r");
        try {
        // Skips the 4-byte version here, then after the table count skips the 6 bytes of search
        // fields.
        fontFile.skipBytes(4);
        int noOfTables = fontFile.readUnsignedShort();
        fontFile.skipBytes(6);
        for (int i = 0; i < noOfTables; i++) {
            String tag = readTag(4);
            // Each directory record is tag, checksum (skipped), offset and length, 16 bytes in
            // all.
            fontFile.skipBytes(4);
            int[] val = new int[2];
            val[0] = fontFile.readInt();
            val[1] = fontFile.readInt();
            tableDirectory.put(tag, val);
        }
        readHeadTable();
        readOs2Table();
        readHheaTable();
        System.out.println(headTable);
        System.out.println(os2Table);
        readHmtxTable();
        System.out.println("glyph widths");
        // Prints every width to standard output, separated by semicolons.
        for (int i=0; i < glyphWidths.length; i++)
        {
            System.out.print(glyphWidths[i] + ";");
        }
        } finally {
            fontFile.close();
        }
    }
    
    private void readHeadTable() throws Exception
    {
        headTable = new FontHeader();
        // The location is {offset, length}; only the offset is used, for seeking.
        int[] tableLocation = tableDirectory.get("head");
        if( tableLocation == null ) {
            throw new Exception( "Table 'head' does not exist ");
        }
        fontFile.seek(tableLocation[0]);
        // Skips the 18 bytes before unitsPerEm, and below the 16 bytes of the two timestamps
        // before the bounding box.
        fontFile.skipBytes(18);
        headTable.unitsPerEm = fontFile.readUnsignedShort();
        fontFile.skipBytes(16);
        headTable.xMin = fontFile.readShort();
        headTable.yMin = fontFile.readShort();
        headTable.xMax = fontFile.readShort();
        headTable.yMax = fontFile.readShort();
    }
    
    private void readOs2Table() throws Exception
    {
        os2Table = new OS2();
        int[] tableLocation = tableDirectory.get("OS/2");
        if( tableLocation == null ) {
            throw new Exception( "Table 'OS/2' does not exist ");
        }
        fontFile.seek(tableLocation[0]);
        // The version decides which of the trailing fields below are present.
        int os2Version = fontFile.readUnsignedShort();
        os2Table.avgCharWidth = fontFile.readShort();
        os2Table.weightClass = fontFile.readUnsignedShort();
        os2Table.widthClass = fontFile.readUnsignedShort();
        os2Table.fsType = fontFile.readShort();
        os2Table.subscriptXSize = fontFile.readShort();
        os2Table.subscriptYSize = fontFile.readShort();
        os2Table.subscriptXOffset = fontFile.readShort();
        os2Table.subscriptYOffset = fontFile.readShort();
        os2Table.superscriptXSize = fontFile.readShort();
        os2Table.superscriptYSize = fontFile.readShort();
        os2Table.superscriptXOffset = fontFile.readShort();
        os2Table.superscriptYOffset = fontFile.readShort();
        os2Table.strikeoutSize = fontFile.readShort();
        os2Table.strikeoutPosition = fontFile.readShort();
        os2Table.familyClass = fontFile.readShort();
        
        fontFile.readFully(os2Table.panose);
        fontFile.skipBytes(16);
        fontFile.readFully(os2Table.unicodeRange);
        
        os2Table.fsSelection = fontFile.readUnsignedShort();
        os2Table.firstCharIndex = fontFile.readUnsignedShort();
        os2Table.lastCharIndex = fontFile.readUnsignedShort();
        os2Table.typoAscender = fontFile.readShort();
        os2Table.typoDescender = fontFile.readShort();
        os2Table.typoLineGap = fontFile.readShort();
        os2Table.winAscent = fontFile.readUnsignedShort();
        os2Table.winDescent = fontFile.readUnsignedShort();
        os2Table.codePageRange1 = 0;
        os2Table.codePageRange2 = 0;
        // Code page ranges exist only from version 1 on; version 0 leaves both at zero.
        if( os2Version > 0 )
        {
            os2Table.codePageRange1 = fontFile.readInt();
            os2Table.codePageRange2 = fontFile.readInt();
        }
        // Older tables lack capHeight, so it falls back to 0.7 em, for example 1433 for unitsPerEm
        // 2048.
        if( os2Version > 1)
        {
            // Skips the 2 bytes that come before capHeight in version 2 and later.
            fontFile.skipBytes(2);
            os2Table.capHeight = fontFile.readShort();
        }
        else
        {
            // set to 0.7 times unitsPerEm
            os2Table.capHeight = (int)(0.7 * headTable.unitsPerEm);
        }
        
    }

    private void readHheaTable() throws Exception
    {
        hheaTable = new HorizontalHeader();
        int[] tableLocation = tableDirectory.get("hhea");
        if( tableLocation == null ) {
            throw new Exception( "Table 'hhea' does not exist ");
        }
        // The +4 skips the table's version field.
        fontFile.seek(tableLocation[0] + 4);
        hheaTable.ascender = fontFile.readShort();
        hheaTable.descender = fontFile.readShort();
        hheaTable.lineGap = fontFile.readShort();
        hheaTable.advanceWidthMax = fontFile.readUnsignedShort();
        hheaTable.minLeftSideBearing = fontFile.readShort();
        hheaTable.minRightSideBearing = fontFile.readShort();
        hheaTable.xMaxExtent = fontFile.readShort();
        hheaTable.caretSlopeRise = fontFile.readShort();
        hheaTable.caretSlopeRun  = fontFile.readShort();
        fontFile.skipBytes(12);
        hheaTable.numberOfHMetrics = fontFile.readUnsignedShort();
    }
    
    private void readHmtxTable() throws Exception
    {
        int[] tableLocation = tableDirectory.get("hmtx");
        if( tableLocation == null ) {
            throw new Exception( "Table 'hmtx' does not exist ");
        }
        fontFile.seek(tableLocation[0]);
        System.out.println(hheaTable.numberOfHMetrics);
        // Only numberOfHMetrics entries are read, so glyphs beyond that count get no width here.
        glyphWidths = new int[hheaTable.numberOfHMetrics];
        for (int i=0; i < hheaTable.numberOfHMetrics; i++)
        {
            // Each entry is 4 bytes: the advance width, then the left side bearing.
            int advance = fontFile.readUnsignedShort();
            System.out.println(advance);
            // Example: advance 1229 with unitsPerEm 2048 gives 1229000 / 2048 = 600 after
            // truncation.
            glyphWidths[i] = (advance * 1000)/headTable.unitsPerEm;
            // skipping left side bearing
            fontFile.readUnsignedShort();
        }
    }


    /**
     * Reads a String from the font file as bytes using the platform default encoding
     * @param length
     *            the length of bytes to fetch
     * @return the String that was read from the font file
     * @throws Exception
     *             if the String could not be read
     */
    private String readTag(int length) throws Exception {
        byte[] buffer = new byte[length];
        fontFile.readFully(buffer);
        return new String(buffer);
    }
    
    public float[] getBoundingBox()
    {
        float[] result = new float[4];
        // Float division keeps fractions, so xMin -1000 at unitsPerEm 2048 gives about -488.28.
        result[0] = (float)(headTable.xMin * 1000) / headTable.unitsPerEm; 
        result[1] = (float)(headTable.yMin * 1000) / headTable.unitsPerEm;  
        result[2] = (float)(headTable.xMax * 1000) / headTable.unitsPerEm;  
        result[3] = (float)(headTable.yMax * 1000) / headTable.unitsPerEm;   
        
        return result;
    }
    
    public int getAscent()
    {
        // Integer division, so the result truncates toward zero.
        return (os2Table.typoAscender  * 1000)/ headTable.unitsPerEm;
    }
    
    public int getDescent()
    {
        return (os2Table.typoDescender  * 1000)/ headTable.unitsPerEm;
    }

    public int getCapHeight()
    {
        return (os2Table.capHeight  * 1000)/ headTable.unitsPerEm;
    }
   
    /**
     * Returns the weight class as stored, without rescaling.
     */
    public int getWeight()
    {
        return os2Table.weightClass;
    }
    
    public boolean isItalic()
    {
        // Bit 0 of fsSelection is the italic flag.
        return (os2Table.fsSelection & 0x1) != 0;
    }
}
