/*
 * Lets the admin UI save, read and test the settings of an EDS collection. The content URL is not
 * a scanner setting: it is saved as the collection's only root URL through CollectionConfig and
 * read back as the first root URL. The keys in KEYS go to the scanner settings under the names
 * EDSActionExecution defines. The connection test builds its target from both places.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.executor.impl.EDSActionExecution;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/** Admin UI settings of Edge Delivery Services (EDS) collections: the site, how pages are found, which paths count. */
@Path("/v1/collection/eds")
public class EDSServices {

	/**
	 * Apart from CONTENT_URL, the key names come from EDSActionExecution, so this service writes
	 * exactly the properties the scanner reads.
	 */
	static final String CONTENT_URL = "contentUrl", PUBLISH_DOMAIN = EDSActionExecution.getPublishDomainKey(),
			ROOT_PATH = EDSActionExecution.getRootPathKey(), DISCOVERY = EDSActionExecution.getDiscoveryKey(),
			SITEMAP_URL = EDSActionExecution.getSitemapUrlKey(), INCLUDES = EDSActionExecution.getIncludesKey(),
			EXCLUDES = EDSActionExecution.getExcludesKey();
	private static final String[] KEYS = { PUBLISH_DOMAIN, ROOT_PATH, DISCOVERY, SITEMAP_URL, INCLUDES, EXCLUDES };
	private static final Set<String> DISCOVERIES = Set.of("query-index", EDSActionExecution.getSitemapDiscovery());

	/**
	 * Takes the collection id ("id"), the content URL, which is required and kept as the collection's root URL where
	 * the scanner finds it, and the settings of {@link #KEYS}.
	 */
	@PUT
	@Path("/update-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateSetting(Map<String, Object> body) {
		Object id = body.get("id");
		int colId;
		try {
			// The id may arrive as a number or a string. A missing id becomes "null" and a decimal
			// such as 12.0 becomes "12.0", and both fail parsing into the required-id response.
			colId = Integer.parseInt(String.valueOf(id));
		} catch (NumberFormatException e) {
			return ConnectorSettings.invalid("Collection id is required");
		}
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		Object contentUrl = body.get(CONTENT_URL);
		if (contentUrl == null || !contentUrl.toString().trim().matches("https?://.+")) {
			return ConnectorSettings.invalid("A http(s) content URL is required");
		}
		Object discovery = body.get(DISCOVERY);
		// Discovery is optional; when absent it is not stored, because put skips null values.
		if (discovery != null && !DISCOVERIES.contains(discovery.toString())) {
			return ConnectorSettings.invalid("Discovery must be one of " + DISCOVERIES);
		}
		Properties settings = new Properties();
		for (String key : KEYS) {
			ConnectorSettings.put(settings, key, body.get(key));
		}
		UpdatePathItem root = new UpdatePathItem();
		root.setId(colId);
		// Trailing slashes are removed, so a root ending in "/site//" is saved ending in "/site",
		// and the test's appended "/query-index.json" gets a single slash.
		root.setRootUrls(new String[] { contentUrl.toString().trim().replaceAll("/+$", "") });
		new CollectionConfig().rootUrls(root);
		return ConnectorSettings.save(colId, settings);
	}

	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		Collection collection = ConnectorSettings.collection(colId);
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		JSONObject values = new JSONObject().put(CONTENT_URL, contentUrl(collection));
		for (String key : KEYS) {
			values.put(key, collection.getScannerSettings().getProperty(key, ""));
		}
		return ConnectorSettings.ok(new JSONObject().put("settings", values).put("success", true));
	}

	/** Checks that the site answers its query index (or its sitemap when pages are found through it). */
	@GET
	@Path("/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response testConnection(@PathParam("colId") int colId) {
		Collection collection = ConnectorSettings.collection(colId);
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		Properties settings = collection.getScannerSettings();
		String contentUrl = contentUrl(collection);
		if (contentUrl.isEmpty()) {
			return ConnectorSettings.invalid("EDS is not configured");
		}
		boolean sitemap = EDSActionExecution.getSitemapDiscovery().equals(settings.getProperty(DISCOVERY));
		// With sitemap discovery, the stored sitemap URL is probed, defaulting to the content URL
		// plus "/sitemap.xml"; any other or missing discovery probes the query index. No
		// authorization header is sent.
		return ConnectorSettings.probe(sitemap ? settings.getProperty(SITEMAP_URL, contentUrl + "/sitemap.xml")
				: contentUrl + "/query-index.json", null);
	}

	/** The content URL: the collection's first root URL ("" when none). */
	private static String contentUrl(Collection collection) {
		List<String> roots = collection.getRootURLs();
		// Only the first root URL counts, trimmed; this is where updateSetting put the content
		// URL.
		return roots == null || roots.isEmpty() ? "" : roots.get(0).trim();
	}
}
