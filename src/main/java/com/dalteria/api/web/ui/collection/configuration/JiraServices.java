/*
 * Handles the Jira part of a collection's settings for the admin UI: it saves the username, domain
 * and encrypted API token, reads them back with the token masked, tests them, lists projects page
 * by page and saves the chosen project keys. Every call to Jira builds its base URL with domain()
 * and its Basic header with auth(), which decrypts the token under the same PURPOSE that
 * updateAuthSettings encrypts it with. The selected projects are kept as one comma-separated
 * setting.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.jira.JiraMasterActor;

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

/** Admin UI settings of Jira collections: the Atlassian credentials and the projects to index. */
@Path("/v1/collection/jira")
public class JiraServices {

	/**
	 * The username, token and domain keys come from JiraMasterActor so the scanner reads the same
	 * properties; the projects key is defined only here.
	 */
	static final String USERNAME = JiraMasterActor.getUsernameKey(), TOKEN = JiraMasterActor.getTokenKey(),
			DOMAIN = JiraMasterActor.getBaseUrlKey(), PROJECTS = "jira.projects";
	private static final String PURPOSE = JiraMasterActor.getTokenPurpose();
	private static final int PAGE_SIZE = 50;

	@PUT
	@Path("/update-auth-settings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateAuthSettings(CollectionSettingItem item) throws GeneralSecurityException {
		JiraConfig jira = item.getJira();
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		// The token is optional: a blank or masked token is left out of the saved settings, so the
		// stored one stays in place.
		if (jira == null || ConnectorSettings.blank(jira.getUsername()) || ConnectorSettings.blank(jira.getAtlassianDomain())) {
			return ConnectorSettings.invalid("Username and Atlassian domain are required");
		}
		Properties settings = new Properties();
		ConnectorSettings.put(settings, USERNAME, jira.getUsername());
		// Trailing slashes are dropped so the "/rest/api/3/..." paths appended later get a single
		// slash.
		ConnectorSettings.put(settings, DOMAIN, jira.getAtlassianDomain().trim().replaceAll("/+$", ""));
		ConnectorSettings.putSecret(settings, TOKEN, jira.getApiToken(), PURPOSE);
		return ConnectorSettings.save(item.getId(), settings);
	}

	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		return ConnectorSettings.settings(colId, Set.of(TOKEN), USERNAME, TOKEN, DOMAIN, PROJECTS);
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
		// A token that cannot be decrypted becomes an empty password, so the request is still sent
		// instead of an exception being raised.
		return ConnectorSettings.probe(domain(collection) + "/rest/api/3/myself", auth(collection));
	}

	/** One page of the Jira projects (matching the query when given) the credentials can see. */
	@POST
	@Path("/projects")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response getProjects(JiraItem item) {
		Collection collection = ConnectorSettings.collection(item.getCollectionId());
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		// A negative startAt becomes 0 and the page size is fixed at PAGE_SIZE; the query, when
		// present, is URL-encoded, so "a b" is sent as "a+b".
		String url = domain(collection) + "/rest/api/3/project/search?startAt=" + Math.max(0, item.getStartAt())
				+ "&maxResults=" + PAGE_SIZE;
		if (!ConnectorSettings.blank(item.getQuery())) {
			url += "&query=" + URLEncoder.encode(item.getQuery(), StandardCharsets.UTF_8);
		}
		HttpGet get = new HttpGet(url);
		get.addHeader("Authorization", auth(collection));
		get.addHeader("Accept", "application/json");
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			JSONObject page = client.execute(get, response -> {
				String body = EntityUtils.toString(response.getEntity());
				// The body is read inside the handler while the response is still open; any status
				// other than 200 yields null.
				return response.getCode() == 200 ? new JSONObject(body) : null;
			});
			if (page == null) {
				return ConnectorSettings.ok(new JSONObject().put("success", false).put("message", "Jira refused the request"));
			}
			JSONArray projects = new JSONArray();
			JSONArray values = page.optJSONArray("values");
			// A reply without "values" gives an empty list; each project keeps only its id, key
			// and name, with "" for a missing one.
			for (int i = 0; values != null && i < values.length(); i++) {
				JSONObject project = values.getJSONObject(i);
				projects.put(new JSONObject().put("id", project.optString("id")).put("key", project.optString("key"))
						.put("name", project.optString("name")));
			}
			// A missing "isLast" counts as the last page, so hasNext is false unless Jira says
			// otherwise.
			return ConnectorSettings.ok(new JSONObject().put("projects", projects).put("total", page.optInt("total"))
					.put("hasNext", !page.optBoolean("isLast", true)).put("success", true));
		} catch (Exception e) {
			// Connection errors and unparsable JSON end here, still as an HTTP 200 with success
			// false.
			return ConnectorSettings.ok(new JSONObject().put("success", false).put("message", e.getMessage()));
		}
	}

	/** Stores the keys of the projects selected for indexing. */
	@PUT
	@Path("/update-path")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updatePath(UpdatePathItem item) {
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		List<String> keys = new ArrayList<>();
		// Projects without a non-blank key are skipped and keys are trimmed: keys "ABC", " " and
		// "DEF " are saved as "ABC,DEF". With no selection, the setting is saved as an empty
		// string.
		if (item.getJira() != null && item.getJira().getProjects() != null) {
			for (Map<String, Object> project : item.getJira().getProjects()) {
				Object key = project.get("key");
				if (key != null && !key.toString().isBlank()) {
					keys.add(key.toString().trim());
				}
			}
		}
		Properties settings = new Properties();
		settings.setProperty(PROJECTS, String.join(",", keys));
		return ConnectorSettings.save(item.getId(), settings);
	}

	private static String domain(Collection collection) {
		String domain = collection.getScannerSettings().getProperty(DOMAIN, "");
		return domain.startsWith("http") ? domain : "https://" + domain;
	}

	private static String auth(Collection collection) {
		return ConnectorSettings.basic(collection.getScannerSettings().getProperty(USERNAME, ""),
				ConnectorSettings.secret(collection, TOKEN, PURPOSE));
	}
}
