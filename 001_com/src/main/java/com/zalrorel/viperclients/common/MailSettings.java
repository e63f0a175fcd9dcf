/*
 * Holds the settings for mailing an administrator and saves them to Properties under three keys.
 * validate checks them only when sending is enabled. The address must parse, and a named server
 * must resolve. With no server given, one is looked up from the address's domain through DNS, and
 * that lookup overwrites mailServer as a side effect.
 */
package com.zalrorel.viperclients.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class MailSettings {
	private boolean sendToAdmin = false;
	private String mailAddress = "";
	private String mailServer = "";


	public void setSendToAdmin(boolean sendToAdmin) {
		this.sendToAdmin = sendToAdmin;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}


	public boolean isSendToAdmin() {
		return sendToAdmin;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void load(final Properties props) {
		try {
			// parseBoolean does not throw: "true" in any case gives true, and anything else gives
			// false.
			sendToAdmin = Boolean.parseBoolean(props.getProperty("sendMailToAdmin", "false"));
		} catch (Exception e) {
		}
		mailAddress = props.getProperty("mailAddress", "");
		mailServer = props.getProperty("mailServer", "");
	}

	public void store(final Properties props) {
		props.setProperty("sendMailToAdmin", String.valueOf(sendToAdmin));
		props.setProperty("mailAddress", mailAddress);
		props.setProperty("mailServer", mailServer);
	}

	public void validate() throws UnknownHostException,AddressException, NamingException {
		if (sendToAdmin) {
			// validate e-mail address
			new InternetAddress(mailAddress);

			if (mailServer.length() == 0) {
				resolveMailServer(mailAddress.substring(mailAddress.indexOf('@') + 1));
			} else {
				// validate mail server
				InetAddress.getByName(mailServer);
			}  
		}
	}

	/**
	 * Asks JNDI's DNS provider for MX records first and falls back to A records. The first value
	 * found becomes the mail server.
	 */
	private void resolveMailServer(final String domain) throws NamingException {
		final Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		final DirContext ictx = new InitialDirContext(env);
		try {
			Attribute attr = ictx.getAttributes(domain, new String[] { "MX" }).get("MX");
			// An empty MX attribute is treated like a missing one, so domains with no MX still
			// fall back to their A record.
			if (attr == null || attr.size() == 0) {
				attr = ictx.getAttributes(domain, new String[] { "A" }).get("A");
				if (attr == null) {
					throw new NamingException("No match for name '" + domain + "'");
				}
			}
			if (attr.size() == 0) {
				throw new NamingException("No mail server was discovered");
			}
			// An MX value such as "10 mx.example.org." loses its priority and trailing dot, giving
			// "mx.example.org". An A value has no space, so indexOf is -1 and the whole address is
			// kept.
			final String mxRecord = attr.get(0).toString();
			final int idx = mxRecord.indexOf(' ');
			String mailServer = mxRecord.substring(idx + 1);
			if (mailServer.endsWith(".")) {
				mailServer = mailServer.substring(0, mailServer.length() - 1);
			}
			this.mailServer = mailServer;
		} finally {
			// The DNS context is closed whether the lookup succeeded or threw.
			ictx.close();
		}
	}
}
