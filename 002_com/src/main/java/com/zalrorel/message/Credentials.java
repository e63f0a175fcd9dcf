package com.zalrorel.message;

/**
 * Holds a username and password as Strings, both null until set. For a gateway the username is
 * its ID, the password its URL and backupUrl the optional URL tried when that one fails.
 */
public class Credentials
{
	private String username;
	private String password;
	private String backupUrl;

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

	final public String getBackupUrl()
	{
		return backupUrl;
	}

	final public void setBackupUrl(String backupUrl)
	{
		this.backupUrl = backupUrl;
	}
}
