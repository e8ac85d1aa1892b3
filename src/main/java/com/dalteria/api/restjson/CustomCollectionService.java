/*
 * Implements the custom collection endpoints as static methods that all go through run. run
 * rejects an empty body, parses the rest as a JSON object, applies the action lambda, and logs the
 * action, user and resulting status. Helpers resolve the collection from "collectionId" or "id",
 * derive a document's uid, and write a document's remaining fields straight to the search client.
 * Malformed or unresolvable input becomes 400, collection and I/O failures become 500, and success
 * is a CommonResponse with status 200.
 */
package com.dalteria.api.restjson;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.collection.scheduleandupdate.ScheduleAndSynonymsItems;
import com.dalteria.api.web.ui.collection.scheduleandupdate.ScheduleAndSynonymsServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work of the custom collection API (v1 and v2 controllers): collections created and filled by clients through
 * JSON, their documents, metadata, synonyms and AEM pages. Every call takes the request body and the name the
 * action is logged under, and answers with a {@link CommonResponse}.
 */
public final class CustomCollectionService {

	private static final SBLogger logger = LogManager.getLogger(CustomCollectionService.class.getName());

	private CustomCollectionService() {
	}

	/** {"name", "type", "language"?, "description"?, "public"?, "rag"?} */
	public static Response addCollection(String json, String user) {
		return run(json, user, "coladd", o -> {
			String name = o.getString("name");
			// "type" is required; a missing one throws JSONException, which run turns into 400.
			// indexType defaults to 0 and language to "en". The encrypted, public, rag and kg
			// flags default to false.
			boolean added = CollectionManager.getInstance().addCollection(name, o.getInt("type"),
					o.optInt("indexType", 0), o.optString("language", "en"), user, o.optString("description", null),
					o.optBoolean("encrypted"), o.optBoolean("public"), o.optBoolean("rag"), o.optBoolean("kg"));
			if (!added) {
				return fail(409, "Collection " + name + " exists already");
			}
			// The new id is read back from the manager by name after the add succeeds.
			return ok("Collection " + name + " added with id " + CollectionManager.getInstance().getCollectionID(name));
		});
	}

	/** {"collectionId"} */
	public static Response deleteCollection(String json, String user) {
		return run(json, user, "coldelete", o -> {
			Collection c = collection(o);
			CollectionManager.getInstance().deleteCollection(c.getCollectionID(), user);
			return ok("Collection " + c.getName() + " deleted");
		});
	}

	/** {"collectionId", "uid" or "url", fields of the document...}: indexes one document. */
	public static Response addDocument(String json, String user) {
		return run(json, user, "docadd", o -> {
			Collection c = collection(o);
			// The document is written under its "uid" or, failing that, its "url". All fields
			// except collectionId and uid are stored.
			String uid = index(c, o);
			return ok("Document " + uid + " indexed");
		});
	}

	/** {"collectionId", "uid" or "url"} */
	public static Response deleteDocument(String json, String user) {
		return run(json, user, "docdelete", o -> {
			Collection c = collection(o);
			String uid = uid(c, o);
			// A false result from deleteDocumentByUID becomes 404 rather than an exception.
			return c.deleteDocumentByUID(uid) ? ok("Document " + uid + " deleted") : fail(404, "No document " + uid);
		});
	}

	/** {"collectionId"}: deletes all documents of the collection. */
	public static Response clearCollection(String json, String user) {
		return run(json, user, "clear", o -> {
			Collection c = collection(o);
			c.clear();
			return ok("Collection " + c.getName() + " cleared");
		});
	}

	/** A collection id, bare or as {"collectionId"}: its name and document count. */
	public static Response getStatus(String collectionId, String user) {
		// A bare id is wrapped into a JSON body, for example "12" becomes {"collectionId":"12"}.
		// Quotes are stripped so they cannot end the built string early.
		String body = collectionId == null ? "" : collectionId.trim();
		return run(body.startsWith("{") ? body : "{\"collectionId\":\"" + body.replace("\"", "") + "\"}", user, "status",
				o -> {
					Collection c = collection(o);
					Map<String, Object> status = new LinkedHashMap<>();
					status.put("collectionId", c.getCollectionID());
					status.put("name", c.getName());
					status.put("documents", c.getSize());
					// Answers a plain map rather than a CommonResponse.
					return Response.ok(status).build();
				});
	}

	/** {"collectionId", "documents": [...]}: indexes the documents. */
	public static Response add(String json, String user) {
		return run(json, user, "add", o -> {
			Collection c = collection(o);
			JSONArray docs = o.getJSONArray("documents");
			int indexed = 0;
			// The loop stops at the first document that fails to index. Earlier ones stay indexed,
			// and the CollectionException reaches run as a 500 without the count.
			for (int i = 0; i < docs.length(); i++) {
				index(c, docs.getJSONObject(i));
				indexed++;
			}
			return ok(indexed + " documents indexed");
		});
	}

	/** {"collectionId", "uids": [...]}: deletes the documents. */
	public static Response delete(String json, String user) {
		return run(json, user, "delete", o -> {
			Collection c = collection(o);
			JSONArray uids = o.getJSONArray("uids");
			int deleted = 0;
			for (int i = 0; i < uids.length(); i++) {
				// Uids that are not found are simply not counted. Three uids with one missing
				// report "2 of 3".
				deleted += c.deleteDocumentByUID(uids.getString(i)) ? 1 : 0;
			}
			return ok(deleted + " of " + uids.length() + " documents deleted");
		});
	}

