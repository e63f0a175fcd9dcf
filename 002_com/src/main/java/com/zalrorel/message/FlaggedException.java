package com.zalrorel.message;

/** This exception indicates whether it makes sense trying to repeat the action
 * that caused it to be thrown. */
public class FlaggedException extends Exception {
	/**
	 * Fixed at construction. No message or cause is set.
	 */
	private final boolean retryable;
	public FlaggedException(boolean retryable) {
		this.retryable = retryable;
	}
	public boolean isRetryable() {
		return retryable;
	}
}
