/*
 * Holds the metrics of a PCL soft font and its downloaded glyph bitmaps keyed by character code,
 * and turns them into PDF content. getStringWidth sums per-glyph widths for layout, writeText
 * escapes text for a PDF string, and writeFont emits the font as a Type 3 font through the
 * converter's PrintStream. writeFont takes object numbers from the converter's shared counter and
 * records each object's byte offset in the converter's xref map just before writing it. Objects go
 * out in a fixed order: font dictionary, encoding, CharProcs dictionary, one stream per named
 * glyph, then an optional shared .notdef stream.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.converters.pcl.pdf.PDFGlyphList;
import com.zalrorel.message.converters.pcl.pdf.SortedLongMap;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A soft font, downloaded or printer resident, which can be output.
 *
 */
public class PclFont implements TextFont {

    public final static byte SPACING_FIXED = 0;
    public final static byte SPACING_PROPORTIONAL = 1;

    /**
     * Fixed or proportional
     */
    byte spacing;
    Integer symbolSet;
    int pitch;
    int fontType;
    int firstChar;
    int lastChar;
    float height;
    /**
     * Keys must stay within 0..255, because writeFont stores each glyph's width in a 256-slot
     * array indexed by its key.
     */
    HashMap<Integer, DownloadedGlyph> glyphs = new HashMap<Integer, DownloadedGlyph>();
    int fontStyle;
    int[] fontBBox = new int[4];
    /**
     * Divisor that turns glyph units into output units in getStringWidth and in the FontMatrix
     * written by writeFont.
     */
    int resolution = 300;
    int fontId = -1;

    private static Logger log = LoggerFactory.getLogger(PclFont.class);

    @Override
    public String toString() {
        return "Font type=" + fontType + " spacing=" + spacing + " symbolSet=" + symbolSet + " pitch=" + pitch + " height=" + height;
    }

    /**
     * Get the width of a string.
     */
    @Override
    public float getStringWidth(String s) {
        float w = 0;
        // Characters with no downloaded glyph count as a quarter of the pitch.
        final float widthDefault = pitch / 4f;
        DownloadedGlyph dg;

        for (int i = 0; i < s.length(); i++) {
            dg = glyphs.get(new Integer(s.charAt(i)));
            if (dg != null) {
                w += dg.scale;
            } else {
                w += widthDefault; // Use a default instead
            }
        }

        // Sums in glyph units, then scales by 7200 / resolution; two glyphs of scale 300 at
        // resolution 300 give 600 / 300 * 7200 = 14400.
        return w / resolution * 7200f;
    }

    /**
     * Approximate font size.
     */
    @Override
    public float getFontSize() {
        return height;
    }

