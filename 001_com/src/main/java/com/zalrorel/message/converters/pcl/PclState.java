/*
 * Keeps the mutable printer state that a PCL-to-PDF conversion reads and changes: resolution,
 * pitch and spacing, point size, symbol set, two font slots, downloaded bitmap fonts, the cursor
 * with its save stack, page layout, line-ending translation, offsets and rotation. Most setters
 * take the raw parameter string of a command, treat an empty string as a default, and leave state
 * unchanged when parsing fails or the value falls outside an accepted set. Page size comes from a
 * static table chosen by fontFamily parity and symbol set, and is reapplied whenever either
 * changes. clone and snapshotAndReset let a caller keep a copy of the state while this instance
 * returns to defaults.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.viperclients.common.utils.ArrayUtils;

import java.awt.font.TextAttribute;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class PclState implements Cloneable {
    /**
     * Paired by index into four unit steps: (1,0), (0,1), (-1,0) and (0,-1).
     */
    static final int[] DELTA_X = {1, 0, -1, 0};
    static final int[] DELTA_Y = {0, 1, 0, -1};
    
    /**
     * Same values as the byte keys of the portrait and landscape tables in PAPER_SIZES.
     */
    static final int ORIENT_PORTRAIT = 0;
    static final int ORIENT_LANDSCAPE = 1;
    
    /**
     * Index 0 or 1 into the per-slot arrays.
     */
    int activeSlot = 0;
    /**
     * Per-slot character table; both slots start as the same array.
     */
    char[][] fontData;
    
    int resolution = 300;
    /**
     * Must stay sorted ascending for the binary search in setResolution.
     */
    static int[] RESOLUTIONS = new int[] {96,100,120,144,150,160,180,200,225,240,288,300,360,400,450,480,600,720,800,900,1200,1440,1800,2400,3600,7200};
    
    private final static float DEFAULT_PITCH = 8;
    float pitch = DEFAULT_PITCH;
    
    private final static int DEFAULT_SPACING = 6;
    int fontSpacing = DEFAULT_SPACING;
    /**
     * Sorted for binary search; setSpacing accepts only these, and 48 divided by each gives the
     * pitch.
     */
    static int[] VALID_SPACINGS = {1,2,3,4,6,8,12,16,24,48};
    
    /**
     * Id under which registerFont, hasFont, getFont and defineGlyph look up a downloaded font; it
     * must be set before those calls.
     */
    Integer currentId;
    /**
     * Character code that defineGlyph stores the next glyph under.
     */
    Integer currentChar;
    HashMap<Integer,BitmapSoftFont> fonts = new HashMap<Integer,BitmapSoftFont>();
    
    private final static byte DEFAULT_FONT_FAMILY = 0;
    byte fontFamily = DEFAULT_FONT_FAMILY;
    
    final static float DEFAULT_POINT_SIZE = 12f;
    float pointSize = DEFAULT_POINT_SIZE;
    
    CursorPosition cursor;
    ItemStack cursorStack;
    
    TextMeasurer[] fontSlots;
    /**
     * False for a slot means currentFont rebuilds it from the matching fontSources entry.
     */
    boolean[] loaded = {true, true};
    FontState[] fontSources = {new FontState(), new FontState()};
    
    Integer symbolSet = new Integer(2);
    
    /**
     * Static, so it is shared by all instances and rebuilt by every constructor call.
     */
    static HashMap<Byte,HashMap<Integer,PageSize>> PAPER_SIZES;
    
    /**
     * Sorted for binary search, and the same keys as both paper tables, so an accepted symbol set
     * always finds a page size.
     */
    static final int[] SYMBOL_SETS = new int[] {1, 2, 3, 6, 26, 27, 80, 81, 90, 91, 100};
    
    PageLayout page;
    
    /**
     * Maps each of CR, LF and FF to the text it expands to, as set by setLineTerminator.
     */
    HashMap<String,String> charMap;
    
    /**
     * Stored as the command value times ten.
     */
    float xOffset = 0f;
    float yOffset = 0f;
    
    private final String fontPath;
    private int rotation = 0;
    
    public PclState(String fontFilePath) throws Exception {
        PAPER_SIZES = new HashMap<Byte,HashMap<Integer,PageSize>>();
        
        HashMap<Integer,PageSize> portraitHash = new HashMap<Integer,PageSize>();
        
        // The landscape table below holds the same keys with the first two values swapped.
        portraitHash.put(new Integer(   1), new PageSize( 2175,  3150,  75, 0   ));
        portraitHash.put(new Integer(   2), new PageSize( 2550,  3300,  75, 0   ));
        portraitHash.put(new Integer(   3), new PageSize( 2550,  4200,  75, 0   ));
        portraitHash.put(new Integer(   6), new PageSize( 3300,  5100,  75, 0   ));
        portraitHash.put(new Integer(  26), new PageSize( 2480,  3507,  71, 0   ));
        portraitHash.put(new Integer(  27), new PageSize( 3507,  4960,  71, 0   ));
        portraitHash.put(new Integer(  80), new PageSize( 1162,  2250,  75, 0   ));
        portraitHash.put(new Integer(  81), new PageSize( 1237,  2850,  75, 0   ));
        portraitHash.put(new Integer(  90), new PageSize( 1299,  2598,  71, 0   ));
        portraitHash.put(new Integer(  91), new PageSize( 1913,  2704,  71, 0   ));
        portraitHash.put(new Integer( 100), new PageSize( 2078,  2952,  71, 0   ));
        
        PAPER_SIZES.put(new Byte((byte)0), portraitHash);
        
        HashMap<Integer,PageSize> landscapeHash = new HashMap<Integer,PageSize>();
        
        landscapeHash.put(new Integer(   1), new PageSize( 3150,  2175,  60, 0   ));
        landscapeHash.put(new Integer(   2), new PageSize( 3300,  2550,  60, 0   ));
        landscapeHash.put(new Integer(   3), new PageSize( 4200,  2550,  60, 0   ));
        landscapeHash.put(new Integer(   6), new PageSize( 5100,  3300,  60, 0   ));
        landscapeHash.put(new Integer(  26), new PageSize( 3507,  2480,  59, 0   ));
        landscapeHash.put(new Integer(  27), new PageSize( 4960,  3507,  59, 0   ));
        landscapeHash.put(new Integer(  80), new PageSize( 2250,  1162,  60, 0   ));
        landscapeHash.put(new Integer(  81), new PageSize( 2850,  1237,  60, 0   ));
        landscapeHash.put(new Integer(  90), new PageSize( 2598,  1299,  59, 0   ));
        landscapeHash.put(new Integer(  91), new PageSize( 2704,  1913,  59, 0   ));
        landscapeHash.put(new Integer( 100), new PageSize( 2952,  2078,  59, 0   ));
        
        PAPER_SIZES.put(new Byte((byte)1), landscapeHash);
        
        // Order matters: the page needs the field defaults for fontFamily and symbolSet, fontData
        // must be filled before loadDefaultFont reads slot 0, and fontSlots and charMap must exist
        // before they are filled.
        fontPath = fontFilePath;
        page = new PageLayout(this);
        page.setPageSize(getPaperSize());
        cursor = new CursorPosition(this);
        cursorStack = new ItemStack();
        fontData = new char[2][];
        loadFontData();
        fontSlots = new TextMeasurer[2];
        loadDefaultFont();
        charMap = new HashMap<String,String>();
        initEscapes();
    }
    
    private void loadFontData() {
        // Both slots share one array, so a change through one slot's array shows in the other.
        fontData[0] = fontData[1] = SymbolSetTable.getChars(fontPath);
    }
    
    private void loadDefaultFont() throws Exception {
        FontResource font = null;
        // When no Courier face is found both slots are left null.
        FontFile ff = FontRegistry.findFont("Courier", false, 0);
        if (ff == null) {
        } else {
            HashMap<TextAttribute,Float> attribs = new HashMap<TextAttribute,Float>();
            attribs.put(TextAttribute.SIZE, new Float(12));
            font = new FontResource(ff.deriveFont(attribs), fontData[0]);
        }
        // Both slots get the same 12-point instance.
        fontSlots[0] = fontSlots[1] = font;
    }
    
    private void initEscapes() {
        charMap.put("\r", "\r");
        charMap.put("\n", "\n");
        charMap.put("\f", "\f");
    }
    
    /**
     * super.clone copies fields shallowly; the arrays, font sources and page layout are copied
     * again here, while cursor, cursorStack, fonts and the character arrays inside fontData stay
     * shared with the original.
     */
    protected Object clone() {
        try {
            PclState copy = (PclState)super.clone();
            copy.fontData = (char[][])fontData.clone();
            copy.fontSlots =(TextMeasurer[]) fontSlots.clone();
            copy.loaded = (boolean[])loaded.clone();
            copy.charMap = (HashMap)ArrayUtils.deepCopy(charMap.clone());
            copy.fontSources = new FontState[] {
                (FontState)fontSources[0].clone(),
                (FontState)fontSources[1].clone() };
            PageLayout lay = (PageLayout)page.clone();
            // The copied layout must refer back to the copy, not to this instance.
            lay.printer = copy;
            copy.page = lay;
            return copy;
        } catch (CloneNotSupportedException e) {
            /**
             * Should never happen since this class is Cloneable.
             */
            throw new RuntimeException("Failed to clone");
        }
    }
    
    /**
     * Returns the state as it was and resets this instance's font tables, resolution, pitch,
     * spacing, point size, default font, line endings and page size; symbolSet, fontFamily,
     * rotation, offsets and the cursor keep their values.
     */
    PclState snapshotAndReset() throws Exception {
        PclState old = (PclState)clone();
        this.loadFontData();
        this.resolution = 300;
        this.pitch = 8f;
        this.fontSpacing = DEFAULT_SPACING;
        this.pointSize = 12f;
        this.loadDefaultFont();
        this.initEscapes();
        page.setPageSize(this.getPaperSize());
        return old;
    }
    
    /**
     * An empty parameter means 0, which pushes a copy of the cursor; 1 pops into the existing
     * cursor object rather than replacing it, so code holding that object sees the restored
     * position; other numbers, non-numbers and an empty stack do nothing.
     */
    void saveOrRestoreCursor(String p0) {
        int param = 0;
        
        if (p0.length() != 0) {
            try {
                param = Integer.parseInt(p0);
            } catch (Exception e) { return; }
        }
        
        if (param == 0) {
            this.cursorStack.pushItem((CursorPosition)cursor.clone());
        } else if (param == 1  && !cursorStack.isEmpty()) {
            CursorPosition pos = (CursorPosition)cursorStack.pop();
            cursor.horizontalPosition = pos.horizontalPosition;
            cursor.verticalPosition = pos.verticalPosition;
        }
    }
    
    /**
     * Modes 0 to 3 choose which of CR, LF and FF also imply a carriage return or line feed, so
     * mode 2 maps LF to CR LF and FF to CR FF; an empty parameter means 0 and any other value
     * leaves the map alone.
     */
    void setLineTerminator(String p0) {
        if (p0.length() == 0) p0 = "0";
        
        if (p0.equals("0")) {
            charMap.put("\r", "\r");
            charMap.put("\n", "\n");
            charMap.put("\f", "\f");
        } else if (p0.equals("1")) {
            charMap.put("\r", "\r\n");
            charMap.put("\n", "\n");
            charMap.put("\f", "\f");
        } else if (p0.equals("2")) {
            charMap.put("\r", "\r");
            charMap.put("\n", "\r\n");
            charMap.put("\f", "\r\f");
        } else if (p0.equals("3")) {
            charMap.put("\r", "\r\n");
            charMap.put("\n", "\r\n");
            charMap.put("\f", "\r\f");
        }
    }
    
    /**
     * A slot marked not loaded is rebuilt from its font source; if no file matches, the slot keeps
     * whatever font it had.
     */
    TextMeasurer currentFont() throws Exception {
        if (!loaded[activeSlot]) {
            FontFile ff = fontSources[activeSlot].toFont();
            if (ff != null) {
                fontSlots[activeSlot] = new FontResource(ff, this.fontData[activeSlot]);
            }
        }
        
        return fontSlots[activeSlot];
    }
    
    /**
     * Exact table values are kept, out-of-range values clamp to the ends, and values in between
     * take the neighbour with the smaller relative difference: 250 lies between 240 and 288, and
     * 10/240 is below 38/288, so 240 wins. An empty parameter means 96 and a non-number changes
     * nothing.
     */
    void setResolution(String p0) {
        if (p0.length() == 0) {
            resolution = 96;
        } else {
            try {
                int param = Integer.parseInt(p0);
                
                int insertionPoint = Arrays.binarySearch(RESOLUTIONS, param);
                
                if (insertionPoint >= 0) {
                    resolution = param;
                } else {
                    // binarySearch returns minus the insertion point minus one, so this recovers
                    // the insertion point.
                    insertionPoint = Math.abs(insertionPoint)-1;
                    
                    if (insertionPoint == 0) {
                        resolution = RESOLUTIONS[0];
                    } else if (insertionPoint == RESOLUTIONS.length) {
                        resolution = RESOLUTIONS[RESOLUTIONS.length-1];
                    } else {
                        int upper = RESOLUTIONS[insertionPoint];
                        int lower = RESOLUTIONS[insertionPoint-1];
                        
                        resolution = (Math.abs(param-upper)/(float)upper) < (Math.abs(param-lower)/(float)lower) ? upper : lower;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    void setPitch(String p0) {
        // A non-number, including an empty parameter, throws here and changes nothing.
        try {
            pitch = Float.parseFloat(p0);
            // Spacing follows as 48 over pitch, rounded, so pitch 10 gives 4.8, stored as 5.
            fontSpacing = Math.round(48f / pitch);
            page.updateLineCount();
        } catch (Exception e) {
        }
    }
    
    /**
     * Empty is ignored; only values in VALID_SPACINGS change spacing and pitch, so 6 gives pitch
     * 8, but the line count is refreshed after any parsable number, accepted or not.
     */
    void setSpacing(String p0) {
        if (p0.length() == 0) return;
        
        try {
            int newSpacing = Integer.parseInt(p0);
            
            if (Arrays.binarySearch(VALID_SPACINGS, newSpacing) >= 0) {
                    fontSpacing = newSpacing;
                    pitch = 48f / (float)fontSpacing;
            }
            page.updateLineCount();
        } catch (Exception e) {
        }
    }
    
    /**
     * An empty parameter sets size 0; values from 0 to 32767 are stored and others ignored; a
     * non-number prints an error and changes nothing.
     */
    public void setPointSize(String p0) {
        float size = 0;
        
        if (p0.length() > 0) {
            try {
                size = Float.parseFloat(p0);
            } catch (Exception e) {
                System.err.println("Error decoding specified HMI value");
                return;
            }
        }
        
        if (size < 0f || size > 32767f) {
        } else {
            pointSize = size;
        }
    }
    
    /**
     * Accepts 0 to 4, empty meaning 0; values outside a byte fail to parse and are ignored. An
     * accepted value resets pitch, spacing and point size, turns the cursors back to unrotated
     * positions, clears rotation and reapplies the page size, whose table this value's parity
     * selects.
     */
    void setFontFamily(String p0) {
        try {
            byte newFontFamily = 0;
            
            if (p0.length() != 0) {
                newFontFamily = Byte.parseByte(p0);
            }
            
            if (newFontFamily >= 0 && newFontFamily <= 4) {
                fontFamily = newFontFamily;
                pitch = DEFAULT_PITCH;
                fontSpacing = DEFAULT_SPACING;
                pointSize = DEFAULT_POINT_SIZE;
                
                if (rotation != 0) {
                    unrotateCursors();
                    rotation = 0;
                }
                
                page.setPageSize(getPaperSize());
            }
        } catch (Exception e) {
        }
    }
    
    void registerFont(BitmapSoftFont font) {
        fonts.put(currentId, font);
    }
    
    boolean hasFont() {
        return fonts.containsKey(currentId);
    }
    
    BitmapSoftFont getFont() {
        return (BitmapSoftFont) fonts.get(currentId);
    }
    
    /**
     * An empty id means 0; an unknown id leaves the slot as it was, while a known one is marked
     * loaded so currentFont will not replace it.
     */
    void selectFont(String p0, int slot) {
        try {
            Integer id = new Integer(Integer.parseInt(p0.length()==0?"0":p0.toString()));
            TextMeasurer font = (TextMeasurer) fonts.get(id);
            if (font != null) {
                fontSlots[slot] = font;
                loaded[slot] = true;
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Stores the glyph under currentChar in the font for currentId and widens that font's box with
     * its metrics; without such a font the glyph is dropped.
     */
    void defineGlyph(RasterBuffer glyph) {
        BitmapSoftFont font = fonts.get(currentId);
        
        if (font != null) {
            if (font.glyphs.containsKey(currentChar))System.err.println("WARNING: character redefined!");
            
            font.glyphs.put(currentChar, glyph);
            
            if (glyph.compression < font.fontBBox[0]) font.fontBBox[0] = glyph.compression;
            
            // Bottom edge of the glyph, the lower bound kept in fontBBox[1].
            int truePixelHeight = glyph.pixelDepth - glyph.height;
            
            if (truePixelHeight < font.fontBBox[1]) font.fontBBox[1] = truePixelHeight;
            if (glyph.pixelDepth > font.fontBBox[2]) font.fontBBox[2] = glyph.pixelDepth;
            if ((glyph.compression + glyph.width) > font.fontBBox[3]) font.fontBBox[3] = glyph.compression + glyph.width;
        }
    }
    
    void setSymbolSet(String p0) {
        if (p0.length() == 0) return;
        
        try {
            Integer newSym = Integer.parseInt(p0);
            // Only symbol sets present in the paper tables are accepted, so getPaperSize below
            // finds an entry.
            if (Arrays.binarySearch(SYMBOL_SETS, newSym.intValue()) >= 0) {
                symbolSet = newSym;
                page.setPageSize(getPaperSize());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    void updateCursor() {
        cursor.horizontalPosition = page.getLeftMarginPoints();
        // The first baseline sits three quarters of a line below the top margin; with spacing 6
        // that is 0.75 * 1200 = 900.
        cursor.verticalPosition = page.getTopMarginPoints() + 0.75f * (7200f / (float)fontSpacing);
    }
    
    PageSize getPaperSize() {
        // Parity of fontFamily picks the table: 0, 2 and 4 give portrait, 1 and 3 landscape.
        return (PageSize)PAPER_SIZES.get(new Byte((byte)(fontFamily%2))).get(symbolSet);
    }
    
    PageSize getDefaultPaperSize() {
        // Always the portrait table, whatever the font family.
        return (PageSize)PAPER_SIZES.get(new Byte((byte)0)).get(symbolSet);
    }
    
    /**
     * Empty means 0; values within plus or minus 32767 are stored times ten, so 1.5 becomes 15;
     * non-numbers and out-of-range values leave the offset unchanged.
     */
    void setXOffset(String p0) {
        float offs = 0f;
        
        if (p0.length() != 0) {
            try {
                offs = Float.parseFloat(p0);
            } catch  (Exception e) { return; }
        }
        
        if (offs < -32767f || offs > 32767f) {
        } else {
            xOffset = offs * 10f;
        }
    }
    
    void setYOffset(String p0) {
        float offs = 0;
        
        if (p0.length() != 0) {
            try {
                offs = Float.parseFloat(p0);
            } catch (Exception e) { return; }
        }
        
        if (offs < -32767f || offs > 32767f) {
        } else {
            yOffset = offs * 10f;
        }
    }
    
    /**
     * Each setSource method forwards the value to that slot's FontState and clears the loaded flag
     * so the next currentFont call rebuilds the slot.
     */
    void setSourceName(int slot, String name) {
        fontSources[slot].setPitch(name);
        loaded[slot] = false;
    }
    
    void setSourcePitch(int slot, String value) {
        fontSources[slot].setWeightIndex(value);
        loaded[slot] = false;
    }
    
    void setSourceResolution(int slot, String value) {
        fontSources[slot].setSpacing(value);
        loaded[slot] = false;
    }
    
    void setSourceSpacing(int slot, String value) {
        fontSources[slot].setStyleCode(value);
        loaded[slot] = false;
    }
    
    void setSourcePointSize(int slot, String value) {
        fontSources[slot].setTypeface(value);
        loaded[slot] = false;
    }
    
    void setSourceLineEnding(int slot, String value) {
        fontSources[slot].setPointSize(value);
        loaded[slot] = false;
    }
    
    public int getRotation() {
        return rotation;
    }
    
    /**
     * Accepts 0, 90, 180 or 270, empty meaning 0. A current rotation is first undone on the cursor
     * and every saved position while the page is still rotated, then the page is turned back; the
     * new angle is applied to the same positions before the page itself is rotated, so rotateX and
     * rotateY see the unrotated page.
     */
    void setRotation(String p0) {
        int newRotation = 0;
        if (p0.length() != 0) {
            try {
                newRotation = Integer.parseInt(p0);
                if (
                newRotation != 0
                && newRotation != 90
                && newRotation != 180
                && newRotation != 270
                ) {
                    return;
                }
            } catch (Exception e) { return; }
        }
        
        if (newRotation == rotation) return;
        
        LinkedList<CursorPosition> cursors = null;
        
        if (rotation != 0) {
            cursors = unrotateCursors();
            
            // and revert the page
            page.rotate(-1 * rotation);
        }
        
        rotation = newRotation;
        
        // if we've unrotated, return
        if (rotation == 0) return;
        
        // Reached only when starting from rotation 0, so the positions are gathered here instead.
        if (cursors == null) {
            cursors = new LinkedList<CursorPosition>();
            cursors.add(cursor);
            cursors.addAll(cursorStack.getItems());
        }
        
        // now rotate them, exactly as we did when unrotating, except reversing
        // the rotation that we unrotated with
        
        for (CursorPosition pos : cursors) {
            float oldX = pos.horizontalPosition;
            float oldY = pos.verticalPosition;
            
            pos.horizontalPosition = rotateX(rotation, oldX, oldY);
            pos.verticalPosition = rotateY(rotation, oldX, oldY);
        }
        
        // apply rotation
        page.rotate(rotation);
    }
    
    private LinkedList<CursorPosition> unrotateCursors() {
        LinkedList<CursorPosition> cursors = new LinkedList<CursorPosition>();
        cursors.add(cursor);
        cursors.addAll(cursorStack.getItems());
        
        // Rotating by the rest of a full turn undoes the current angle, so 90 is undone by 270; at
        // rotation 0 this is 360, which falls to the default cases and leaves positions unchanged.
        int unrotate = 360 - rotation;
        
        for (CursorPosition pos : cursors) {
            float oldX = pos.horizontalPosition;
            float oldY = pos.verticalPosition;
            
            pos.horizontalPosition = rotateX(unrotate, oldX, oldY);
            pos.verticalPosition = rotateY(unrotate, oldX, oldY);
        }
        
        return cursors;
    }
    
    /**
     * Maps a position for a turn of the given degrees using the page size and margins as they are
     * at the call; at 90 degrees x becomes page height minus y minus the top margin, and y becomes
     * x minus the left margin.
     */
    final float rotateX(int rotation, float x, float y) {
        switch (rotation) {
            case 0:
                return x;
            case 90:
                return page.getPageHeightPoints() - y - page.getTopMarginPoints();
            case 180:
                return page.getPageWidthPoints() - x;
            case 270:
                return y + page.getTopMarginPoints();
            default:
                return x;
        }
    }
    
    /**
     * Any angle other than 90, 180 or 270 returns y as given.
     */
    final float rotateY(int rotation, float x, float y) {
        switch (rotation) {
            case 0:
                return y;
            case 90:
                return x - page.getLeftMarginPoints();
            case 180:
                return page.getBottomMarginPoints() - y;
            case 270:
                return page.getRightMarginPoints() - x;
            default:
                return y;
        }
    }
}
