/*
 * Holds macro bytes, an enabled flag, and an id counted from 1 per construction.
 */
package com.zalrorel.message.converters.pcl;

public class Macro {

	boolean enabled;

	byte[] data;

	static int counter = 0;
	
	int id;

	public Macro(byte[] data) {
		this.data = data;
		this.id = ++counter;
	}

}
