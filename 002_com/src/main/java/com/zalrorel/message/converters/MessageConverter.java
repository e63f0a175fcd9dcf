/*
 * Contract for converters that turn a configuration and an archive request into ConvertedFiles;
 * messages is one bundle loaded for Message.locale.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.ArchiveRequest;
import com.zalrorel.message.Message;

import java.io.IOException;
import java.util.ResourceBundle;

public interface MessageConverter {

	static final ResourceBundle messages = ResourceBundle
			.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	ConvertedFiles convert(AppConfig message, ArchiveRequest request)
			throws IOException;

}
