/*
 * Runs PCL macro commands for a PclParser2: Y sets the current id, and X defines, runs, selects,
 * deletes or flags macros kept by id. A definition copies raw stream bytes into a DataBlock until
 * an ESC & f parameter 1X or 1x. Running feeds the stored bytes back through context.parseStream,
 * while activeMacros and executingMacro block re-entry and restore the parser's inText and depth
 * after nested runs.
 */
package com.zalrorel.message.converters.pcl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MacroProcessor {
	PclParser2 context;
	
	private Integer currentMacroId;
	private Integer selectedId = null;
	
	private final HashMap<Integer, DataBlock> macros;
	
	// macros whose execution is in progress; a macro is not re-entered while it runs
	private final Set<DataBlock> activeMacros = Collections.newSetFromMap(new IdentityHashMap<DataBlock, Boolean>());
	private DataBlock executingMacro = null;

	MacroProcessor(PclParser2 context) {
		this.currentMacroId = new Integer(0);
		
		this.context = context;
		this.macros = new HashMap<Integer, DataBlock>();
	}
	
	void clearSelection() {
		this.selectedId = null;
	}
	
	// Executes the macro stored under the current macro id.
	private void runCurrentMacro() {
		DataBlock b = macros.get(currentMacroId);
		if (b != null)
			this.executeMacro(b);
	}

	/**
	 * A block already in the identity set returns at once, so a macro that calls itself, directly
	 * or through another, runs only once. Parse errors are printed and swallowed. Afterwards
	 * inText stays true, and depth goes back to the outer macro's serial number, only while an
	 * outer macro is running; at top level depth is left as set.
	 */
	private void executeMacro(DataBlock b) {
		if (!activeMacros.add(b))
			return;
		DataBlock outerMacro = executingMacro;
		executingMacro = b;
		this.context.inText = true;
		this.context.depth = b.serialNumber;
		try {
			this.context.parseStream(new PushbackInputStream(new ByteArrayInputStream(b.data)));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} finally {
			activeMacros.remove(b);
			executingMacro = outerMacro;
		}
		this.context.inText = outerMacro != null;
		if (outerMacro != null)
			this.context.depth = outerMacro.serialNumber;
	}

	/**
	 * The flag set by 9X and 10X decides which macros 7X keeps: those with flag false are removed.
	 */
	private void setMacroEnabled(boolean on) {
		DataBlock b = macros.get(this.currentMacroId);
		if (b != null)
			b.flag = on;
	}
	
	/**
	 * Unlike 3X, which keeps the current state during the run, this resets the state first. Errors
	 * are caught in executeMacro, so the saved state is still restored.
	 */
	void replaySelected() throws Exception {
		if (selectedId != null) {
			DataBlock b = macros.get(selectedId);
			if (b != null) {
				PclState oldState = context.state.snapshotAndReset();
				executeMacro(b);
				context.restoreState(oldState);
			}
		}
	}
	
	public void handleCommand(char letter, String arg, PushbackInputStream stream) throws Exception {
		switch (letter) {
		case 'X':
		case 'x':
			if (arg.length() == 0 || arg.equals("0")) {
				ByteArrayOutputStream newMacro = new ByteArrayOutputStream();
				char ch;
				int read;
				// If the stream ends before the closing 1X, the collected bytes are dropped and no
				// macro is stored.
				while ((read = stream.read()) != -1) {
					switch (ch = (char)read) {
					case 0x1B: // escape char
						ch = (char) stream.read();
						switch (ch) {
						case '&': // command
							ch = (char) stream.read();
							switch (ch) {
							case 'f': // macro-related commands
								StringBuffer tmp = new StringBuffer();
								ParseToken token = null;
								byte[] escSequence = new byte[]{0x1B, 0x26, 0x66};
								do {
									token = StreamUtils.readToken(tmp, stream);
									switch (token.code) {
									case 'x':
									case 'X':
										// Other values, such as 2X inside the body, are recorded
										// as data. Only 1 ends the definition, which is stored
										// under the current id in place of any earlier one.
										if (tmp.toString().equals("1")) {
											newMacro.flush();
											newMacro.close();
											macros.put(currentMacroId, new DataBlock(newMacro.toByteArray()));
											// A lowercase x means the group goes on, so ESC & f is
											// pushed back and the parser reads the rest, for
											// example the 2Y of ESC&f1x2Y.
											if (token.code == 'x') {
												stream.unread('f');
												stream.unread('&');
												stream.unread(0x1B);
											}
											return;
										}
										break;
									}
									// the ESC & f prefix is written once, before the first kept parameter
									if (escSequence != null)
										{
										newMacro.write(escSequence);
										escSequence = null;
										}
									newMacro.write(tmp.toString().getBytes());
									newMacro.write(token.code);
									tmp.setLength(0);
								} while (!token.terminated);
								break;
							default:
								newMacro.write(0x1B);
								newMacro.write('&');
								newMacro.write(ch);
								break;
							}
							break;
						default:
							newMacro.write(0x1B);
							newMacro.write(ch);
							break;
						} // *** nested switch ends here
						break;
					default:
						newMacro.write(read);
					} // *** switch ends here
				}
			} else if (arg.equals("2")) {
						this.runCurrentMacro();
					} else if (arg.equals("3")) {
						// 3X restores the state saved before the run, while 2X keeps whatever the
						// macro changed.
						PclState oldState = (PclState) context.state.clone();
						this.runCurrentMacro();
						context.restoreState(oldState);
					} else if (arg.equals("4")) {
						this.selectedId = this.currentMacroId;
					} else if (arg.equals("5")) {
						this.clearSelection();
					} else if (arg.equals("6")) {
						this.macros.clear();
						this.clearSelection();
					} else if (arg.equals("7")) {
						// 7X clears the selection too if the selected macro was removed.
						Iterator<Map.Entry<Integer, DataBlock>> i = macros.entrySet().iterator();
						while (i.hasNext()) {
							Map.Entry<Integer, DataBlock> e = i.next();
							DataBlock b = e.getValue();
							if (b != null && !b.flag)
								i.remove();
						}
						if (!this.macros.containsKey(this.selectedId))
							this.clearSelection();
					} else if (arg.equals("8")) {
						this.macros.remove(this.currentMacroId);
						if (this.currentMacroId.equals(this.selectedId))
							this.clearSelection();
					} else if (arg.equals("9"))
						this.setMacroEnabled(false);
					else if (arg.equals("10"))
						this.setMacroEnabled(true);
			break;
		case 'Y':
		case 'y':
			// A non-numeric id throws NumberFormatException out of handleCommand.
			if (arg.length() == 0)
				this.currentMacroId = new Integer(0);
			else
				this.currentMacroId = new Integer(Integer.parseInt(arg.toString()));
			break;
		}
	}

}
