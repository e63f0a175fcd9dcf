package com.zalrorel.message;

public class ServerEndpoint
{
	String name;
	String url;
	String backupUrl;
	boolean enabled;

	public ServerEndpoint(String name, boolean enabled, String url)
	{
		this.name = name;
		this.enabled = enabled;
		if (url==null) {
			this.url="http://";
		} else {
			this.url=url;
		}

	}
	public String toString()
	{
		return name+":"+url;
	}
}
