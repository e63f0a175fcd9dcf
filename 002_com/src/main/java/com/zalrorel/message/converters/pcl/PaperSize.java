/*
 * Stores a paper size and its unprintable margins, with points derived as dots / 300 × 72; for
 * example 2550 dots become 612 points.
 */
package com.zalrorel.message.converters.pcl;

public class PaperSize {

	// Sizes in 300 dpi dots, each with the matching value in points.
	int widthDots;

	float widthPoints;

	int heightDots;

	float heightPoints;

	int marginXDots;

	float marginXPoints;

	int marginYDots;

	float marginYPoints;

	public PaperSize(int wind, int hind, int xmar, int ymar) {
		widthDots = wind;
		widthPoints = widthDots / 300f * 72f;
		heightDots = hind;
		heightPoints = heightDots / 300f * 72f;
		marginXDots = xmar;
		marginXPoints = marginXDots / 300f * 72f;
		marginYDots = ymar;
		marginYPoints = marginYDots / 300f * 72f;
	}

}
