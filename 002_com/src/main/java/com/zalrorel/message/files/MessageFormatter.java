/*
 * Formats localized messages: each call looks up a pattern by key in the resource bundle and fills
 * its numbered placeholders with the arguments through MessageFormat.
 */
package com.zalrorel.message.files;

import com.zalrorel.message.Message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageFormatter {
	
	/**
	 * Loaded once, when the class loads, for Message.locale. A later change to that locale does
	 * not affect messages. For example, a pattern such as "Could not delete {0}" with argument
	 * "a.tif" yields "Could not delete a.tif".
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",
			Message.locale);
	
	public static String formatMessage(String messageName, String argument1) {
		MessageFormat messageFormat=new MessageFormat(bundle.getString(messageName));
		return messageFormat.format(new Object[] { argument1 });
	}
	
	public static String formatMessage(String messageName, Object[] arguments) {
		MessageFormat messageFormat=new MessageFormat(bundle.getString(messageName));
		return messageFormat.format(arguments);
	}	
}
