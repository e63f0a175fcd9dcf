/*
 * Result types a message call can return, all Serializable through the base, which carries an
 * optional Exception in error. The subclass a caller receives tells which payload it holds: a list
 * of ArchiveEntry, one entry (alone or with properties, raw bytes or attachments), a two-level
 * index of entries by string keys, or recipient sets with a sender ID.
 */
package com.zalrorel.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class MessageResult implements Serializable
{
	Exception error;
	
	public static MessageBatch createBatch() { return new MessageBatch(); }
	
	public static class MessageBatch extends MessageResult
	{
		public List<ArchiveEntry> messages = null;
	}
	
	public static class SingleMessage extends MessageResult
	{
		ArchiveEntry message;
	}
	
	public static class PropertiesMessage extends SingleMessage
	{
		Properties properties;
	}

	public static class BinaryMessage extends SingleMessage
	{
		byte[] data = null;
	}

	public static class PlainMessage extends SingleMessage
	{
	}

	public static class AttachmentMessage extends SingleMessage
	{
		HashMap<String, byte[]> attachments;
		/**
		 * The map is the entry's own fileContents reference, so changes through either one show in
		 * both.
		 */
		public AttachmentMessage(ArchiveEntry e) { this.message = e; this.attachments = e.fileContents; }
	}

	public static class ReceivedMessage extends SingleMessage
	{
		public ReceivedMessage(ArchiveEntry e) { this.message = e; }
	}
	
	public static class OutgoingMessage extends SingleMessage
	{
		public OutgoingMessage(ArchiveEntry e) { this.message = e; }
	}
	
	public static class MessageIndex extends MessageResult
	{
		HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> index;
	}
	
	public static class RecipientIndex extends MessageResult
	{
		HashMap<String, HashSet<String>> recipients;
		String senderId = "";
	}
}
