/*
 * Answers a GET with one document of a collection, found by its uid or, failing that, by the uid
 * the collection returns for a url. Without a field list it returns the collection's status map
 * for the document. With a field list it asks the search client for only those fields from the
 * collection's index. Every outcome is a JSON entity: an ordered result map on success, or a
 * CommonResponse carrying the HTTP status and a code for each failure.
 */
package com.dalteria.api.restjson.search;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Looks up a document indexed in a collection by its uid or its url, optionally only some of its fields. */
@Path("v2/api/document")
public class DocumentLookupService {

	private static final SBLogger logger = LogManager.getLogger(DocumentLookupService.class.getName());

	@GET
	@Path("/lookup")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response lookup(@QueryParam("col") int collectionId, @QueryParam("uid") String uid,
			@QueryParam("url") String url, @QueryParam("fields") List<String> fields) {
		Collection collection = CollectionManager.getInstance().getCollection(collectionId);
		if (collection == null) {
			// The body code 40010 differs from the HTTP 404 status and separates an unknown
			// collection from an unknown document, which uses 404 in both places.
			return status(Response.Status.NOT_FOUND, 40010, "Collection not found");
		}
		if ((uid == null || uid.isBlank()) && (url == null || url.isBlank())) {
			return status(Response.Status.BAD_REQUEST, 400, "uid or url is required");
		}
		try {
			// A non-blank uid wins over the url. A url that the collection cannot resolve leaves
			// docUid null, which ends in 404 below.
			String docUid = uid == null || uid.isBlank() ? collection.getDocumentUid(url) : uid;
			Map<String, Object> document = null;
			if (docUid != null) {
				// An empty fields list is handled like an absent one. A non-empty list reads only
				// those fields from the collection's index through the search client.
				document = fields == null || fields.isEmpty() ? collection.getDocumentStatus(docUid)
						: SearchClientFactory.getClient().getDocument(collection.getFileName(), docUid,
								fields.toArray(new String[0]));
			}
			if (document == null) {
				return status(Response.Status.NOT_FOUND, 404, "Document not found");
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("collectionId", collectionId);
			result.put("uid", docUid);
			result.put("document", document);
			return Response.ok(result).build();
		} catch (Exception e) {
			logger.error("Document lookup in collection " + collectionId + " failed: " + e.getMessage(), e);
			return status(Response.Status.INTERNAL_SERVER_ERROR, 500, "Document lookup failed: " + e.getMessage());
		}
	}

	/**
	 * Every answer built here carries success false.
	 */
	private static Response status(Response.Status status, int code, String message) {
		return Response.status(status).entity(new CommonResponse(code, message, false)).build();
	}
}
