/*
 * Holds a paper format, orientation, unit and four margins, and keeps them in a Properties object
 * under keys made of prefix plus the field name. loadFrom sets every field, falling back to
 * ISO_A4, PORTRAIT and 0 for missing or unusable values. saveTo writes them back, so saved values
 * load unchanged, except that a null format or orientation comes back as its default.
 */
package com.zalrorel.viperclients.common;

import java.util.Properties;

public abstract class PageSetup {
  /**
   * This class never assigns it; whatever a subclass stores here before loadFrom or saveTo decides
   * the key names, for example "print." gives "print.leftMargin".
   */
  protected String prefix;

  String paperFormat;

  String orientation;

  int leftMargin = 0;

  int rightMargin = 0;

  int topMargin = 0;

  int bottomMargin = 0;

  int unit = 0;

  public PageSetup() {
    super();
  }

  public String getPaperFormat() {
    return paperFormat;
  }

  public void setPaperFormat(final String paperFormat) {
    this.paperFormat = paperFormat;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setOrientation(final String orientation) {
    this.orientation = orientation;
  }

  public int getUnit() {
    return unit;
  }

  public void setUnit(final int unit) {
    this.unit = unit;
  }

  public int getLeftMargin() {
    return leftMargin;
  }

  public void setLeftMargin(final int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public int getRightMargin() {
    return rightMargin;
  }

  public void setRightMargin(final int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public int getTopMargin() {
    return topMargin;
  }

  public void setTopMargin(final int topMargin) {
    this.topMargin = topMargin;
  }

  public int getBottomMargin() {
    return bottomMargin;
  }

  public void setBottomMargin(final int bottomMargin) {
    this.bottomMargin = bottomMargin;
  }

  public void loadFrom(final Properties ps) {
    paperFormat = ps.getProperty(prefix + "paperFormat");
    // An empty value is treated like a missing key.
    if ((paperFormat == null) || paperFormat.equals("")) {
      paperFormat = "ISO_A4";
    }
    orientation = ps.getProperty(prefix + "orientation");
    if ((orientation == null) || orientation.equals("")) {
      orientation = "PORTRAIT";
    }
    // The unit defaults to "0" when absent, and any text that is not an integer also gives 0.
    final String unitString = ps.getProperty(prefix + "unit", "0");
    try {
      unit = Integer.parseInt(unitString);
    } catch (final Exception e) {
      unit = 0;
    }
    // A missing key makes parseInt(null) throw NumberFormatException, caught here, so absent and
    // malformed margins both become 0. For example, "12" gives 12 and "1.5" gives 0.
    try {
      leftMargin = Integer.parseInt(ps.getProperty(prefix + "leftMargin"));
    } catch (final Exception e) {
      leftMargin = 0;
    }
    try {
      rightMargin = Integer.parseInt(ps.getProperty(prefix + "rightMargin"));
    } catch (final Exception e) {
      rightMargin = 0;
    }
    try {
      bottomMargin = Integer.parseInt(ps.getProperty(prefix + "bottomMargin"));
    } catch (final Exception e) {
      bottomMargin = 0;
    }
    try {
      topMargin = Integer.parseInt(ps.getProperty(prefix + "topMargin"));
    } catch (final Exception e) {
      topMargin = 0;
    }
  }

  public void saveTo(final Properties ps) {
    // Null strings are skipped because Properties, a Hashtable, rejects null values with
    // NullPointerException. The numeric fields are always written.
    if (paperFormat != null) {
      ps.setProperty(prefix + "paperFormat", paperFormat);
    }
    if (orientation != null) {
      ps.setProperty(prefix + "orientation", orientation);
    }
    ps.setProperty(prefix + "unit", String.valueOf(unit));
    ps.setProperty(prefix + "leftMargin", String.valueOf(leftMargin));
    ps.setProperty(prefix + "rightMargin", String.valueOf(rightMargin));
    ps.setProperty(prefix + "topMargin", String.valueOf(topMargin));
    ps.setProperty(prefix + "bottomMargin", String.valueOf(bottomMargin));
  }
}
