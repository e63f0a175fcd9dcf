package com.zalrorel.message.converters.pcl;

/**
 * One run of text on a PDF page, written by PclPdfConverter as one text object.
 */
class CharacterEntry {

	/**
	 * The rotation part of the text matrix; the position is appended to it when written.
	 */
	final String x;
	/**
	 * The position of the run in cursor units (1/100 point), y counted from the top edge.
	 */
	final float dx;
	final float dy;
	final String text;
	final TextFont font;

	CharacterEntry(float x, float y, String text, TextFont font, String deltaMatrix) {
		this.x = deltaMatrix;
		this.dx = x;
		this.dy = y;
		this.text = text;
		this.font = font;
	}
}
