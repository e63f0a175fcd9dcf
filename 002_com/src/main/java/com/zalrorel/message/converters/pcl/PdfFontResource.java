/*
 * Wraps an embedded TrueType font with a glyph map: text chars index the map, and the mapped chars
 * are what the font draws. It measures mapped strings, encodes them as UTF-16BE, and writes PDF
 * font objects in one of two forms. The first is a simple TrueType font with a 256-code
 * Differences encoding; the second is a Type0 font with a CIDFontType2 descendant, embedded font
 * file and CIDToGIDMap. Both writers take object numbers from the converter's counter and record
 * each object's byte offset in its xref map before printing it.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.converters.pcl.pdf.CountingPrintStream;
import com.zalrorel.message.converters.pcl.pdf.PDFGlyphList;
import com.zalrorel.message.converters.pcl.pdf.SortedLongMap;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

public class PdfFontResource implements TextFont {

	/**
	 * Bit values of the PDF font descriptor /Flags entry; the Type0 writer marks fonts symbolic
	 * and the simple writer nonsymbolic.
	 */
	private static final int FLAG_FIXED_PITCH = 1;

	private static final int FLAG_SYMBOLIC = 4;

	private static final int FLAG_NONSYMBOLIC = 32;

	private static final int FLAG_ITALIC = 64;

	private final EmbeddedFont fontSource;

	/**
	 * Indexed by incoming char code, so every code used must fall within its length. writeFont
	 * needs exactly 256 entries, because its widths array holds 256 and its encoding reads codes 0
	 * to 255.
	 */
	private final char[] glyphMap;

	private final FontMetrics metrics;

	private final StringBuffer buffer = new StringBuffer();

	/**
	 * A 100 by 100 binary image, used only to obtain FontMetrics; it is shared by all instances.
	 */
	private static Graphics scratchGraphics = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY).getGraphics();

	private final int keyHash;

	/**
	 * Lookups match by Float value, so a weight not listed here yields no /FontWeight entry.
	 */
	private static HashMap<Float, String> weightNames = new HashMap<Float, String>();

	static {
		weightNames.put(TextAttribute.WEIGHT_EXTRA_LIGHT, "100");
		weightNames.put(TextAttribute.WEIGHT_LIGHT, "200");
		weightNames.put(TextAttribute.WEIGHT_DEMILIGHT, "300");
		weightNames.put(TextAttribute.WEIGHT_REGULAR, "400");
		weightNames.put(TextAttribute.WEIGHT_SEMIBOLD, "500");
		weightNames.put(TextAttribute.WEIGHT_DEMIBOLD, "600");
		weightNames.put(TextAttribute.WEIGHT_BOLD, "700");
	}

	public PdfFontResource(EmbeddedFont fontSource, char[] glyphMap) {
		this.fontSource = fontSource;
		this.metrics = scratchGraphics.getFontMetrics(fontSource.getFont());
		this.glyphMap = glyphMap;
		Font font = fontSource.getFont();
		// Fixed at construction from family, style and the WEIGHT attribute, which prints as null
		// when unset.
		keyHash = (font.getFamily() + " Style= " + font.getStyle() + " Weight="
				+ font.getAttributes().get(TextAttribute.WEIGHT)).hashCode();
	}

	/**
	 * Each char is mapped before measuring and the width is scaled by 100; e.g. a mapped string 25
	 * units wide gives 2500.
	 */
	@Override
    public float getStringWidth(String val) {
		buffer.setLength(0);
		for (int i = 0; i < val.length(); i++)
			buffer.append(glyphMap[val.charAt(i)]);
		return metrics.stringWidth(buffer.toString()) * 100;
	}

	@Override
    public float getFontSize() {
		return fontSource.getFont().getSize2D();
	}

	@Override
    public int hashCode() {
		return keyHash;
	}

	/**
	 * Equal when the font sources are equal and the maps hold the same chars in the same order.
	 */
	@Override
    public boolean equals(Object obj) {
		if (!(obj instanceof PdfFontResource))
			return false;
		PdfFontResource other = (PdfFontResource) obj;
		return fontSource.equals(other.fontSource)
				&& Arrays.equals(glyphMap, other.glyphMap);
	}

	public void writeType0Font(PclPdfConverter con, String fontNumber)
			throws IOException {
		Font font = fontSource.getFont();
		TrueTypeMetrics info = fontSource.getInfo();

		CountingPrintStream out = con.out;
		SortedLongMap xrefOffsets = con.xrefOffsets;
		// Four object numbers are reserved up front so the Type0 and CID objects can refer forward
		// to objects written later.
		int cidFontNumber = con.objectIds.increment();
		int fontDescNumber = con.objectIds.increment();
		int fontFileNumber = con.objectIds.increment();
		int gidMapNumber = con.objectIds.increment();

		xrefOffsets.put(Integer.valueOf(fontNumber), out.getCount());
		out.println(fontNumber + " 0 obj");
		out.println("<</Type /Font /Subtype /Type0 " + "/BaseFont /"
				+ font.getPSName() + " /DescendantFonts [" + cidFontNumber + " 0 R]");

		// Identity-H takes each two-byte code as the CID, matching writeText's two bytes per
		// mapped char.
		out.println("/Encoding /Identity-H");

		out.println(">>");
		out.println("endobj");

		xrefOffsets.put(Integer.valueOf(cidFontNumber), out.getCount());
		out.println(cidFontNumber + " 0 obj");
		out.println("<</Type /Font");
		out.println("/Subtype /CIDFontType2");
		out.println("/BaseFont /" + font.getPSName());
		out.println("/CIDSystemInfo <</Registry (Adobe)");
		out.println("/Ordering (Identity)");
		out.println("/Supplement 0");
		out.println(">>");
		out.println("/CIDToGIDMap " + gidMapNumber + " 0 R");
		out.println("/FontDescriptor " + fontDescNumber + " 0 R");
		// Widths are measured at 10 points and multiplied by 100 to give thousandths of the em;
		// e.g. an advance of 6 at 10 points becomes 600.
		Font derivedFont = font.deriveFont(10f);
		FontMetrics newMetrics = scratchGraphics.getFontMetrics(derivedFont);
		out.println("/W[");
		// Each entry is a CID followed by a one-element width array; a char repeated in the map is
		// listed again.
		for (char c : glyphMap)
			out.print((int)c + "["+newMetrics.charWidth(c) * 100+"] ");
		out.println("]");
		out.println(">>");
		out.println("endobj");

		xrefOffsets.put(Integer.valueOf(fontDescNumber), out.getCount());
		out.println(fontDescNumber + " 0 obj");
		out.println("<</Type /FontDescriptor");
		out.println("/FontName /" + font.getPSName());
		Object weight = font.getAttributes().get(TextAttribute.WEIGHT);
		if (weight != null) {
			String pdfWeight = weightNames.get(weight);
			if (pdfWeight != null)
				out.println("/FontWeight " + pdfWeight);
		}
		out.println("/ItalicAngle " + font.getItalicAngle());
		out.println("/StemV 80");
		out.println("/Ascent " + info.getAscent());
		out.println("/Descent " + info.getDescent());
		out.println("/CapHeight " + info.getCapHeight());
		float[] b = info.getBoundingBox();
		out.println("/FontBBox [" + b[0] + " " + b[1] + " " + b[2] + " " + b[3]
				+ " " + "]");
		int flags = 0;
		if (metrics.charWidth('i') == metrics.charWidth('W'))
			flags |= FLAG_FIXED_PITCH;
		if (((font.getStyle() & Font.ITALIC) != 0))
			flags |= FLAG_ITALIC;
		out.println("/Flags " + (flags | FLAG_SYMBOLIC));
		out.println("/FontFile2 " + fontFileNumber + " 0 R");
		out.println(">>");
		out.println("endobj");

		xrefOffsets.put(Integer.valueOf(fontFileNumber), out.getCount());
		out.println(fontFileNumber + " 0 obj");
		byte[] data = fontSource.getData();
		out.println("<</Length  " + data.length + " /Length1  " + data.length + ">>");
		out.println("stream");
		out.write(data, 0, data.length);
		out.println();
		out.println("endstream");
		out.println("endobj");

		// The CIDs are the mapped chars; each is drawn with the font's glyph for that char.
		int maxCid = 0;
		for (char c : glyphMap)
			maxCid = Math.max(maxCid, c);
		// Two bytes per CID, big-endian, indexed by the CID itself; CIDs not in the map keep glyph
		// 0. E.g. char 65 with glyph 36 sets bytes 130 and 131 to 0 and 36.
		byte[] gidMap = new byte[2 * (maxCid + 1)];
		// The glyph vector yields one glyph code per map entry, in map order, under an identity
		// transform without antialiasing or fractional metrics.
		GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(null, false, false), glyphMap);
		for (int i = 0; i < glyphMap.length; i++) {
			int gid = glyphs.getGlyphCode(i);
			gidMap[2 * glyphMap[i]] = (byte) (gid >> 8);
			gidMap[2 * glyphMap[i] + 1] = (byte) gid;
		}
		xrefOffsets.put(Integer.valueOf(gidMapNumber), out.getCount());
		out.println(gidMapNumber + " 0 obj");
		out.println("<</Length " + gidMap.length + ">>");
		out.println("stream");
		out.write(gidMap, 0, gidMap.length);
		out.println();
		out.println("endstream");
		out.println("endobj");
	}
	
	/**
	 * Writes the simple form: a TrueType font for codes 0 to 255, its descriptor and a Differences
	 * encoding; no font file object is written here. Two object numbers are reserved, for the
	 * descriptor and the encoding.
	 */
	@Override
    public void writeFont(PclPdfConverter con, String fontNumber) {
		Font font = fontSource.getFont();
		TrueTypeMetrics info = fontSource.getInfo();

		CountingPrintStream out = con.out;
		SortedLongMap xrefOffsets = con.xrefOffsets;
		int fontDescNumber = con.objectIds.increment();
		int fontEncodingNumber = con.objectIds.increment();

		xrefOffsets.put(Integer.valueOf(fontNumber), out.getCount());
		out.println(fontNumber + " 0 obj");
		int firstCharacter = 0;
		int lastCharacter = 255;
		out.println("<</Type /Font /Name /F" + fontNumber + " /Subtype /TrueType "
				+ "/BaseFont /" + font.getPSName() + " /FirstChar "
				+ firstCharacter);
		out.println("/LastChar " + lastCharacter);
		float[] widths = new float[256];
		Font derivedFont = font.deriveFont(10f);
		FontMetrics newMetrics = scratchGraphics.getFontMetrics(derivedFont);
		// Widths follow map order, so code i gets the 10-point width of glyphMap[i] times 100.
		for (int i = 0; i < glyphMap.length; i++)
			widths[i] = newMetrics.charWidth(glyphMap[i]) * 100;
		out.println("/Widths [ ");
		for (int i = firstCharacter; i <= lastCharacter; i++)
			out.print(widths[i] + " ");
		out.println("]");
		out.println("/FontDescriptor " + fontDescNumber + " 0 R");
		out.println("/Encoding " + fontEncodingNumber + " 0 R");
		out.println(">>");
		out.println("endobj");

		xrefOffsets.put(Integer.valueOf(fontDescNumber), out.getCount());
		out.println(fontDescNumber + " 0 obj");
		out.println("<</Type /FontDescriptor");
		out.println("/FontName /" + font.getPSName());
		Object weight = font.getAttributes().get(TextAttribute.WEIGHT);
		if (weight != null) {
			String pdfWeight = weightNames.get(weight);
			if (pdfWeight != null)
				out.println("/FontWeight " + pdfWeight);
		}
		out.println("/ItalicAngle " + font.getItalicAngle());
		out.println("/StemV 80");
		out.println("/Ascent " + info.getAscent());
		out.println("/Descent " + info.getDescent());
		out.println("/CapHeight " + info.getCapHeight());
		float[] b = info.getBoundingBox();
		out.println("/FontBBox [" + b[0] + " " + b[1] + " " + b[2] + " " + b[3]
				+ " " + "]");
		int flags = 0;
		if (metrics.charWidth('i') == metrics.charWidth('W'))
			flags |= FLAG_FIXED_PITCH;
		if (font.isItalic())
			flags |= FLAG_ITALIC;
		out.println("/Flags " + (flags | FLAG_NONSYMBOLIC));
		out.println(">>");
		out.println("endobj");
		
		xrefOffsets.put(Integer.valueOf(fontEncodingNumber), out.getCount());
		out.println(fontEncodingNumber + " 0 obj");
		out.println("<</Type /Encoding");
		// Differences starting at code 0 names one glyph per code in order, using /.notdef where
		// PDFGlyphList has no name.
		out.print("/Differences [" + firstCharacter);
		for (int i = firstCharacter; i <= lastCharacter; i++) {
			String name = PDFGlyphList.glyphName(glyphMap[i]);
			if (name != null)
				out.print("/" + name);
			else
				out.print("/.notdef");
		}
		out.println("]");
		out.println(">>");
		out.println("endobj");
	}

	/**
	 * Maps each char and writes the result as UTF-16BE, two big-endian bytes per char, with no
	 * string delimiters added.
	 */
	@Override
    public void writeText(String cur, PrintStream out) throws IOException {
		char[] data = new char[cur.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = glyphMap[cur.charAt(i)];
		}
		out.write(new String(data).getBytes("UTF-16BE"));
	}

}
