package com.zalrorel.message;

import com.zalrorel.viperclients.common.utils.Closer;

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

public class RemoteRetriever extends ArchiveStore {
	ObjectInputStream input;

	ObjectOutputStream output;

	public RemoteRetriever(ObjectInputStream input, ObjectOutputStream output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public synchronized List<ArchiveEntry> listArchives() {
		try {
			RemoteRequest.ArchiveListRequest request = new RemoteRequest.ArchiveListRequest();
			output.writeObject(request);
			output.flush();
			request = (RemoteRequest.ArchiveListRequest) input.readObject();
			for (int i = 0; i < request.archives.size(); i++)
				request.archives.get(i).store = this;
			return request.archives;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server");
		}
	}

	@Override
	public boolean processArchives(HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> map, JLabel label,
			JDialog dialog) {
		try {
			RemoteRequest.StatusRequest request = new RemoteRequest.StatusRequest();
			request.statusMap = map;
			try {
				output.writeObject(request);
				output.flush();
				request = (RemoteRequest.StatusRequest) input.readObject();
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
	public String describeArchive(DlgArchive dialog) throws Exception {
		RemoteRequest.RetrieveRequest request = new RemoteRequest.RetrieveRequest();
		request.namesByFolder = dialog.statusKeys;
		System.out.println("Writing request");
		output.writeObject(request);
		output.flush();
		System.out.println("Reading response");
		long t2 = System.currentTimeMillis();
		request = (RemoteRequest.RetrieveRequest) input.readObject();
		System.out.println("Response took: " + (System.currentTimeMillis() - t2));
		if (request.error != null) {
			throw request.error;
		}
		t2 = System.currentTimeMillis();
		dialog.loadEntries(this);
		System.out.println("Refreshing archive took: " + (System.currentTimeMillis() - t2));
		dialog.tableModel.fireTableDataChanged();
		return request.folder;
	}

	@Override
	public synchronized Properties loadProperties(ArchiveEntry archiveEntry) throws IOException {
		RemoteRequest.PropertiesRequest request = new RemoteRequest.PropertiesRequest();
		request.item = archiveEntry;
		output.writeObject(request);
		output.flush();
		try {
			request = (RemoteRequest.PropertiesRequest) input.readObject();
		} catch (Exception e) {
			IOException ioException = new IOException(e.getMessage());
			throw ioException;
		}
		return request.properties;
	}

	@Override
	public synchronized HashMap<String, byte[]> loadPages(ArchiveEntry archiveEntry) {
		System.out.println("RemoteRetriever: getFiles(...)");
		try {
			RemoteRequest.FilesRequest request = new RemoteRequest.FilesRequest();
			request.item = archiveEntry;
			output.writeObject(request);
			output.flush();
			try {
				request = (RemoteRequest.FilesRequest) input.readObject();
				System.out.println("Read the files back");
			} catch (Exception e) {
				IOException ioException = new IOException(e.getMessage());
				throw ioException;
			}
			return Closer.readEntries(new ByteArrayInputStream(request.data));
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("Error communicating with server", e);
		}
	}

	@Override
	public synchronized boolean canOpen(ArchiveEntry archiveEntry) {
		try {
			RemoteRequest.DeleteRequest request = new RemoteRequest.DeleteRequest();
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

	private Object sendRequest(RemoteRequest request) throws Exception {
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
	public synchronized void deleteArchive(ArchiveEntry archiveEntry) throws Exception {
		archiveEntry.file = (File) sendRequest(new RemoteRequest.WriteFilesRequest(archiveEntry));
		archiveEntry.pages = null;
	}

	@Override
	public synchronized void markDownloaded(ArchiveEntry archiveEntry) throws Exception {
		sendRequest(new RemoteRequest.CheckRequest(archiveEntry));
	}

	@Override
	public void refreshArchive(ArchiveEntry archiveEntry) throws Exception {
		sendRequest(new RemoteRequest.ResendRequest(archiveEntry));
		archiveEntry.getProperties().setProperty("Status", "-2");
		archiveEntry.status = -2;
	}
}
