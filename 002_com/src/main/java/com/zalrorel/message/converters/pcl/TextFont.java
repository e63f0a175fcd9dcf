/*
 * Font operations the PDF writer uses: string width, size, font object output and text encoding.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.PrintStream;

public interface TextFont {
	
	public float getStringWidth(String text) ;
	
	public float getFontSize();
	
	public void writeFont(PclPdfConverter con, String fontNum);
	
	public void writeText(String text, PrintStream cur) throws IOException;

}
