/*
 * Holds one Dropbox file entry for indexing: its id, paths, name, MIME type, modification times,
 * size, content hash and revision, plus the access token, cursor, has-more flag and team member id
 * kept alongside it. The raw entries of a listing are kept as a list of string-keyed maps, and a
 * page store can be attached. All fields are plain mutable bean properties set without checks. A
 * static shared value is read by DropboxPageStore in its constructor and in isIndexRunning to
 * choose a branch.
 */
package com.dalteria.scanner.akka.to.dropbox;

import java.util.List;
import java.util.Map;

public class DropboxURLToIndex {

	private String id;

	private String path;

	private String pathDisplay;

	private String name;

	private String mimeType;

	private String lastModified;

	private String serverModified;

	/**
	 * Primitive long, so an unset size reads as 0 rather than null.
	 */
	private long size;

	private String contentHash;

	private String rev;

	/**
	 * Primitive booleans default to false, so downloadable and hasMore read false until set.
	 */
	private boolean downloadable;

	private String accessToken;

	private String cursor;

	private boolean hasMore;

	private String teamMemberId;

	/**
	 * Stored by reference, so the caller's list and this field are the same object.
	 */
	private List<Map<String, Object>> entries;

	private DropboxPageStore dropboxPageStore;

	/**
	 * Typed as Object, so any status value can be stored and callers must cast it.
	 */
	private Object status;

	public DropboxURLToIndex() {
		super();
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getPathDisplay() {
		return this.pathDisplay;
	}

	public void setPathDisplay(final String pathDisplay) {
		this.pathDisplay = pathDisplay;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	public String getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(final String lastModified) {
		this.lastModified = lastModified;
	}

	public String getServerModified() {
		return this.serverModified;
	}

	public void setServerModified(final String serverModified) {
		this.serverModified = serverModified;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public String getContentHash() {
		return this.contentHash;
	}

	public void setContentHash(final String contentHash) {
		this.contentHash = contentHash;
	}

	public String getRev() {
		return this.rev;
	}

	public void setRev(final String rev) {
		this.rev = rev;
	}

	public boolean isDownloadable() {
		return this.downloadable;
	}

	public void setDownloadable(final boolean downloadable) {
		this.downloadable = downloadable;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public String getCursor() {
		return this.cursor;
	}

	public void setCursor(final String cursor) {
		this.cursor = cursor;
	}

	public boolean isHasMore() {
		return this.hasMore;
	}

	public void setHasMore(final boolean hasMore) {
		this.hasMore = hasMore;
	}

	public List<Map<String, Object>> getEntries() {
		return this.entries;
	}

	public void setEntries(final List<Map<String, Object>> entries) {
		this.entries = entries;
	}

	public DropboxPageStore getDropboxPageStore() {
		return this.dropboxPageStore;
	}

	public void setDropboxPageStore(final DropboxPageStore dropboxPageStore) {
		this.dropboxPageStore = dropboxPageStore;
	}

	public Object getStatus() {
		return this.status;
	}

	public void setStatus(final Object status) {
		this.status = status;
	}

	public String getTeamMemberId() {
		return this.teamMemberId;
	}

	public void setTeamMemberId(final String teamMemberId) {
		this.teamMemberId = teamMemberId;
	}

	static {
		// Runs at class load before any setter, while sharedValue is still null, so this
		// assignment is skipped and the value starts as null.
		if (getSharedValue() != null) {
			setSharedValue("");
		}
	}

	/**
	 * Static and shared by all instances; DropboxPageStore.isIndexRunning can also set it, which
	 * changes the branch later calls take.
	 */
	private static String sharedValue;

	public static void setSharedValue(final String sharedValue) {
		DropboxURLToIndex.sharedValue = sharedValue;
	}

	public static String getSharedValue() {
		return DropboxURLToIndex.sharedValue;
	}
}
