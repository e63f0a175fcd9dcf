/*
 * Adds a font name and size to the PageSetup page settings, keyed under the inherited prefix, and
 * hands the remaining keys to the superclass.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.PageSetup;

import java.util.Properties;

public abstract class FontSettings extends PageSetup
{
  private String fontName = null;
  private int fontSize = 0;

  public String getFontName()
  {
    return this.fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public int getFontSize() {
    return this.fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  @Override
  public void load(Properties props)
  {
    this.fontName = (props.getProperty(this.prefix + "font") + "");
    try {
      // A missing or non-numeric fontSize fails to parse and falls back to 7; concatenation first
      // turns a missing entry into the text "null".
      this.fontSize = Integer.parseInt(props.getProperty(this.prefix + "fontSize") + "");
    }
    catch (Exception ex) {
      this.fontSize = 7;
    }
    super.load(props);
  }

  @Override
  public void store(Properties props) {
    // Properties rejects null values, so fontName must be set before store.
    props.setProperty(this.prefix + "font", this.fontName);
    props.setProperty(this.prefix + "fontSize", this.fontSize + "");
    super.store(props);
  }
}
