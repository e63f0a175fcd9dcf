package com.zalrorel.message.converters;

/**
 * Provides Unicode character maps for CP437 and CP850 code pages.
 * 
 */
public class CodePageTables {

	/**
	 * Indexed by unsigned byte value 0..255; each entry is the Unicode char that byte decodes to
	 * under CP437. The static block below fills it once. The array is package-private and mutable,
	 * so other code in this package can still change entries.
	 */
	static final char cp437Chars[] = new char[256];

	/**
	 * Same layout as cp437Chars. The two tables agree on all bytes below 0x80 and on many above
	 * it. They differ where CP850 puts accented Latin capitals and Latin-1 symbols in place of
	 * CP437's box-drawing, Greek and math characters.
	 */
	static final char cp850Chars[] = new char[256];

	static {
		// The identity fill must run before the assignments below, which overwrite only 0x80-0xFF.
		// Bytes 0x00-0x7F therefore decode to the same code point, so ASCII passes through
		// unchanged. Control bytes 0x00-0x1F and 0x7F also map to themselves, not to the pictures
		// some terminals draw for them. If this loop ran after the high-range assignments,
		// 0x80-0xFF would be left as Latin-1 values, e.g. 0x82 would decode to U+0082 instead of
		// U+00E9.
		for (int i = 0; i < 256; i++) {
			cp437Chars[i] = (char) i;
			cp850Chars[i] = (char) i;
		}
		// Unicode mapping for x80 - xFF CP437
		cp437Chars[0x80] = '\u00c7'; // #LATIN CAPITAL LETTER C WITH CEDILLA
		cp437Chars[0x81] = '\u00fc'; // #LATIN SMALL LETTER U WITH DIAERESIS
		cp437Chars[0x82] = '\u00e9'; // #LATIN SMALL LETTER E WITH ACUTE
		cp437Chars[0x83] = '\u00e2'; // #LATIN SMALL LETTER A WITH CIRCUMFLEX
		cp437Chars[0x84] = '\u00e4'; // #LATIN SMALL LETTER A WITH DIAERESIS
		cp437Chars[0x85] = '\u00e0'; // #LATIN SMALL LETTER A WITH GRAVE
		cp437Chars[0x86] = '\u00e5'; // #LATIN SMALL LETTER A WITH RING ABOVE
		cp437Chars[0x87] = '\u00e7'; // #LATIN SMALL LETTER C WITH CEDILLA
		cp437Chars[0x88] = '\u00ea'; // #LATIN SMALL LETTER E WITH CIRCUMFLEX
		cp437Chars[0x89] = '\u00eb'; // #LATIN SMALL LETTER E WITH DIAERESIS
		cp437Chars[0x8a] = '\u00e8'; // #LATIN SMALL LETTER E WITH GRAVE
		cp437Chars[0x8b] = '\u00ef'; // #LATIN SMALL LETTER I WITH DIAERESIS
		cp437Chars[0x8c] = '\u00ee'; // #LATIN SMALL LETTER I WITH CIRCUMFLEX
		cp437Chars[0x8d] = '\u00ec'; // #LATIN SMALL LETTER I WITH GRAVE
		cp437Chars[0x8e] = '\u00c4'; // #LATIN CAPITAL LETTER A WITH DIAERESIS
		cp437Chars[0x8f] = '\u00c5'; // #LATIN CAPITAL LETTER A WITH RING ABOVE
		cp437Chars[0x90] = '\u00c9'; // #LATIN CAPITAL LETTER E WITH ACUTE
		cp437Chars[0x91] = '\u00e6'; // #LATIN SMALL LIGATURE AE
		cp437Chars[0x92] = '\u00c6'; // #LATIN CAPITAL LIGATURE AE
		cp437Chars[0x93] = '\u00f4'; // #LATIN SMALL LETTER O WITH CIRCUMFLEX
		cp437Chars[0x94] = '\u00f6'; // #LATIN SMALL LETTER O WITH DIAERESIS
		cp437Chars[0x95] = '\u00f2'; // #LATIN SMALL LETTER O WITH GRAVE
		cp437Chars[0x96] = '\u00fb'; // #LATIN SMALL LETTER U WITH CIRCUMFLEX
		cp437Chars[0x97] = '\u00f9'; // #LATIN SMALL LETTER U WITH GRAVE
		cp437Chars[0x98] = '\u00ff'; // #LATIN SMALL LETTER Y WITH DIAERESIS
		cp437Chars[0x99] = '\u00d6'; // #LATIN CAPITAL LETTER O WITH DIAERESIS
		cp437Chars[0x9a] = '\u00dc'; // #LATIN CAPITAL LETTER U WITH DIAERESIS
		// From 0x9B to 0x9E this table holds currency signs. CP850 uses 0x9B, 0x9D and 0x9E for o
		// and O with stroke and the multiplication sign, so text decoded with the wrong table
		// changes here.
		cp437Chars[0x9b] = '\u00a2'; // #CENT SIGN
		cp437Chars[0x9c] = '\u00a3'; // #POUND SIGN
		cp437Chars[0x9d] = '\u00a5'; // #YEN SIGN
		// U+20A7 is outside Latin-1. Encoding the decoded text to ISO-8859-1 later turns it into a
		// replacement character.
		cp437Chars[0x9e] = '\u20a7'; // #PESETA SIGN
		cp437Chars[0x9f] = '\u0192'; // #LATIN SMALL LETTER F WITH HOOK
		cp437Chars[0xa0] = '\u00e1'; // #LATIN SMALL LETTER A WITH ACUTE
		cp437Chars[0xa1] = '\u00ed'; // #LATIN SMALL LETTER I WITH ACUTE
		cp437Chars[0xa2] = '\u00f3'; // #LATIN SMALL LETTER O WITH ACUTE
		cp437Chars[0xa3] = '\u00fa'; // #LATIN SMALL LETTER U WITH ACUTE
		cp437Chars[0xa4] = '\u00f1'; // #LATIN SMALL LETTER N WITH TILDE
		cp437Chars[0xa5] = '\u00d1'; // #LATIN CAPITAL LETTER N WITH TILDE
		cp437Chars[0xa6] = '\u00aa'; // #FEMININE ORDINAL INDICATOR
		cp437Chars[0xa7] = '\u00ba'; // #MASCULINE ORDINAL INDICATOR
		cp437Chars[0xa8] = '\u00bf'; // #INVERTED QUESTION MARK
		cp437Chars[0xa9] = '\u2310'; // #REVERSED NOT SIGN
		cp437Chars[0xaa] = '\u00ac'; // #NOT SIGN
		cp437Chars[0xab] = '\u00bd'; // #VULGAR FRACTION ONE HALF
		cp437Chars[0xac] = '\u00bc'; // #VULGAR FRACTION ONE QUARTER
		cp437Chars[0xad] = '\u00a1'; // #INVERTED EXCLAMATION MARK
		cp437Chars[0xae] = '\u00ab'; // #LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
		cp437Chars[0xaf] = '\u00bb'; // #RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
		// Positions 0xB0-0xDF are shades, box-drawing and block characters. CP850 keeps only some
		// of them; the rest hold accented letters there.
		cp437Chars[0xb0] = '\u2591'; // #LIGHT SHADE
		cp437Chars[0xb1] = '\u2592'; // #MEDIUM SHADE
		cp437Chars[0xb2] = '\u2593'; // #DARK SHADE
		cp437Chars[0xb3] = '\u2502'; // #BOX DRAWINGS LIGHT VERTICAL
		cp437Chars[0xb4] = '\u2524'; // #BOX DRAWINGS LIGHT VERTICAL AND LEFT
		cp437Chars[0xb5] = '\u2561'; // #BOX DRAWINGS VERTICAL SINGLE AND LEFT DOUBLE
		cp437Chars[0xb6] = '\u2562'; // #BOX DRAWINGS VERTICAL DOUBLE AND LEFT SINGLE
		cp437Chars[0xb7] = '\u2556'; // #BOX DRAWINGS DOWN DOUBLE AND LEFT SINGLE
		cp437Chars[0xb8] = '\u2555'; // #BOX DRAWINGS DOWN SINGLE AND LEFT DOUBLE
		cp437Chars[0xb9] = '\u2563'; // #BOX DRAWINGS DOUBLE VERTICAL AND LEFT
		cp437Chars[0xba] = '\u2551'; // #BOX DRAWINGS DOUBLE VERTICAL
		cp437Chars[0xbb] = '\u2557'; // #BOX DRAWINGS DOUBLE DOWN AND LEFT
		cp437Chars[0xbc] = '\u255d'; // #BOX DRAWINGS DOUBLE UP AND LEFT
		cp437Chars[0xbd] = '\u255c'; // #BOX DRAWINGS UP DOUBLE AND LEFT SINGLE
		cp437Chars[0xbe] = '\u255b'; // #BOX DRAWINGS UP SINGLE AND LEFT DOUBLE
		cp437Chars[0xbf] = '\u2510'; // #BOX DRAWINGS LIGHT DOWN AND LEFT
		cp437Chars[0xc0] = '\u2514'; // #BOX DRAWINGS LIGHT UP AND RIGHT
		cp437Chars[0xc1] = '\u2534'; // #BOX DRAWINGS LIGHT UP AND HORIZONTAL
		cp437Chars[0xc2] = '\u252c'; // #BOX DRAWINGS LIGHT DOWN AND HORIZONTAL
		cp437Chars[0xc3] = '\u251c'; // #BOX DRAWINGS LIGHT VERTICAL AND RIGHT
		cp437Chars[0xc4] = '\u2500'; // #BOX DRAWINGS LIGHT HORIZONTAL
		cp437Chars[0xc5] = '\u253c'; // #BOX DRAWINGS LIGHT VERTICAL AND HORIZONTAL
		cp437Chars[0xc6] = '\u255e'; // #BOX DRAWINGS VERTICAL SINGLE AND RIGHT DOUBLE
		cp437Chars[0xc7] = '\u255f'; // #BOX DRAWINGS VERTICAL DOUBLE AND RIGHT SINGLE
		cp437Chars[0xc8] = '\u255a'; // #BOX DRAWINGS DOUBLE UP AND RIGHT
		cp437Chars[0xc9] = '\u2554'; // #BOX DRAWINGS DOUBLE DOWN AND RIGHT
		cp437Chars[0xca] = '\u2569'; // #BOX DRAWINGS DOUBLE UP AND HORIZONTAL
		cp437Chars[0xcb] = '\u2566'; // #BOX DRAWINGS DOUBLE DOWN AND HORIZONTAL
		cp437Chars[0xcc] = '\u2560'; // #BOX DRAWINGS DOUBLE VERTICAL AND RIGHT
		cp437Chars[0xcd] = '\u2550'; // #BOX DRAWINGS DOUBLE HORIZONTAL
		cp437Chars[0xce] = '\u256c'; // #BOX DRAWINGS DOUBLE VERTICAL AND HORIZONTAL
		cp437Chars[0xcf] = '\u2567'; // #BOX DRAWINGS UP SINGLE AND HORIZONTAL DOUBLE
		cp437Chars[0xd0] = '\u2568'; // #BOX DRAWINGS UP DOUBLE AND HORIZONTAL SINGLE
		cp437Chars[0xd1] = '\u2564'; // #BOX DRAWINGS DOWN SINGLE AND HORIZONTAL DOUBLE
		cp437Chars[0xd2] = '\u2565'; // #BOX DRAWINGS DOWN DOUBLE AND HORIZONTAL SINGLE
		cp437Chars[0xd3] = '\u2559'; // #BOX DRAWINGS UP DOUBLE AND RIGHT SINGLE
		cp437Chars[0xd4] = '\u2558'; // #BOX DRAWINGS UP SINGLE AND RIGHT DOUBLE
		cp437Chars[0xd5] = '\u2552'; // #BOX DRAWINGS DOWN SINGLE AND RIGHT DOUBLE
		cp437Chars[0xd6] = '\u2553'; // #BOX DRAWINGS DOWN DOUBLE AND RIGHT SINGLE
		cp437Chars[0xd7] = '\u256b'; // #BOX DRAWINGS VERTICAL DOUBLE AND HORIZONTAL SINGLE
		cp437Chars[0xd8] = '\u256a'; // #BOX DRAWINGS VERTICAL SINGLE AND HORIZONTAL DOUBLE
		cp437Chars[0xd9] = '\u2518'; // #BOX DRAWINGS LIGHT UP AND LEFT
		cp437Chars[0xda] = '\u250c'; // #BOX DRAWINGS LIGHT DOWN AND RIGHT
		cp437Chars[0xdb] = '\u2588'; // #FULL BLOCK
		cp437Chars[0xdc] = '\u2584'; // #LOWER HALF BLOCK
		cp437Chars[0xdd] = '\u258c'; // #LEFT HALF BLOCK
		cp437Chars[0xde] = '\u2590'; // #RIGHT HALF BLOCK
		cp437Chars[0xdf] = '\u2580'; // #UPPER HALF BLOCK
		// Positions 0xE0-0xFE are mostly Greek letters and math symbols. 0xE1 (sharp s) and 0xE6
		// (micro sign) have the same value in both tables.
		cp437Chars[0xe0] = '\u03b1'; // #GREEK SMALL LETTER ALPHA
		cp437Chars[0xe1] = '\u00df'; // #LATIN SMALL LETTER SHARP S
		cp437Chars[0xe2] = '\u0393'; // #GREEK CAPITAL LETTER GAMMA
		cp437Chars[0xe3] = '\u03c0'; // #GREEK SMALL LETTER PI
		cp437Chars[0xe4] = '\u03a3'; // #GREEK CAPITAL LETTER SIGMA
		cp437Chars[0xe5] = '\u03c3'; // #GREEK SMALL LETTER SIGMA
		cp437Chars[0xe6] = '\u00b5'; // #MICRO SIGN
		cp437Chars[0xe7] = '\u03c4'; // #GREEK SMALL LETTER TAU
		cp437Chars[0xe8] = '\u03a6'; // #GREEK CAPITAL LETTER PHI
		cp437Chars[0xe9] = '\u0398'; // #GREEK CAPITAL LETTER THETA
		cp437Chars[0xea] = '\u03a9'; // #GREEK CAPITAL LETTER OMEGA
		cp437Chars[0xeb] = '\u03b4'; // #GREEK SMALL LETTER DELTA
		cp437Chars[0xec] = '\u221e'; // #INFINITY
		cp437Chars[0xed] = '\u03c6'; // #GREEK SMALL LETTER PHI
		cp437Chars[0xee] = '\u03b5'; // #GREEK SMALL LETTER EPSILON
		cp437Chars[0xef] = '\u2229'; // #INTERSECTION
		cp437Chars[0xf0] = '\u2261'; // #IDENTICAL TO
		cp437Chars[0xf1] = '\u00b1'; // #PLUS-MINUS SIGN
		cp437Chars[0xf2] = '\u2265'; // #GREATER-THAN OR EQUAL TO
		cp437Chars[0xf3] = '\u2264'; // #LESS-THAN OR EQUAL TO
		cp437Chars[0xf4] = '\u2320'; // #TOP HALF INTEGRAL
		cp437Chars[0xf5] = '\u2321'; // #BOTTOM HALF INTEGRAL
		cp437Chars[0xf6] = '\u00f7'; // #DIVISION SIGN
		cp437Chars[0xf7] = '\u2248'; // #ALMOST EQUAL TO
		cp437Chars[0xf8] = '\u00b0'; // #DEGREE SIGN
		cp437Chars[0xf9] = '\u2219'; // #BULLET OPERATOR
		cp437Chars[0xfa] = '\u00b7'; // #MIDDLE DOT
		cp437Chars[0xfb] = '\u221a'; // #SQUARE ROOT
		cp437Chars[0xfc] = '\u207f'; // #SUPERSCRIPT LATIN SMALL LETTER N
		cp437Chars[0xfd] = '\u00b2'; // #SUPERSCRIPT TWO
		cp437Chars[0xfe] = '\u25a0'; // #BLACK SQUARE
		// 0xFF decodes to a no-break space, not U+0020, so String.trim() does not remove it.
		cp437Chars[0xff] = '\u00a0'; // #NO-BREAK SPACE

		// Unicode mapping for x80 - xFF CP850
		cp850Chars[0x80] = '\u00c7'; // #LATIN CAPITAL LETTER C WITH CEDILLA
		cp850Chars[0x81] = '\u00fc'; // #LATIN SMALL LETTER U WITH DIAERESIS
		cp850Chars[0x82] = '\u00e9'; // #LATIN SMALL LETTER E WITH ACUTE
		cp850Chars[0x83] = '\u00e2'; // #LATIN SMALL LETTER A WITH CIRCUMFLEX
		cp850Chars[0x84] = '\u00e4'; // #LATIN SMALL LETTER A WITH DIAERESIS
		cp850Chars[0x85] = '\u00e0'; // #LATIN SMALL LETTER A WITH GRAVE
		cp850Chars[0x86] = '\u00e5'; // #LATIN SMALL LETTER A WITH RING ABOVE
		cp850Chars[0x87] = '\u00e7'; // #LATIN SMALL LETTER C WITH CEDILLA
		cp850Chars[0x88] = '\u00ea'; // #LATIN SMALL LETTER E WITH CIRCUMFLEX
		cp850Chars[0x89] = '\u00eb'; // #LATIN SMALL LETTER E WITH DIAERESIS
		cp850Chars[0x8a] = '\u00e8'; // #LATIN SMALL LETTER E WITH GRAVE
		cp850Chars[0x8b] = '\u00ef'; // #LATIN SMALL LETTER I WITH DIAERESIS
		cp850Chars[0x8c] = '\u00ee'; // #LATIN SMALL LETTER I WITH CIRCUMFLEX
		cp850Chars[0x8d] = '\u00ec'; // #LATIN SMALL LETTER I WITH GRAVE
		cp850Chars[0x8e] = '\u00c4'; // #LATIN CAPITAL LETTER A WITH DIAERESIS
		cp850Chars[0x8f] = '\u00c5'; // #LATIN CAPITAL LETTER A WITH RING ABOVE
		cp850Chars[0x90] = '\u00c9'; // #LATIN CAPITAL LETTER E WITH ACUTE
		cp850Chars[0x91] = '\u00e6'; // #LATIN SMALL LIGATURE AE
		cp850Chars[0x92] = '\u00c6'; // #LATIN CAPITAL LIGATURE AE
		cp850Chars[0x93] = '\u00f4'; // #LATIN SMALL LETTER O WITH CIRCUMFLEX
		cp850Chars[0x94] = '\u00f6'; // #LATIN SMALL LETTER O WITH DIAERESIS
		cp850Chars[0x95] = '\u00f2'; // #LATIN SMALL LETTER O WITH GRAVE
		cp850Chars[0x96] = '\u00fb'; // #LATIN SMALL LETTER U WITH CIRCUMFLEX
		cp850Chars[0x97] = '\u00f9'; // #LATIN SMALL LETTER U WITH GRAVE
		cp850Chars[0x98] = '\u00ff'; // #LATIN SMALL LETTER Y WITH DIAERESIS
		cp850Chars[0x99] = '\u00d6'; // #LATIN CAPITAL LETTER O WITH DIAERESIS
		cp850Chars[0x9a] = '\u00dc'; // #LATIN CAPITAL LETTER U WITH DIAERESIS
		// Here and at 0x9D and 0x9E, CP850 differs from CP437: it has o and O with stroke and the
		// multiplication sign, where CP437 has currency signs.
		cp850Chars[0x9b] = '\u00f8'; // #LATIN SMALL LETTER O WITH STROKE
		cp850Chars[0x9c] = '\u00a3'; // #POUND SIGN
		cp850Chars[0x9d] = '\u00d8'; // #LATIN CAPITAL LETTER O WITH STROKE
		cp850Chars[0x9e] = '\u00d7'; // #MULTIPLICATION SIGN
		cp850Chars[0x9f] = '\u0192'; // #LATIN SMALL LETTER F WITH HOOK
		cp850Chars[0xa0] = '\u00e1'; // #LATIN SMALL LETTER A WITH ACUTE
		cp850Chars[0xa1] = '\u00ed'; // #LATIN SMALL LETTER I WITH ACUTE
		cp850Chars[0xa2] = '\u00f3'; // #LATIN SMALL LETTER O WITH ACUTE
		cp850Chars[0xa3] = '\u00fa'; // #LATIN SMALL LETTER U WITH ACUTE
		cp850Chars[0xa4] = '\u00f1'; // #LATIN SMALL LETTER N WITH TILDE
		cp850Chars[0xa5] = '\u00d1'; // #LATIN CAPITAL LETTER N WITH TILDE
		cp850Chars[0xa6] = '\u00aa'; // #FEMININE ORDINAL INDICATOR
		cp850Chars[0xa7] = '\u00ba'; // #MASCULINE ORDINAL INDICATOR
		cp850Chars[0xa8] = '\u00bf'; // #INVERTED QUESTION MARK
		cp850Chars[0xa9] = '\u00ae'; // #REGISTERED SIGN
		cp850Chars[0xaa] = '\u00ac'; // #NOT SIGN
		cp850Chars[0xab] = '\u00bd'; // #VULGAR FRACTION ONE HALF
		cp850Chars[0xac] = '\u00bc'; // #VULGAR FRACTION ONE QUARTER
		cp850Chars[0xad] = '\u00a1'; // #INVERTED EXCLAMATION MARK
		cp850Chars[0xae] = '\u00ab'; // #LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
		cp850Chars[0xaf] = '\u00bb'; // #RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
		cp850Chars[0xb0] = '\u2591'; // #LIGHT SHADE
		cp850Chars[0xb1] = '\u2592'; // #MEDIUM SHADE
		cp850Chars[0xb2] = '\u2593'; // #DARK SHADE
		cp850Chars[0xb3] = '\u2502'; // #BOX DRAWINGS LIGHT VERTICAL
		cp850Chars[0xb4] = '\u2524'; // #BOX DRAWINGS LIGHT VERTICAL AND LEFT
		cp850Chars[0xb5] = '\u00c1'; // #LATIN CAPITAL LETTER A WITH ACUTE
		cp850Chars[0xb6] = '\u00c2'; // #LATIN CAPITAL LETTER A WITH CIRCUMFLEX
		cp850Chars[0xb7] = '\u00c0'; // #LATIN CAPITAL LETTER A WITH GRAVE
		cp850Chars[0xb8] = '\u00a9'; // #COPYRIGHT SIGN
		cp850Chars[0xb9] = '\u2563'; // #BOX DRAWINGS DOUBLE VERTICAL AND LEFT
		cp850Chars[0xba] = '\u2551'; // #BOX DRAWINGS DOUBLE VERTICAL
		cp850Chars[0xbb] = '\u2557'; // #BOX DRAWINGS DOUBLE DOWN AND LEFT
		cp850Chars[0xbc] = '\u255d'; // #BOX DRAWINGS DOUBLE UP AND LEFT
		cp850Chars[0xbd] = '\u00a2'; // #CENT SIGN
		cp850Chars[0xbe] = '\u00a5'; // #YEN SIGN
		cp850Chars[0xbf] = '\u2510'; // #BOX DRAWINGS LIGHT DOWN AND LEFT
		cp850Chars[0xc0] = '\u2514'; // #BOX DRAWINGS LIGHT UP AND RIGHT
		cp850Chars[0xc1] = '\u2534'; // #BOX DRAWINGS LIGHT UP AND HORIZONTAL
		cp850Chars[0xc2] = '\u252c'; // #BOX DRAWINGS LIGHT DOWN AND HORIZONTAL
		cp850Chars[0xc3] = '\u251c'; // #BOX DRAWINGS LIGHT VERTICAL AND RIGHT
		cp850Chars[0xc4] = '\u2500'; // #BOX DRAWINGS LIGHT HORIZONTAL
		cp850Chars[0xc5] = '\u253c'; // #BOX DRAWINGS LIGHT VERTICAL AND HORIZONTAL
		cp850Chars[0xc6] = '\u00e3'; // #LATIN SMALL LETTER A WITH TILDE
		cp850Chars[0xc7] = '\u00c3'; // #LATIN CAPITAL LETTER A WITH TILDE
		cp850Chars[0xc8] = '\u255a'; // #BOX DRAWINGS DOUBLE UP AND RIGHT
		cp850Chars[0xc9] = '\u2554'; // #BOX DRAWINGS DOUBLE DOWN AND RIGHT
		cp850Chars[0xca] = '\u2569'; // #BOX DRAWINGS DOUBLE UP AND HORIZONTAL
		cp850Chars[0xcb] = '\u2566'; // #BOX DRAWINGS DOUBLE DOWN AND HORIZONTAL
		cp850Chars[0xcc] = '\u2560'; // #BOX DRAWINGS DOUBLE VERTICAL AND RIGHT
		cp850Chars[0xcd] = '\u2550'; // #BOX DRAWINGS DOUBLE HORIZONTAL
		cp850Chars[0xce] = '\u256c'; // #BOX DRAWINGS DOUBLE VERTICAL AND HORIZONTAL
		// 0xCF-0xD8 are Latin-1 letters and the currency sign, where CP437 has box-drawing
		// characters.
		cp850Chars[0xcf] = '\u00a4'; // #CURRENCY SIGN
		cp850Chars[0xd0] = '\u00f0'; // #LATIN SMALL LETTER ETH
		cp850Chars[0xd1] = '\u00d0'; // #LATIN CAPITAL LETTER ETH
		cp850Chars[0xd2] = '\u00ca'; // #LATIN CAPITAL LETTER E WITH CIRCUMFLEX
		cp850Chars[0xd3] = '\u00cb'; // #LATIN CAPITAL LETTER E WITH DIAERESIS
		cp850Chars[0xd4] = '\u00c8'; // #LATIN CAPITAL LETTER E WITH GRAVE
		// U+0131 is the only letter in this table outside Latin-1.
		cp850Chars[0xd5] = '\u0131'; // #LATIN SMALL LETTER DOTLESS I
		cp850Chars[0xd6] = '\u00cd'; // #LATIN CAPITAL LETTER I WITH ACUTE
		cp850Chars[0xd7] = '\u00ce'; // #LATIN CAPITAL LETTER I WITH CIRCUMFLEX
		cp850Chars[0xd8] = '\u00cf'; // #LATIN CAPITAL LETTER I WITH DIAERESIS
		cp850Chars[0xd9] = '\u2518'; // #BOX DRAWINGS LIGHT UP AND LEFT
		cp850Chars[0xda] = '\u250c'; // #BOX DRAWINGS LIGHT DOWN AND RIGHT
		cp850Chars[0xdb] = '\u2588'; // #FULL BLOCK
		cp850Chars[0xdc] = '\u2584'; // #LOWER HALF BLOCK
		cp850Chars[0xdd] = '\u00a6'; // #BROKEN BAR
		cp850Chars[0xde] = '\u00cc'; // #LATIN CAPITAL LETTER I WITH GRAVE
		cp850Chars[0xdf] = '\u2580'; // #UPPER HALF BLOCK
		cp850Chars[0xe0] = '\u00d3'; // #LATIN CAPITAL LETTER O WITH ACUTE
		cp850Chars[0xe1] = '\u00df'; // #LATIN SMALL LETTER SHARP S
		cp850Chars[0xe2] = '\u00d4'; // #LATIN CAPITAL LETTER O WITH CIRCUMFLEX
		cp850Chars[0xe3] = '\u00d2'; // #LATIN CAPITAL LETTER O WITH GRAVE
		cp850Chars[0xe4] = '\u00f5'; // #LATIN SMALL LETTER O WITH TILDE
		cp850Chars[0xe5] = '\u00d5'; // #LATIN CAPITAL LETTER O WITH TILDE
		cp850Chars[0xe6] = '\u00b5'; // #MICRO SIGN
		cp850Chars[0xe7] = '\u00fe'; // #LATIN SMALL LETTER THORN
		cp850Chars[0xe8] = '\u00de'; // #LATIN CAPITAL LETTER THORN
		cp850Chars[0xe9] = '\u00da'; // #LATIN CAPITAL LETTER U WITH ACUTE
		cp850Chars[0xea] = '\u00db'; // #LATIN CAPITAL LETTER U WITH CIRCUMFLEX
		cp850Chars[0xeb] = '\u00d9'; // #LATIN CAPITAL LETTER U WITH GRAVE
		cp850Chars[0xec] = '\u00fd'; // #LATIN SMALL LETTER Y WITH ACUTE
		cp850Chars[0xed] = '\u00dd'; // #LATIN CAPITAL LETTER Y WITH ACUTE
		cp850Chars[0xee] = '\u00af'; // #MACRON
		cp850Chars[0xef] = '\u00b4'; // #ACUTE ACCENT
		cp850Chars[0xf0] = '\u00ad'; // #SOFT HYPHEN
		cp850Chars[0xf1] = '\u00b1'; // #PLUS-MINUS SIGN
		// U+2017 is also outside Latin-1, unlike the surrounding symbols.
		cp850Chars[0xf2] = '\u2017'; // #DOUBLE LOW LINE
		cp850Chars[0xf3] = '\u00be'; // #VULGAR FRACTION THREE QUARTERS
		cp850Chars[0xf4] = '\u00b6'; // #PILCROW SIGN
		cp850Chars[0xf5] = '\u00a7'; // #SECTION SIGN
		cp850Chars[0xf6] = '\u00f7'; // #DIVISION SIGN
		cp850Chars[0xf7] = '\u00b8'; // #CEDILLA
		cp850Chars[0xf8] = '\u00b0'; // #DEGREE SIGN
		cp850Chars[0xf9] = '\u00a8'; // #DIAERESIS
		cp850Chars[0xfa] = '\u00b7'; // #MIDDLE DOT
		cp850Chars[0xfb] = '\u00b9'; // #SUPERSCRIPT ONE
		cp850Chars[0xfc] = '\u00b3'; // #SUPERSCRIPT THREE
		cp850Chars[0xfd] = '\u00b2'; // #SUPERSCRIPT TWO
		cp850Chars[0xfe] = '\u25a0'; // #BLACK SQUARE
		cp850Chars[0xff] = '\u00a0'; // #NO-BREAK SPACE

	}

