/*
 * Turns one AWT font plus a character remapping table into PDF font objects, and measures text for
 * layout. The char array maps each input code to the character that is drawn, so getCharWidth,
 * dump and both writers read text through it. writeType0Font emits a composite Identity-H font
 * with the embedded font file and a CID-to-glyph map. writeTo emits a simple 256-code TrueType
 * font with a Differences encoding. Each writer records every object's start offset in the
 * converter's xref before printing that object, and hashCode and equals let the converter keep one
 * PDF font object per distinct font.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.converters.pcl.pdf.ByteCountingPrintStream;
import com.zalrorel.message.converters.pcl.pdf.Counter;
import com.zalrorel.message.converters.pcl.pdf.OffsetMap;
import com.zalrorel.message.converters.pcl.pdf.PDFGlyphList;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Handle the writing of fonts
 */
public class FontResource implements TextMeasurer
{

	/**
	 * Bit values of the PDF font descriptor /Flags entry, ORed together by the writers; an italic
	 * proportional font gives 64|4 = 68 in writeType0Font and 64|32 = 96 in writeTo.
	 */
	private static final int FIXED_PITCH_FLAG = 1;
	private static final int SYMBOLIC_FLAG = 4;
	private static final int NONSYMBOLIC_FLAG = 32;
	private static final int ITALIC_FLAG = 64;

	private final FontFile f_settings;
	private final char[] f_chars;
	private final FontMetrics f_metrics;
	private final StringBuffer f_nameBuffer = new StringBuffer();

