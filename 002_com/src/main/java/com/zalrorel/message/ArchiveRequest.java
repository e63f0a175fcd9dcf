package com.zalrorel.message;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings of one sender: its ID, input folder, company paper and watermark paths (non-null,
 * "" = none), archive flag, next document number and the gateways it has exchanged keys with.
 */
public class ArchiveRequest {

	public String senderId;
	public String folder = "";
	public String companyPaper = "";
	public String companyPaper2 = "";
	public String watermarkPaper = "";
	public boolean useArchive;
	public int nextDocumentId;
	public Set<String> exchangedGateways = new HashSet<String>();

	public ArchiveRequest(String senderId) {
		this.senderId = senderId;
	}

	public ArchiveRequest(String senderId, String folder) {
		this.senderId = senderId;
		this.folder = folder;
	}

	/**
	 * Copies every field, the document number and the exchanged gateways included.
	 */
	public ArchiveRequest copy() {
		ArchiveRequest c = new ArchiveRequest(senderId, folder);
		c.companyPaper = companyPaper;
		c.companyPaper2 = companyPaper2;
		c.watermarkPaper = watermarkPaper;
		c.useArchive = useArchive;
		c.nextDocumentId = nextDocumentId;
		c.exchangedGateways = new HashSet<String>(exchangedGateways);
		return c;
	}

	@Override
	public String toString() {
		return senderId;
	}
}
