package com.zalrorel.message;

import com.zalrorel.message.auth.Credentials;
import com.zalrorel.message.auth.LoginStatus;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public class KeyedClientHandler extends RemoteClientHandler {
	private final Map<String,SenderInfo> sharedEntries;
	/** Failed logins after which the connection is closed. */
	static final int MAX_LOGINS = 3;
	public KeyedClientHandler(Socket client, Map<String,SenderInfo> sharedEntries) {
		super(client);
		this.sharedEntries = sharedEntries;
	}

	@Override
	protected void negotiate() throws IOException, ClassNotFoundException  {
		
		// ask for credentials until they match a shared entry, at most MAX_LOGINS times
		SenderInfo senderInfo = null;
		int attempts = 0;
		while(true){
			if(attempts++ == MAX_LOGINS){
				throw new IOException("Too many failed logins");
			}
			output.writeObject(new LoginStatus(true));
			output.flush();
			Credentials c = (Credentials)input.readObject();
			if(sharedEntries.containsKey(c.getUsername())){
				senderInfo = sharedEntries.get(c.getUsername());
				if(!senderInfo.password.equals(c.getPassword())){
					senderInfo = null;
				}
			}
			if(senderInfo!=null){
				break;
			}
		}

		output.writeObject(new LoginStatus(false));
		output.flush();
		this.allowedFiles = senderInfo.senders;
	}
}
