/*
 * Describes a text font as numeric parameters (pitch, point size, slant, stroke weight, posture,
 * typeface number) and turns it into a sized EmbeddedFont. Setters take raw parameter text and
 * ignore values that do not parse. Out-of-range values are clamped or rejected, so a bad command
 * keeps the previous setting or a bounded one. resolveFont then picks a family through FontCache,
 * with Courier as the fallback for upright specs and Arial otherwise, and derives the size. Static
 * tables map typeface numbers to family names, weights to TextAttribute weights and family names
 * to character width ratios.
 */
package com.zalrorel.message.converters.pcl;

import java.awt.font.TextAttribute;
import java.util.HashMap;

public class FontSpec implements Cloneable
{
  /**
   * Only these two slant values are accepted by setSlant.
   */
  static final byte UPRIGHT = 0;
  static final byte ITALIC = 1;

  byte slant = UPRIGHT;
  /**
   * With resolveFont's formula, 10 and the Courier ratio 0.6 give 72/(10*0.6) = 12 point.
   */
  float pitch = 10;
  float pointSize = 12;
  int strokeWeight = 0;
  int posture = 0;
  String typefaceName = "Courier";
  /**
   * Typeface number to family name; numbers not listed are reduced by setTypefaceName before a
   * second lookup.
   */
  static HashMap<Integer, String> TYPEFACE_NAMES = new HashMap<Integer, String>();
  /**
   * Maps each stroke weight from -7 to 7, the range setStrokeWeight clamps to, onto a
   * TextAttribute weight.
   */
  static HashMap<Integer, Float> WEIGHT_ATTRIBUTES;
  /**
   * Character width as a fraction of point size per family; resolveFont needs an entry here to
   * size an upright font.
   */
  static HashMap<String, Float> CHAR_WIDTH_RATIOS;

