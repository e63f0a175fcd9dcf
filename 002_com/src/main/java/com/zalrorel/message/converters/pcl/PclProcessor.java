/*
 * Interprets a PCL byte stream: printable and control bytes go to abstract handlers that
 * subclasses implement, and each escape sequence goes to a parser chosen by the byte after ESC.
 * The printer state is shared with the parsers, and setState hands a new one to the three that
 * take it through setContext. process parses and then flushes, which may replay the default macro
 * before endCommand; macro replay re-enters parseStream through the MacroController.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.PushbackInputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PclProcessor {

	protected PclPrinterState state;

	private final PjlLanguageDetector universalHandler;

	private final PclCommandParser parameterHandler;

	private final SymbolSetParser symbolSetHandler;

	private final FontBitmapParser fontSelectHandler;

	private final EscapeCommandParser rasterHandler;

	/**
	 * Set by MacroController while replaying a macro; stays true when a nested run returns to its
	 * outer macro.
	 */
	protected boolean runningMacro = false;

	protected int macroInvocationId = 0;

	protected MacroController macros;

	private static Logger log = LoggerFactory.getLogger(PclProcessor.class);

	/**
	 * topMarginIsZero only reaches the & command parser.
	 */
	PclProcessor(final String defaultFontClassPath, boolean topMarginIsZero) {
		state = new PclPrinterState(defaultFontClassPath);
		rasterHandler = new EscapeCommandParser(state);
		parameterHandler = new PclCommandParser(this, topMarginIsZero);
		universalHandler = new PjlLanguageDetector(this);
		symbolSetHandler = new SymbolSetParser(state);
		fontSelectHandler = new FontBitmapParser(this);
		macros = new MacroController(this);
	}

	void setState(PclPrinterState state) {
		this.state = state;
		rasterHandler.setContext(state);
		symbolSetHandler.setContext(state);
		fontSelectHandler.setContext(state);
	}

	public void process(PushbackInputStream source) throws IOException {
		parseStream(source);
		flushPending();
	}

	protected void parseStream(PushbackInputStream source) throws IOException {
		int c;
		char ir;
		while ((c = source.read()) != -1) {
			ir = (char) c;
			switch (c) {
			case 27:
				handleEscape(source);
				break;
			case 9:
				handleTab();
				break;
			case 14:
				shiftOut();
				break;
			case 15:
				shiftIn();
				break;
			case 13:
			case 12:
			case 10:
				// Carriage Return/Form Feed/Line Feed.
				handleControl(ir, source);
				break;
			case 32:
				// A space is drawn as a glyph only when the current PCL font defines code 32;
				// otherwise handleSpace moves on.
				if (state.currentFont() instanceof PclFont
						&& ((PclFont) state.currentFont()).glyphs
								.containsKey(new Integer(32)))
					handleChar(' ');
				else
					handleSpace();
				break;
			case 0:
				handleNull();
				break;
			// Any other byte, including the remaining control codes and bytes above 127, goes to
			// handleChar.
			default:
				// Just a regular control character.
				handleChar(ir);
			}
		}
	}

	protected void shiftOut() {
		state.activeSlot = 1;
	}

	protected void shiftIn() {
		state.activeSlot = 0;
	}

	/**
	 * Lombok's SneakyThrows lets the parsers' IOException pass out undeclared.
	 */
	@SneakyThrows
	protected void handleEscape(PushbackInputStream source) {
		log.trace("Escape");
		// End of input reads as char 0xFFFF and falls to the ignored default.
		char c = (char) source.read();
		switch (c) {
		case '&':
			log.trace("&");
			parameterHandler.parse(source);
			break;
		case '*':
			log.trace("*");
			rasterHandler.parse(source);
			break;
		case '%':
			// Universal commands.
			universalHandler.parse(source);
			break;
		case '(':
			// Symbol set selection.
			log.trace("(");
			symbolSetHandler.parse(source);
			break;
		case ')':
			// Font selection.
			log.trace(")");
			fontSelectHandler.parse(source);
			break;
		case 'Y':
		case 'Z':
		case 'z':
			// Two-byte commands are only logged.
			log.trace("Two bytes command: {}", c);
			break;
		case '9':
			state.layout.reset();
			break;
		// ESC E flushes pending output, which may run the default macro, and then forgets the
		// default.
		case 'E':
			reset();
			break;
		case '=':
			handleEquals();
			break;
		default: // Just ignore.
		}
	}

	protected void reset() {
		flushPending();
		macros.clearDefault();
	}

	void flushPending() {
		if (shouldRunMacro())
			macros.runDefault();
		endCommand();
	}

	protected abstract boolean shouldRunMacro();

	protected abstract void endCommand();

	protected abstract void handleControl(char ir, PushbackInputStream source)
			throws IOException;

	protected abstract void handleTab();

	protected abstract void handleSpace();

	protected abstract void handleChar(char ir);

	protected abstract void handleNull();

	protected abstract void handleBinary(long totalLength,
			PushbackInputStream source);

	protected abstract void handleEquals();

}
