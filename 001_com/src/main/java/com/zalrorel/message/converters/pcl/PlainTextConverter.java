package com.zalrorel.message.converters.pcl;

import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;

/**
 * Writes PCL to Plain Text files
 */
public class PlainTextConverter extends PclParser2
{

	private final OutputStreamWriter out;
	private int pageLineCount;
	private final StringBuffer buf = new StringBuffer();
	private int col;

	private final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Constructor
	 * 
	 * @param file
	 *            - The input PCL stream
	 * @param is17Generator
	 *            - the version of the PCL Generator to be used
	 * @param out
	 *            - the output Stream
	 * @throws Exception
	 */
	public PlainTextConverter(String file, boolean is17Generator, OutputStreamWriter out)
			throws Exception
	{
		super(file, is17Generator);
		this.out = out;
	}

	/**
	 * Check if there is any output pending
	 */
	@Override
	protected boolean hasPendingOutput()
	{
		// A page counts as pending if it has buffered text or already wrote lines.
		return buf.length() > 0 || pageLineCount > 0;
	}

	/**
	 * Finish the Line and flush text
	 */
	@Override
	protected void finishLine() throws Exception
	{
		// A form feed is written only when the page has content, so consecutive page ends do not
		// add blank pages.
		boolean finished = false;
		if (buf.length() > 0)
		{
			flushBuffer(out);
			finished = true;
		}
		else if (pageLineCount > 0)
		{
			finished = true;
		}
		if (finished)
		{
			out.write(12);
			pageLineCount = 0;
		}
	}

	/**
	 * Write the text and clear the buffer
	 * 
	 * @param out
	 *            - The outStream
	 */
	private void flushBuffer(OutputStreamWriter out) throws Exception
	{
		out.write(buf.toString());
		buf.setLength(0);
		col = 0;
	}

	/**
	 * Handle the control handling mechanism
	 */
	@Override
	protected void handleControl(char b, PushbackInputStream pcl)
			throws Exception
	{
		switch (b)
		{
			case 10: // newline
				{
					newLine();
					break;
				}
			case 12: // formfeed
				{

					flushBuffer(out);
					out.write(12);
					pageLineCount = 0;
					break;
				}
			case 13: // carriage return
				{
					col = 0;
					// Peeks one byte: in CR LF the LF ends the line, while a lone CR flushes the
					// buffer and writes a separator.
					int b2 = pcl.read();
					switch (b2)
					{
						case 10:
							{
								// the following line feed ends the line
								break;
							}
						default:
							{
								flushBuffer(out);
								out.write(lineSeparator);
								break;
							}
					}
					// put the peeked character back
					if (b2 != -1)
						pcl.unread(b2);

					break;
				}
			default:
				{
					break;
				}
		}
	}

	/**
	 * Handle the Next Line
	 * 
	 * @throws Exception
	 */
	private void newLine() throws Exception
	{
		flushBuffer(out);
		out.write(lineSeparator);
		pageLineCount++;
		// Forces a form feed once the page exceeds linesPerPage lines.
		if (pageLineCount > state.page.linesPerPage)
		{
			System.out.println("Forces page break;");
			out.write(12);
			pageLineCount = 0;
		}
	}

	/**
	 * Handle Tab character
	 */
	@Override
	protected void handleTab()
	{
		String spaces = "        ";
		// At the end of the buffer a tab appends eight spaces.
		if (col >= buf.length())
		{
			buf.append(spaces);
			col += 8;
		}
		else
		{
			col += 8;
			int len2 = buf.length() - col;
			if (len2 < 8)
			{
				buf.append(spaces.substring(
						len2));
			}
		}
	}

	/**
	 * Append a Space to the text
	 */
	@Override
	protected void handleSpace()
	{
		// Inside existing text a space only moves the column and keeps the char already there.
		if (col >= buf.length())
		{
			buf.append(' ');
		}
		col++;
	}

	/**
	 * Append the character to the text
	 */
	@Override
	protected void handleChar(char b)
	{
		char mapped = b;
		// Codes 0, 7 to 15 and 27 are kept as is; all others are mapped through the active symbol
		// slot.
		if (b == 0 || b >= 7 && b <= 15 || b == 27)
		{
			// control characters are kept unmapped
			System.out.println("Control code: "
					+ (int) b);
		}
		else
		{
			mapped = state.fontData[state.activeSlot][b];
		}
		if (col >= buf.length())
		{
			buf.append(mapped);
		}
		else
		{
			// After a CR, col is 0 but the buffer is kept, so new chars overwrite the line.
			buf.setCharAt(col, mapped);
		}
		col++;
	}

	/**
	 * Append the null
	 */
	@Override
	protected void handleNull()
	{
		// don't output anything
	}

	/**
	 * Handle the Raw format
	 */
	@Override
	protected void handleRaw(
			long length,
			PushbackInputStream pcl)
			throws Exception
	{
		int b;
		for (int i = 0; i < length; i++)
		{
			b = pcl.read();
			if (b == -1)
			{
				break;
			}
			// Raw bytes are written straight out, bypassing buf and col; a mapped value of 0xFFFF
			// is written as a space.
			char b2 = state.fontData[state.activeSlot][b];
			if(b2==65535)
				out.write(" ");
			else
				out.write(b2);
		}
	}

	/**
	 * Handle the new line command
	 */
	@Override
	protected void handleNewLine() throws Exception
	{
		newLine();
	}
}
