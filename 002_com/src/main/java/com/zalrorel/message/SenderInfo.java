package com.zalrorel.message;

import java.util.Set;

/**
 * A remote archive user: password, the senders whose documents the user may see, and a comment.
 * Package-private data holder with no methods; all fields start out null.
 */
public class SenderInfo {
	String password;
	Set<String> senders;
	String comment;
}
