/*
 * Pairs a parsed command character with whether it ended its escape sequence.
 */
package com.zalrorel.message.converters.pcl;

public class CommandToken {

	CommandToken(char c, boolean terminated) {
		this.command = c;
		this.terminated = terminated;
	}

	char command;

	boolean terminated;

}
