/*
 * Checked exception whose four constructors pass the message and cause straight to Exception.
 */
package com.zalrorel.message;

public class MessageException2 extends Exception {

	public MessageException2() {
		super();
	}

	public MessageException2(String message) {
		super(message);
	}

	public MessageException2(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException2(Throwable cause) {
		super(cause);
	}

}