  static 
  {
    TYPEFACE_NAMES.put(new Integer(0), "Courier");
    TYPEFACE_NAMES.put(new Integer(3), "Courier");
    TYPEFACE_NAMES.put(new Integer(5), "Times Roman");
    TYPEFACE_NAMES.put(new Integer(25093), "Times Roman");
    TYPEFACE_NAMES.put(new Integer(517), "Times Roman");
    TYPEFACE_NAMES.put(new Integer(101), "Garamond");
    TYPEFACE_NAMES.put(new Integer(24850), "Arial");
    TYPEFACE_NAMES.put(new Integer(218), "Arial");
    TYPEFACE_NAMES.put(new Integer(52), "Univers");
    TYPEFACE_NAMES.put(new Integer(16602), "Arial");

    WEIGHT_ATTRIBUTES = new HashMap<Integer, Float>(); 
    WEIGHT_ATTRIBUTES.put(new Integer(-7), TextAttribute.WEIGHT_EXTRA_LIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-6), TextAttribute.WEIGHT_EXTRA_LIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-5), TextAttribute.WEIGHT_EXTRA_LIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-4), TextAttribute.WEIGHT_EXTRA_LIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-3), TextAttribute.WEIGHT_LIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-2), TextAttribute.WEIGHT_DEMILIGHT);
    WEIGHT_ATTRIBUTES.put(new Integer(-1), TextAttribute.WEIGHT_REGULAR);
    WEIGHT_ATTRIBUTES.put(new Integer(0), TextAttribute.WEIGHT_REGULAR);
    WEIGHT_ATTRIBUTES.put(new Integer(1), TextAttribute.WEIGHT_SEMIBOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(2), TextAttribute.WEIGHT_DEMIBOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(3), TextAttribute.WEIGHT_BOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(4), TextAttribute.WEIGHT_BOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(5), TextAttribute.WEIGHT_BOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(6), TextAttribute.WEIGHT_BOLD);
    WEIGHT_ATTRIBUTES.put(new Integer(7), TextAttribute.WEIGHT_BOLD);

    CHAR_WIDTH_RATIOS = new HashMap<String, Float>();
    CHAR_WIDTH_RATIOS.put("Courier", new Float(0.6));
  }

  public static final byte WEIGHT_MINUS_7 = -7;
  public static final byte WEIGHT_MINUS_6 = -6;
  public static final byte WEIGHT_MINUS_5 = -5;
  public static final byte WEIGHT_MINUS_4 = -4;
  public static final byte WEIGHT_MINUS_3 = -3;
  public static final byte WEIGHT_MINUS_2 = -2;
  public static final byte WEIGHT_MINUS_1 = -1;
  public static final byte WEIGHT_0 = 0;
  public static final byte WEIGHT_1 = 1;
  public static final byte WEIGHT_2 = 2;
  public static final byte WEIGHT_3 = 3;
  public static final byte WEIGHT_4 = 4;
  public static final byte WEIGHT_5 = 5;
  public static final byte WEIGHT_6 = 6;
  public static final byte WEIGHT_7 = 7;

  /**
   * Make a clone of this font spec
   */
  @Override
  protected Object clone()
  {
    // Shallow copy through Object.clone. The null branch cannot run because the class implements
    // Cloneable. All instance fields are primitives or a String, so the copy shares no mutable
    // state.
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  void setPitch(String pitchString)
  {
    try {
      pitch = PclReader.parseFloatOrZero(pitchString);
    }
    catch (Exception ex) {
      // Can't parse into a number, ignore
    }
  }

  void setPointSize(String pointSizeString)
  {
    try {
      pointSize = PclReader.parseFloatOrZero(pointSizeString);
    }
    catch (Exception ex) {
      // Can't parse into a number, ignore
    }
  }

  void setSlant(String slantString)
  {
    if (slantString.length() == 0) {
      this.slant = UPRIGHT;
      return;
    }
    try {
      // parseByte rejects anything outside -128..127. Values other than 0 and 1 are then dropped,
      // so "2" keeps the current slant.
      byte newSlant = Byte.parseByte(slantString);
      if (newSlant == UPRIGHT || newSlant == ITALIC)
        this.slant = newSlant;
      // else invalid value, ignore
    }
    catch (NumberFormatException ex) {
      // Can't parse into a number, ignore
    }
  }

  void setStrokeWeight(String strokeWeightString)
  {
    if (strokeWeightString.length() == 0) {
      this.strokeWeight = 0;
      return;
    }
    try {
      this.strokeWeight = Integer.parseInt(strokeWeightString);
      // Clamped to -7..7: "12" becomes 7 and "-9" becomes -7.
      if (this.strokeWeight < -7)
        this.strokeWeight = -7;
      else if (this.strokeWeight > 7)
        this.strokeWeight = 7;
    }
    catch (NumberFormatException ex) {
      // Can't parse into a number, ignore
    }
  }

  void setPosture(String postureString)
  {
    if (postureString.length() == 0) {
      this.posture = 0;
      return;
    }
    try {
      this.posture = Integer.parseInt(postureString);
      // Any value outside 0..0x7fff, for example -1, becomes 0x7fff instead of being rejected.
      if (this.posture < 0 || this.posture > 0x7fff)
        this.posture = 0x7fff;
    }
    catch (NumberFormatException ex) {
      // Can't parse into a number, ignore
    }
  }

  /**
   * 
   * @param typefaceNameString typeface number
   */
  void setTypefaceName(String typefaceNameString)
  {
    String typeName = null;
    Integer typefaceNumber = null;
    // An empty parameter selects typeface 0, which maps to Courier.
    if (typefaceNameString.length() == 0) {
      typefaceNumber = new Integer(0);
    }
    else {
      try {
        typefaceNumber = new Integer(Integer.parseInt(typefaceNameString));
      }
      catch (Exception ex) {
        // ignore invalid parameter.
        return;
      }
    }

    typeName = TYPEFACE_NAMES.get(typefaceNumber);

    // A number from 4096 up that is not in the table loses its 0x1000-multiple range offset and is
    // looked up again. For example, 0x4000+101 = 16485 becomes 101, which is Garamond. A number
    // found by neither lookup sets typefaceName to null.
    if (typeName == null && typefaceNumber.intValue() >= 4096) {
      if (typefaceNumber.intValue() >= 0x7000)
        typefaceNumber = typefaceNumber.intValue() - 28672;
      else if (typefaceNumber.intValue() >= 0x5000)
        typefaceNumber = typefaceNumber.intValue() - 20480;
      else if (typefaceNumber.intValue() >= 0x4000)
        typefaceNumber = typefaceNumber.intValue() - 16384;
      else if (typefaceNumber.intValue() >= 0x3000)
        typefaceNumber = typefaceNumber.intValue() - 12288;
      else if (typefaceNumber.intValue() >= 0x2000)
        typefaceNumber = typefaceNumber.intValue() - 8192;
      else if (typefaceNumber.intValue() >= 0x1000)
        typefaceNumber = typefaceNumber.intValue() - 4096;
      typeName = TYPEFACE_NAMES.get(typefaceNumber);
    }
    this.typefaceName = typeName;
  }

  EmbeddedFont resolveFont()
  {
    String fontName;
    float fontSize;
    EmbeddedFont rendererFont = null;

    fontName  = typefaceName;
    fontSize = pointSize;

    // An upright spec needs a family that is both cached and listed in CHAR_WIDTH_RATIOS. With the
    // table as filled here, only Courier has a ratio, so upright text resolves to Courier.
    if (slant == UPRIGHT) {
      // Unknown typefaces fall back to Courier; the size follows from the pitch.
      if (! FontCache.containsFont(typefaceName))
        fontName = "Courier";
      if (! CHAR_WIDTH_RATIOS.containsKey(typefaceName))
        fontName = "Courier";
      float widthRatio = CHAR_WIDTH_RATIOS.get(fontName);
      // The size is truncated to whole points: pitch 12 gives 72/(12*0.6) = 10, and pitch 16.67
      // gives 7.198, which becomes 7. A pitch of 0 or less keeps pointSize.
      if (this.pitch > 0)
        fontSize = (int)(72f / (this.pitch * widthRatio));
    }
    else {
      // Unknown typefaces fall back to Arial
      if (! FontCache.containsFont(typefaceName))
        fontName = "Arial";
    }

    // Only posture 1 or 5 requests an italic face; slant only decides the fallback family.
    EmbeddedFont baseFont = FontCache.findFont(fontName, posture == 0x01 || posture == 0x05, this.strokeWeight);
    // When FontCache finds no match the method returns null; otherwise the base font is derived at
    // fontSize.
    if (baseFont != null) {
      HashMap<TextAttribute, Float> attributes = new HashMap<TextAttribute, Float>();
      attributes.put(TextAttribute.SIZE, new Float(fontSize));
      rendererFont = baseFont.deriveFont(attributes);
    }
    return rendererFont;
  }

}
