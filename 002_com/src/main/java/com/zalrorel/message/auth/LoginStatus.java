package com.zalrorel.message.auth;

import java.io.Serializable;

/** Login status. */
public class LoginStatus implements Serializable {
	private final boolean failed;

	/**
	 * Creates new status.
	 * @param failed login failed
	 */
	public LoginStatus(boolean failed) {
		this.failed = failed;
	}

	/**
	 * Checks if login has failed.
	 * @return login failed
	 */
	public boolean isFailed() {
		return failed;
	}
}
