/*
 * Checked exception built from a message, a cause, or both; its constructors are package-private.
 */
package com.zalrorel.message;

public class ConverterException extends Exception {

	ConverterException(String s) {
		super(s);
	}
	
	ConverterException(String s, Throwable ex) {
		super(s, ex);
	}
	
	ConverterException(Throwable ex) {
		super(ex);
	}
}
