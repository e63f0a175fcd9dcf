/*
 * Turns byte arrays into strings through two fixed 256-entry lookup tables, one per code page
 * named by the decode methods. A static initializer first fills both tables with the identity
 * mapping and then overwrites every slot from 128 to 255, so bytes 0 to 127 always come out as the
 * same character value. decodeCp437 and decodeCp850 only choose the table, and decode does the
 * lookup for each byte. printCharTable stands apart and prints raw char values without using the
 * tables.
 */
package com.zalrorel.message.converters;

public class CodePageDecoder 
{
    /**
     * Lookup table indexed by unsigned byte value 0 to 255. It is package-visible, and its
     * contents can be changed in place, so any change made through it alters every later
     * decodeCp437 result.
     */
    static final char[] cp437Chars = new char[256];
    /**
     * Second table with the same layout, used by decodeCp850.
     */
    static final char[] cp850Chars = new char[256];
    static {
        // Identity fill for all 256 slots. The lower 128 are never overwritten below, so byte 65
        // decodes to 'A' in both tables.
        for (int i = 0; i < 256; i++) {
            cp437Chars[i] = (char) i;
            cp850Chars[i] = (char) i;
        }
        // Slots 128 to 255 of the first table are reassigned one by one in ascending order, each
        // slot exactly once.
        cp437Chars[128] = '\u00c7';
        cp437Chars[129] = '\u00fc';
        cp437Chars[130] = '\u00e9';
        cp437Chars[131] = '\u00e2';
        cp437Chars[132] = '\u00e4';
        cp437Chars[133] = '\u00e0';
        cp437Chars[134] = '\u00e5';
        cp437Chars[135] = '\u00e7';
        cp437Chars[136] = '\u00ea';
        cp437Chars[137] = '\u00eb';
        cp437Chars[138] = '\u00e8';
        cp437Chars[139] = '\u00ef';
        cp437Chars[140] = '\u00ee';
        cp437Chars[141] = '\u00ec';
        cp437Chars[142] = '\u00c4';
        cp437Chars[143] = '\u00c5';
        cp437Chars[144] = '\u00c9';
        cp437Chars[145] = '\u00e6';
        cp437Chars[146] = '\u00c6';
        cp437Chars[147] = '\u00f4';
        cp437Chars[148] = '\u00f6';
        cp437Chars[149] = '\u00f2';
        cp437Chars[150] = '\u00fb';
        cp437Chars[151] = '\u00f9';
        cp437Chars[152] = '\u00ff';
        cp437Chars[153] = '\u00d6';
        cp437Chars[154] = '\u00dc';
        cp437Chars[155] = '\u00a2';
        cp437Chars[156] = '\u00a3';
        cp437Chars[157] = '\u00a5';
        cp437Chars[158] = '\u20a7';
        cp437Chars[159] = '\u0192';
        cp437Chars[160] = '\u00e1';
        cp437Chars[161] = '\u00ed';
        cp437Chars[162] = '\u00f3';
        cp437Chars[163] = '\u00fa';
        cp437Chars[164] = '\u00f1';
        cp437Chars[165] = '\u00d1';
        cp437Chars[166] = '\u00aa';
        cp437Chars[167] = '\u00ba';
        cp437Chars[168] = '\u00bf';
        cp437Chars[169] = '\u2310';
        cp437Chars[170] = '\u00ac';
        cp437Chars[171] = '\u00bd';
        cp437Chars[172] = '\u00bc';
        cp437Chars[173] = '\u00a1';
        cp437Chars[174] = '\u00ab';
        cp437Chars[175] = '\u00bb';
        cp437Chars[176] = '\u2591';
        cp437Chars[177] = '\u2592';
        cp437Chars[178] = '\u2593';
        cp437Chars[179] = '\u2502';
        cp437Chars[180] = '\u2524';
        cp437Chars[181] = '\u2561';
        cp437Chars[182] = '\u2562';
        cp437Chars[183] = '\u2556';
        cp437Chars[184] = '\u2555';
        cp437Chars[185] = '\u2563';
        cp437Chars[186] = '\u2551';
        cp437Chars[187] = '\u2557';
        cp437Chars[188] = '\u255d';
        cp437Chars[189] = '\u255c';
        cp437Chars[190] = '\u255b';
        cp437Chars[191] = '\u2510';
        cp437Chars[192] = '\u2514';
        cp437Chars[193] = '\u2534';
        cp437Chars[194] = '\u252c';
        cp437Chars[195] = '\u251c';
        cp437Chars[196] = '\u2500';
        cp437Chars[197] = '\u253c';
        cp437Chars[198] = '\u255e';
        cp437Chars[199] = '\u255f';
        cp437Chars[200] = '\u255a';
        cp437Chars[201] = '\u2554';
        cp437Chars[202] = '\u2569';
        cp437Chars[203] = '\u2566';
        cp437Chars[204] = '\u2560';
        cp437Chars[205] = '\u2550';
        cp437Chars[206] = '\u256c';
        cp437Chars[207] = '\u2567';
        cp437Chars[208] = '\u2568';
        cp437Chars[209] = '\u2564';
        cp437Chars[210] = '\u2565';
        cp437Chars[211] = '\u2559';
        cp437Chars[212] = '\u2558';
        cp437Chars[213] = '\u2552';
        cp437Chars[214] = '\u2553';
        cp437Chars[215] = '\u256b';
        cp437Chars[216] = '\u256a';
        cp437Chars[217] = '\u2518';
        cp437Chars[218] = '\u250c';
        cp437Chars[219] = '\u2588';
        cp437Chars[220] = '\u2584';
        cp437Chars[221] = '\u258c';
        cp437Chars[222] = '\u2590';
        cp437Chars[223] = '\u2580';
        cp437Chars[224] = '\u03b1';
        cp437Chars[225] = '\u00df';
        cp437Chars[226] = '\u0393';
        cp437Chars[227] = '\u03c0';
        cp437Chars[228] = '\u03a3';
        cp437Chars[229] = '\u03c3';
        cp437Chars[230] = '\u00b5';
        cp437Chars[231] = '\u03c4';
        cp437Chars[232] = '\u03a6';
        cp437Chars[233] = '\u0398';
        cp437Chars[234] = '\u03a9';
        cp437Chars[235] = '\u03b4';
        cp437Chars[236] = '\u221e';
        cp437Chars[237] = '\u03c6';
        cp437Chars[238] = '\u03b5';
        cp437Chars[239] = '\u2229';
        cp437Chars[240] = '\u2261';
        cp437Chars[241] = '\u00b1';
        cp437Chars[242] = '\u2265';
        cp437Chars[243] = '\u2264';
        cp437Chars[244] = '\u2320';
        cp437Chars[245] = '\u2321';
        cp437Chars[246] = '\u00f7';
        cp437Chars[247] = '\u2248';
        cp437Chars[248] = '\u00b0';
        cp437Chars[249] = '\u2219';
        cp437Chars[250] = '\u00b7';
        cp437Chars[251] = '\u221a';
        cp437Chars[252] = '\u207f';
        cp437Chars[253] = '\u00b2';
        cp437Chars[254] = '\u25a0';
        cp437Chars[255] = '\u00a0';
        // Same for the second table: every slot from 128 to 255 gets its own value, while slots 0
        // to 127 keep the identity values shared with the first table.
        cp850Chars[128] = '\u00C7';
        cp850Chars[129] = '\u00FC';
        cp850Chars[130] = '\u00E9';
        cp850Chars[131] = '\u00E2';
        cp850Chars[132] = '\u00E4';
        cp850Chars[133] = '\u00E0';
        cp850Chars[134] = '\u00E5';
        cp850Chars[135] = '\u00E7';
        cp850Chars[136] = '\u00EA';
        cp850Chars[137] = '\u00EB';
        cp850Chars[138] = '\u00E8';
        cp850Chars[139] = '\u00EF';
        cp850Chars[140] = '\u00EE';
        cp850Chars[141] = '\u00EC';
        cp850Chars[142] = '\u00C4';
        cp850Chars[143] = '\u00C5';
        cp850Chars[144] = '\u00C9';
        cp850Chars[145] = '\u00E6';
        cp850Chars[146] = '\u00C6';
        cp850Chars[147] = '\u00F4';
        cp850Chars[148] = '\u00F6';
        cp850Chars[149] = '\u00F2';
        cp850Chars[150] = '\u00FB';
        cp850Chars[151] = '\u00F9';
        cp850Chars[152] = '\u00FF';
        cp850Chars[153] = '\u00D6';
        cp850Chars[154] = '\u00DC';
        cp850Chars[155] = '\u00F8';
        cp850Chars[156] = '\u00A3';
        cp850Chars[157] = '\u00D8';
        cp850Chars[158] = '\u00D7';
        cp850Chars[159] = '\u0192';
        cp850Chars[160] = '\u00E1';
        cp850Chars[161] = '\u00ED';
        cp850Chars[162] = '\u00F3';
        cp850Chars[163] = '\u00FA';
        cp850Chars[164] = '\u00F1';
        cp850Chars[165] = '\u00D1';
        cp850Chars[166] = '\u00AA';
        cp850Chars[167] = '\u00BA';
        cp850Chars[168] = '\u00BF';
        cp850Chars[169] = '\u00AE';
        cp850Chars[170] = '\u00AC';
        cp850Chars[171] = '\u00BD';
        cp850Chars[172] = '\u00BC';
        cp850Chars[173] = '\u00A1';
        cp850Chars[174] = '\u00AB';
        cp850Chars[175] = '\u00BB';
        cp850Chars[176] = '\u2591';
        cp850Chars[177] = '\u2592';
        cp850Chars[178] = '\u2593';
        cp850Chars[179] = '\u2502';
        cp850Chars[180] = '\u2524';
        cp850Chars[181] = '\u00C1';
        cp850Chars[182] = '\u00C2';
        cp850Chars[183] = '\u00C0';
        cp850Chars[184] = '\u00A9';
        cp850Chars[185] = '\u2563';
        cp850Chars[186] = '\u2551';
        cp850Chars[187] = '\u2557';
        cp850Chars[188] = '\u255D';
        cp850Chars[189] = '\u00A2';
        cp850Chars[190] = '\u00A5';
        cp850Chars[191] = '\u2510';
        cp850Chars[192] = '\u2514';
        cp850Chars[193] = '\u2534';
        cp850Chars[194] = '\u252C';
        cp850Chars[195] = '\u251C';
        cp850Chars[196] = '\u2500';
        cp850Chars[197] = '\u253C';
        cp850Chars[198] = '\u00E3';
        cp850Chars[199] = '\u00C3';
        cp850Chars[200] = '\u255A';
        cp850Chars[201] = '\u2554';
        cp850Chars[202] = '\u2569';
        cp850Chars[203] = '\u2566';
        cp850Chars[204] = '\u2560';
        cp850Chars[205] = '\u2550';
        cp850Chars[206] = '\u256C';
        cp850Chars[207] = '\u00A4';
        cp850Chars[208] = '\u00F0';
        cp850Chars[209] = '\u00D0';
        cp850Chars[210] = '\u00CA';
        cp850Chars[211] = '\u00CB';
        cp850Chars[212] = '\u00C8';
        cp850Chars[213] = '\u0131';
        cp850Chars[214] = '\u00CD';
        cp850Chars[215] = '\u00CE';
        cp850Chars[216] = '\u00CF';
        cp850Chars[217] = '\u2518';
        cp850Chars[218] = '\u250C';
        cp850Chars[219] = '\u2588';
        cp850Chars[220] = '\u2584';
        cp850Chars[221] = '\u00A6';
        cp850Chars[222] = '\u00CC';
        cp850Chars[223] = '\u2580';
        cp850Chars[224] = '\u00D3';
        cp850Chars[225] = '\u00DF';
        cp850Chars[226] = '\u00D4';
        cp850Chars[227] = '\u00D2';
        cp850Chars[228] = '\u00F5';
        cp850Chars[229] = '\u00D5';
        cp850Chars[230] = '\u00B5';
        cp850Chars[231] = '\u00FE';
        cp850Chars[232] = '\u00DE';
        cp850Chars[233] = '\u00DA';
        cp850Chars[234] = '\u00DB';
        cp850Chars[235] = '\u00D9';
        cp850Chars[236] = '\u00FD';
        cp850Chars[237] = '\u00DD';
        cp850Chars[238] = '\u00AF';
        cp850Chars[239] = '\u00B4';
        cp850Chars[240] = '\u00AD';
        cp850Chars[241] = '\u00B1';
        cp850Chars[242] = '\u2017';
        cp850Chars[243] = '\u00BE';
        cp850Chars[244] = '\u00B6';
        cp850Chars[245] = '\u00A7';
        cp850Chars[246] = '\u00F7';
        cp850Chars[247] = '\u00B8';
        cp850Chars[248] = '\u00B0';
        cp850Chars[249] = '\u00A8';
        cp850Chars[250] = '\u00B7';
        cp850Chars[251] = '\u00B9';
        cp850Chars[252] = '\u00B3';
        cp850Chars[253] = '\u00B2';
        cp850Chars[254] = '\u25A0';
        cp850Chars[255] = '\u00A0';
    }
    
