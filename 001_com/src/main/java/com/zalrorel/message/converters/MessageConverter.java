/*
 * Declares the conversion entry point shared by the converters and loads the message resource
 * bundle once, for the locale held by Message.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.Message;
import com.zalrorel.message.SenderConfig;

import java.util.ResourceBundle;

public interface MessageConverter {
    public static final ResourceBundle messageBundle = ResourceBundle.getBundle(
            "com.zalrorel.message.MessageRes", Message.locale
            );

    
    public ConversionResult convert(GatewayConfig config, SenderConfig senderConfig) throws Exception;
}
