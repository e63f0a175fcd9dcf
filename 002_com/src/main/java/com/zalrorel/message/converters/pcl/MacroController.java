/*
 * Carries out PCL macro commands: the value of an X command picks define, run, call, default and
 * delete actions, and Y sets the current id they act on. Defining copies input bytes verbatim
 * until an ESC&f group holds 1X or 1x, then stores them under the current id, replacing any macro
 * already there. Running replays the bytes through the processor's parseStream, refuses re-entry,
 * and keeps runningMacro and macroInvocationId on the innermost run.
 */
package com.zalrorel.message.converters.pcl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroController {

	/**
	 * Id that define, run, delete and enable act on; Y sets it, and it starts at 0.
	 */
	private Integer currentId = new Integer(0);
	private final HashMap<Integer, Macro> macros;
	private Integer defaultId = null;
	/**
	 * Macros being replayed right now; a macro that calls itself, directly or through another, is
	 * refused.
	 */
	private final Set<Macro> activeMacros = new HashSet<Macro>();
	private Macro executingMacro = null;

	PclProcessor processor;
	private static Logger log = LoggerFactory.getLogger(MacroController.class);

	MacroController(PclProcessor processor) {
		this.processor = processor;
		macros = new HashMap<Integer, Macro>();
	}

	/**
	 * source must allow three bytes of pushback, since a lowercase x terminator unreads ESC, & and
	 * f.
	 */
	public void handleMacroCommand(char type, String extra,
			PushbackInputStream source) throws IOException {
		switch (type) {
		case 'X':
		case 'x':
			if (extra.length() == 0 || extra.equals("0")) {
				// Define macro start. Read macro data.
				int c;
				ByteArrayOutputStream macroData = new ByteArrayOutputStream();
				while ((c = source.read()) != -1) {
					if (c != 27) {
						macroData.write(c);
						continue;
					}
					// After escape.
					char next = (char) source.read();
					if (next != '&') {
						macroData.write(27);
						macroData.write(next);
						continue;
					}
					// After escape &.
					char group = (char) source.read();
					if (group != 'f') {
						macroData.write(27);
						macroData.write(38);
						macroData.write(group);
						continue;
					}
					// Inside escape &f. Check for terminator.
					StringBuffer parsed = new StringBuffer();
					byte[] pending = new byte[3];
					pending[0] = 27;
					pending[1] = '&';
					pending[2] = 'f';
					CommandToken result;
					do {
						result = PclReader.readParameter(parsed, source);
						switch (result.command) {
						case 'X':
						case 'x':
							if (parsed.toString().equals("1")) {
								macroData.flush();
								macroData.close();
								Macro macro = new Macro(macroData
										.toByteArray());
								macros.put(currentId, macro);
								if (result.command == 'x') {
									source.unread('f');
									source.unread('&');
									source.unread(27);
								}
								return;
							}
							break;
						default: // do nothing.
						}
						if (pending != null) {
							macroData.write(pending);
							pending = null;
						}
						macroData
								.write(parsed.toString().getBytes());
						macroData.write(result.command);
						parsed.setLength(0);
					} while (!result.terminated);
				}
			} else if (extra.equals("2")) {
				runCurrent();
			} else if (extra.equals("3")) {
				// Value 3 runs on a clone of the state and restores it, so the macro's state
				// changes are dropped; value 2 keeps them.
				PclPrinterState oldState = (PclPrinterState) processor.state
						.clone();
				runCurrent();
				processor.setState(oldState);
			} else if (extra.equals("4")) {
				// The default may name an id with no macro stored; runDefault checks for that.
				this.defaultId = currentId;
			} else if (extra.equals("5")) {
				clearDefault();
			} else if (extra.equals("6")) {
				macros.clear();
				clearDefault();
			} else if (extra.equals("7")) {
				for (Iterator it = macros.entrySet().iterator(); it.hasNext();) {
					Macro cur = (Macro) ((Map.Entry) it.next()).getValue();
					// Only macros whose enabled flag was set by value 10, and not cleared by 9,
					// survive; removal goes through the iterator so the map can change mid-loop.
					if (cur != null && !cur.enabled)
						it.remove();
				}
				if (!macros.containsKey(defaultId))
					clearDefault();
			} else if (extra.equals("8")) {
				macros.remove(currentId);
				if (currentId.equals(defaultId))
					clearDefault();
			} else if (extra.equals("9")) {
				setEnabled(false);
			} else if (extra.equals("10")) {
				setEnabled(true);
			}
			break;
		case 'Y':
		case 'y':
			// Text that is not a number throws NumberFormatException to the caller.
			if (extra.length() == 0)
				currentId = new Integer(0);
			else
				currentId = new Integer(Integer.parseInt(extra.toString()));
			break;
		default: // do nothing.
		}

	}

	void clearDefault() {
		defaultId = null;
	}

	private void runCurrent() {
		Macro toRun = macros.get(currentId);
		if (toRun != null)
			runMacro(toRun);
	}

	private void runMacro(Macro toRun) {
		if (!activeMacros.add(toRun)) {
			log.warn("Macro {} is already running, nested call ignored", toRun.id);
			return;
		}
		Macro outerMacro = executingMacro;
		executingMacro = toRun;
		processor.runningMacro = true;
		processor.macroInvocationId = toRun.id;
		try {
			processor.parseStream(new PushbackInputStream(
					new ByteArrayInputStream(toRun.data)));
		} catch (Exception ex) {
			log.error("Run macro", ex);
		} finally {
			activeMacros.remove(toRun);
			executingMacro = outerMacro;
		}
		// After a nested run the outer macro's flags come back; at top level macroInvocationId
		// keeps the finished macro's id.
		processor.runningMacro = outerMacro != null;
		if (outerMacro != null)
			processor.macroInvocationId = outerMacro.id;
	}

	private void setEnabled(boolean val) {
		Macro chosen = macros.get(currentId);
		if (chosen != null)
			chosen.enabled = val;
	}

	void runDefault() {
		if (defaultId != null) {
			Macro macro = macros.get(defaultId);
			if (macro != null) {
				// The state from copyAndReset is put back after the run, even when replay fails,
				// since runMacro logs errors rather than rethrowing them.
				PclPrinterState oldState = processor.state.copyAndReset();
				runMacro(macro);
				processor.setState(oldState);
			}
		}
	}
}
