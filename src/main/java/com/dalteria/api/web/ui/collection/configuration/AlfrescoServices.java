/*
 * REST endpoints configure an Alfresco collection's connector: credentials and base URL, a
 * connection test, a paged site search, and the choice of sites to index. Settings are stored in
 * the collection's scanner settings through ConnectorSettings helpers, under the keys that
 * AlfrescoMasterActor defines. Requests to the repository use the public REST API below the base
 * URL, with an Authorization header built from the stored username and password. Remote failures
 * come back as success false, with a message, rather than as an HTTP error.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.alfresco.AlfrescoMasterActor;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Admin UI settings of Alfresco collections: the repository credentials and the sites to index. */
@Path("/v1/collection/alfresco")
public class AlfrescoServices {

	/**
	 * Apart from SITES, the keys come from AlfrescoMasterActor, so the crawler reads the values
	 * written here.
	 */
	static final String USERNAME = AlfrescoMasterActor.getUsernameKey(), PASSWORD = AlfrescoMasterActor.getPasswordKey(),
			URL = AlfrescoMasterActor.getBaseUrlKey(), SITES = "alfresco.sites";
	/**
	 * Appended to the stored base URL for every request.
	 */
	static final String API = "/alfresco/api/-default-/public/alfresco/versions/1";
	private static final String PURPOSE = AlfrescoMasterActor.getPasswordPurpose();
	/**
	 * Each site request asks for up to 50 entries, with skipCount giving the offset.
	 */
	private static final int PAGE_SIZE = 50;

	@PUT
	@Path("/update-auth-settings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateAuthSettings(CollectionSettingItem item) throws GeneralSecurityException {
		AlfrescoCredentials alfresco = item.getAlfresco();
		// The collection's existence is checked before the body is validated.
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		if (alfresco == null || ConnectorSettings.blank(alfresco.getUsername()) || ConnectorSettings.blank(alfresco.getAlfrescoUrl())) {
			return ConnectorSettings.invalid("Username and Alfresco URL are required");
		}
		Properties settings = new Properties();
		ConnectorSettings.put(settings, USERNAME, alfresco.getUsername());
		// Trailing slashes are stripped so that API joins with exactly one slash; "host:8080//"
		// becomes "host:8080".
		ConnectorSettings.put(settings, URL, alfresco.getAlfrescoUrl().trim().replaceAll("/+$", ""));
		// The password is stored through putSecret with PURPOSE, and auth reads it back with the
		// same PURPOSE.
		ConnectorSettings.putSecret(settings, PASSWORD, alfresco.getPassword(), PURPOSE);
		return ConnectorSettings.save(item.getId(), settings);
	}

	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		// The password key is passed both in the Set argument and among the keys to return.
		return ConnectorSettings.settings(colId, Set.of(PASSWORD), USERNAME, PASSWORD, URL, SITES);
	}

	@GET
	@Path("/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response testConnection(@PathParam("colId") int colId) {
		Collection collection = ConnectorSettings.collection(colId);
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		// A missing URL defaults to "", which leaves only the API path.
		return ConnectorSettings.probe(collection.getScannerSettings().getProperty(URL, "") + API + "/people/-me-",
				auth(collection));
	}

	/** One page of the Alfresco sites (matching the query when given). */
	@POST
	@Path("/sites")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response getSites(AlfrescoItem item) {
		Collection collection = ConnectorSettings.collection(item.getCollectionId());
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		String base = collection.getScannerSettings().getProperty(URL, "") + API;
		// A negative skipCount is clamped to 0.
		String paging = "skipCount=" + Math.max(0, item.getSkipCount()) + "&maxItems=" + PAGE_SIZE;
		// Without a query, the plain site list is requested; with one, the term is URL-encoded for
		// the site search.
		HttpGet get = new HttpGet(ConnectorSettings.blank(item.getQuery()) ? base + "/sites?" + paging
				: base + "/queries/sites?term=" + URLEncoder.encode(item.getQuery(), StandardCharsets.UTF_8) + "&" + paging);
		get.addHeader("Authorization", auth(collection));
		get.addHeader("Accept", "application/json");
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			JSONObject list = client.execute(get, response -> {
				String body = EntityUtils.toString(response.getEntity());
				// Any status other than 200 gives null, and so the "refused" answer; a 200 without
				// a "list" object also gives null.
				return response.getCode() == 200 ? new JSONObject(body).optJSONObject("list") : null;
			});
			if (list == null) {
				return ConnectorSettings.ok(new JSONObject().put("success", false).put("message", "Alfresco refused the request"));
			}
			JSONArray sites = new JSONArray();
			JSONArray entries = list.optJSONArray("entries");
			// A missing entries array yields an empty site list, and entries without an "entry"
			// object are skipped.
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject site = entries.getJSONObject(i).optJSONObject("entry");
				if (site != null) {
					sites.put(new JSONObject().put("id", site.optString("id")).put("title", site.optString("title"))
							.put("description", site.optString("description")));
				}
			}
			JSONObject pagination = list.optJSONObject("pagination");
			// hasNext is true only when the pagination object reports hasMoreItems.
			return ConnectorSettings.ok(new JSONObject().put("sites", sites)
					.put("hasNext", pagination != null && pagination.optBoolean("hasMoreItems")).put("success", true));
		} catch (Exception e) {
			// Network and JSON errors alike are reported with their exception message.
			return ConnectorSettings.ok(new JSONObject().put("success", false).put("message", e.getMessage()));
		}
	}

	/** Stores the ids of the sites selected for indexing. */
	@PUT
	@Path("/update-path")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updatePath(UpdatePathItem item) {
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		List<String> ids = new ArrayList<>();
		// A missing alfresco object or site list stores an empty selection.
		if (item.getAlfresco() != null && item.getAlfresco().getSites() != null) {
			for (Map<String, Object> site : item.getAlfresco().getSites()) {
				Object id = site.get("id");
				// Ids that are null or blank are dropped, and the rest are trimmed.
				if (id != null && !id.toString().isBlank()) {
					ids.add(id.toString().trim());
				}
			}
		}
		Properties settings = new Properties();
		// Ids are comma-joined, and an empty selection stores an empty string.
		settings.setProperty(SITES, String.join(",", ids));
		return ConnectorSettings.save(item.getId(), settings);
	}

	private static String auth(Collection collection) {
		// A missing username becomes "" before the Basic header is built.
		return ConnectorSettings.basic(collection.getScannerSettings().getProperty(USERNAME, ""),
				ConnectorSettings.secret(collection, PASSWORD, PURPOSE));
	}
}
