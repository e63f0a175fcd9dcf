/*
 * Pairs a rendered temp file with the file it is renamed to.
 */
package com.zalrorel.message.converters;

import java.io.File;

public class TempFilePair {

	File tempFile;

	File targetFile;

	TempFilePair(File tempFile, File targetFile) {
		this.tempFile = tempFile;
		this.targetFile = targetFile;
	}

}
