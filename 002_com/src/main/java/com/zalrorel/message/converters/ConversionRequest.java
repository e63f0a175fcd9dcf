package com.zalrorel.message.converters;

import com.zalrorel.message.AppConfig;

/**
 * Parameters which control the conversion process: the configuration and the
 * prefixes and suffixes of input and output file names.
 * 
 */

class ConversionRequest {

	AppConfig message;

	/**
	 * The input prefix and suffix are stripped from the source file name. The rest goes between
	 * outputPrefix and outputSuffix to form the output name.
	 */
	String inputPrefix, inputSuffix;

	String outputPrefix, outputSuffix;

	ConversionRequest(AppConfig message) {
		this.message = message;
	}

}
