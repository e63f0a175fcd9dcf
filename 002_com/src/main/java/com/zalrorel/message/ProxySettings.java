package com.zalrorel.message;

import com.zalrorel.message.files.HexEncoder;

import java.util.Properties;

public class ProxySettings {
	private boolean useProxy;
	private String proxyAddress;
	private int proxyPort = -1;
	private boolean proxyAuth;
	private String proxyUser = "";
	private String proxyPass = "";
	private boolean splitFiles;
	
	/**
	 * Get the value of useProxy
	 *
	 * @return the value of useProxy
	 */
	public final boolean isUseProxy() {
		return useProxy;
	}
	/**
	 * Set the value of useProxy
	 *
	 * @param argUseProxy Value to assign to this.useProxy
	 */
	public final void setUseProxy(final boolean argUseProxy) {
		this.useProxy = argUseProxy;
	}
	/**
	 * Get the value of proxyAddress
	 *
	 * @return the value of proxyAddress
	 */
	public final String getProxyAddress() {
		return proxyAddress;
	}
	/**
	 * Set the value of proxyAddress
	 *
	 * @param argProxyAddress Value to assign to this.proxyAddress
	 */
	public final void setProxyAddress(final String argProxyAddress) {
		this.proxyAddress = argProxyAddress;
	}
	/**
	 * Get the value of proxyPort
	 *
	 * @return the value of proxyPort
	 */
	public final int getProxyPort() {
		return proxyPort;
	}
	/**
	 * Set the value of proxyPort
	 *
	 * @param argProxyPort Value to assign to this.proxyPort
	 */
	public final void setProxyPort(final int argProxyPort) {
		this.proxyPort = argProxyPort;
	}
	/**
	 * Get the value of proxyAuth
	 *
	 * @return the value of proxyAuth
	 */
	public final boolean isProxyAuth() {
		return proxyAuth;
	}
	/**
	 * Set the value of proxyAuth
	 *
	 * @param argProxyAuth Value to assign to this.proxyAuth
	 */
	public final void setProxyAuth(final boolean argProxyAuth) {
		this.proxyAuth = argProxyAuth;
	}
	/**
	 * Get the value of proxyUser
	 *
	 * @return the value of proxyUser
	 */
	public final String getProxyUser() {
		return proxyUser;
	}
	/**
	 * Set the value of proxyUser
	 *
	 * @param argProxyUser Value to assign to this.proxyUser
	 */
	public final void setProxyUser(final String argProxyUser) {
		this.proxyUser = argProxyUser;
	}
	/**
	 * Get the value of proxyPass
	 *
	 * @return the value of proxyPass
	 */
	public final String getProxyPass() {
		return proxyPass;
	}
	/**
	 * Set the value of proxyPass
	 *
	 * @param argProxyPass Value to assign to this.proxyPass
	 */
	public final void setProxyPass(final String argProxyPass) {
		this.proxyPass = argProxyPass;
	}
	/**
	 * Get the value of splitFiles
	 *
	 * @return the value of splitFiles
	 */
	public final boolean isSplitFiles() {
		return splitFiles;
	}
	/**
	 * Set the value of splitFiles
	 *
	 * @param argSplitFiles Value to assign to this.splitFiles
	 */
	public final void setSplitFiles(final boolean argSplitFiles) {
		this.splitFiles = argSplitFiles;
	}
	
	public void load(Properties props) {
		try {
			setProxyPort(Integer.parseInt("" + props.getProperty("proxyPort")));
		} catch (NumberFormatException ex) {
			setProxyPort(8080);
		}
		setUseProxy(props.getProperty("useProxy", "false").equals("true"));
		setProxyAddress(props.getProperty("proxyAddr"));
		setProxyAuth("true".equals(props.getProperty("proxyAuth")));
		setProxyUser(props.getProperty("proxyUser", ""));
		setProxyPass(decrypt(props.getProperty("proxyPass", "")));
		try {
			setSplitFiles("true".equals(props.getProperty("splitFiles")));
		} catch (Exception ex) {
			setSplitFiles(false);
		}
	}
	
	private static HexEncoder cipher = new HexEncoder();
	private String decrypt(String string) {
		return cipher.decode(string);
	}
	private String encrypt(String string) {
		return cipher.encode(string);
	}
	
	public void save(Properties props) {
		props.setProperty("useProxy", String.valueOf(isUseProxy()));
		if (getProxyAddress() != null) {
			props.setProperty("proxyAddr", getProxyAddress());

		}
		props.setProperty("proxyPort", String.valueOf(getProxyPort()));
		props.setProperty("proxyAuth", String.valueOf(isProxyAuth()));
		if (getProxyUser() != null) {
			props.setProperty("proxyUser", getProxyUser());

		}
		if (getProxyPass() != null) {
			props.setProperty("proxyPass", encrypt(getProxyPass()));

		}
		props.setProperty("splitFiles", String.valueOf(isSplitFiles()));
	}
}
