/*
 * Name/value attribute built on StringPair, adding markup rendering, exact name and value
 * matching, and copying through the inherited clone.
 */
package com.zalrorel.xml;

import com.v2.common.StringPair;

public class XmlAttribute extends StringPair {

	private static final String ATTR_VALUE_PREFIX = "=\"";
	private static final char QUOTE_CHAR = '"';
	private static final char SPACE_CHAR = ' ';
	
	public XmlAttribute(String attribName, String attribValue) {
		super(attribName, attribValue);
	}
	
	
	/**
	 * Writes a space, the name, =" and the value, then a closing quote, so name id with value 7
	 * gives id="7" with a leading space; only the value passes through escapeXml.
	 */
	public String toMarkup(boolean escaped) {
		StringBuilder str = new StringBuilder();
		
		str.append(SPACE_CHAR);
		str.append(getFirst());
		str.append(ATTR_VALUE_PREFIX);
		if (escaped) {
			str.append(XmlUtils.escapeXml(getSecond()));
		} else {
			str.append(getSecond());
		}
		str.append(QUOTE_CHAR);
		
		return str.toString();
	}


	public boolean hasName(String name) {
		return this.getFirst().equals(name);
	}
	
	
	@Override
	public XmlAttribute clone() {
		return (XmlAttribute) super.clone();
	}


	public boolean hasValue(String value) {
		return this.getSecond().equals(value);
	}
	
}
