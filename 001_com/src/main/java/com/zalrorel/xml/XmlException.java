/*
 * Checked exception for XML reading failures; XmlReader wraps read, decoding and syntax errors in
 * it.
 */
package com.zalrorel.xml;

public class XmlException extends Exception {
	public XmlException() {}

	public XmlException(Throwable rootCause) {
		super(rootCause);
	}
	
	public XmlException(String err) {
		super(err);
	}
	
	public XmlException(String err, Throwable rootCause) {
		super(err, rootCause);
	}
}
