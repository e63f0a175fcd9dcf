/*
 * Keeps the printable size and text margins in inches, taken from paper dimensions and PCL margin
 * commands, and reports them in 1/7200-inch units. Setters parse the command's number, ignore
 * negative, unparsable or out-of-range values, and pull the state's cursor inside new horizontal
 * limits.
 */
package com.zalrorel.message.converters.pcl;

public class PageCursor implements Cloneable {

	private float minX;

	private float maxX;

	private float topMargin;

	private float yOffset;

	private float printableWidth;

	private float printableHeight;

	PclPrinterState state;

	int lineNumber;

	private final float[] margins = new float[4];  // In order top, left, bottom, right.

	PageCursor(PclPrinterState state) {
		this.state = state;
	}

	/**
	 * Shallow copy: the margins array and the state reference stay shared; margins is only scratch
	 * space for rotate.
	 */
	@Override
    protected Object clone() {
		PageCursor res;
		try {
			res = (PageCursor) super.clone();
		} catch (CloneNotSupportedException ex) {
			res = null;
		}
		return res;
	}

	void setPaper(PaperSize paper) {
		// Dots at 300 dpi become inches, e.g. width 2550 with 75-dot margins gives 8 in, read back
		// as 57600 by getPrintableWidth.
		printableWidth = (paper.widthDots - 2 * paper.marginXDots) / 300f;
		printableHeight = (paper.heightDots - 2 * paper.marginYDots) / 300f;
		maxX = printableWidth;
		topMargin = 0.5f;
		yOffset = printableHeight - topMargin - 0.5f;
		updateLineNumber();
	}

	float getMinX() {
		return minX * 7200;
	}

	void setMinX(String val) {
		int ival = 0;
		try {
			if (val.length() > 0)
				ival = Integer.parseInt(val);
			if (ival < 0)
				return;
			// Column count scales by state.pointSize over 120; a left margin past the right margin
			// is rejected.
			float fval = ival * state.pointSize / 120f;
			if (fval > maxX)
				return;
			minX = fval;
			if (state.cursor.x < getMinX())
				state.cursor.x = getMinX();
		} catch (Exception ex) {
			// ignore.
		}
	}

	void setMaxX(String val) {
		int ival = 0;
		try {
			if (val.length() > 0)
				ival = Integer.parseInt(val);
			if (ival < 0)
				return;
			float fval = ival * state.pointSize / 120f;
			if (fval < minX)
				return;
			// Unlike the left margin, an over-wide right margin is clamped to the printable width
			// rather than rejected.
			if (fval > printableWidth)
				fval = printableWidth;
			maxX = fval;
			if (state.cursor.x > getMaxX())
				state.cursor.x = getMaxX();
		} catch (Exception ex) {
			// ignore.
		}
	}

	void reset() {
		minX = 0;
		maxX = printableWidth;
	}

	float getPrintableWidth() {
		return printableWidth * 7200;
	}

	float getPrintableHeight() {
		return printableHeight * 7200;
	}

	float getYOffset() {
		return yOffset * 7200;
	}

	float getMaxX() {
		return maxX * 7200;
	}

	float getTopMargin() {
		return topMargin * 7200;
	}

	/**
	 * The bottom edge of the printable area, counted from the top margin as the cursor's y is.
	 */
	float getMaxY() {
		return (printableHeight - topMargin) * 7200;
	}

	/**
	 * Margin, in 1/7200 inch, on the right for 90, bottom for 180, left for 270, top otherwise.
	 */
	float getLogicalWidth() {
		switch (state.getRotation()) {
		case 90:
			return (printableWidth - maxX) * 7200;
		case 180:
			return (printableHeight - topMargin - yOffset) * 7200;
		case 270:
			return minX * 7200;
		default:
			return getTopMargin();
		}
	}

	void setTopMargin(String val) {
		if (state.pitch == 0)
			return;
		int ival = 0;
		try {
			if (val.length() > 0)
				ival = Integer.parseInt(val);
			if (ival < 0)
				return;
			// Lines become inches through linesPerInch, e.g. 3 lines at 6 lpi give 0.5 in.
			float fval = (float) ival / state.linesPerInch;
			if (fval > printableHeight)
				return;
			topMargin = fval;
			if (printableHeight < 0.5)
				topMargin = 0;
			yOffset = printableHeight - topMargin - 0.5f;
			updateLineNumber();
		} catch (Exception ex) {
			// ignore.
		}
	}

	void setYOffset(String val) {
		if (state.pitch == 0)
			return;
		int ival = 0;
		try {
			if (val.length() > 0)
				ival = Integer.parseInt(val);
			if (ival < 0)
				return;
			float fval = (float) ival / state.linesPerInch;
			if (fval > (printableHeight - topMargin))
				return;
			yOffset = fval;
			lineNumber = ival;
		} catch (Exception ex) {
			// ignore.
		}
	}

	void updateLineNumber() {
		lineNumber = (int) (yOffset * state.linesPerInch);
	}

	void rotate(int rot) {
		margins[0] = topMargin;
		margins[1] = minX;
		margins[2] = printableHeight - topMargin - yOffset;
		margins[3] = printableWidth - maxX;
		// Start index so the new top margin is margins[rot/90 mod 4]; e.g. rot 90 makes the left
		// margin the top, bottom the left, right the bottom, and the old top the right margin.
		int i = (rot / 90) - 1;
		if (i < 0)
			i = i + 4;
		topMargin = margins[++i % 4];
		minX = margins[++i % 4];
		float bottomMargin = margins[++i % 4];
		float maxMargin = margins[++i % 4];
		float width = printableWidth;
		float height = printableHeight;
		int abs = Math.abs(rot / 90);
		// Width and height are recombined with DELTA_X and DELTA_Y at |rot/90|, then the text
		// height and right limit are rebuilt from the moved margins.
		printableWidth = Math.abs(PclPrinterState.DELTA_X[abs] * width
				+ PclPrinterState.DELTA_Y[abs] * height);
		printableHeight = Math.abs(PclPrinterState.DELTA_Y[abs] * width
				+ PclPrinterState.DELTA_X[abs] * height);
		yOffset = printableHeight - topMargin - bottomMargin;
		maxX = printableWidth - maxMargin;
	}

}
