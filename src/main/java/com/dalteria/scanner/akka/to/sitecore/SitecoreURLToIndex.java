/*
 * Carries either one Sitecore item's properties, fields and connection details, or a batch of raw
 * items for the master. Its status marks the last item of a batch.
 */
package com.dalteria.scanner.akka.to.sitecore;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A Sitecore item to index (read from the Sitecore item service), or a batch of raw items for the master. */
@Getter
@Setter
public class SitecoreURLToIndex {

	private String itemId;
	private String itemName;
	private String itemPath;
	private String displayName;
	private String templateId;
	private String templateName;
	private String language;
	private int version;
	private String parentId;
	private boolean hasChildren;
	private String created;
	private String createdBy;
	private String updated;
	private String updatedBy;
	/**
	 * The item's field values, by field name.
	 */
	private Map<String, String> fields;
	private String baseUrl;
	/**
	 * The header value used to authenticate requests to the item service.
	 */
	private String authHeader;
	private String database;
	/** Raw items of a batch, as read from the item service. */
	private List<Map<String, Object>> items;
	/** {@link SitecorePageStore#TO_INDEX} or {@link SitecorePageStore#FETCH_DONE}. */
	private String status;
	private SitecorePageStore sitecorePageStore;
}
