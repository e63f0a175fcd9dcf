/*
 * Holds the logical page size and the four margins in inches, and converts them to the cursor's
 * units by multiplying by 7200. setPageSize derives the size from a PageSize at 300 dots per inch
 * and resets the right, top and bottom margins and the line count. The string setters parse PCL
 * parameters and silently skip negative or unparsable input. They read pointSize, fontSpacing,
 * pitch and the cursor from the PclState passed in, and move the cursor inside new horizontal
 * margins. rotate swaps the page axes and turns the margins for a new print direction.
 */
package com.zalrorel.message.converters.pcl;

public class PageLayout implements Cloneable {
    private float leftMargin;
    private float rightMargin;
    private float topMargin;
    private float bottomMargin;
    private float pageWidth;
    private float pageHeight;
    int lineCount;
    PclState printer;
    /**
     * Scratch space for rotate. Because clone is shallow, copies share this array and the printer
     * reference.
     */
    private final float rotatedMargins[] = new float[4];

    PageLayout(PclState printer) {
        this.printer = printer;
    }

    /**
     * Plain Object.clone. The class implements Cloneable, so the catch branch and its null return
     * are not reached.
     */
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    void setPageSize(PageSize pageSize) {
        // Printable size in inches is dots minus a margin on both sides, divided by 300. Example:
        // 2550 wide with 75 margin gives (2550 − 150) / 300 = 8.0. A height of 3300 with 0 margin
        // gives 11.0, top 0.5 and bottom 11 − 0.5 − 0.5 = 10.0.
        pageWidth = (float) (pageSize.widthDots - 2 * pageSize.marginXDots) / 300;
        System.out.println("Setting logical page new size:" + pageWidth);
        pageHeight = (float) (pageSize.heightDots - 2 * pageSize.marginYDots) / 300;
        rightMargin = pageWidth;
        topMargin = 0.5f;
        bottomMargin = pageHeight - topMargin - 0.5f;
        updateLineCount();
    }

    float getLeftMarginPoints() {
        return leftMargin * 7200;
    }

    void setLeftMargin(String num) {
        int i = 0;
        try {
            if (num.length() > 0) {
                i = Integer.parseInt(num);
            }
            if (i < 0) {
                return;
            }
            // Columns become inches. Example: 10 columns at pointSize 12 give 10 × 12 / 120 = 1.0.
            // A value past rightMargin is rejected, and a cursor left of the new margin is moved
            // onto it.
            float m = i * printer.pointSize / 120f; // Gives in inches
            if (m > rightMargin) return;
            leftMargin = m;
            if (printer.cursor.horizontalPosition < getLeftMarginPoints()) {
                printer.cursor.horizontalPosition = getLeftMarginPoints();
            }
        } catch (Exception e) {
        }
    }

    void setRightMargin(String num) {
        int i = 0;
        try {
            if (num.length() > 0) {
                i = Integer.parseInt(num);
            }
            if (i < 0) {
                return;
            }
            // Same conversion as the left margin. A value below leftMargin is rejected, a value
            // past pageWidth is clamped to it, and a cursor beyond the margin is pulled back.
            float m = i * printer.pointSize / 120f; // Gives in inches
            if (m < leftMargin) return;
            if (m > pageWidth) {
                m = pageWidth;
            }
            rightMargin = m;
            if (printer.cursor.horizontalPosition > getRightMarginPoints()) {
                printer.cursor.horizontalPosition = getRightMarginPoints();
            }
        } catch (Exception e) {
        }
    }

    void resetMargins() {
        leftMargin = 0;
        rightMargin = pageWidth;
    }

    float getPageWidthPoints() {
        return pageWidth * 7200;
    }

    float getPageHeightPoints() {
        return pageHeight * 7200;
    }

    float getBottomMarginPoints() {
        return bottomMargin * 7200;
    }

    float getRightMarginPoints() {
        return rightMargin * 7200;
    }

    float getTopMarginPoints() {
        return topMargin * 7200;
    }

    /**
     * Picks a margin-derived length from the rotation: 180, 90 and 270 each select one term, and
     * any other rotation, including 0, returns the top margin.
     */
    float getPrintableWidthPoints() {
        switch (printer.getRotation()) {
            case 180:
                return (pageHeight - topMargin - bottomMargin) * 7200;
            case 90:
                return (pageWidth - rightMargin) * 7200;
            case 270:
                return leftMargin * 7200;
        }
        return getTopMarginPoints();
    }

    void setTopMargin(String num) {
        if (printer.pitch == 0) return;
        int i = 0;
        try {
            if (num.length() > 0) {
                i = Integer.parseInt(num);
            }
            if (i < 0) {
                return;
            }
            // Lines become inches by dividing by fontSpacing. Example: 3 lines at 6 gives 0.5. A
            // page shorter than 0.5 inch forces the top to 0; the bottom is then recomputed to
            // leave 0.5 inch.
            float m = (float) i / printer.fontSpacing; // Gives in inches
            if (m > pageHeight) return;
            topMargin = m;
            if (pageHeight < 0.5) {
                topMargin = 0;
            }
            bottomMargin = pageHeight - topMargin - 0.5f;
            updateLineCount();
        } catch (Exception e) {
        }
    }

    void setBottomMargin(String num) {
        if (printer.pitch == 0) return;
        int i = 0;
        try {
            if (num.length() > 0) {
                i = Integer.parseInt(num);
            }
            if (i < 0) {
                return;
            }
            // Uses the same lines-to-inches conversion. The value must fit in the space below the
            // top margin, and lineCount takes the raw line number rather than the updateLineCount
            // formula.
            float m = (float) i / printer.fontSpacing; // Gives in inches
            if (m > pageHeight - topMargin) return;
            bottomMargin = m;
            lineCount = i;
        } catch (Exception e) {
        }
    }

    /**
     * bottomMargin in inches times fontSpacing. Example: 10.0 × 6 gives 60.
     */
    void updateLineCount() {
        lineCount = (int) (bottomMargin * printer.fontSpacing);
    }

    void rotate(int degrees) {
        rotatedMargins[0] = topMargin;
        rotatedMargins[1] = leftMargin;
        rotatedMargins[2] = pageHeight - topMargin - bottomMargin;
        rotatedMargins[3] = pageWidth - rightMargin;
        // Picks a start index so the four pre-increments read the saved distances cyclically. For
        // 0 degrees r wraps from −1 to 3, which gives indices 0, 1, 2, 3 and leaves the margins
        // unchanged. For 90 degrees r is 0, giving 1, 2, 3, 0. For −90 degrees r is −2 + 4 = 2,
        // the same as 270.
        int r = (degrees / 90) - 1;
        if (r < 0) {
            r += 4;
        }
        topMargin = rotatedMargins[++r % 4];
        leftMargin = rotatedMargins[++r % 4];
        float tm = rotatedMargins[++r % 4];
        float tr = rotatedMargins[++r % 4];
        float pw = pageWidth;
        float ph = pageHeight;
        int dex = Math.abs(degrees / 90);
        // Width and height are recombined through the PclState.DELTA_X and DELTA_Y entries at
        // index |degrees / 90|, then the bottom and right margins are rebuilt from the new size
        // using the carried gaps tm and tr.
        pageWidth = Math.abs(PclState.DELTA_X[dex] * pw + PclState.DELTA_Y[dex] * ph);
        pageHeight = Math.abs(PclState.DELTA_Y[dex] * pw + PclState.DELTA_X[dex] * ph);
        bottomMargin = pageHeight - topMargin - tm;
        rightMargin = pageWidth - tr;
    }
}