	/**
	 * Translates a CP437 encoded byte[] into a Java Unicode String.
	 * 
	 * @param dataStream
	 * @return
	 */
	public static String decodeCp437(byte[] dataStream) {
		// Each byte yields exactly one char, so the result has the same length as the input. An
		// empty array gives an empty string, and a null array throws NullPointerException.
		return decode(dataStream, cp437Chars);
	}

	/**
	 * Same bytes can give different text than decodeCp437, e.g. 0xB5 decodes to a box-drawing
	 * character there and to a capital A with acute here.
	 */
	public static String decodeCp850(byte[] dataStream) {
		return decode(dataStream, cp850Chars);
	}

	/**
	 * codeChars must have at least 256 entries, because the computed index ranges over 0..255.
	 */
	private static String decode(byte[] dataStream, char[] codeChars) {
		int length = dataStream.length;
		char[] chars = new char[length];
		int val;
		for (int i = 0; i < length; i++) {
			// Java bytes are signed, so 0x80-0xFF arrive as -128..-1. Adding 256 turns them back
			// into 128..255, e.g. byte 0x9C is -100, and -100 + 256 = 156 = 0x9C. Without this,
			// any high byte would throw ArrayIndexOutOfBoundsException.
			val = dataStream[i] < 0 ? 256 + dataStream[i] : dataStream[i];
			chars[i] = codeChars[val];
		}
		// There are no multi-byte sequences, so no input byte can fail to decode.
		return new String(chars);
	}

}
