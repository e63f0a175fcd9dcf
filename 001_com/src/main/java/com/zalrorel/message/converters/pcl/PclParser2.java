/*
 * Reads a PCL byte stream and routes each byte. Printable bytes, space, tab, null, and LF/CR/FF go
 * to abstract handlers that a subclass implements. ESC sequences go to a sub-parser chosen by the
 * byte after ESC. The parsers share the PclState held here, and setState swaps it into the
 * handlers that were built with it. parse ends with flushPending, so the subclass finishes the
 * last line and replays a selected macro if output remains.
 */
package com.zalrorel.message.converters.pcl;

import java.io.PushbackInputStream;

/**
 * Base class for parsing PCL Files
 */
public abstract class PclParser2
{
	static final boolean verbose = false;

	protected PclState state;
	private final PjlHeaderParser commentHandler;
	private final EscapeCommandParser rasterHandler;
	private final PrinterCommandParser symbolHandler;
	private final FontCommandParser controlHandler;
	private final PclParser escapeHandler;

	protected boolean inText = false;

	protected int depth = 0;

	protected MacroProcessor bitmapHandler;

	PclParser2(String pclFile, boolean is17Generator) throws Exception
	{
		// The state is built first because the escape and symbol handlers are constructed with it.
		state = new PclState(pclFile);
		escapeHandler = new PclParser(state);
		rasterHandler = new EscapeCommandParser(this, is17Generator);
		commentHandler = new PjlHeaderParser(this);
		symbolHandler = new PrinterCommandParser(state);
		controlHandler = new FontCommandParser(this);
		bitmapHandler = new MacroProcessor(this);
	}

	/**
	 * Only the three handlers that hold a PclState are updated; the ones built with this parser
	 * are not passed the new state.
	 */
	void setState(PclState state)
	{
		this.state = state;
		escapeHandler.setPrinter(state);
		symbolHandler.setState(state);
		controlHandler.setState(state);
	}

	/**
	 * This is the basic parsing routine.
	 * 
	 * @param pcl
	 *            - PCL stream
	 * @throws Exception
	 */
	public void parse(PushbackInputStream pcl) throws Exception
	{

		parseStream(pcl);
		flushPending();
	}

	protected void parseStream(PushbackInputStream pcl) throws Exception
	{
		int b = 0;
		// Each byte is taken as one char, so only codes 0 to 255 reach the switch.
		while ((b = pcl.read()) != -1)
		{
			char ch = (char) b;
			switch (ch)
			{
				case 0:
					{
						handleNull();
						break;
					}
				case 9:
					{
						handleTab();
						break;
					}
				// SI (15) selects font slot 0 and SO (14) selects slot 1.
				case 15:
					{
						disableSymbolSet();
						break;
					}
				case 14:
					{
						enableSymbolSet();
						break;
					}
				// LF, CR and FF also receive the stream, so a handler can read ahead and push
				// bytes back.
				case 10:
				case 13:
				case 12:
					{
						handleControl(ch, pcl);
						break;
					}
				case 27:
					{
						dispatchEscape(pcl);
						break;
					}
				case 32:
					{
						// A bitmap soft font that defines a glyph for code 32 draws the space as a
						// char; otherwise the space only moves the cursor.
						if (state.currentFont() instanceof BitmapSoftFont
								&& ((BitmapSoftFont) state.currentFont()).glyphs
										.containsKey(new Integer(32)))
						{
							handleChar(' ');
						}
						else
						{
							handleSpace();
						}
						break;
					}
				default:
					{
						handleChar(ch);
						break;
					}
			}
		}

	}

	protected void enableSymbolSet() throws Exception
	{
		state.activeSlot = 1;
	}

	protected void disableSymbolSet() throws Exception
	{
		state.activeSlot = 0;
	}

	protected void dispatchEscape(PushbackInputStream pcl) throws Exception
	{
		// At end of stream read returns -1, which casts to 0xFFFF and falls to the default case;
		// an unknown byte is dropped, and the bytes after it parse as text.
		char ch = (char) pcl.read();
		switch (ch)
		{
			case '*':
				{
					escapeHandler.parse(pcl);
					break;
				}
			case 'E':
				{
					finishPage();
					break;
				}
			case '=':
				{
					handleNewLine();
					break;
				}
			case '(':
				{
					symbolHandler.parse(pcl);
					break;
				}
			case ')':
				{
					controlHandler.parse(pcl);
					break;
				}
			case '&':
				{
					rasterHandler.parse(pcl);
					break;
				}
			case '%':
				{
					commentHandler.parse(pcl);
					break;
				}
			case '9':
				{
					// clear the margins
					state.page.clearMargins();
					break;
				}
			default:
				{
				}
		}
	}

	protected void finishPage() throws Exception
	{
		flushPending();
		// Cleared after the flush, so the flush can still replay the current selection.
		bitmapHandler.clearSelection();
	}

	void flushPending() throws Exception
	{
		// replay the selected bitmap only if there is something
		// to print, then finish the line
		if (hasPendingOutput())
		{
			bitmapHandler.replaySelected();
		}
		finishLine();
	}

	/**
	 * Check if there is output pending
	 * 
	 * @return true if output is pending
	 */
	protected abstract boolean hasPendingOutput() throws Exception;

	/**
	 * Stub method Finish a Line
	 */
	protected abstract void finishLine() throws Exception;

	/**
	 * Handlers for the respective characters
	 */
	protected abstract void handleControl(char b, PushbackInputStream pcl)
			throws Exception;

	protected abstract void handleTab() throws Exception;

	protected abstract void handleSpace() throws Exception;

	protected abstract void handleChar(char b) throws Exception;

	protected abstract void handleNull() throws Exception;

	protected abstract void handleRaw(
			long length,
			PushbackInputStream pcl)
			throws Exception;

	protected abstract void handleNewLine() throws Exception;
}