	/** {"collectionId", "uid" or "url", "metadata": {...}}: sets fields of an indexed document. */
	public static Response updateMeta(String json, String user) {
		return run(json, user, "updatemetadata", o -> {
			Collection c = collection(o);
			String uid = uid(c, o);
			SearchClient client = SearchClientFactory.getClient();
			// The stored document is read from the collection's index, whose name comes from
			// getFileName.
			Map<String, Object> doc = client.getDocument(c.getFileName(), uid);
			if (doc == null) {
				return fail(404, "No document " + uid);
			}
			doc = new LinkedHashMap<>(doc);
			// Metadata keys overwrite fields of the same name, fields not named keep their values,
			// and the whole merged document is written back.
			doc.putAll(o.getJSONObject("metadata").toMap());
			if (!client.indexDocument(c.getFileName(), uid, new JSONObject(doc).toString())) {
				throw new CollectionException("Metadata of " + uid + " could not be stored");
			}
			return ok("Metadata of " + uid + " updated");
		});
	}

	/** {"collectionId", "synonyms": ["a, b", ...]}: hands on to the synonyms service of the admin UI. */
	public static Response updateSynonyms(String json, String user) {
		return run(json, user, "update-synonyms", o -> {
			Collection c = collection(o);
			JSONArray synonyms = o.getJSONArray("synonyms");
			ScheduleAndSynonymsItems items = new ScheduleAndSynonymsItems();
			items.setId(c.getCollectionID());
			items.setSynonyms(synonyms.toList().stream().map(String::valueOf).toArray(String[]::new));
			// The synonyms service's response is returned as it is, not wrapped in a
			// CommonResponse.
			return new ScheduleAndSynonymsServices().synonyms(items);
		});
	}

	/** {"collectionId", "url", "title"?, "content"?, ...}: indexes an AEM page under its url. */
	public static Response addAEMPage(String json, String user) {
		return run(json, user, "aem/page/index", o -> {
			Collection c = collection(o);
			// Read only to make "url" required: a missing url throws here and becomes 400. The
			// page is still indexed under "uid" when one is given.
			o.getString("url");
			return ok("Page " + index(c, o) + " indexed");
		});
	}

	/** {"collectionId", "url"} */
	public static Response deleteAEMPage(String json, String user) {
		// Same work as deleteDocument, so it is logged under "docdelete".
		return deleteDocument(json, user);
	}

	@FunctionalInterface
	private interface Action {
		Response apply(JSONObject request) throws CollectionException, IOException;
	}

	/** Parses the body and runs the action: 400 for a malformed request, 404 for an unknown collection. */
	static Response run(String json, String user, String action, Action body) {
		try {
			if (json == null || json.isBlank()) {
				return fail(400, "Empty request");
			}
			Response response = body.apply(new JSONObject(json));
			// Logged only after the action returns. Requests rejected with 400 are never logged.
			logger.info(action + " by " + user + ": " + response.getStatus());
			return response;
		} catch (JSONException | IllegalArgumentException e) {
			return fail(400, "Invalid request: " + e.getMessage());
		} catch (CollectionException | IOException e) {
			logger.error(action + " failed: " + e.getMessage(), e);
			return fail(500, e.getMessage());
		}
	}

	private static Collection collection(JSONObject o) {
		// "collectionId" wins when both keys are present. "id" is the fallback.
		Object id = o.has("collectionId") ? o.get("collectionId") : o.opt("id");
		if (id == null) {
			throw new IllegalArgumentException("collectionId is missing");
		}
		String key = String.valueOf(id).trim();
		CollectionManager manager = CollectionManager.getInstance();
		// A key of digits only is looked up as a numeric id, anything else as a name. "12" finds
		// id 12, while "news" and "-1" are looked up as names.
		Collection c = key.chars().allMatch(Character::isDigit) && !key.isEmpty() ? manager.getCollection(Integer.parseInt(key))
				: manager.getCollection(key);
		if (c == null) {
			throw new IllegalArgumentException("No collection " + key);
		}
		return c;
	}

	/** The document's uid: "uid", or the uid of the document indexed under "url", or the url itself. */
	private static String uid(Collection c, JSONObject o) {
		if (o.has("uid")) {
			return o.getString("uid");
		}
		String url = o.getString("url");
		// The url is mapped to the uid it was indexed under. When the collection knows no such
		// url, the url itself is used as the uid.
		String uid = c.getDocumentUid(url);
		return uid != null ? uid : url;
	}

	private static String index(Collection c, JSONObject doc) throws CollectionException {
		String uid = doc.has("uid") ? doc.getString("uid") : doc.getString("url");
		// The url field, when present, stays among the stored fields. Only collectionId and uid
		// are dropped.
		Map<String, Object> fields = new LinkedHashMap<>(doc.toMap());
		fields.remove("collectionId");
		fields.remove("uid");
		// A false result from the search client becomes a CollectionException, which run answers
		// with 500.
		if (!SearchClientFactory.getClient().indexDocument(c.getFileName(), uid, new JSONObject(fields).toString())) {
			throw new CollectionException("Document " + uid + " could not be indexed");
		}
		return uid;
	}

	private static Response ok(String message) {
		return Response.ok(new CommonResponse(200, message, true)).build();
	}

	private static Response fail(int status, String message) {
		return Response.status(status).entity(new CommonResponse(status, message, false)).build();
	}
}
