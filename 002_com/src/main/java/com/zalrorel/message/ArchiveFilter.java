/*
 * Holds the criteria for one archive query: archived, active and confirmed flags, paging by limit
 * and offset, a sender id, a date range and a set of tags. Enabled and title are extra fields that
 * only the setters fill. A filter is built either with the no-arg constructor and setters, or with
 * the nine-argument constructor, which sets everything except enabled and title. Tags can only be
 * read back by membership test through containsTag.
 */
package com.zalrorel.message;

import java.util.Date;
import java.util.Set;

public class ArchiveFilter {

	private boolean archived;
	private int limit;
	private int offset;
	private boolean active;
	private String senderId;
	private Date fromDate;
	private Date toDate;
	private boolean confirmed;

	/**
	 * Kept by reference, so later changes the caller makes to the set show up in containsTag.
	 */
	private Set<String> tags;
	private boolean enabled;
	private String title;

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public ArchiveFilter() {
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	/**
	 * Leaves enabled false and title null; set them afterwards if they are needed.
	 */
	public ArchiveFilter(boolean archived, int limit, int offset, boolean active, String senderId,
			Date fromDate, Date toDate, boolean confirmed, Set<String> tags) {
		this.archived = archived;
		this.limit = limit;
		this.offset = offset;
		this.active = active;
		this.senderId = senderId;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.confirmed = confirmed;
		this.tags=tags;
	}

	public boolean getActive() {
		return active;
	}	

	public boolean getArchived() {
		return archived;
	}

	public String getSenderId() {
		return senderId;
	}

	public Date getToDate() {
		return toDate;
	}

	public int getOffset() {
		return offset;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public int getLimit() {
		return limit;
	}

	public boolean getConfirmed() {
		return confirmed;
	}

	/**
	 * Requires tags to have been set by setTags or the full constructor, because the no-arg
	 * constructor leaves it null and contains would then be called on null.
	 */
	public boolean containsTag(String key) {
		return tags.contains(key);
	}
}
