/*
 * Keeps two maps under one shared key, one to a second file name and one to bytes; add and remove
 * update both, so a key is in both maps or in neither.
 */
package com.zalrorel.message.converters;

import java.util.HashMap;

public class ConvertedFiles {

	private final HashMap<String, String> names = new HashMap<String, String>();

	private final HashMap<String, byte[]> contents = new HashMap<String, byte[]>();

	/**
	 * A repeated key replaces both earlier values.
	 */
	void add(String tempName, String resultName, byte[] content) {
		names.put(tempName, resultName);
		contents.put(tempName, content);
	}

	void remove(String tempName) {
		names.remove(tempName);
		contents.remove(tempName);
	}

	public boolean contains(String tempName) {
		return names.containsKey(tempName);
	}

	public String getName(String tempName) {
		return names.get(tempName);
	}

	public byte[] getContent(String tempName) {
		return contents.get(tempName);
	}

}
