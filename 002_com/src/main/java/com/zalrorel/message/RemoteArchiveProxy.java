package com.zalrorel.message;

import com.zalrorel.message.MessageResult.AttachmentMessage;
import com.zalrorel.message.MessageResult.BinaryMessage;
import com.zalrorel.message.MessageResult.MessageBatch;
import com.zalrorel.message.MessageResult.MessageIndex;
import com.zalrorel.message.MessageResult.OutgoingMessage;
import com.zalrorel.message.MessageResult.PlainMessage;
import com.zalrorel.message.MessageResult.PropertiesMessage;
import com.zalrorel.message.MessageResult.ReceivedMessage;
import com.zalrorel.message.MessageResult.RecipientIndex;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class RemoteArchiveProxy extends ArchiveService {
	ObjectInputStream input;
	ObjectOutputStream output;
	private static Logger logger = LoggerFactory.getLogger(RemoteArchiveProxy.class);
	public RemoteArchiveProxy(ObjectInputStream input, ObjectOutputStream output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public synchronized List<ArchiveEntry> listEntries() {
		try {
			MessageBatch request = new MessageBatch();
			output.writeObject(request);
			output.flush();
			MessageBatch batch = ((MessageBatch) input.readObject());
			for(int i=0;i<batch.messages.size();i++){
				batch.messages.get(i).store = this;
			}
			return batch.messages;
		} catch (Exception ex) {
			logger.error("Retrieving archive entries",ex);
			throw new RuntimeException("Error communicating with server");
		} 
	}

	@Override
	public boolean loadArchives(
			java.util.HashMap<String, java.util.HashMap<String, java.util.ArrayList<ArchiveEntry>>> index, JLabel statusField, JDialog indexRef) {
		try{
			MessageIndex request = new MessageIndex();
			request.index = index;
			MessageIndex response;
			try {
				output.writeObject(request);
				output.flush();
				response = ((MessageIndex) input.readObject());
			} catch (Exception ex) {
				logger.error("Communicating with archive server",ex);
				throw new RuntimeException("Error communicating with server");
			}
			if (response.error != null)
				throw response.error;
			return true;
		}catch(Throwable ex){
			throw new RuntimeException(ex);
		}
	}
	

	@Override
	public String describe(ArchivePanel panel) {
		try {
			RecipientIndex request = new RecipientIndex();
			request.recipients = panel.statusIdsByReceiver;
			logger.debug( "Writing request");
			output.writeObject(request);
			output.flush();
			logger.debug( "Reading response");
			long readStart = System.currentTimeMillis();
			RecipientIndex response = ((RecipientIndex) input.readObject());
			logger.debug( "Response took: {}",(System.currentTimeMillis()-readStart));
			if (response.error != null)
				throw response.error;
			long panelStart = System.currentTimeMillis();
			panel.setService(this);
			logger.debug( "Refreshing archive took: {}",(System.currentTimeMillis()-panelStart));
			panel.model.fireTableDataChanged();
			return response.senderId;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	@Override
	public synchronized Properties readManifest(ArchiveEntry o)
			throws IOException {
		PropertiesMessage request = new PropertiesMessage();
		request.message = o;
		output.writeObject(request);
		output.flush();
		PropertiesMessage response;
		try {
			response = ((PropertiesMessage) input.readObject());
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		return response.properties;
	}

	@Override
	public synchronized HashMap<String,byte[]> readFiles(ArchiveEntry o) {
		try{
		BinaryMessage request = new BinaryMessage();
		request.message = o;
		output.writeObject(request);
		output.flush();
		BinaryMessage response;
		try {
			response = ((BinaryMessage) input.readObject());
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		return IoUtils.readZip(new ByteArrayInputStream(response.data));
		}catch(Throwable ex){
			logger.error("Communicating with archive server", ex);
			throw new RuntimeException("Error communicating with server",ex);
		}
	}

	@Override
	public synchronized boolean deleteArchive(ArchiveEntry o) {
		try {
			PlainMessage request = new PlainMessage();
			request.message = o;
			output.writeObject(request);
			output.flush();
			input.readObject();
			return true;
		} catch (Exception ex) {
			logger.error("Communicating with archive server", ex);
			throw new RuntimeException("Error communicating with server");
		} 
	}
	private Object sendRequest(MessageResult request){
		try{
			output.reset();
			output.writeObject(request);
			output.flush();
			Object response = input.readObject();
			if(response instanceof Throwable)
				throw (Throwable)response;
			return response;
		}catch (Throwable ex) {
			logger.error("Communicating with archive server", ex);
			throw new RuntimeException("Error communicating with server:"+ex.getMessage());
		}
	}

	@Override
	public synchronized void saveArchive(ArchiveEntry o) {
		AttachmentMessage message = new AttachmentMessage(o);
		File file = (File) sendRequest(message);
		o.file = file;
		o.fileContents = null;
	}

	@Override
	public synchronized void fetchArchive(ArchiveEntry o) {
			sendRequest(new ReceivedMessage(o));
	}

	@Override
	public void resendArchive(ArchiveEntry o) throws IOException {
		sendRequest(new OutgoingMessage(o));
		o.getProperties().setProperty("Status", "-2");
		o.status = -2;
	}
	// throws any Throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
		throw (T)t;
	}
}