    /**
     * Write downloaded bitmap into PDF as type 3 font.
     */
    @Override
    public void writeFont(PclPdfConverter pdfConverter, String pdfFontId) {
        log.trace("Encoding bitmap soft font with symbol set: {}", symbolSet);

        PrintStream out = pdfConverter.out;
        SortedLongMap xrefOffsets = pdfConverter.xrefOffsets;

        // Write Font object
        int encodingID = pdfConverter.objectIds.increment();
        int charProcId = pdfConverter.objectIds.increment();
        // The offset is the stream's byte count at this moment, so the cross-reference entry
        // points at the "N 0 obj" header that comes next.
        xrefOffsets.put(Integer.valueOf(pdfFontId), pdfConverter.out.getCount());
        out.println(pdfFontId + " 0 obj");
        out.println("<</Type /Font /Name /F" + pdfFontId + " /Subtype /Type3 /FirstChar " + firstChar);
        out.println("/LastChar " + lastChar);
        out.println("/CharProcs " + charProcId + " 0 R");

        Iterator it;
        DownloadedGlyph dg;

        //  add width
        float w[] = new float[256];
        it = glyphs.keySet().iterator();
        while (it.hasNext()) {
            Integer glyphCode = (Integer) it.next();
            dg = glyphs.get(glyphCode);
            w[glyphCode.intValue()] = dg.scale / 10f;
        }

        out.println("/Widths [ ");
        for (int i = firstChar; i <= lastChar; i++)
            out.print(w[i] + " ");
        out.println("]");

        out.println("/FontBBox [" + (fontBBox[0] / 10f) + " " + (fontBBox[1] / 10f) + " " + (fontBBox[2] / 10f) + " " + (fontBBox[3] / 10f) + " " + "]");

        //  add font matrix
        float sf = 72f / ((resolution / 10f) * height);
        out.println("/FontMatrix [" + sf + " 0 0 " + sf + " 0 0]");

        out.println("/Encoding " + encodingID + " 0 R");
        out.println(">>");
        out.println("endobj");

        // Write encoding dictionnary
        xrefOffsets.put(Integer.valueOf(encodingID), pdfConverter.out.getCount());
        out.println(encodingID + " 0 obj");
        out.println("<</Type /Encoding");

        out.print("/Differences [" + firstChar);

        // The symbol set turns each byte code into a Unicode character, which PDFGlyphList then
        // turns into a PDF glyph name.
        char[] charSet = SymbolSets.getChars(symbolSet);
        if (charSet == null) {
            log.warn("Symbol set {} not defined! Using 8U", symbolSet);
            charSet = SymbolSets.getChars("8U");
        }

        ArrayList<String> charNames = new ArrayList<String>();
        ArrayList<Integer> glyphCodes = new ArrayList<Integer>();
        boolean hasNotDef = false;
        HashMap<Integer, DownloadedGlyph> glyphs = this.glyphs;

        // Every code from firstChar to 0xFF gets exactly one name in order; codes without a glyph
        // or without a known name become /.notdef. glyphCodes and charNames grow together, so
        // index i refers to the same glyph in both.
        for (int i = firstChar; i <= 0xFF; i++) {
            Integer glyphCode = new Integer(i);
            if (glyphs.containsKey(glyphCode)) {
                char c = charSet[i];
                String name = PDFGlyphList.glyphName(c);
                if (name != null) {
                    glyphCodes.add(glyphCode);
                    out.print("/" + name);
                    charNames.add(name);
                } else {
                    out.print("/.notdef");
                    hasNotDef = true;
                }
            } else {
                out.print("/.notdef");
                hasNotDef = true;
            }
        }
        out.println("]");

        out.println(">>");
        out.println("endobj");

        // Write char procs
        xrefOffsets.put(Integer.valueOf(charProcId), pdfConverter.out.getCount());
        int[] glyphObjectId = new int[glyphCodes.size()];

        out.println(charProcId + " 0 obj");
        out.println("<<");
        int notDefId = -1;
        // Ids are taken in charNames order, so glyphObjectId[i] belongs to glyphCodes.get(i) when
        // the streams are written below.
        for (int i = 0; i < charNames.size(); i++) {
            int objId = pdfConverter.objectIds.increment();
            glyphObjectId[i] = objId;
            out.println("/" + charNames.get(i) + " " + objId + " 0 R");
        }
        // All unnamed codes share a single .notdef procedure with its own object id.
        if (hasNotDef) {
            notDefId = pdfConverter.objectIds.increment();
            out.println("/.notdef " + notDefId + " 0 R");
        }
        out.println(">>");
        out.println("endobj");

//  Create the different char stream
        StringBuffer ptzSB = new StringBuffer();
        for (int i = 0; i < glyphObjectId.length; i++) {
            xrefOffsets.put(Integer.valueOf(glyphObjectId[i]), pdfConverter.out.getCount());
            out.println(glyphObjectId[i] + " 0 obj");

            dg = glyphs.get(glyphCodes.get(i));
            // This is the bottom edge of the bitmap: topOffset 50 and height 60 give -10, written
            // as -1.0.
            int height = dg.topOffset - dg.height;

            // d1 takes the advance width, 0, then the glyph box left, bottom, right and top; cm
            // then stretches the unit image square to width by height, placed at leftOffset and
            // the bottom edge.
            ptzSB.append(dg.scale / 10f + " 0 " + (dg.leftOffset / 10f) + " ");
            ptzSB.append(height / 10f + " ");
            ptzSB.append((dg.leftOffset + dg.width) / 10f + " ");
            ptzSB.append(dg.topOffset / 10f + " d1 q ");
            ptzSB.append(dg.width / 10f + " " + "0 0 " + (dg.height / 10f) + " " + (dg.leftOffset / 10f) + " " + (height / 10f) + " cm\n");
            ptzSB.append("BI /W " + dg.width + " /H " + dg.height + " /BPC 1 /IM true" + "\n");
            // ISO-8859-1 maps each byte to one char and back, so the raw bitmap bytes pass through
            // unchanged and the Length below counts exactly the bytes written.
            ptzSB.append("ID " + new String(dg.bitmapData, StandardCharsets.ISO_8859_1) + "\n");
            ptzSB.append("EI Q");
            byte[] streamBytes = ptzSB.toString().getBytes(StandardCharsets.ISO_8859_1);
            out.println("<</Length " + streamBytes.length + ">> stream");
            out.write(streamBytes, 0, streamBytes.length);
            out.println();
            out.println("endstream");
            out.println("endobj");
            ptzSB.setLength(0);
        }

        // Add Notdef char if needed
        if (hasNotDef) {
            xrefOffsets.put(Integer.valueOf(notDefId), pdfConverter.out.getCount());
            out.println(notDefId + " 0 obj");
            // Length 6 is the byte count of "0 0 d0".
            out.println("<</Length 6>> stream");
            out.println("0 0 d0");
            out.println("endstream");
            out.println("endobj");
        }
    }

    @Override
    public void writeText(String s, PrintStream out) {
        out.print(escapeString(s));
    }

    /**
     * Characters (, ), % and \ are escaped with backslash
     */
    private String escapeString(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // These are the characters that would otherwise end or alter a PDF literal string.
            if ((c == '(') || (c == ')') || (c == '%') || (c == '\\')) {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
