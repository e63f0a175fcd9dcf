/*
 * Holds a downloaded bitmap font as glyph rasters keyed by character code, measures text against
 * it, and writes it into a PDF as a Type 3 font. writeTo emits its objects in a fixed order: the
 * font dictionary, its encoding, the CharProcs dictionary, one content stream per named glyph,
 * then an optional empty .notdef stream. Object ids come from the converter's shared id source,
 * and each object's starting position is recorded in the converter's offset map just before it is
 * printed. Glyphs and the bounding box are filled in from outside before writeTo runs.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.converters.pcl.pdf.OffsetMap;
import com.zalrorel.message.converters.pcl.pdf.PDFGlyphList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BitmapSoftFont implements TextMeasurer {
    public static final byte SPACING_FIXED = 0;
    public static final byte SPACING_PROPORTIONAL = 1;
    
    /**
     * One of SPACING_FIXED or SPACING_PROPORTIONAL.
     */
    byte spacing;
    Integer symbolSet;
    int pitch;
    int fontType;
    int firstChar;
    int lastChar;
    float height;
    /**
     * Raster for each defined character code; the buffer's resolution field is read as the glyph's
     * advance width throughout this class.
     */
    HashMap<Integer,RasterBuffer> glyphs = new HashMap<Integer,RasterBuffer>();
    int glyphCount;
    /**
     * Four values in glyph metric units, written divided by ten in this order; they start at zero,
     * so the box always includes the origin.
     */
    int[] fontBBox = new int[4];
    /**
     * Dots per inch used to turn advance widths into output units.
     */
    int resolution = 300;
    int pendingId = -1;
    
    public String toString() {
        return "Font type="+fontType+" spacing=" + spacing + " symbolSet=" + symbolSet + " pitch=" + pitch + " height=" + height;
    }
    
    /**
     * Sums each character's advance, using the glyph's resolution field when a glyph is defined
     * and a quarter of pitch otherwise, then scales by 7200 over resolution; with pitch 40 and
     * resolution 300, one undefined character gives 10 / 300 * 7200 = 240.
     */
    public float getCharWidth(String str) {
        float total = 0f;
        float defaultWidth = (float) pitch / 4.0f;
        
        for (int i=0; i<str.length(); i++) {
            Integer code = new Integer(str.charAt(i));
            RasterBuffer glyph = (RasterBuffer) glyphs.get(code);
            
            if (glyph != null) {
                total += glyph.resolution;
            } else {
                total += defaultWidth;
            }
        }
        
        return (total / (float) resolution) * 7200.0f;
    }
    
    public float getDefaultSize() {
        return height;
    }
    
    /**
     * Every object id used here is drawn from converter.idSource, and output is written strictly
     * in sequence, which is why each xref.put runs right before the matching obj line.
     */
    public void writeTo(PdfConverter converter, String pdfId) throws Exception {
        System.out.println("Encoding bitmap soft font with symbol set: "+symbolSet);
        PrintStream out = converter.out;
        OffsetMap xref = converter.xref;
        int encodingId = converter.idSource.nextId();
        int charProcsId = converter.idSource.nextId();
        
        // Records where the font object starts so the cross-reference table can point at it.
        xref.put(new Integer(pdfId), converter.out.position());
        
        out.println(pdfId+" 0 obj");
        out.println("<</Type /Font /Name /F" + pdfId + " /Subtype /Type3 /FirstChar "+firstChar);
        out.println("/LastChar "+lastChar);
        
        out.println("/CharProcs "+charProcsId+" 0 R");
        
        // Indexed by character code; codes outside 0 to 255 are skipped here and written as zero
        // below.
        float[] widths = new float[256];
        
        Set<Integer> keys = glyphs.keySet();
        Iterator<Integer> keyItr = keys.iterator();
        
        // widths start at zero; only the defined glyphs get their width set
        while (keyItr.hasNext()) {
            Integer ch = keyItr.next();
            RasterBuffer glyph = (RasterBuffer) glyphs.get(ch);
            int w = glyph.resolution;
            int c = ch.intValue();
            if (c >= 0 && c < widths.length) {
                widths[c] = ((float)w) / 10.0f;
            }
        }
        
        out.println("/Widths [ ");
        
        // One width per code from firstChar to lastChar inclusive; when firstChar exceeds lastChar
        // the array is written empty.
        for (int i=firstChar; i<=lastChar; i++) {
            float w = (i >= 0 && i < widths.length) ? widths[i] : 0f;
            out.print(w+" ");
        }
        out.println("]");
        
        out.println("/FontBBox ["+(((float)fontBBox[0])/10f)+
                    " "+(fontBBox[1]/10f)+
                    " "+(fontBBox[2]/10f)+
                    " "+(fontBBox[3]/10f)+
                    " "+
                    "]");
        
        // With resolution 300 and height 12 this gives 30 * 12 = 360 and a matrix scale of 72 /
        // 360 = 0.2.
        float pixelResolution = (float)resolution / 10f;
        float fontSize = 72.0f / (pixelResolution * height);
        out.println("/FontMatrix ["+fontSize+" 0 0 "+fontSize+" 0 0]");
        out.println("/Encoding "+encodingId+" 0 R");
        out.println(">>");
        out.println("endobj");
        
        xref.put(new Integer(encodingId), converter.out.position());
        
        out.println(encodingId+" 0 obj");
        out.println("<</Type /Encoding");
        out.print("/Differences ["+firstChar);
        
        // Maps each character code to a Unicode character, which is then turned into a PDF glyph
        // name.
        char[] symbolSetChars = SymbolSetTable.getChars(symbolSet);
        
        if (symbolSetChars == null) {
            System.out.println("Warning: symbol set " + symbolSet + " not defined! Using 8U!");
            symbolSetChars = SymbolSetTable.getChars("8U");
        }
        
        ArrayList<String> codeNames = new ArrayList<String>();
        ArrayList<Integer> usedCodes = new ArrayList<Integer>();
        boolean hasUndefinedChars = false;
        
        Map<Integer,RasterBuffer> glyphSet = glyphs;
        
        // Every code from firstChar through 255 gets one consecutive entry after the single
        // starting code, so positions stay aligned; codes without a glyph or without a PDF name
        // become .notdef.
        for (int i=firstChar; i<=255; i++) {
            Integer ch = new Integer(i);
            
            if (glyphSet.containsKey(ch) && i >= 0 && i < symbolSetChars.length) {
                char sym = symbolSetChars[i];
                String name = PDFGlyphList.getGlyphName(sym);
                
                if (name != null) {
                    usedCodes.add(ch);
                    out.print("/"+name);
                    codeNames.add(name);
                } else {
                    // not defined in PDF
                    out.print("/.notdef");
                    hasUndefinedChars = true;
                }
            } else {
                out.print("/.notdef");
                hasUndefinedChars = true;
            }
        }
        
        out.println("]");
        out.println(">>");
        out.println("endobj");
        
        xref.put(new Integer(charProcsId), converter.out.position());
        
        // Each named glyph gets its own object id, kept in the same order as usedCodes and
        // codeNames so the loop below writes the right raster under each id.
        int[] codeOffsets = new int[usedCodes.size()];
        
        out.println(charProcsId+" 0 obj");
        out.println("<<");
        
        for (int i=0; i<codeNames.size(); i++) {
            int id = converter.idSource.nextId();
            codeOffsets[i] = id;
            out.println("/"+((String)codeNames.get(i))+" "+id+" 0 R");
        }
        
        int nullId = -1;
        
        // One shared empty procedure serves all .notdef entries and is written only when at least
        // one was emitted.
        if (hasUndefinedChars) {
            nullId = converter.idSource.nextId();
            out.println("/.notdef "+nullId+" 0 R");
        }
        
        out.println(">>");
        out.println("endobj");
        
        StringBuffer stream = new StringBuffer();
        
        for (int i=0; i<codeOffsets.length; i++) {
            xref.put(new Integer(codeOffsets[i]), converter.out.position());
            out.println(codeOffsets[i]+" 0 obj");
            
            Integer code = (Integer) usedCodes.get(i);
            RasterBuffer glyph = (RasterBuffer) glyphs.get(code);
            
            // Bottom edge of the glyph, used as the lower bound of the glyph box and as the image
            // origin.
            int yOffset = glyph.pixelDepth-glyph.height;
            
            // d1 operands are the advance width, zero, then the glyph box llx lly urx ury, all
            // divided by ten like the font widths.
            stream.append((float)glyph.resolution / 10f).append(" 0 ").append((float)glyph.compression / 10f).append(' ');
            
            stream.append((float)yOffset / 10f).append(' ');
            stream.append((float)(glyph.compression+glyph.width) / 10f).append(' ');
            stream.append((float)(glyph.pixelDepth) / 10f).append(" d1 q ");
            
            // Scales the unit image square to width by height and moves it to the glyph's
            // lower-left corner.
            stream.append((float)glyph.width / 10f).append(' ');
            stream.append("0 0 ");
            stream.append((float)glyph.height / 10f).append(' ');
            stream.append((float)glyph.compression / 10f).append(' ');
            stream.append((float)yOffset / 10f).append(" cm\n");
            
            // One bit per sample as an image mask, so set bits paint in the current fill colour.
            stream.append("BI /W ").append(glyph.width).append(" /H ").append(glyph.height).append(" /BPC 1 /IM true").append("\n");
            
            stream.append("ID ");
            
            String tail = "\nEI Q";
            
            // Length counts the text prefix, the raw raster bytes and the tail; the prefix holds
            // only ASCII digits, letters and spaces, so its character count equals its byte count.
            out.println("<</Length "+(stream.length()+glyph.data.length+tail.length())+">> stream");
            out.print(stream.toString());
            out.write(glyph.data, 0, glyph.data.length);
            out.println(tail);
            out.println("endstream");
            out.println("endobj");
            // Clears the buffer so the next glyph's stream starts empty.
            stream.setLength(0);
        }
        
        if (hasUndefinedChars) {
            xref.put(new Integer(nullId), converter.out.position());
            out.println(nullId+" 0 obj");
            // The content "0 0 d0" is exactly six characters, the declared length.
            out.println("<</Length 6>> stream");
            out.println("0 0 d0");
            out.println("endstream");
            out.println("endobj");
        }
    }
    
    /**
     * Writes the text with the escapes below, so a(b becomes a\(b.
     */
    public void dump(String rawText, PrintStream out) {
        out.print(escape(rawText));
    }
    
    /**
     * Backslash-prefixes \ ( ) and % in text written by dump.
     */
    private String escape(String str) {
        StringBuffer buf = new StringBuffer();
        
        for (int i=0; i<str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\\':
                case '(':
                case ')':
                case '%':
                    // prefix with a backslash
                    buf.append('\\');
                    break;
            }
            
            buf.append(ch);
        }
        
        return buf.toString();
    }
}
