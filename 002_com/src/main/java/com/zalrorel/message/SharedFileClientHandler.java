package com.zalrorel.message;

import com.zalrorel.message.auth.LoginStatus;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;

public class SharedFileClientHandler extends RemoteClientHandler {
	public SharedFileClientHandler(Socket client, Set<String> hosts) {
		super(client);
		this.allowedFiles = hosts;
	}

	@Override
	protected void negotiate() throws IOException  {
		output.writeObject(new LoginStatus(false));
		output.flush();
	}
}
