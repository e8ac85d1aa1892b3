/*
 * Serves the admin endpoints that save, read back and test the scanner settings of a REST API
 * collection. updateSetting checks that the collection exists and that the base URL is http(s),
 * copies every field of the item into a new Properties under the key constants and passes it to
 * ConnectorSettings.save. getSettings asks ConnectorSettings.settings for the same keys, naming
 * SECRET in a set of its own. testConnection reads the stored URL and username back and probes
 * that URL.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.restapi.RestApiMasterActor;
import com.dalteria.scanner.akka.executor.impl.RestApiActionExecution;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.Set;

/** Admin UI settings of REST API collections: the API, its credentials, the resource descriptor and the AI options. */
@Path("/v1/collection/rest-api")
public class RestApiServices {

	/**
	 * Keys of the stored settings. The secret, URL and AI keys come from RestApiMasterActor,
	 * RestApiActionExecution and FileServices rather than being written out, so this class uses
	 * the same strings those classes hand out.
	 */
	static final String USERNAME = "restapi.username", SECRET = RestApiMasterActor.getSecretKey(),
			BASE_URL = RestApiActionExecution.getBaseUrlKey(), TOKEN_URL = RestApiActionExecution.getTokenUrlKey(),
			DESCRIPTOR = "restapi.descriptor", AUTO_RELEVANCE = FileServices.getAutoRelevanceKey(),
			LLM_TITLE = FileServices.getLlmTitleKey(), LLM_DESCRIPTION = FileServices.getLlmDescriptionKey(),
			LLM_TOPICS = FileServices.getLlmTopicsKey(), PERMISSIONS = "permissionsEnabled";
	/**
	 * Passed to putSecret when the API secret is stored, and to secret when testConnection reads
	 * it back.
	 */
	private static final String PURPOSE = RestApiMasterActor.getSecretPurpose();

	/**
	 * Replaces the collection's REST API settings with those of the item. An unknown id answers
	 * not found before anything is checked or written.
	 */
	@PUT
	@Path("/update-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateSetting(RestApiItem item) throws GeneralSecurityException {
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		if (item.getBaseUrl() == null || !item.getBaseUrl().trim().matches("https?://.+")) {
			return ConnectorSettings.invalid("A http(s) base URL is required");
		}
		// Built only from the item, not from the settings already stored.
		Properties settings = new Properties();
		// Trailing slashes are removed, so a base URL ending in // is stored without them.
		ConnectorSettings.put(settings, BASE_URL, item.getBaseUrl().trim().replaceAll("/+$", ""));
		ConnectorSettings.put(settings, USERNAME, item.getUsername());
		// The secret goes through putSecret with PURPOSE instead of put. testConnection reads it
		// back with the same key and purpose.
		ConnectorSettings.putSecret(settings, SECRET, item.getApiSecret(), PURPOSE);
		ConnectorSettings.put(settings, TOKEN_URL, item.getTokenUrl());
		ConnectorSettings.put(settings, DESCRIPTOR, item.getDescriptor());
		ConnectorSettings.put(settings, AUTO_RELEVANCE, item.getAutoRelevance());
		ConnectorSettings.put(settings, LLM_TITLE, item.getGenerateLlmTitle());
		ConnectorSettings.put(settings, LLM_DESCRIPTION, item.getGenerateLlmDescription());
		ConnectorSettings.put(settings, LLM_TOPICS, item.getGenerateLlmTopics());
		ConnectorSettings.put(settings, PERMISSIONS, item.getPermissionsEnabled());
		return ConnectorSettings.save(item.getId(), settings);
	}

	/**
	 * Returns the stored values of the listed keys. CONTENT_MANAGER may read them but may not save
	 * or test them.
	 */
	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		return ConnectorSettings.settings(colId, Set.of(SECRET), BASE_URL, USERNAME, SECRET, TOKEN_URL, DESCRIPTOR,
				AUTO_RELEVANCE, LLM_TITLE, LLM_DESCRIPTION, LLM_TOPICS, PERMISSIONS);
	}

	/** Calls the base URL, with basic authentication when a username is set. */
	@GET
	@Path("/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response testConnection(@PathParam("colId") int colId) {
		Collection collection = ConnectorSettings.collection(colId);
		if (collection == null) {
			return ConnectorSettings.notFound();
		}
		// The test uses the saved settings, not a request body, so it checks what updateSetting
		// last stored.
		Properties settings = collection.getScannerSettings();
		String baseUrl = settings.getProperty(BASE_URL, "");
		if (baseUrl.isEmpty()) {
			return ConnectorSettings.invalid("The REST API is not configured");
		}
		String username = settings.getProperty(USERNAME, "");
		// Without a username the probe gets null instead of basic credentials. With one, the
		// password is the secret read back from the collection.
		return ConnectorSettings.probe(baseUrl, username.isEmpty() ? null
				: ConnectorSettings.basic(username, ConnectorSettings.secret(collection, SECRET, PURPOSE)));
	}
}
