/*
 * Serves one connected client socket on its own thread, started by startHandler. run opens object
 * streams with a class filter on input and offers the client a set of jar files by size, sending
 * only the ones it asks for. It then calls the subclass hook onConnected and loops, reading
 * Request objects, filling in their answers from the archive store and writing one reply for each.
 * The loop ends when reading or writing fails, including when the client closes the stream, and
 * the socket is then closed.
 */
package com.zalrorel.message;

import com.sun.media.jai.codec.ImageDecoder;
import com.zalrorel.viperclients.common.utils.ArrayUtils;
import com.zalrorel.viperclients.common.utils.Closer;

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

public abstract class RemoteClientHandler implements Runnable {

	private final Socket socket;
	/**
	 * Read only by archive-list requests, which pass it to listArchives; run never assigns it.
	 */
	protected Set<String> allowedArchives;
	/**
	 * Both streams are set in run before onConnected is called, so the hook can use them.
	 */
	protected ObjectOutputStream output;
	protected ObjectInputStream input;

	public RemoteClientHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Falls back to a file of the given name relative to the working directory when the class's
	 * jar can't be located.
	 */
	private static File findJar(Class<?> cl, String file) {
		File f = Closer.findJarFile(cl);
		if (f == null) {
			f = new File(file);
		}
		return f;
	}