	/**
	 * Not exactly thrilled with this way to get a graphics object, but will
	 * work
	 */
	private static Graphics g = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY).getGraphics();

	/**
	 * Computed once from the font's family, style and weight text, so hashing a resource in the
	 * converter's font map does no font work.
	 */
	private final int hash;

	/**
	 * Maps TextAttribute weight constants to numeric /FontWeight values; a weight not exactly
	 * equal to one of these keys writes no /FontWeight.
	 */
	private static HashMap<Float, String> weightNames = new HashMap<>();
	
	static
	{
		weightNames.put(TextAttribute.WEIGHT_EXTRA_LIGHT, "100");
		weightNames.put(TextAttribute.WEIGHT_LIGHT, "200");
		weightNames.put(TextAttribute.WEIGHT_DEMILIGHT, "300");
		weightNames.put(TextAttribute.WEIGHT_REGULAR, "400");
		weightNames.put(TextAttribute.WEIGHT_SEMIBOLD, "500");
		weightNames.put(TextAttribute.WEIGHT_DEMIBOLD, "600");
		weightNames.put(TextAttribute.WEIGHT_BOLD, "700");
	}
	
	public FontResource(FontFile settings, char[] chars)
	{
		f_settings = settings;
		// Metrics come from the shared off-screen Graphics at the font's own size and serve
		// getCharWidth and the fixed-pitch test.
		this.f_metrics = g.getFontMetrics(settings.getFont());
		this.f_chars = chars;

		Font f = settings.getFont();
		hash = (f.getFamily() + " Style= " + f.getStyle() + " Weight="
				+ f.getAttributes().get(TextAttribute.WEIGHT)).hashCode();
	}

	/**
	 * Return the size in 100'ths of points of the characters specified in the
	 * string.
	 */
	public float getCharWidth(String text)
	{
		// The buffer is reused across calls, so it is cleared first; every char of text must be
		// below f_chars.length or the lookup throws. Example: a stringWidth of 12 returns 1200.
		f_nameBuffer.setLength(0);
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			f_nameBuffer.append(f_chars[ch]);
		}
		return f_metrics.stringWidth(f_nameBuffer.toString()) * 100;
	}

	/**
	 * Return the font size as a fixed to decimal number. So 8.3 = 8.33 etc.
	 */
	public float getDefaultSize()
	{
		return f_settings.getFont().getSize2D();
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality needs the same font settings and an identical char table, compared element by
		// element.
		if (obj instanceof FontResource == false)
			return false;
		FontResource f = (FontResource) obj;
		return f_settings.equals(f.f_settings)
				&& Arrays.equals(f_chars, f.f_chars);
	}

	/**
	 * objId has already been allocated by the caller; this method allocates four more ids for the
	 * CID font, the descriptor, the font file and the CID to glyph map.
	 */
	public void writeType0Font(PdfConverter doc, String objId) throws Exception
	{
		Font font = f_settings.getFont();
		TrueTypeFontReader ttf = f_settings.getMetrics();

		ByteCountingPrintStream out = doc.out;
		OffsetMap xref = doc.xref;
		Counter ids = doc.idSource;

		// Four fresh ids in order: CID font, descriptor, font file stream and CID-to-glyph map;
		// the Type0 object refers only to id2, and id2 in turn refers to id3 and id5.
		int id2 = ids.next();
		int id3 = ids.next();
		int id4 = ids.next();
		int id5 = ids.next();

		// The offset is taken before the header is printed, so the xref entry points at the start
		// of "objId 0 obj"; objId must parse as an int.
		xref.put(Integer.valueOf(objId), out.getCount());
		out.println(objId + " 0 obj");
		out.println("<</Type /Font /Subtype /Type0 /BaseFont /" + font.getPSName()
				+ " /DescendantFonts [" + id2 + " 0 R]");
		out.println("/Encoding /Identity-H");
		out.println(">>");
		out.println("endobj");

		xref.put(id2, out.getCount());
		out.println(id2 + " 0 obj");
		out.println("<</Type /Font");
		out.println("/Subtype /CIDFontType2");
		out.println("/BaseFont /" + font.getPSName());
		out.println("/CIDSystemInfo <</Registry (Adobe)");
		out.println("/Ordering (Identity)");
		out.println("/Supplement 0");
		out.println(">>");
		out.println("/CIDToGIDMap " + id5 + " 0 R");
		out.println("/FontDescriptor " + id3 + " 0 R");

		// need to supply a list of widths
		out.println("/W[");
		// Widths are measured at size 10 and scaled by 100 to reach the 1000-unit glyph space of
		// PDF widths, e.g. a char 6 units wide at size 10 gives 600.
		Font font2 = font.deriveFont(10f);
		FontMetrics metrics = g.getFontMetrics(font2);
		for (char ch : f_chars)
		{
			// Each entry has the form code[width], one per mapped char, using the char's own code
			// as its CID.
			out.print(
					(int) ch + "[" + (metrics.charWidth(ch) * 100) + "] ");
		}
		out.println("]");

		out.println(">>");
		out.println("endobj");

		xref.put(id3, out.getCount());
		out.println(id3 + " 0 obj");
		out.println("<</Type /FontDescriptor");
		String postscriptName = font.getPSName();
		out.println("/FontName /" + postscriptName);

		Object weightObj =
				font.getAttributes().get(TextAttribute.WEIGHT);
		if (weightObj != null)
		{
			String weight = weightNames.get(weightObj);
			if (weight != null)
				out.println("/FontWeight " + weight);
		}
		
		out.println("/ItalicAngle " + font.getItalicAngle());

		out.println("/StemV 80");
		out.println("/Ascent " + ttf.getAscent());
		out.println("/Descent " + ttf.getDescent());

		out.println("/CapHeight " + ttf.getCapHeight());

		float[] fbox = ttf.getBoundingBox();
		out.println("/FontBBox [" + fbox[0] + " " + fbox[1] + " " + fbox[2]
				+ " " + fbox[3] + " " + "]");

		int flags = 0;
		// A font counts as fixed pitch when 'i' and 'W' measure the same.
		if (f_metrics.charWidth('i') == f_metrics.charWidth('W'))
		{
			flags |= FIXED_PITCH_FLAG;
		}
		if ((font.getStyle() & Font.ITALIC) != 0)
		{
			flags |= ITALIC_FLAG;
		}

		// The Type0 path always sets the symbolic bit, whereas writeTo sets the nonsymbolic bit.
		flags |= SYMBOLIC_FLAG;
		out.println("/Flags " + flags);

		out.println("/FontFile2 " + id4 + " 0 R");

		out.println(">>");
		out.println("endobj");

		xref.put(id4, out.getCount());
		out.println(id4 + " 0 obj");
		byte[] rawBytes = f_settings.readBytes();
		// Both the stream length and the font's own length equal the raw file size, because the
		// bytes are written unfiltered.
		out.println("<</Length  " + rawBytes.length);
		out.println("/Length1  " + rawBytes.length + ">>");
		out.println("stream");
		out.write(rawBytes, 0, rawBytes.length);
		out.println();
		out.println("endstream");

		out.println("endobj");

		// The CIDs are the mapped chars; each is drawn with the font's glyph for that char.
		int maxCid = 0;
		for (char ch : f_chars)
		{
			maxCid = Math.max(maxCid, ch);
		}
		// Two bytes per CID from 0 up to the highest mapped char, e.g. a highest char of 'z' (122)
		// gives 246 bytes; codes with no char stay zero and so map to glyph 0.
		byte[] gidMap = new byte[2 * (maxCid + 1)];
		// One glyph per char of f_chars, so glyph i belongs to f_chars[i].
		GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(null, false, false), f_chars);
		for (int i = 0; i < f_chars.length; i++)
		{
			int gid = glyphs.getGlyphCode(i);
			// Big-endian pair at offset 2*cid, e.g. glyph 300 for char 65 stores 0x01 at byte 130
			// and 0x2C at byte 131.
			gidMap[2 * f_chars[i]] = (byte) (gid >> 8);
			gidMap[2 * f_chars[i] + 1] = (byte) gid;
		}
		xref.put(id5, out.getCount());
		out.println(id5 + " 0 obj");
		out.println("<</Length " + gidMap.length + ">>");
		out.println("stream");
		out.write(gidMap, 0, gidMap.length);
		out.println();
		out.println("endstream");
		out.println("endobj");
	}

	public void writeTo(PdfConverter doc, String objId) throws Exception
	{
		Font font = f_settings.getFont();
		TrueTypeFontReader ttf = f_settings.getMetrics();

		ByteCountingPrintStream out = doc.out;
		OffsetMap xref = doc.xref;
		Counter ids = doc.idSource;

		// Two more ids after objId: the descriptor and the encoding object.
		int descriptorId = ids.next();
		int encodingId = ids.next();

		xref.put(Integer.valueOf(objId), out.getCount());

		out.println(objId + " 0 obj");

		// always assume the standard 255 character set
		int firstChar = 0;
		int lastChar = 255;

		// /Name /F plus the id matches the resource name that page objects and Tf operators use
		// for this font.
		out.println("<</Type /Font /Name /F" + objId + " /Subtype /TrueType "
				+ "/BaseFont /" + font.getPSName() + " /FirstChar " + firstChar);
		out.println("/LastChar " + lastChar);

		// Code i gets the width of f_chars[i], and codes past the end of the table keep width 0; a
		// table longer than 256 chars overruns this array.
		float[] widths = new float[256];
		Font f2 = font.deriveFont(10f);
		FontMetrics metrics = g.getFontMetrics(f2);
		for (int i = 0; i < f_chars.length; i++)
		{
			widths[i] = metrics.charWidth(f_chars[i]) * 100;
		}
		out.println("/Widths [ ");
		for (int i = firstChar; i <= lastChar; i++)
		{
			out.print(widths[i] + " ");
		}
		out.println("]");

		out.println("/FontDescriptor " + descriptorId + " 0 R");
		out.println("/Encoding " + encodingId + " 0 R");
		out.println(">>");

		out.println("endobj");

		xref.put(descriptorId, out.getCount());
		out.println(descriptorId + " 0 obj");
		out.println("<</Type /FontDescriptor");
		out.println("/FontName /" + font.getPSName());

		Object weightObj =
				font.getAttributes().get(TextAttribute.WEIGHT);
		if (weightObj != null)
		{
			String weight = weightNames.get(weightObj);
			if (weight != null)
				out.println("/FontWeight " + weight);
		}

		out.println("/ItalicAngle " + font.getItalicAngle());

		out.println("/StemV 80");
		out.println("/Ascent " + ttf.getAscent());
		out.println("/Descent " + ttf.getDescent());

		out.println("/CapHeight " + ttf.getCapHeight());

		float[] fbox = ttf.getBoundingBox();
		out.println("/FontBBox [" + fbox[0] + " " + fbox[1] + " " + fbox[2]
				+ " " + fbox[3] + " " + "]");
		int flags = 0;

		if (f_metrics.charWidth('i') == f_metrics.charWidth('W'))
		{
			flags |= FIXED_PITCH_FLAG;
		}

		if (font.isItalic())
		{
			System.out.println("flag italic");
			flags |= ITALIC_FLAG;
		}

		// The simple TrueType font sets the nonsymbolic bit and relies on the Differences array
		// for its glyph names.
		flags |= NONSYMBOLIC_FLAG;
		out.println("/Flags " + flags);

		out.println(">>");

		// now write the encoding
		out.println("endobj");
		xref.put(encodingId, out.getCount());
		out.println(encodingId + " 0 obj");
		out.println("<</Type /Encoding");
		out.print("/Differences [" + firstChar);
		for (int i = firstChar; i <= 255; i++)
		{
			// Code i is named after the glyph of f_chars[i]; codes without a char, or whose char
			// has no glyph name, get /.notdef.
			String name = i < f_chars.length ? PDFGlyphList.getGlyphName(f_chars[i]) : null;
			if (name != null)
			{
				out.print("/" + name);
			}
			else
			{
				out.print("/.notdef");
			}
		}
		out.println("]");
		out.println(">>");
		out.println("endobj");
	}

	public void dump(String text, PrintStream out) throws Exception
	{
		// convert the text to the appropriate characters
		char[] text2 = new char[text.length()];
		for (int i = 0; i < text.length(); i++)
		{
			// Each input char is replaced through the table, then written as UTF-16BE so that
			// every char becomes the two-byte code Identity-H expects, e.g. a char mapped to 0x41
			// gives the bytes 00 41.
			text2[i] = f_chars[text.charAt(i)];
		}
		out.write(new String(text2).getBytes("UTF-16BE"));
	}
}
