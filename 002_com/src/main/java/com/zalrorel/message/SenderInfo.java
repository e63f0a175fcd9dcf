package com.zalrorel.message;

import java.util.Set;

/**
 * Package-private data holder with no methods; all fields start out null.
 */
public class SenderInfo {
	String senderName;
	Set<String> recipients;
	String senderAddress;
}
