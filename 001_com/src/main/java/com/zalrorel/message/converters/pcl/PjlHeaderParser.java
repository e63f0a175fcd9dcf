/*
 * Handles a PJL job header in front of PCL data. parse reads the parameter tokens of the current
 * escape group. X flushes pending output and consumes @PJL lines until ENTER LANGUAGE=PCL, and B
 * skips bytes up to the next ESC %, which is pushed back for the caller.
 */
package com.zalrorel.message.converters.pcl;

import java.io.ByteArrayOutputStream;
import java.io.PushbackInputStream;
import java.util.StringTokenizer;

public class PjlHeaderParser {
	PclParser2 context;
	
	public PjlHeaderParser(PclParser2 context) {
		this.context = context;
	}

	public void parse(PushbackInputStream in) throws Exception {

		StringBuffer temp = new StringBuffer();
		ParseToken token = null;
		do {
			token = StreamUtils.readToken(temp, in);
			switch (token.code) {
			case 'X': case 'x':
				this.context.flushPending();
				this.readUntilLanguage(in);
				break;
			case 'b': case 'B':
				skipToEscape(in);
				break;
			}
			temp.setLength(0);
		} while (!token.terminated);
	}
	
	private void skipToEscape(PushbackInputStream in) throws Exception {
		boolean inEscape = false;
		int b;
		while ((b = in.read()) != -1) {
			if (!inEscape) {
				if (b == 0x1B)
					inEscape = true;
			} else {
				if (b == (byte)'%') {
					in.unread('%');
					in.unread(0x1B);
					return;
				}
				inEscape = false;
			}
		}
	}
	
	private void readUntilLanguage(PushbackInputStream in) throws Exception {
		byte[] bytes = null;
		while ((bytes = this.readPjlLine(in)) != null) {
			String line = new String(bytes);
			switch (this.classifyLine(line)) {
			case 0: //ENTER
				String language = this.extractLanguage(line);
				if (language != null)
					if (language.equals("PCL")) {
						return;
					} else
						throw new Exception("Unrecognized language");
			}
		}
	}
	
	private byte[] readPjlLine(PushbackInputStream in) throws Exception {
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		int count = 4;
		int b;
		while (count > 0 && (b = in.read()) != -1) {
			temp.write(b);
			count--;
		}
		temp.flush();
		byte[] cmd = temp.toByteArray();
		if (!"@PJL".equals(new String(cmd))) {
			in.unread(cmd); 
			return null;
		}
		while ((b = in.read()) != -1 && (char)b != '\n') {
			temp.write(b);
		}
		if ((char)b != '\n')
			return null;
		temp.flush();
		temp.close();
		return temp.toByteArray();
	}
	
	private static int kindUnknown = -1;
	private static int kindEnter = 0;
	private static int kindOther = 1;
	
	/**
	 * Returns code denoting type of PJL command.
	 * @param line PJL command as a String.
	 * @return -1 for unknown, 0 for ENTER, 1 for other commands.
	 */
	int classifyLine(String line) {
		// A line whose first token is not exactly @PJL, such as @PJLX, also yields -1.
		StringTokenizer tokenizer = new StringTokenizer(line, " \t\r");
		if (tokenizer.hasMoreTokens()) {
			if (tokenizer.nextToken().equals("@PJL"))
				if (tokenizer.hasMoreTokens())
					if (tokenizer.nextToken().equals("ENTER"))
						return kindEnter;
					else
						return kindOther;
				else
					return kindOther;
		} else
			return kindUnknown;
		return kindUnknown;
	}
	
	String extractLanguage(String line) {
		// "@PJL ENTER LANGUAGE = PCL" splits on spaces and '=' into LANGUAGE and PCL, giving PCL.
		// A null result means no LANGUAGE keyword followed ENTER.
		line = line.substring(line.indexOf("ENTER ") + 6);
		String result = null;
		StringTokenizer tokenizer = new StringTokenizer(line, " \t=\r");
		if (tokenizer.hasMoreTokens())
			if (tokenizer.nextToken().equals("LANGUAGE"))
				if (tokenizer.hasMoreTokens())
					result = tokenizer.nextToken();
				else
					result = "";
		return result;
	}

}
