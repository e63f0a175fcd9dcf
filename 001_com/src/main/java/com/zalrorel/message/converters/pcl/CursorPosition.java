/*
 * Tracks a horizontal and vertical cursor position in internal units, set from numeric strings
 * given in several units. Each setter scales its number by a factor read from the shared PclState,
 * treats a leading sign as relative to the current position, and hands the result to
 * applyHorizontal or applyVertical, which clamp it to the page. An empty string resets that axis
 * to zero, and a string that fails to parse leaves the position as it was.
 */
package com.zalrorel.message.converters.pcl;

  public class CursorPosition implements Cloneable {

    float horizontalPosition;
    float verticalPosition;
    /**
     * Shared, not owned: scale factors and page bounds are read from it again on every call, so
     * changes made elsewhere take effect at once.
     */
    PclState state;

    public CursorPosition(PclState state) {
      this.state = state;
    }

    /**
     * Object.clone makes a shallow copy, so the copy keeps the two floats but shares the same
     * PclState.
     */
    @Override
    protected Object clone() {
      try {
        return super.clone();
      }
      catch (CloneNotSupportedException cnex) {
        throw new RuntimeException("Falure cloning");
      }
    }

    public void setHorizontalMotionDots(String string) {
      if (string.length() == 0)
        horizontalPosition = 0.0f;
      else {
        boolean absolute = true;
        // A leading '+' or '-' makes the move relative; for example "-3" moves back from the
        // current position, while "3" jumps straight to the scaled value.
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        // Any exception from parsing or scaling is caught below and ignored, so a bad string
        // changes nothing.
        try {
          float scalar = Float.parseFloat(string);
          scalar = scalar * (state.pointSize * 60.0f);
          applyHorizontal(scalar, absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    public void setHorizontalPositionInches(String string) {
      if (string.length() == 0)
        horizontalPosition = 0.0f;
      else {
        boolean absolute = true;
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        try {
          // For example, with resolution 300 the factor is 7200 / 300 = 24, so "0.5" sets the
          // position to 12.
          applyHorizontal(Float.parseFloat(string) * (7200.0f / state.resolution), absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    public void setHorizontalPositionDecipoints(String string) {
      if (string.length() == 0)
        horizontalPosition = 0.0f;
      else {
        boolean absolute = true;
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        try {
          // Example: "+2" becomes 20 and is added to the current horizontal position.
          applyHorizontal(Float.parseFloat(string) * 10.0f, absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    private void applyHorizontal(float newPosition, boolean absolute) {

      // The relative offset is added before clamping, so a move past either edge stops at that
      // edge instead of being rejected.
      if (!absolute)
        newPosition = newPosition + horizontalPosition;
      // The allowed range is 0 up to the page width, both ends included.
      if (newPosition < 0.0f)
        newPosition = 0.0f;
      else if (newPosition > state.page.getWidth())
        newPosition = state.page.getWidth();

      horizontalPosition = newPosition;
    }

    public void setVerticalPositionLines(String string) {
      if (string.length() == 0)
        verticalPosition = 0.0f;
      else {
        boolean absolute = true;
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        try {
          applyVertical(Float.parseFloat(string) * state.pitch * 150.0f, absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    public void setVerticalPositionDecipoints(String string) {
      if (string.length() == 0)
        verticalPosition = 0.0f;
      else {
        boolean absolute = true;
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        try {
          applyVertical(Float.parseFloat(string) * 10.0f, absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    public void setVerticalPositionInches(String string) {
      if (string.length() == 0)
        verticalPosition = 0.0f;
      else {
        boolean absolute = true;
        if (string.charAt(0) == '+' || string.charAt(0) == '-')
          absolute = false;
        try {
          applyVertical(Float.parseFloat(string) * (7200.0f / state.resolution), absolute);
        }
        catch (Exception nfx) {
        }
      }
    }

    private void applyVertical(float newPosition, boolean absolute) {

      if (!absolute)
        newPosition = newPosition + verticalPosition;
      // The allowed range runs from the negated page minimum Y up to the page maximum Y, so an
      // upward move can stop above zero or below it.
      if (newPosition < -state.page.getMinY())
        newPosition = -state.page.getMinY();
      else if (newPosition > state.page.getMaxY())
        newPosition = state.page.getMaxY();

      verticalPosition = newPosition;
    }
  }
