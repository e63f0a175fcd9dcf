/*
 * Declares per-string width and default-size queries, plus writing text to a PdfConverter or
 * dumping it to a PrintStream.
 */
package com.zalrorel.message.converters.pcl;

import java.io.PrintStream;

public interface TextMeasurer {
	float getCharWidth(String s);
	float getDefaultSize();
	void writeTo(PdfConverter writer, String characters) throws Exception;

	void dump(String characters, PrintStream out) throws Exception;
}
