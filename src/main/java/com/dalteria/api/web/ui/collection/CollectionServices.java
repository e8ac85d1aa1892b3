/*
 * A REST endpoint returns one page of the collection list, optionally filtered by collection type.
 * It loads every collection, keeps those whose type matches, then clamps the requested page into
 * range. It converts only that page's collections into numbered CollectionItem rows, wrapped with
 * the totals in a CollectionListItem. An error while loading the collections becomes a
 * DalteRiaException.
 */
package com.dalteria.api.web.ui.collection;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.util.Constants;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/** Admin UI collection list. */
@Path("/v1/collection")
public class CollectionServices {

	/**
	 * Each page holds 10 rows; the page count and the row numbers both derive from this value.
	 */
	static final int PAGE_SIZE = 10;

	/** A page (from 1) of the users' collections, of the type when given (its code or its display name; "all": any). */
	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response listCollections(@DefaultValue("1") @QueryParam("page") int page, @QueryParam("type") String type)
			throws DalteRiaException {
		List<Collection> all;
		try {
			all = CollectionManager.getInstance().getCollectionListOnly();
		} catch (RuntimeException e) {
			// Runtime failures of the manager are rethrown as the checked DalteRiaException,
			// keeping the cause.
			throw new DalteRiaException("Cannot list the collections: " + e.getMessage(), e);
		}
		List<Collection> matching = new ArrayList<>();
		for (Collection collection : all) {
			if (isOfType(collection, type)) {
				matching.add(collection);
			}
		}
		// Ceiling division, never below 1: 23 matches give (23 + 9) / 10 = 3 pages, and 0 matches
		// still give 1 page.
		int lastPage = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// Out-of-range pages are clamped, not rejected: with 3 pages, page 0 becomes 1 and page 7
		// becomes 3.
		int current = Math.min(Math.max(1, page), lastPage);
		List<CollectionItem> items = new ArrayList<>();
		// On page 3 of 23 matches, i runs from 20 to 22; the size bound stops the last page short.
		for (int i = (current - 1) * PAGE_SIZE; i < matching.size() && i < current * PAGE_SIZE; i++) {
			CollectionItem item = toItem(matching.get(i));
			// Rows are numbered by their position in the whole filtered list, from 1, so page 2
			// starts at 11.
			item.setNo(i + 1);
			items.add(item);
		}
		CollectionListItem list = new CollectionListItem();
		list.setTotalCollections(matching.size());
		list.setCurrentPage(current);
		list.setLastPage(lastPage);
		list.setCollectionItem(items);
		return Response.status(Response.Status.OK).entity(list).build();
	}

	static boolean isOfType(Collection collection, String type) {
		// A null, blank or "all" type (in any case) matches every collection.
		if (type == null || type.isBlank() || "all".equalsIgnoreCase(type)) {
			return true;
		}
		int code = collection.getCollectionType();
		// A type matches either the numeric code as text or the display name, ignoring case, after
		// trimming.
		return type.trim().equals(String.valueOf(code)) || type.trim().equalsIgnoreCase(Constants.getCollectionType(code));
	}

	static CollectionItem toItem(Collection collection) {
		CollectionItem item = new CollectionItem();
		item.setId(collection.getCollectionID());
		item.setName(collection.getName());
		item.setType(String.valueOf(collection.getCollectionType()));
		item.setDisplayType(Constants.getCollectionType(collection.getCollectionType()));
		item.setLanguage(collection.getLanguage());
		item.setDocuments(collection.getSize());
		// The crawler counts as running only when the scanner status equals SCANNER_RUNNING.
		item.setCrawlerStatus(collection.getScannerStatus() == Collection.SCANNER_RUNNING);
		item.setEncrypted(collection.isEncryptedCollection());
		item.setRagEnabled(collection.isRagEnabled());
		item.setKgEnabled(collection.isKgEnabled());
		item.setStoreRawHtml(collection.isStoreRawHtml());
		return item;
	}
}
