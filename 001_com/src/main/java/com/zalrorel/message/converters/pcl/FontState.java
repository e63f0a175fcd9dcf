/*
 * Holds the current PCL font selection (spacing, pitch, point size, weight index, style code and
 * typeface) and turns it into a FontFile. The setters take raw parameter strings. For spacing,
 * weight, style and typeface an empty string selects the default, and most setters leave the field
 * unchanged on bad numbers, while weight and style are clamped to range. toFont falls back to
 * Courier for fixed spacing or Arial for proportional spacing, derives the size from the pitch
 * when spacing is fixed, and asks FontRegistry for the file.
 */
package com.zalrorel.message.converters.pcl;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;

public class FontState implements Cloneable {
	
	static final byte FIXED_SPACING = 0;
	static final byte PROPORTIONAL_SPACING = 1;
	
	/**
	 * The class implements Cloneable, so super.clone does not throw here. The copy is field by
	 * field, and because the instance fields are primitives and a String, it shares nothing that
	 * can change.
	 */
	@Override
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}
	
	byte spacing = FIXED_SPACING;
	/**
	 * The default pitch of 10 with Courier's 0.6 width gives 72 / (10 * 0.6) = 12 points in
	 * toFont, matching the default point size.
	 */
	float pitch = 10F; //characters per inch
	float pointSize = 12;
	int weightIndex = 0; //normal
	int styleCode = 0; //upright, normal
	
	void setPitch(String nPitch) {
		// If parsing throws, the previous pitch stays. A pitch of zero or below makes toFont keep
		// pointSize instead of deriving it.
		try { pitch = StreamUtils.parseFloatOrZero(nPitch); } catch (Exception x) { }
	}
	
	/**
	 * Only 0 and 1 are accepted. Other numbers and non-numeric text leave spacing as it was, and
	 * an empty string means fixed.
	 */
	void setSpacing(String nSpacing) {
		if (nSpacing.length() == 0)
			spacing = FIXED_SPACING;
		else
			try {
				byte parsed = Byte.parseByte(nSpacing);
				if (parsed != FIXED_SPACING && parsed != PROPORTIONAL_SPACING)
					return;
				spacing = parsed;
			} catch(NumberFormatException ex) { return; }
	}
	
	public static final byte WEIGHT_INDEX_MINUS7 = -7;
	public static final byte WEIGHT_INDEX_MINUS6 = -6;
	public static final byte WEIGHT_INDEX_MINUS5 = -5;
	public static final byte WEIGHT_INDEX_MINUS4 = -4;
	public static final byte WEIGHT_INDEX_MINUS3 = -3;
	public static final byte WEIGHT_INDEX_MINUS2 = -2;
	public static final byte WEIGHT_INDEX_MINUS1 = -1;
	public static final byte WEIGHT_INDEX_ZERO = 0;
	public static final byte WEIGHT_INDEX_1 = 1;
	public static final byte WEIGHT_INDEX_2 = 2;
	public static final byte WEIGHT_INDEX_3 = 3;
	public static final byte WEIGHT_INDEX_4 = 4;
	public static final byte WEIGHT_INDEX_5 = 5;
	public static final byte WEIGHT_INDEX_6 = 6;
	public static final byte WEIGHT_INDEX_7 = 7;
	
	/**
	 * Values are clamped to -7..7, so "12" gives 7 and "-9" gives -7. Non-numeric text keeps the
	 * previous index, because parseInt throws before the assignment.
	 */
	void setWeightIndex(String nWeightIndex) {
		if (nWeightIndex.length() == 0)
			weightIndex = 0;
		else
			try {
				weightIndex = Integer.parseInt(nWeightIndex);
				if (weightIndex < WEIGHT_INDEX_MINUS7)
					weightIndex = WEIGHT_INDEX_MINUS7;
				else if (weightIndex > WEIGHT_INDEX_7)
					weightIndex = WEIGHT_INDEX_7;
			} catch (NumberFormatException ex) { return; }
	}
	
	void setPointSize(String nPointSize) {
		try { this.pointSize = StreamUtils.parseFloatOrZero(nPointSize); } catch (Exception x) { }
	}
	
	/**
	 * Negative values and values above 32767 become 32767. toFont reads only 1 and 5 as italic.
	 */
	void setStyleCode(String nStyleCode) {
		
		if (nStyleCode.length() == 0)
			this.styleCode = 0;
		else
			try {
				this.styleCode = Integer.parseInt(nStyleCode);
				if (this.styleCode < 0 || this.styleCode > 32767)
					this.styleCode = 32767;
			} catch (NumberFormatException ex) { return; } 
	}
	
	/**
	 * Can become null when setTypeface meets an unknown code. toFont then treats it as an
	 * unregistered family and falls back.
	 */
	String typeface = "Courier";
	
	static HashMap<Integer, String> typefaceNames = new HashMap<Integer, String>();
	static {
		typefaceNames.put(new Integer(0x0000), "Courier");
		typefaceNames.put(new Integer(0x0003), "Courier");
		typefaceNames.put(new Integer(0x0005), "Times Roman");
		typefaceNames.put(new Integer(0x6205), "Times Roman");
		typefaceNames.put(new Integer(0x0205), "Times Roman");
		typefaceNames.put(new Integer(0x0065), "Garamond");
		typefaceNames.put(new Integer(0x6112), "Arial");
		typefaceNames.put(new Integer(0x00DA), "Arial");
		typefaceNames.put(new Integer(0x0034), "Univers");
		typefaceNames.put(new Integer(0x40DA), "Arial");
	}
	
	/**
	 * An empty string selects code 0 (Courier), and unparseable text leaves the face unchanged.
	 * Unknown codes of 0x1000 and above lose one base offset before a second lookup: 4101 is
	 * 0x1005, which is reduced to 0x0005, Times Roman.
	 */
	void setTypeface(String nTypeface) {
		Integer code;
		if (nTypeface.length() == 0)
			code = new Integer(0);
		else
			try {
				code = new Integer(Integer.parseInt(nTypeface));
			} catch (Exception x) { return; }
		String name = typefaceNames.get(code);
		// unknown codes of 4096 and above are reduced to their base value
		if (name == null && code.intValue() >= 0x1000) {
			if (code.intValue() >= 0x7000)
				code = code.intValue() - 0x7000;
			else if (code.intValue() >= 0x5000)
				code = code.intValue() - 0x5000;
			else if (code.intValue() >= 0x4000)
				code = code.intValue() - 0x4000;
			else if (code.intValue() >= 0x3000)
				code = code.intValue() - 0x3000;
			else if (code.intValue() >= 0x2000)
				code = code.intValue() - 0x2000;
			else if (code.intValue() >= 0x1000)
				code = code.intValue() - 0x1000;
			name = typefaceNames.get(code);
		}
		this.typeface = name;
	}
	
	FontFile toFont() throws Exception {
		String currentFace = this.typeface;
		float size = this.pointSize;
		if (this.spacing == FIXED_SPACING) {
			if (!FontRegistry.isKnownFont(this.typeface))
				currentFace = "Courier"; // Courier
			// pitchWidths holds only Courier, so with fixed spacing every face ends up as Courier.
			if (!pitchWidths.containsKey(this.typeface))
				currentFace = "Courier"; // Courier
			float f = pitchWidths.get(currentFace).floatValue();
			// The size comes from the pitch and is truncated to whole points. Pitch 16.67 gives 72
			// / (16.67 * 0.6), about 7.2, hence 7.
			if (this.pitch > 0)
				size = (int) (72.0F / (this.pitch * f));
		} else {
			if (!FontRegistry.isKnownFont(this.typeface))
				currentFace = "Arial";// Arial
		}
		FontFile fontConf = null;
		// Style codes 1 and 5 request italic. When findFont returns null because the family is not
		// registered or has no files, toFont returns null.
		fontConf = FontRegistry.findFont(currentFace, (this.styleCode == 1) || (this.styleCode == 5), this.weightIndex);
		FontFile result = null;
		if (fontConf != null) {
			 HashMap<TextAttribute, Float> attributes = new HashMap<TextAttribute, Float>();
			 attributes.put(TextAttribute.SIZE, new Float(size));
			 result = fontConf.deriveFont(attributes);
		}
		return result;
	}
	
	/**
	 * Indexes 3 through 7 all map to WEIGHT_BOLD, and -7 through -4 map to WEIGHT_EXTRA_LIGHT.
	 */
	static HashMap<Integer, Float> weightAttributes = new HashMap<Integer, Float>();
	
	static {
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS7), TextAttribute.WEIGHT_EXTRA_LIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS6), TextAttribute.WEIGHT_EXTRA_LIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS5), TextAttribute.WEIGHT_EXTRA_LIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS4), TextAttribute.WEIGHT_EXTRA_LIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS3), TextAttribute.WEIGHT_LIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS2), TextAttribute.WEIGHT_DEMILIGHT);
			weightAttributes.put(new Integer(WEIGHT_INDEX_MINUS1), TextAttribute.WEIGHT_REGULAR);
			weightAttributes.put(new Integer(WEIGHT_INDEX_ZERO), TextAttribute.WEIGHT_REGULAR);
			weightAttributes.put(new Integer(WEIGHT_INDEX_1), TextAttribute.WEIGHT_SEMIBOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_2), TextAttribute.WEIGHT_DEMIBOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_3), TextAttribute.WEIGHT_BOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_4), TextAttribute.WEIGHT_BOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_5), TextAttribute.WEIGHT_BOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_6), TextAttribute.WEIGHT_BOLD);
			weightAttributes.put(new Integer(WEIGHT_INDEX_7), TextAttribute.WEIGHT_BOLD);
	}
	
	static HashMap<String, Float> pitchWidths = new HashMap<String, Float>();
	
	static {
		pitchWidths.put("Courier", new Float(0.6F)); //monospaced font, 10 CPI <=> 1 char = 0.1 inches
	}
	
	
}
