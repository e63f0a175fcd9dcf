/*
 * Handles a remote client connection whose negotiation step only writes a false BooleanFlag to the
 * output and flushes it, without reading anything from the client.
 */
package com.zalrorel.message;

import com.zalrorel.message.messages.BooleanFlag;

import java.io.IOException;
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
		// The given set of batch ids is stored as allowedFiles as is.
		this.allowedFiles = srcBatchIds;
	}
	
	@Override
	protected void negotiate() throws IOException, ClassNotFoundException
	{
		output.writeObject(new BooleanFlag(false));
		// Flushing pushes the flag out now rather than leaving it buffered.
		output.flush();
	}
}
