/*
 * Looks up message patterns in the MessageRes bundle for Message.locale and fills their
 * placeholders with MessageFormat. The bundle is loaded once, when the class initializes.
 */
package com.zalrorel.message.util;

import com.zalrorel.message.Message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageResources {
    static ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",Message.locale);
    
    public static String format(String key, String value) {
        return MessageFormat.format(BUNDLE.getString(key), value);
    }
    
    public static String format(String key, Object[] values) {
        return MessageFormat.format(BUNDLE.getString(key), values);        
    }
}
