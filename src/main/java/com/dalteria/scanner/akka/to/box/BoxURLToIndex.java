/*
 * Carries either one Box file's metadata and access token, or a folder's raw entries with a status
 * telling the master what to do with them. It also holds the page store of its crawl.
 */
package com.dalteria.scanner.akka.to.box;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A Box file to index, or the entries of a Box folder for the master. */
@Getter
@Setter
public class BoxURLToIndex {

	private String id;
	private String name;
	private String description;
	private String type;
	private long size;
	private String createdAt;
	private String modifiedAt;
	private String sha1;
	private String ownedBy;
	private String accessToken;
	private String folderId;
	/** Raw entries of a folder, as read from the Box API. */
	private List<Map<String, Object>> entries;
	/** {@link BoxPageStore#TO_INDEX} or {@link BoxPageStore#FETCH_DONE}. */
	private Object status;
	private BoxPageStore boxPageStore;
}
