package com.zalrorel.message;

	// server name, url, path and enable status
public class ServerSetting {
	String name;
	String url;
	String path;
	boolean enabled;

	public ServerSetting(String aName, boolean aEnabled, String aUrl, String aPath) {

		name = aName;

		enabled = aEnabled;

		if (aUrl == null) url = "http://";
		else url = aUrl;

		path = aPath;
	}

	@Override
	public String toString() {
		return name + ":" + url;
	}
}
