/*
 * Collects the results of splitting PostScript files: an insertion-ordered list of input files
 * that were split, and a map from each split file's name to the name of the file it came from.
 * deleteFiles tries to delete each listed file, ignoring the result of File.delete.
 */
package com.zalrorel.message.files;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class SplitResult {
	private final LinkedList<File> files = new LinkedList<File>();
	private final HashMap<String, String> sourceNames = new HashMap<String, String>();

	public void addFile(File file)
	{
		this.files.addLast(file);
	}

	public void addSourceName(String filename, String sourceName)
	{
		// A repeated filename replaces its earlier source name.
		this.sourceNames.put(filename, sourceName);
	}

	public void deleteFiles()
	{
		for (File file : this.files)
		{
			file.delete();
		}
	}

	public int fileCount()
	{
		return this.files.size();
	}

	public boolean hasSourceName(String filename) {
		return this.sourceNames.containsKey(filename);
	}

	public String getSourceName(String filename) {
		return this.sourceNames.get(filename);
	}
}