	/**
	 * Reads the whole jar into memory; an unreadable file throws and ends the connection before
	 * any request is served.
	 */
	private static void addJar(Class<?> checkClazz, String jarName, Map<String, byte[]> crossLoadableJars, Map<String, Integer> crossLoadableJarsSizes) throws IOException {
		byte fileBytes[] = com.zalrorel.viperclients.common.FileUtils.readBytes(findJar(checkClazz, jarName));
		crossLoadableJars.put(jarName, fileBytes);
		crossLoadableJarsSizes.put(jarName, fileBytes.length);
	}
	@Override
	public void run() {
		try {
			try {
				// Output is created first because the ObjectOutputStream constructor writes a
				// stream header, while the ObjectInputStream constructor blocks until it reads the
				// peer's header; opening input first on both ends would block both sides.
				output = new ObjectOutputStream(socket.getOutputStream());
				input = new ObjectInputStream(socket.getInputStream());
				// only the viewer protocol's own classes are read from the client
				input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.zalrorel.message.**;java.lang.*;java.util.*;java.io.File;!*"));
				Map<String, byte []> crossLoadableJars = new HashMap<String, byte[]>();
				Map crossLoadableJarsSizes = new HashMap<String, Integer>();
				addJar(this.getClass(), "message.jar", crossLoadableJars, crossLoadableJarsSizes);
				addJar(ImageJAI.class, "jai_core.jar", crossLoadableJars, crossLoadableJarsSizes);
				addJar(ImageDecoder.class, "jai_codec.jar", crossLoadableJars, crossLoadableJarsSizes);
				addJar(BouncyCastleProvider.class, "bcprov-jdk16-139.jar", crossLoadableJars, crossLoadableJarsSizes);
				addJar(Part.class, "mail.jar", crossLoadableJars, crossLoadableJarsSizes);
				addJar(Workbook.class, "poi-3.5.jar", crossLoadableJars, crossLoadableJarsSizes);
				// send the jar sizes; the client answers with the jars it still needs
				output.writeObject(crossLoadableJarsSizes);
				output.flush();
				// Only the keys of the client's map matter; each jar whose name is absent is
				// dropped from the byte map before it is sent.
				crossLoadableJarsSizes = (Map) ArrayUtils.unwrap(input.readObject());
				Iterator it = crossLoadableJars.keySet().iterator();
				while (it.hasNext()) {
					String fileName = (String) it.next();
					if (!crossLoadableJarsSizes.containsKey(fileName)) {
						System.err.println(fileName + " is up to date.");
						it.remove();
					}
				}
				output.writeObject(crossLoadableJars);
				output.flush();
				onConnected();
				// Captured once for the connection, while the archive-list and retrieve branches
				// read Message.archiveManager afresh on each request.
				final ArchiveStore store = Message.archiveManager;
				while (true) {
					// A non-Request object throws ClassCastException, which ends the connection.
					Request request = (Request) input.readObject();
					// By default the request object itself is sent back, carrying the fields the
					// matching branch filled in; some branches replace it with a string, a file or
					// an exception.
					Object result = request;
					try {
						if (request instanceof Request.ArchiveListRequest) {
							Request.ArchiveListRequest req = (Request.ArchiveListRequest) request;
							req.archives = Message.archiveManager.listArchives(allowedArchives);
						}
						if (request instanceof Request.PropertiesRequest) {
							Request.PropertiesRequest req = (Request.PropertiesRequest) request;
							req.properties = store.loadProperties(
									req.item);
						}
						if (request instanceof Request.FilesRequest) {
							Request.FilesRequest req = (Request.FilesRequest) request;
							// the zip is looked for in the archive folder alone, whatever folder the item names
							File zipFile = new File(Message.frame.settings.current().archiveFolder, new File(req.item.fileName + ".zip").getName());
							byte bytes[] = com.v2.util.IoUtils.readFile(zipFile);
							req.data = bytes;
						}
						if (request instanceof Request.DeleteRequest) {
							Request.DeleteRequest req = (Request.DeleteRequest) request;
							store.canOpen(req.item);
						}
						if (request instanceof Request.StatusRequest) {
							// Settings are reloaded from the store before each status or retrieve
							// request is processed.
							Message.frame.settings.load(store);
							Request.StatusRequest req = (Request.StatusRequest) request;
							try {
								store.processArchives(req.statusMap, Message.frame.settings.current().statusSource, Message.frame.settings.current().statusTarget);
							} catch(RuntimeException ex) {
								ex.printStackTrace();
								// A RuntimeException that wraps an Exception reports the cause;
								// otherwise the RuntimeException itself is reported.
								req.error = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
							}
							// The status map is cleared before the request is echoed back, so it
							// is not serialized again in the reply.
							req.statusMap = null;
						}
						if (request instanceof Request.RetrieveRequest) {
							Message.frame.settings.load(store);
							Request.RetrieveRequest req = (Request.RetrieveRequest) request;
							req.folder = Message.archiveManager.retrieve(Message.frame.settings.current(), req.namesByFolder);
						}
						if (request instanceof Request.CheckRequest) {
							Request.CheckRequest req = (Request.CheckRequest) request;
							try {
								store.markDownloaded(req.item);
								// The reply is the string "OK" or the caught throwable itself.
								result = "OK";
							} catch (Throwable ex) {
								ex.printStackTrace();
								result = ex;
							}
						}
						if (request instanceof Request.WriteFilesRequest) {
							Request.WriteFilesRequest req = (Request.WriteFilesRequest) request;
							try {
								// The received files become the item's pages before saving; the
								// reply is the item's file.
								req.item.pages = req.files;
								store.saveArchive(req.item);
								result = req.item.file;
							} catch (Throwable ex) {
								ex.printStackTrace();
								result = ex;
							}
						}
						if (request instanceof Request.ResendRequest) {
							Request.ResendRequest req = (Request.ResendRequest) request;
							try {
								// Attaches this handler's store to the deserialized item before
								// refreshing it.
								req.item.store = store;
								store.refreshArchive(req.item);
								result = "OK";
							} catch (Exception ex) {
								ex.printStackTrace();
								result = ex;
							}
						}
					} catch(RuntimeException ex) {
						ex.printStackTrace();
						// Errors not caught by a branch are stored on the request, which is still
						// the reply unless a branch already replaced result.
						request.error = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
					}
					// One reply per request, flushed at once so the client gets it without waiting
					// for more output.
					output.writeObject(result);
					output.flush();
				}
			} catch (EOFException ex) {
				// End of stream, normally the client closing, ends the loop like any other error.
				ex.printStackTrace();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} finally {
			try {
				// Closing the socket also closes both object streams; errors on close are ignored.
				socket.close();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Called once per connection, after the jar exchange and before the first request is read; an
	 * exception here ends the connection.
	 */
	protected abstract void onConnected() throws Exception;

	public void startHandler() {
		// Each call starts a new thread running run on this same handler.
		new Thread(this, "Remote Client Handler").start();
	}


}
