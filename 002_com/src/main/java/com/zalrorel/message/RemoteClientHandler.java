package com.zalrorel.message;

import com.a.d.BinaryFiles;
import com.sun.media.jai.codec.ImageDecoder;
import com.zalrorel.message.MessageResult.AttachmentMessage;
import com.zalrorel.message.MessageResult.BinaryMessage;
import com.zalrorel.message.MessageResult.MessageBatch;
import com.zalrorel.message.MessageResult.MessageIndex;
import com.zalrorel.message.MessageResult.OutgoingMessage;
import com.zalrorel.message.MessageResult.PlainMessage;
import com.zalrorel.message.MessageResult.PropertiesMessage;
import com.zalrorel.message.MessageResult.ReceivedMessage;
import com.zalrorel.message.MessageResult.RecipientIndex;
import com.zalrorel.message.MessageResult.SingleMessage;
import com.zalrorel.viperclients.common.util.IoUtils;
import com.zalrorel.viperclients.common.utils.Generic;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.mail.Part;
import javax.media.jai.ImageJAI;

import org.apache.poi.ss.usermodel.Workbook;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteClientHandler implements Runnable {
	private final Socket clientSocket;
	protected Set<String> allowedFiles;
	protected ObjectOutputStream output;
	protected ObjectInputStream input;
	private static Logger logger = LoggerFactory.getLogger(RemoteClientHandler.class);
	/** The classes that the viewer sends: its requests, the archive entries and their values. */
	static final String PROTOCOL_CLASSES = "com.zalrorel.message.**;java.lang.*;java.util.*;java.io.File;!*";
	public RemoteClientHandler(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	private static File resolveFile(Class<?> clazz, String defaultName) {
		File jar = IoUtils.locateJar(clazz);
		if (jar == null)
			jar = new File(defaultName);
		return jar;
	};
	private static void addJar(Class<?> clazz, String defaultName, Map<String, byte[]> dest,Map<String,Integer> keys)
			throws IOException {
		File jarFile = resolveFile(clazz, defaultName);		
		byte[] data = com.zalrorel.viperclients.common.FileUtils.readFileBytes(jarFile);
		dest.put(defaultName, data);
		keys.put(defaultName, data.length);
	}
	@Override
	public void run(){
		try{
			output = new ObjectOutputStream(clientSocket.getOutputStream());
			input = new ObjectInputStream(clientSocket.getInputStream());
			// only the viewer protocol's own classes are read from the client
			input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(PROTOCOL_CLASSES));
			Map<String,byte[]> libs = new HashMap<String,byte[]>();
			Map<String,Integer> requiredJars = new HashMap<String,Integer>();
			addJar(getClass(),"message.jar",libs,requiredJars);
			ClassLoader loader = getClass().getClassLoader();
			addJar(loader.loadClass("com.zalrorel.message.client.RemoteArchiveLauncherProxy"),
				"launchers.jar",libs,requiredJars);
			addJar(ImageJAI.class,"jai_core.jar",libs,requiredJars);
			addJar(ImageDecoder.class,"jai_codec.jar",libs,requiredJars);
			addJar(BouncyCastleProvider.class,"bcprov-jdk16-139.jar",libs,requiredJars);
			addJar(Part.class,"mail.jar",libs,requiredJars);
			addJar(Workbook.class,"poi-3.5.jar",libs,requiredJars);
			addJar(Logger.class,"slf4j-api-1.6.4.jar",libs,requiredJars);
			
			// announce the jar sizes, then send only the jars the client asks for
			output.writeObject(requiredJars);
			output.flush();
			
			Map<?, ?> presentFiles = (Map<?, ?>) Generic.cast(input.readObject());
			
			for(Iterator<String> jar = libs.keySet().iterator();jar.hasNext();){
				String name = jar.next();
				if(!presentFiles.containsKey(name))
					jar.remove();
			}
			output.writeObject(libs);
			output.flush();
			
			negotiate();
			Message defaultInstance = Message.getInstance();
			final ArchiveService service = defaultInstance.archive;
			Object response = null;
			while(true){
				MessageResult request = (MessageResult) input.readObject();
				response = request;
				try {
					if (request instanceof SingleMessage) {
						// the viewer names an entry; its files are looked for in the archive folder alone
						ArchiveEntry entry = ((SingleMessage) request).message;
						entry.file = new File(defaultInstance.getSettings().getArchive().getArchivePath(), entry.file.getName());
						entry.baseName = new File(entry.baseName).getName();
					}
					if (request instanceof MessageResult.MessageBatch) {
						((MessageBatch) request).messages = defaultInstance.archive
								.listEntriesFor(allowedFiles);
					}
					if (request instanceof PropertiesMessage) {
						PropertiesMessage req = ((PropertiesMessage) request);
						req.properties = service.readManifest(req.message);
					}
					if (request instanceof BinaryMessage) {
						BinaryMessage req = ((BinaryMessage) request);
						req.data = BinaryFiles.readBytes(new File(req.message
								.file.getParent(), req.message.baseName
								+ ".zip"));
					}
					if (request instanceof PlainMessage) {
						PlainMessage req = ((PlainMessage) request);
						service.deleteArchive(req.message);
					}
					if (request instanceof MessageIndex) {
						defaultInstance.frame.archiveDialog.panel.setService(service);
						MessageIndex req = ((MessageIndex) request);
						try {
							service.loadArchives(req.index,
									defaultInstance.frame.archiveDialog.panel.statusLabel, defaultInstance.frame.archiveDialog.panel.statusDialog);
						} catch (RuntimeException ex) {
							req.error = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
						}
						req.index = null;
					}
					if (request instanceof RecipientIndex) {
						defaultInstance.frame.archiveDialog.panel.setService(service);
						RecipientIndex req = ((RecipientIndex) request);
						req.senderId = defaultInstance.archive
								.describeRecipients(defaultInstance.frame.archiveDialog.panel,
										req.recipients);
					}
					if (request instanceof ReceivedMessage) {
						ReceivedMessage req = ((ReceivedMessage) request);
						try {
							service.fetchArchive(req.message);
							response = "OK";
						} catch (Throwable ex) {
							response = ex;
						}
					}
					if (request instanceof AttachmentMessage) {
						AttachmentMessage req = ((AttachmentMessage) request);
						try {
							req.message.fileContents = req.attachments;
							service.saveArchive(req.message);
							response = req.message.file;
						} catch (Throwable ex) {
							response = ex;
						}
					}
					if (request instanceof OutgoingMessage) {
						OutgoingMessage req = ((OutgoingMessage) request);
						try {
							req.message.store = service;
							service.resendArchive(req.message);
							response = "OK";
						} catch (Exception ex) {
							response = ex;
						}
					}
				} catch (RuntimeException ex) {
					logger.error("Handling archive client requests", ex);
					request.error = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
				}
				if(response instanceof Throwable){
					logger.error("Processing exception",(Throwable)response);
				}
				output.writeObject(response);
				output.flush();
			}
		}catch(EOFException ex){
			logger.error("Handling archive client requests",ex);
		} catch (Throwable  ex) {
			logger.error("Handling archive client requests",ex);
		} finally {
			try {
				clientSocket.close();
			} catch (Throwable  ex) {
			}
		}
	}
	protected abstract void negotiate() throws IOException,
			ClassNotFoundException;

}
