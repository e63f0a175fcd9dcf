/*
 * Holds the mutable print state that PCL conversion reads and changes: resolution, pitch and line
 * spacing, orientation, paper size, margins, rotation, two font slots chosen by activeSlot, fonts
 * downloaded by id, line-ending translation, and the cursor with its save stack. Setters take a
 * command's raw parameter text, parse and range-check it, and leave the field unchanged when the
 * text cannot be parsed, mostly without logging. Page geometry comes from the static pageSizes
 * table, looked up by orientation parity and paper code, and is pushed into the PageCursor layout
 * whenever either changes. Rotation changes remap the cursor and every saved position through mapX
 * and mapY. clone and copyAndReset give a snapshot of the state before per-page defaults are
 * restored.
 */
package com.zalrorel.message.converters.pcl;

import java.awt.font.TextAttribute;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PclPrinterState implements Cloneable {
    static final int[] DELTA_X = { 1, 0, -1, 0 };
    static final int[] DELTA_Y = { 0, 1, 0, -1 };
    static final int PORTRAIT = 0;
    static final int LANDSCAPE = 1;
    /**
     * Index 0 or 1 used by currentFont and applyFontSizeSetting to pick entries of symbolSets,
     * fontSlots, fontCached and fontSettings.
     */
    int activeSlot = 0;
    char[][] symbolSets;
    int resolution = 300;
    /**
     * Must stay sorted ascending: setResolution binary-searches it and uses neighbouring entries
     * to snap unsupported values.
     */
    static int[] RESOLUTIONS = { 96, 100, 120, 144, 150, 160, 180, 200, 225, 240, 288, 300, 360, 400, 450, 480, 600, 720, 800, 900, 1200, 1440, 1800, 2400, 3600, 7200 };

    private static final float DEFAULT_PITCH = 8.0F;
    /**
     * Kept in step with linesPerInch: setPitch derives linesPerInch as round(48 / pitch), and
     * setLinesPerInch derives pitch as 48 / linesPerInch, so the defaults 8 and 6 agree.
     */
    float pitch = 8.0F;
    private static final int DEFAULT_LINES_PER_INCH = 6;
    int linesPerInch = 6;
    /**
     * Sorted ascending for the binary search in setLinesPerInch; only these values are accepted.
     */
    static int[] LINE_SPACING_OPTIONS = { 1, 2, 3, 4, 6, 8, 12, 16, 24, 48 };

    /**
     * Key under which putSymbolSet, hasSymbolSet, currentSymbolSet and addGlyph find the font
     * being built in fonts; characterCode is the glyph key addGlyph writes to.
     */
    Integer symbolSetId;
    Integer characterCode;
    /**
     * Downloaded fonts by numeric id; selectFont looks ids up here as well.
     */
    HashMap<Integer, PclFont> fonts = new HashMap<Integer, PclFont>();

    private static final byte DEFAULT_ORIENTATION = 0;
    /**
     * 0 to 4, as accepted by setOrientation; only its parity selects the page table.
     */
    byte orientation = DEFAULT_ORIENTATION;
    static final float DEFAULT_POINT_SIZE = 12.0F;
    float pointSize = DEFAULT_POINT_SIZE;
    CursorPosition cursor;
    PositionStack positionStack;
    TextFont[] fontSlots;
    private final String fontName;
    /**
     * Both slots start cached because loadFont fills them; clearing an entry makes currentFont
     * rebuild that slot from fontSettings.
     */
    boolean[] fontCached = { true, true };
    FontSpec[] fontSettings = { new com.zalrorel.message.converters.pcl.FontSpec(), new com.zalrorel.message.converters.pcl.FontSpec() };
    /**
     * The default code 2, like every entry of PAPER_SIZE_CODES, is a key in both page tables, so
     * currentPageSize finds it.
     */
    Integer paperSize = Integer.valueOf(2);
    // Keyed by orientation parity (0 portrait, 1 landscape), then by paper size code
    static HashMap<Byte, HashMap<Integer, PaperSize>> pageSizes;
    private static Logger LOG = LoggerFactory.getLogger(PclPrinterState.class);

    /**
     * Sorted ascending for the binary search in setPaperSize; each code has an entry in both
     * loadPortrait and loadLandscape.
     */
    static final int[] PAPER_SIZE_CODES = { 1, 2, 3, 6, 26, 27, 80, 81, 90, 91, 100 };
    PageCursor layout;
    /**
     * Maps each of CR, LF and FF, as read, to the text that replaces it; setLineEndingMode and
     * initLineEndings rewrite all three keys.
     */
    HashMap<String, String> lineEndings;
    /**
     * marginLeft and marginTop hold ten times the parameter given to setLeftMargin and
     * setTopMargin.
     */
    float marginLeft;
    float marginTop;
    /**
     * Only 0, 90, 180 or 270, as enforced by setRotation.
     */
    private int rotation;

    /**
     * Order matters here: pageSizes must exist before currentPageSize feeds the layout, and
     * symbolSets must be loaded before loadFont reads symbolSets[0]. pageSizes is static yet
     * rebuilt by every constructor, so all instances use the tables built most recently.
     */
    public PclPrinterState(String fontName) {
        pageSizes = new HashMap<>();
        pageSizes.put(Byte.valueOf((byte) 0), loadPortrait());
        pageSizes.put(Byte.valueOf((byte) 1), loadLandscape());
        this.marginLeft = 0.0F;
        this.marginTop = 0.0F;
        this.rotation = 0;
        this.fontName = fontName;
        this.layout = new PageCursor(this);
        this.layout.setPaper(currentPageSize());
        this.cursor = new CursorPosition(this);
        this.positionStack = new PositionStack();
        this.symbolSets = new char[2][];
        this.loadSymbolSets();
        this.fontSlots = new TextFont[2];
        this.loadFont();
        this.lineEndings = new HashMap();
        this.initLineEndings();
    }

    /**
     * Paper sizes for orientation parity 0, keyed by the codes in PAPER_SIZE_CODES; the landscape
     * table holds the same eleven codes.
     */
    private static HashMap<Integer, PaperSize> loadPortrait() {
        HashMap portrait = new HashMap();
        portrait.put(Integer.valueOf(1), new PaperSize(2175, 3150, 75, 0));
        portrait.put(Integer.valueOf(2), new PaperSize(2550, 3300, 75, 0));
        portrait.put(Integer.valueOf(3), new PaperSize(2550, 4200, 75, 0));
        portrait.put(Integer.valueOf(6), new PaperSize(3300, 5100, 75, 0));
        portrait.put(Integer.valueOf(26), new PaperSize(2480, '\u0db3', 71, 0));
        portrait.put(Integer.valueOf(27), new PaperSize('\u0db3', 4960, 71, 0));
        portrait.put(Integer.valueOf(80), new PaperSize(1162, 2250, 75, 0));
        portrait.put(Integer.valueOf(81), new PaperSize(1237, 2850, 75, 0));
        portrait.put(Integer.valueOf(90), new PaperSize(1299, 2598, 71, 0));
        portrait.put(Integer.valueOf(91), new PaperSize(1913, 2704, 71, 0));
        portrait.put(Integer.valueOf(100), new PaperSize(2078, 2952, 71, 0));
        return portrait;
    }

    private static HashMap<Integer, PaperSize> loadLandscape() {
        HashMap landscape = new HashMap();
        landscape.put(Integer.valueOf(1), new PaperSize('\u0c4e', 2175, 60, 0));
        landscape.put(Integer.valueOf(2), new PaperSize(3300, 2550, 60, 0));
        landscape.put(Integer.valueOf(3), new PaperSize(4200, 2550, 60, 0));
        landscape.put(Integer.valueOf(6), new PaperSize(5100, 3300, 60, 0));
        landscape.put(Integer.valueOf(26), new PaperSize('\u0db3', 2480, 59, 0));
        landscape.put(Integer.valueOf(27), new PaperSize(4960, '\u0db3', 59, 0));
        landscape.put(Integer.valueOf(80), new PaperSize(2250, 1162, 60, 0));
        landscape.put(Integer.valueOf(81), new PaperSize(2850, 1237, 60, 0));
        landscape.put(Integer.valueOf(90), new PaperSize(2598, 1299, 59, 0));
        landscape.put(Integer.valueOf(91), new PaperSize(2704, 1913, 59, 0));
        landscape.put(Integer.valueOf(100), new PaperSize(2952, 2078, 59, 0));
        return landscape;
    }

    /**
     * Both slots get the same array returned by SymbolSets.forFont for the configured font name.
     */
    private void loadSymbolSets() {
        char[] defaultSet = SymbolSets.forFont(this.fontName);
        this.symbolSets[0] = (this.symbolSets[1] = defaultSet);
    }

    /**
     * Both slots receive the same 12-point Courier resource, or null when FontCache cannot find
     * Courier.
     */
    private void loadFont() {
        PdfFontResource font = null;
        EmbeddedFont f = FontCache.findFont("Courier", false, 0);
        if (f != null) {
            HashMap fontMarks = new HashMap();
            fontMarks.put(TextAttribute.SIZE, new Float(12.0F));
            font = new PdfFontResource(f.deriveFont(fontMarks), this.symbolSets[0]);
        }
        this.fontSlots[0] = font;
        this.fontSlots[1] = font;
    }

    /**
     * Identity mapping, the same as line-ending mode 0.
     */
    private void initLineEndings() {
        this.lineEndings.put("\r", "\r");
        this.lineEndings.put("\n", "\n");
        this.lineEndings.put("\f", "\f");
    }

    /**
     * Object.clone copies fields shallowly, so the arrays, lineEndings and fontSettings are
     * replaced with copies; later writes to this instance, as in copyAndReset, therefore do not
     * show in the snapshot. The layout clone is re-pointed at the copy. cursor, positionStack,
     * fonts and the TextFont objects in the slots stay shared with the original.
     */
    @Override
    protected Object clone() {
        try {
            PclPrinterState cloned = (PclPrinterState) super.clone();
            cloned.symbolSets = this.symbolSets.clone();
            cloned.fontSlots = this.fontSlots.clone();
            cloned.fontCached = this.fontCached.clone();
            cloned.lineEndings = ((HashMap) com.zalrorel.viperclients.common.utils.Generic.cast(this.lineEndings.clone()));
            cloned.fontSettings = new FontSpec[] { (FontSpec) this.fontSettings[0].clone(), (FontSpec) this.fontSettings[1].clone() };

            PageCursor pg = (PageCursor) this.layout.clone();
            pg.state = cloned;
            cloned.layout = pg;
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Failed to clone");
        }
    }

    /**
     * Returns the state as it was, then resets this instance's symbol sets, resolution, pitch,
     * line spacing, point size, slot fonts and line endings to their defaults and re-applies the
     * page size. Orientation, paper size, margins, rotation, fontSettings and the cursor are kept.
     */
    PclPrinterState copyAndReset() {
        PclPrinterState previous = (PclPrinterState) clone();
        loadSymbolSets();
        this.resolution = 300;
        this.pitch = 8.0F;
        this.linesPerInch = 6;
        this.pointSize = 12.0F;
        loadFont();
        initLineEndings();
        this.layout.setPaper(currentPageSize());
        return previous;
    }

    /**
     * Mode 0 or empty pushes a copy of the cursor. Mode 1 pops and copies x and y into the
     * existing cursor object, so holders of that reference see the change. Mode 1 on an empty
     * stack, and any other mode, does nothing.
     */
    void saveOrRestoreCursor(String param) {
        int mode = 0;
        if (param.length() != 0) {
            try {
                mode = Integer.parseInt(param);
            } catch (Exception ex) {
                return;
            }
        }
        if (mode == 0) {
            this.positionStack.push((CursorPosition) this.cursor.clone());
        } else if ((mode == 1) && (!this.positionStack.isEmpty())) {
            CursorPosition v = this.positionStack.pop();
            this.cursor.x = v.x;
            this.cursor.y = v.y;
        }
    }

    /**
     * Mode 1 turns CR into CR LF; mode 2 turns LF into CR LF and FF into CR FF; mode 3 does both;
     * empty means 0, the identity mapping. Other values leave the mapping as it is.
     */
    void setLineEndingMode(String param) {
        if (param.length() == 0) {
            param = "0";
        }
        if (param.equals("0")) {
            this.lineEndings.put("\r", "\r");
            this.lineEndings.put("\n", "\n");
            this.lineEndings.put("\f", "\f");
        } else if (param.equals("1")) {
            this.lineEndings.put("\r", "\r\n");
            this.lineEndings.put("\n", "\n");
            this.lineEndings.put("\f", "\f");
        } else if (param.equals("2")) {
            this.lineEndings.put("\r", "\r");
            this.lineEndings.put("\n", "\r\n");
            this.lineEndings.put("\f", "\r\f");
        } else if (param.equals("3")) {
            this.lineEndings.put("\r", "\r\n");
            this.lineEndings.put("\n", "\r\n");
            this.lineEndings.put("\f", "\r\f");
        }
    }

    /**
     * Builds fonts lazily: when the active slot is uncached, its FontSpec is resolved and wrapped
     * with that slot's symbol set. If resolving yields null, the font already in the slot is
     * returned.
     */
    TextFont currentFont() {
        if (!this.fontCached[this.activeSlot]) {
            EmbeddedFont f = this.fontSettings[this.activeSlot].resolveFont();
            if (f != null) {
                this.fontSlots[this.activeSlot] = new PdfFontResource(f, this.symbolSets[this.activeSlot]);
            }
        }
        return this.fontSlots[this.activeSlot];
    }

    /**
     * Empty text sets 96, an exact match is kept, values below 96 or above 7200 clamp to the ends,
     * and unparsable text is ignored.
     */
    void setResolution(String param) {
        if (param.length() == 0) {
            this.resolution = 96;
        } else {
            try {
                int val = Integer.parseInt(param);
                int ix = Arrays.binarySearch(RESOLUTIONS, val);
                if (ix >= 0) {
                    this.resolution = val;
                } else {
                    // For a missing value binarySearch returns -(insertion point) - 1, so this
                    // recovers the insertion point.
                    ix = Math.abs(ix) - 1;
                    if (ix == 0) {
                        this.resolution = RESOLUTIONS[0];
                    } else if (ix == RESOLUTIONS.length) {
                        this.resolution = RESOLUTIONS[(RESOLUTIONS.length - 1)];
                    } else {
                        // pick the neighbouring supported resolution with the smaller relative error
                        float upperError = (float) Math.abs(val - RESOLUTIONS[ix]) / RESOLUTIONS[ix];
                        // For 500 the insertion point is 16, which holds 600: the relative error
                        // is 100/600 ≈ 0.167 above and 20/480 ≈ 0.042 below, so 480 wins; a tie
                        // goes to the lower value.
                        if (upperError < (float) Math.abs(val - RESOLUTIONS[(ix - 1)]) / RESOLUTIONS[(ix - 1)]) {
                            this.resolution = RESOLUTIONS[ix];
                        } else {
                            this.resolution = RESOLUTIONS[(ix - 1)];
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Derives linesPerInch by rounding 48 / pitch, so 8 gives 6 and 5 gives 10 (9.6 rounded).
     * Empty or unparsable text throws inside the try and changes nothing.
     */
    void setPitch(String param) {
        try {
            this.pitch = Float.parseFloat(param);
            this.linesPerInch = Math.round(48.0F / this.pitch);
            this.layout.updateLineNumber();
        } catch (Exception ex) {
        }
    }

    /**
     * Only values listed in LINE_SPACING_OPTIONS change anything, and pitch follows as 48 / lpi,
     * so 8 gives 6. layout.updateLineNumber still runs for any numeric value, even a rejected one.
     */
    void setLinesPerInch(String param) {
        if (param.length() == 0) {
            return;
        }
        try {
            int lpi = Integer.parseInt(param);
            if (Arrays.binarySearch(LINE_SPACING_OPTIONS, lpi) >= 0) {
                this.linesPerInch = lpi;
                this.pitch = (48.0F / this.linesPerInch);
            }
            this.layout.updateLineNumber();
        } catch (Exception ex) {
        }
    }

    /**
     * Empty text sets 0; values outside 0 to 32767 are ignored, and unparsable text is logged and
     * ignored.
     */
    public void setPointSize(String param) {
        float val = 0.0f;
        if (param.length() > 0) {
            try {
                val = Float.parseFloat(param);
            } catch (Exception e) {
                LOG.error("Error decoding specified HMI value");
                return;
            }
        }
        if ((val < 0.0f) || (val > 32767.0f)) {
            return;
        }
        this.pointSize = val;
    }

    /**
     * Accepts 0 to 4. The page table is chosen by parity, so 2 and 4 take portrait sizes and 3
     * takes landscape sizes. An accepted value resets pitch, line spacing and point size, and maps
     * positions back out of any rotation before setting rotation to 0.
     */
    void setOrientation(String param) {
        try {
            byte ori = 0;
            if (param.length() != 0) {
                ori = Byte.parseByte(param);
            }
            if ((ori < 0) || (ori > 4)) {
                return;
            }
            this.orientation = ori;
            this.pitch = DEFAULT_PITCH;
            this.linesPerInch = DEFAULT_LINES_PER_INCH;
            this.pointSize = DEFAULT_POINT_SIZE;
            if (this.rotation != 0) {
                undoRotation();
                this.rotation = 0;
            }
            this.layout.setPaper(currentPageSize());
        } catch (Exception ex) {
        }
    }

    void putSymbolSet(PclFont font) {
        this.fonts.put(this.symbolSetId, font);
    }

    boolean hasSymbolSet() {
        return this.fonts.containsKey(this.symbolSetId);
    }

    PclFont currentSymbolSet() {
        return this.fonts.get(this.symbolSetId);
    }

    /**
     * Empty text selects id 0. A found font goes into the given slot and is marked cached, so
     * currentFont does not replace it from fontSettings; a missing id or bad text leaves the slot
     * unchanged.
     */
    void selectFont(String param, int slot) {
        try {
            Integer id = new Integer(Integer.parseInt(param.length() == 0 ? "0" : param.toString()));
            TextFont font = (TextFont) this.fonts.get(id);
            if (font != null) {
                this.fontSlots[slot] = font;
                this.fontCached[slot] = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing unless a font is registered under symbolSetId, and a redefinition replaces the
     * old glyph with a warning. fontBBox only grows: index 0 is the lowest left edge, 1 the lowest
     * bottom (topOffset - height), 2 the highest top and 3 the furthest right (leftOffset +
     * width). For example, left -2, width 10, top 20 and height 25 give candidates -2, -5, 20 and
     * 8.
     */
    void addGlyph(DownloadedGlyph glyph) {
        PclFont font = this.fonts.get(this.symbolSetId);
        if (font != null) {
            if (font.glyphs.containsKey(this.characterCode)) {
                LOG.warn("Character redefined {}", this.characterCode);
            }
            font.glyphs.put(this.characterCode, glyph);
            if (glyph.leftOffset < font.fontBBox[0]) {
                font.fontBBox[0] = glyph.leftOffset;
            }
            int yProbe = glyph.topOffset - glyph.height;
            if (yProbe < font.fontBBox[1]) {
                font.fontBBox[1] = yProbe;
            }
            if (glyph.topOffset > font.fontBBox[2]) {
                font.fontBBox[2] = glyph.topOffset;
            }
            int xProbe = glyph.leftOffset + glyph.width;
            if (xProbe > font.fontBBox[3]) {
                font.fontBBox[3] = xProbe;
            }
        }
    }

    /**
     * Only codes in PAPER_SIZE_CODES are stored and pushed to the layout; empty text is ignored,
     * and unparsable text is logged.
     */
    void setPaperSize(String param) {
        if (param.length() == 0) {
            return;
        }
        try {
            Integer val = Integer.valueOf(Integer.parseInt(param));
            if (Arrays.binarySearch(PAPER_SIZE_CODES, val.intValue()) >= 0) {
                this.paperSize = val;
                this.layout.setPaper(currentPageSize());
            }
        } catch (Exception ex) {
            LOG.error("Set current page", ex);
        }
    }

    /**
     * Line height is 7200 / linesPerInch, so at 6 lines per inch the cursor moves to the layout
     * minimum x and 900 units (three quarters of 1200) below the top margin.
     */
    void updateOrigin() {
        this.cursor.x = this.layout.getMinX();
        float lineHeight = 7200.0F / this.linesPerInch;
        this.cursor.y = (this.layout.getTopMargin() + 0.75F * lineHeight);
    }

    /**
     * Orientation parity selects the table; both tables hold every accepted code, so any paperSize
     * set through setPaperSize finds an entry.
     */
    PaperSize currentPageSize() {
        return (PaperSize) ((HashMap) pageSizes.get(Byte.valueOf((byte) (this.orientation % 2)))).get(this.paperSize);
    }

    /**
     * Portrait entry for the current paper code, whatever the orientation.
     */
    PaperSize defaultPageSize() {
        return (PaperSize) ((HashMap) pageSizes.get(Byte.valueOf((byte) 0))).get(this.paperSize);
    }

    /**
     * Empty text means 0, and values beyond ±32767 are ignored; the stored value is ten times the
     * parameter, so 5 gives 50.
     */
    void setLeftMargin(String param) {
        float val = 0.0f;
        if (param.length() != 0) {
            try {
                val = Float.parseFloat(param);
            } catch (Exception ex) {
                return;
            }
        }
        if ((val < -32767.0f) || (val > 32767.0f)) {
            return;
        }
        this.marginLeft = (val * 10.0f);
    }

    /**
     * Same parsing, range and scaling as setLeftMargin, but stored in marginTop.
     */
    void setTopMargin(String param) {
        float val = 0.0f;
        if (param.length() != 0) {
            try {
                val = Float.parseFloat(param);
            } catch (Exception ex) {
                return;
            }
        }
        if ((val < -32767.0f) || (val > 32767.0f)) {
            return;
        }
        this.marginTop = (val * 10.0f);
    }

    /**
     * This setter and the five after it each pass the raw parameter to the named FontSpec setter
     * of that slot and clear fontCached for that slot, so the next currentFont call rebuilds the
     * font from the updated settings.
     */
    void setFontTypeface(int slot, String param) {
        this.fontSettings[slot].setPitch(param);
        this.fontCached[slot] = false;
    }

    void setFontSymbolSet(int slot, String param) {
        this.fontSettings[slot].setStrokeWeight(param);
        this.fontCached[slot] = false;
    }

    void setFontSpacing(int slot, String param) {
        this.fontSettings[slot].setSlant(param);
        this.fontCached[slot] = false;
    }

    void setFontPitch(int slot, String param) {
        this.fontSettings[slot].setPosture(param);
        this.fontCached[slot] = false;
    }

    void setFontStyle(int slot, String param) {
        this.fontSettings[slot].setTypefaceName(param);
        this.fontCached[slot] = false;
    }

    void setFontWeight(int slot, String param) {
        this.fontSettings[slot].setPointSize(param);
        this.fontCached[slot] = false;
    }

    public int getRotation() {
        return this.rotation;
    }

    /**
     * Only 0, 90, 180 and 270 are accepted, with empty meaning 0, and repeating the current angle
     * does nothing. Any previous rotation is first undone on the cursor, the saved positions and
     * the layout, and then the same position objects are mapped into the new angle. Going from 90
     * to 180, for example, maps positions by 270, rotates the layout by -90, then maps by 180 and
     * rotates by 180.
     */
    void setRotation(String param) {
        int newRotation = 0;
        if (param.length() != 0) {
            try {
                newRotation = Integer.parseInt(param);
                switch (newRotation) {
                case 0:
                case 90:
                case 180:
                case 270:
                    break;
                default:
                    return;
                }
            } catch (Exception ex) {
                return;
            }
        }
        if (newRotation == this.rotation) {
            return;
        }
        LinkedList<CursorPosition> positions = null;
        if (this.rotation != 0) {
            positions = undoRotation();
            this.layout.rotate(-1 * this.rotation);
        }

        this.rotation = newRotation;
        if (newRotation == 0) {
            return;
        }
        if (positions == null) {
            positions = new LinkedList();
            positions.add(this.cursor);
            positions.addAll(this.positionStack.getItems());
        }

        // oldX and oldY are captured first because mapY needs the original x after pos.x has been
        // overwritten.
        for (CursorPosition pos : positions) {
            float oldX = pos.x;
            float oldY = pos.y;
            pos.x = mapX(newRotation, oldX, oldY);
            pos.y = mapY(newRotation, oldX, oldY);
        }

        this.layout.rotate(this.rotation);
    }

    /**
     * Maps the cursor and every saved position by 360 minus the current angle and returns them, so
     * setRotation can reuse the list. Rotation and the layout are left for the caller to update.
     */
    private LinkedList<CursorPosition> undoRotation() {
        LinkedList<CursorPosition> positions = new LinkedList<>();
        positions.add(this.cursor);
        positions.addAll(this.positionStack.getItems());
        int antiRotation = 360 - this.rotation;
        for (CursorPosition pos : positions) {
            float oldX = pos.x;
            float oldY = pos.y;
            pos.x = mapX(antiRotation, oldX, oldY);
            pos.y = mapY(antiRotation, oldX, oldY);
        }
        return positions;
    }

    // Maps a point's x coordinate into the page rotated by the given angle
    final float mapX(int newRotation, float oldX, float oldY) {
        // At 180 degrees x is mirrored across the printable width; at 90 and 270 the new x is
        // taken from the old y, offset by the top margin.
        switch (newRotation) {
        case 90:
            return this.layout.getPrintableHeight() - oldY - this.layout.getTopMargin();
        case 180:
            return this.layout.getPrintableWidth() - oldX;
        case 270:
            return oldY + this.layout.getTopMargin();
        default:
            return oldX;
        }
    }

    // Maps a point's y coordinate into the page rotated by the given angle
    final float mapY(int newRotation, float oldX, float oldY) {
        // At 90 degrees the new y is x measured from the layout minimum, at 270 it is x measured
        // back from the maximum, and at 180 y is mirrored about the layout y offset.
        switch (newRotation) {
        case 90:
            return oldX - this.layout.getMinX();
        case 180:
            return this.layout.getYOffset() - oldY;
        case 270:
            return this.layout.getMaxX() - oldX;
        default:
            return oldY;
        }
    }
}
