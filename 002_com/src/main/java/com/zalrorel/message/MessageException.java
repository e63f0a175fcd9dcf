/*
 * Checked exception offering the four standard Exception constructors: none, message, message with
 * cause, cause.
 */
package com.zalrorel.message;

public class MessageException extends Exception {

	public MessageException() {
		super();
	}

	public MessageException(String s) {
		super(s);
	}

	public MessageException(String s, Throwable ex) {
		super(s, ex);
	}

	public MessageException(Throwable ex) {
		super(ex);
	}

}
