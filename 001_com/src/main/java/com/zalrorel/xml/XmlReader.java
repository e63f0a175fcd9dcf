package com.zalrorel.xml;

import com.app.log.Log;
import com.v2.util.FileUtils;
import com.v2.util.TextUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Parses xml by scanning the text from one '<' to the next '>'. Elements are built under a holder
 * made by the factory, and the holder's first child is returned as the root.
 */
public final class XmlReader {
	private static final String AMP_ENTITY = "&amp;";
	private static final String LT_ENTITY = "&lt;";
	private static final String GT_ENTITY = "&gt;";
	private static final String APOS_ENTITY = "&apos;";
	private static final String QUOT_ENTITY = "&quot;";
	private static final char SPACE_CHAR = ' ';
	private static final char QUOTE_CHAR = '"';
	private static final char APOS_CHAR = '\'';
	private static final char SLASH_CHAR = '/';
	private static final char DASH_CHAR = '-';
	private static final char QUESTION_CHAR = '?';
	private static final char BANG_CHAR = '!';
	private static final char EQUALS_CHAR = '=';
	private static final char OPEN_ANGLE_CHAR = '<';
	private static final char CLOSE_ANGLE_CHAR = '>';
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]";
	private static final String ENCODING_ATTR = "encoding";
	private static final String XML_DECL_START = "<?xml";
	private static final String XML_DECL_END = "?>";
	private static final String COMMENT_START = "<!--";
	private static final String COMMENT_END = "--";
	private static final String DOCTYPE_START = "<!DOCTYPE";
	private static final String ELEMENT_DECL_START = "<!ELEMENT";
	private static final String DOCTYPE_END = "]>";
	private static final String UTF16LE_NAME = "UTF-16LE";
	private static final String UTF16BE_NAME = "UTF-16BE";
	private static final String UTF8_NAME = "UTF-8";
	private static final char OPEN_BRACKET_CHAR = '[';

	private XmlReader() {}
	
	public static <T extends XmlElement<T>> T parseFile(ElementFactory<T> factory, String filePath) throws XmlException {
		File file = new File(filePath);
		return parseFile(factory, file);
	}
	
	/**
	 * The stream is closed in the finally block, so it is also closed when parsing throws.
	 */
	public static <T extends XmlElement<T>> T parseFile(ElementFactory<T> factory, File file) throws XmlException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return parseStream(factory, fis);
		} catch (FileNotFoundException e1) {
			throw new XmlException(e1);
		} finally {
			FileUtils.closeQuietly(fis);
		}
	}
	
	
	/**
	 * Parses an xml stream into a tree of elements.
	 * The text encoding is taken from the byte order mark or the xml declaration.
	 * If neither gives one, UTF-8 is assumed.
	 * @param factory Creates the root holder element
	 * @param is Stream holding the xml document
	 * @return The document's root element, or null if the text is empty
	 * @throws XmlException when the parsing fails for some reason
	 */
	public static <T extends XmlElement<T>> T parseStream(ElementFactory<T> factory, InputStream is) throws XmlException {
		String xmlText;
		String encoding;
		byte[] inBytes;
		
		try {
			inBytes = FileUtils.readStream(is);
		} catch (IOException e1) {
			throw new XmlException("Cannot read input stream");
		}
		
		// Input under 4 bytes, including empty input, is rejected during encoding detection, so
		// this method throws rather than returning null for an empty stream.
		encoding = detectEncoding(inBytes);
		
		try {
			xmlText = new String(inBytes, encoding);
		} catch (UnsupportedEncodingException e1) {
			Log.info("Cannot read input stream with encoding:", encoding);
			throw new XmlException(e1);
		} catch (Exception e1) {
			Log.info("Cannot read input. Unexpexted error:", e1.getMessage());
			throw new XmlException(e1);
		}
		
		try {
			return parseXml(factory, xmlText);
		} catch (Exception e) {
			Log.info("Cannot read input. Bad xml file:", e.getMessage());
			throw new XmlException(e);
		}
	}
	
	
	public static <T extends XmlElement<T>> T parseXml(ElementFactory<T> factory, String xmlText) throws XmlException {
		if (xmlText == null || xmlText.length() == 0) {
			return null;
		}
		T masterElement = factory.newInstance();
		T currentElement = masterElement;

		int chunkStart = -1;
		int chunkEnd = 0;
		int inPos;
		int len;
		// inPos starts at -1 so the first search begins at index 0. chunkEnd holds the index of
		// the '>' that ended the previous tag, so the text between two tags is chunkEnd + 1 up to
		// chunkStart.
		for (inPos = -1, len = xmlText.length(); inPos < len; inPos = chunkEnd) {
			// get to start of xml tag
			chunkStart = indexOfChar(xmlText, OPEN_ANGLE_CHAR, inPos + 1);

			// if the previous tag did not end right next to this tag start
			if (chunkEnd + 1 < chunkStart) {
				// Text goes to the innermost open element. Each non-blank run replaces the
				// previous value, so with mixed content only the last run is kept.
				String possibleTextValue = xmlText.substring(chunkEnd + 1, chunkStart);
				if (!TextUtils.isBlank(possibleTextValue)) {
					currentElement.value = unescapeEntities(possibleTextValue);
				}
			}

			// get to end of current xml tag. if there are others, ignore the rest, not our concern now
			chunkEnd = xmlText.indexOf('>', chunkStart + 1);

			// Text after the last tag is never stored, because the text check above needs
			// chunkStart greater than chunkEnd + 1.
			if (chunkStart == -1) {
				break;
			}

			if (chunkEnd == -1) {
				throw new XmlException("Not a valid xml! Enclosing tags bad!");
			}

			T tempElement;
			// chunkEnd was found at chunkStart + 1 or later, so this index is inside the string.
			char specialCharacter = xmlText.charAt(chunkStart + 1);
			int tmpChunkEnd;

			switch (specialCharacter) {
			// Declarations such as "<?xml ...?>" and tags starting "<-" are skipped up to their
			// first '>'.
			case QUESTION_CHAR:
			case DASH_CHAR:
				break;
			case BANG_CHAR:
				// encompass CDATA, comment, DOCTYPE, etc
				tmpChunkEnd = chunkEnd;
				if (xmlText.startsWith(CDATA_START, chunkStart)) {
					// The search looks for the end of the CDATA section rather than the first '>',
					// because '>' may appear inside it. For "<![CDATA[ab]]>" at 0, "]]" is at 11
					// and '>' is at 13, so the value is substring(9, 11) = "ab".
					inPos = xmlText.indexOf(CDATA_END + CLOSE_ANGLE_CHAR, chunkStart); // find closing ']]>'
					if (inPos != -1) {
						inPos += CDATA_END.length(); // wrapping >
					}

					if (inPos != -1) {
						if (chunkStart + CDATA_START.length() < inPos - CDATA_END.length()) {
							// The CDATA content is stored raw, without entity decoding. It
							// replaces any earlier text in the same way plain text does.
							currentElement.value = xmlText.substring(chunkStart + CDATA_START.length(), inPos - CDATA_END.length());
						}

						chunkEnd = inPos;
					} else {
						throw new XmlException("Missing CDATA ending!:" + xmlText.substring(chunkStart, tmpChunkEnd));
					}
				} else if (xmlText.startsWith(COMMENT_START, chunkStart)) {
					// get closing of comment tag
					inPos = xmlText.indexOf(COMMENT_END, chunkStart + COMMENT_START.length());
					if (inPos == -1) { // error
						throw new XmlException("Missing comment ending!:" + xmlText.substring(chunkStart, tmpChunkEnd));
					}
					// chunkEnd lands on the character after "--", which is the '>' in "-->". For
					// "<!--x-->", "--" is found at 5 and chunkEnd becomes 7.
					chunkEnd = inPos + COMMENT_END.length();
				} else if (xmlText.startsWith(DOCTYPE_START, chunkStart)) {
					// If the internal subset holds declarations, scanning resumes at
					// "]>" instead of the first '>' inside the subset.
					if (hasElementDeclaration(xmlText, chunkStart, chunkEnd - chunkStart)) {
						chunkEnd = xmlText.indexOf(DOCTYPE_END, chunkEnd);
					}
					
					if (chunkEnd == -1) { // error
						throw new XmlException("Unable to find DOCTYPE tag block ending!!:" + xmlText.substring(chunkStart, tmpChunkEnd));
					}
				} else {
					throw new XmlException("Unknown operator in:" + xmlText.substring(chunkStart, tmpChunkEnd));
				}
				
				break;
			default:

				// A self-closing tag adds a child, but currentElement stays the same.
				if (xmlText.charAt(chunkEnd - 1) == '/') {
					// self-closing tag
					parseTag(currentElement, xmlText.substring(chunkStart + 1, chunkEnd - 1).trim());
				} else {
					if (specialCharacter == SLASH_CHAR) {// if this is a closing tag
						// The closing tag's name is not compared with the open element's name; the
						// tag only moves up one level.
						currentElement = currentElement.getParent();
					} else { // if this is an opening tag
						tempElement = parseTag(currentElement, xmlText.substring(chunkStart + 1, chunkEnd).trim());
						currentElement = tempElement;
					}
				}  
			}
		}

		// Any unclosed tag leaves currentElement below the holder.
		if (masterElement != currentElement) {
			throw new XmlException("Tags not opened and closed right!");
		}

		// Only the first top-level element is returned, and it is detached from the holder.
		XmlElement<T> toReturn = masterElement.getChild(0);
		toReturn.setParent(null);
		return (T) toReturn;
	}


	/**
	 * Adds a child named by the text before the first attribute, then reads its attributes. For
	 * "item id=\"7\"", the space is at 4 and '=' is at 7. Walking back gives the name "item", and
	 * the attribute is id = "7".
	 */
	private static <T extends XmlElement<T>> T parseTag(T element, String xmlElement) throws XmlException {
		// prepare tag
		String attributeName = null;
		int xmlLen = xmlElement.length();

		// detect node name
		int inPos = xmlElement.indexOf(SPACE_CHAR);
		if (inPos == -1) { // there are no attributes, using whole element like a node name
			inPos = xmlLen;
			attributeName = xmlElement.substring(0, inPos);
			inPos++;
		} else {
			int tmpPos = xmlElement.indexOf(EQUALS_CHAR, inPos);
			if (tmpPos == -1) {
				inPos = xmlLen;
				attributeName = xmlElement.substring(0, inPos).trim(); // sometimes ("<Field />") there is a space after the name
				inPos++;
			} else {
				// it is possible that the attribute list contains a space before the '=' char
				while (xmlElement.charAt(tmpPos - 1) == SPACE_CHAR) {
					tmpPos--;
				}
				tmpPos--;
				while (xmlElement.charAt(tmpPos) != SPACE_CHAR) {
					tmpPos--;
				}

				inPos = tmpPos;
				attributeName = xmlElement.substring(0, inPos).trim();
				inPos++;
			}
		}

		int inTmpPos;
		T child = element.addChild(attributeName);

		// read attributes
		while (inPos < xmlLen) {
			inTmpPos = indexOfQuote(xmlElement, inPos);
			if (inTmpPos == -1)
				break;
			char quoteChar = xmlElement.charAt(inTmpPos);
			int equalsPos = inTmpPos;
			while (xmlElement.charAt(equalsPos) != EQUALS_CHAR) {
				equalsPos--;
			}
			attributeName = xmlElement.substring(inPos, equalsPos).trim();
			
			inTmpPos++;
			
			inPos = xmlElement.indexOf(quoteChar, inTmpPos);
			if (inPos == -1) {
				throw new XmlException("Cannot read attribs for line:" + xmlElement);
			}
			String subString = xmlElement.substring(inTmpPos, inPos);
			
			child.addAttribute(attributeName, unescapeEntities(subString));
			inPos++;
		}

		// An element with no attributes keeps null here instead of an empty list.
		if (child.getAttributeCount() == 0) {
			child.attributes = null;
		}
		return child;
	}
	
	/**
	 * The byte order mark gives the first guess, with UTF-8 as the default. An encoding declared
	 * in the first 1024 bytes then overrides it. The declared name is used as written, and an
	 * unsupported name fails later when decoding.
	 */
	private static String detectEncoding(byte[] inBytes) throws XmlException {
		// detect encoding from the byte order mark, defaulting to UTF-8
		String encoding = detectBomEncoding(inBytes);
		if (encoding == null) {
			encoding = UTF8_NAME;
		}

		// search current encoding in xml decl line
		byte[] readEnc;
		// readEnc is used only for its length: the number of bytes searched, capped at 1024.
		if (inBytes.length > 1024) {
			readEnc = new byte[1024];
		} else {
			readEnc = new byte[inBytes.length];
		}
		String readDecl;

		try {
			readDecl = new String(inBytes, 0, readEnc.length, encoding);
		} catch (UnsupportedEncodingException e) {
			Log.info("Cannot read encoding", e);
			return encoding;
		}
		
		int declStart = readDecl.indexOf(XML_DECL_START);
		int declEnd = readDecl.indexOf(XML_DECL_END);
		String sEncoding;
		if (declStart != -1 && declEnd != -1) {
			sEncoding = extractDeclaredEncoding(readDecl.substring(declStart, declEnd));
			if (sEncoding == null) {
				Log.info("No encoding line present. Continuing decoding assuming", encoding);
				return encoding;
			}
		} else {
			return encoding;
		}
		return sEncoding;
	}

	private static String detectBomEncoding(byte[] inBytes) throws XmlException {
		if (inBytes.length < 4) {
			throw new XmlException("Unable to read encoding. Too short datas.");
		}
		// FF FE 00 00 is the UTF-32 little-endian mark, so that pattern, and FE FF 00 00, are not
		// taken as UTF-16. They fall back to UTF-8.
		if (inBytes[0] == (byte) 0xEF && inBytes[1] == (byte) 0xBB && inBytes[2] == (byte) 0xBF) {
			return UTF8_NAME;
		} else if (inBytes[0] == (byte) 0xFF && inBytes[1] == (byte) 0xFE &&
				   !(inBytes[2] == 0x00 && inBytes[3] == 0x00)) {
			return UTF16LE_NAME;
		} else if (inBytes[0] == (byte) 0xFE && inBytes[1] == (byte) 0xFF &&
				   !(inBytes[2] == 0x00 && inBytes[3] == 0x00)) {
			return UTF16BE_NAME;
		}

		return null;
	}

	/**
	 * Returns the text between the first two double quotes after "encoding". A value in single
	 * quotes gives null, so the caller keeps the byte order mark guess.
	 */
	private static String extractDeclaredEncoding(String str) {
		int encIndex;
		encIndex = str.indexOf(ENCODING_ATTR);
		if (encIndex == -1) {
			return null;
		}
		encIndex = str.indexOf(QUOTE_CHAR, encIndex);
		if (encIndex == -1 || encIndex + 1 == str.length()) {
			return null;
		}
		int encEnd = str.indexOf(QUOTE_CHAR, encIndex + 1);
		if (encEnd == -1) {
			return null;
		}

		return str.substring(encIndex + 1, encEnd);
	}
	
	
	/**
	 * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<". Only these five
	 * named entities are decoded; numeric references stay as they are.
	 */
	private static String unescapeEntities(String possibleTextValue) {
		// decode entities
		
		if (possibleTextValue.indexOf('&') != -1) {
			return possibleTextValue.replaceAll(LT_ENTITY, "<") 
											 .replaceAll(GT_ENTITY, ">")
											 .replaceAll(APOS_ENTITY, "'") 
											 .replaceAll(QUOT_ENTITY, "\"") 
											 .replaceAll(AMP_ENTITY, "&");
		} else {
			return possibleTextValue;
		}
	}
	
	
	
	
	/**
	 * True when a '[' inside the given range is followed, after optional whitespace, by
	 * a '<'.
	 */
	private static boolean hasElementDeclaration(String text, int startOffset, int textLength) {
		int spaceIndex = startOffset;
		int openBracketIndex;
		int len = startOffset + textLength;
		while (spaceIndex < len) {
			openBracketIndex = text.indexOf(OPEN_BRACKET_CHAR, spaceIndex);
			if (openBracketIndex == -1) {
				return false;
			}
			spaceIndex = openBracketIndex + 1;
			while (spaceIndex < len) {
				if (Character.isWhitespace(text.charAt(spaceIndex))) {
					spaceIndex++;
				} else {
					break;
				}
			}
			if (spaceIndex == len) {
				return false;
			}
			if (text.charAt(spaceIndex) == OPEN_ANGLE_CHAR) {
				return true;
			}
		}
		return false;
	}
	
	
	private static int indexOfChar(String text, char ch, int fromIndex) {
		return text.indexOf(ch, fromIndex);
	}
	
	private static int indexOfQuote(String text, int fromIndex) {
		int quotePos = text.indexOf(QUOTE_CHAR, fromIndex);
		int aposPos = text.indexOf(APOS_CHAR, fromIndex);
		if (quotePos == -1 || (aposPos != -1 && aposPos < quotePos)) {
			return aposPos;
		}
		return quotePos;
	}
	
}
