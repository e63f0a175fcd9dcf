package com.zalrorel.message;

import com.zalrorel.viperclients.common.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class RemoteRetriever extends ArchiveSource {
	ObjectInputStream input;

	ObjectOutputStream output;

	public RemoteRetriever(ObjectInputStream input, ObjectOutputStream output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public synchronized List<ArchiveEntry> listEntries() {
		try {
			Request.ArchiveListRequest request = new Request.ArchiveListRequest();
			output.writeObject(request);
			output.flush();
			request = (Request.ArchiveListRequest) input.readObject();
			for (int i = 0; i < request.archives.size(); i++)
				request.archives.get(i).store = this;
			return request.archives;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server");
		}
	}

	@Override
	public boolean loadArchives(HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> map, JLabel label,
			JDialog dialog) {
		try {
			Request.StatusRequest request = new Request.StatusRequest();
			request.statusMap = map;
			try {
				output.writeObject(request);
				output.flush();
				request = (Request.StatusRequest) input.readObject();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Error communicating with server");
			}
			if (request.error != null)
				throw request.error;
			return true;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public String describe(ArchivePanel dialog) {
		try {
			Request.RetrieveRequest request = new Request.RetrieveRequest();
			request.namesByFolder = dialog.statusIdsByReceiver;
			System.out.println("Writing request");
			output.writeObject(request);
			output.flush();
			System.out.println("Reading response");
			long t2 = System.currentTimeMillis();
			request = (Request.RetrieveRequest) input.readObject();
			System.out.println("Response took: " + (System.currentTimeMillis() - t2));
			if (request.error != null) {
				throw request.error;
			}
			t2 = System.currentTimeMillis();
			dialog.setService(this);
			System.out.println("Refreshing archive took: " + (System.currentTimeMillis() - t2));
			dialog.model.fireTableDataChanged();
			return request.folder;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized Properties readManifest(ArchiveEntry archiveEntry) throws IOException {
		Request.PropertiesRequest request = new Request.PropertiesRequest();
		request.item = archiveEntry;
		output.writeObject(request);
		output.flush();
		try {
			request = (Request.PropertiesRequest) input.readObject();
		} catch (Exception e) {
			IOException ioException = new IOException(e.getMessage());
			throw ioException;
		}
		return request.properties;
	}

	@Override
	public synchronized HashMap<String, byte[]> readFiles(ArchiveEntry archiveEntry) {
		System.out.println("RemoteRetriever: getFiles(...)");
		try {
			Request.FilesRequest request = new Request.FilesRequest();
			request.item = archiveEntry;
			output.writeObject(request);
			output.flush();
			try {
				request = (Request.FilesRequest) input.readObject();
				System.out.println("Read the files back");
			} catch (Exception e) {
				IOException ioException = new IOException(e.getMessage());
				throw ioException;
			}
			return IoUtils.readZip(new ByteArrayInputStream(request.data));
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server", e);
		}
	}

	@Override
	public synchronized boolean deleteArchive(ArchiveEntry archiveEntry) {
		try {
			Request.DeleteRequest request = new Request.DeleteRequest();
			request.item = archiveEntry;
			try {
				output.writeObject(request);
				output.flush();
				input.readObject();
				return true;
			} catch (Exception e) {
				throw new RuntimeException("Error communicating with server");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server");
		}
	}

	private Object sendRequest(Request request) {
		try {
			output.reset();
			output.writeObject(request);
			output.flush();
			Object result = input.readObject();
			// The server answers with the exception itself when the request failed
			if (result instanceof Throwable)
				throw (Throwable) result;
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server:" + e.getMessage());
		}
	}

	@Override
	public synchronized void saveArchive(ArchiveEntry archiveEntry) throws IOException {
		archiveEntry.file = (File) sendRequest(new Request.WriteFilesRequest(archiveEntry));
		archiveEntry.fileContents = null;
	}

	@Override
	public synchronized void fetchArchive(ArchiveEntry archiveEntry) throws Exception {
		sendRequest(new Request.CheckRequest(archiveEntry));
	}

	@Override
	public void resendArchive(ArchiveEntry archiveEntry) throws IOException {
		sendRequest(new Request.ResendRequest(archiveEntry));
		archiveEntry.getProperties().setProperty("Status", "-2");
		archiveEntry.status = -2;
	}
}
