package com.zalrorel.message.auth;

import java.io.Serializable;

/**
 * User credentials.
 */
public class Credentials implements Serializable {
	private final String username;
	private final String password;

	/**
	 * Creates new credentials.
	 * @param username login
	 * @param password password
	 */
	public Credentials(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}
}