    /**
     * Each byte is decoded on its own, so the output length always equals the input length. A null
     * array fails with NullPointerException when its length is read.
     */
    public static String decodeCp437(byte[] bytes) {
        return decode(bytes, cp437Chars);
    }

    /**
     * Same as decodeCp437 but with the second table; an empty array gives an empty string.
     */
    public static String decodeCp850(byte[] bytes) {
        return decode(bytes, cp850Chars);
    }

    /**
     * Maps each byte to exactly one char with no multi-byte handling, which works because both
     * tables cover all 256 possible byte values.
     */
    private static String decode(byte[] bytes, char[] chars) {
        int len = bytes.length;
        // For example, byte -128 is looked up at 256 + -128 = 128, byte -1 at 255 and byte 65 at
        // 65, so every index stays within 0 to 255.
        char[] charArray = new char[len];
        // bytes are signed, so values of 128 and above are negative
        for (int i = 0; i < len; i++)
            charArray[i] = chars[(bytes[i] < 0) ? 256 + bytes[i] : bytes[i]];
            
        // The String constructor copies the chars, so charArray is not shared with the result.
        return new String(charArray);
    }
    
    /**
     * Prints every char value from 0 to 255 on its own line, straight from its numeric value,
     * without consulting either table.
     */
    public static void printCharTable(String[] args) {
        try {
            char[] ch = new char[1];
            // The counter is a char; it is widened to int for the comparison with 256, so the loop
            // ends after value 255.
            for (char i = 0; i < 256; i++) {
                ch[0] = i;
                // Output goes through System.out, so how each character appears depends on the
                // console's encoding.
                System.out.println(String.valueOf(i));
            }
        } catch (Exception e) {
            // Any exception is printed to standard error instead of being rethrown.
            e.printStackTrace();
        }
    }
 
}
