/*
 * Serializable request objects: each nested subclass carries the payload for one kind of archive
 * operation, and the inherited error field lets a handler report a failure in the same object. The
 * DataRequest subclasses refer to one ArchiveEntry through item.
 */
package com.zalrorel.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class Request implements Serializable {

	public static class RetrieveRequest extends Request {
		HashMap<String, HashSet<String>> namesByFolder;
		String folder = "";
	}

	public static class StatusRequest extends Request {
		HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> statusMap;
	}

	public static class ResendRequest extends DataRequest {
		public ResendRequest(ArchiveEntry i) {
			item = i;
		}
	}

	public static class CheckRequest extends DataRequest {
		public CheckRequest(ArchiveEntry i) {
			item = i;
		}
	}

	public static class WriteFilesRequest extends DataRequest {
		HashMap<String, byte[]> files;
		public WriteFilesRequest(ArchiveEntry i) {
			item = i;
			// Refers to the entry's own fileContents map, so later changes to that map show
			// through this request.
			files = i.fileContents;
		}
	}

	public static class DeleteRequest extends DataRequest { }

	public static class FilesRequest extends DataRequest {
		byte[] data = null;
	}

	public static class PropertiesRequest extends DataRequest {
		Properties properties;
	}

	public static class DataRequest extends Request {
		ArchiveEntry item;
	}

	public static class ArchiveListRequest extends Request {
		public List<ArchiveEntry> archives = null;
	}

	public static ArchiveListRequest createArchiveListRequest() {
		return new ArchiveListRequest();
	}

	Exception error;

}
