/*
 * Checked exception with no message that carries a retry flag fixed at construction.
 */
package com.zalrorel.message;

public class RetryableException extends Exception {
	private boolean retryable;

	public RetryableException(boolean aRetryable) {
		super();
		retryable = aRetryable;
	}

	public boolean isRetryable() {
		return retryable;
	}
}
