package com.zalrorel.message;

import com.zalrorel.message.messages.BooleanFlag;

import java.net.Socket;
import java.util.Set;

/**
 * Handshake connection handler
 */
public class HandshakeConnection extends RemoteClientHandler
{
	public HandshakeConnection(Socket socket, Set<String> srcBatchIds)
	{
		super(socket);
		this.allowedArchives = srcBatchIds;
	}
	
	@Override
	protected void onConnected() throws Exception
	{
		// Sends a single false flag right after connecting and flushes so the peer receives it at
		// once.
		output.writeObject(new BooleanFlag(false));
		output.flush();
	}
}
