package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

public class StreamUtils {
	static ParseToken readToken(StringBuffer buffer, InputStream in) throws Exception {
		char c = 0;
		int read;
		while ((read = in.read()) != -1) {
			switch (c = (char)read) {
			case '@': case 'A': case 'B':
			case 'C': case 'D': case 'E':
			case 'F': case 'G': case 'H':
			case 'I': case 'J': case 'K':
			case 'L': case 'M': case 'N':
			case 'O': case 'P': case 'Q':
			case 'R': case 'S': case 'T':
			case 'U': case 'V': case 'W':
			case 'X': case 'Y': case 'Z':
			case '[': case '\\': case ']':
			case '^':
				return new ParseToken(c, true);
			case '`': case 'a': case 'b':
			case 'c': case 'd': case 'e':
			case 'f': case 'g': case 'h':
			case 'i': case 'j': case 'k':
			case 'l': case 'm': case 'n':
			case 'o': case 'p': case 'q':
			case 'r': case 's': case 't':
			case 'u': case 'v': case 'w':
			case 'x': case 'y': case 'z':
			case '{': case '|': case '}': case '~':
				return new ParseToken(c, false);
			default:
				buffer.append(c);
			}
		}
		return new ParseToken((char) read, true);
	}
	
	static void skipBytes(InputStream stream, String arg) throws Exception {
		StreamUtils.skipBytes(stream, Long.parseLong(arg));
	}

	static void skipBytes(InputStream stream, long count) throws Exception {
		do {
			long skipped = stream.skip(count);
			if (skipped > 0)
				count -= skipped;
			//some streams might return 0 no matter what you're trying to skip
		} while (count > 0);
	}
	
	static byte[] readBytes(InputStream stream, long count) throws Exception {
		byte[] bytes = new byte[(int)count];
		int position = 0;
		while (position < (int)count) {
			int read;
			if ((read = stream.read(bytes, position, (int)count - position)) == -1)
				break;
			position += read;
		}
		return bytes;
	}
	
	static float parseFloatOrZero(String text) {
		return text.length() != 0 ? Float.parseFloat(text) : 0; 
	}
}
