/*
 * Server-side connection handler that makes the remote client log in with a user name and password
 * before it gets its list of allowed files.
 */
package com.zalrorel.message;

import com.zalrorel.message.messages.BooleanFlag;
import com.zalrorel.message.messages.TextPair;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public class AuthenticatedClient extends RemoteClientHandler {
	
	private final Map<String, FieldGroup> accounts; 
	
    public AuthenticatedClient(Socket s, Map<String, FieldGroup> accounts){
    	super(s);
    	this.accounts = accounts;
    }
    
   	
	@Override
	protected void negotiate() throws IOException, ClassNotFoundException {
		FieldGroup accountDetails = null;
		int attempts = 0;
		do {
			// The counter is checked before each prompt, so the client gets exactly MAX_LOGINS
			// prompts and the next loop turn throws.
			if (attempts++ == KeyedClientHandler.MAX_LOGINS) {
				throw new IOException("Too many failed logins");
			}
			// true asks the client for credentials; the false written after the loop tells it the
			// login succeeded.
			output.writeObject(new BooleanFlag(true));
			output.flush();
			TextPair accountData = (TextPair)input.readObject();
			if (accounts.containsKey(accountData.getFirst())) {
				FieldGroup fg = accounts.get(accountData.getFirst());
				// The second text of the pair is compared with the group's name field, which holds
				// the password column of CredentialsDialog.
				if (fg.name.equals(accountData.getSecond())) {
					accountDetails = fg;
				}
			}
		} while (accountDetails == null);
		
		output.writeObject(new BooleanFlag(false));
		output.flush();
		allowedFiles = accountDetails.values;
	}
    
}
