package com.zalrorel.message;

/**
 * Holds a username and password as Strings, both null until set.
 */
public class Credentials
{
	private String username;
	private String password;

	final public String getUsername()
	{
		return username;
	}

	final public void setUsername(String username)
	{
		this.username = username;
	}

	final public String getPassword()
	{
		return password;
	}

	final public void setPassword(String password)
	{
		this.password = password;
	}
}
