/*
 * REST endpoints for the connector settings of a Zendesk collection: saving the subdomain, sign-in
 * email, API token and the article/ticket switches, reading them back, and probing the Zendesk API
 * with the stored credentials. The property keys and the token purpose come from
 * ZendeskActionExecution, so the UI writes exactly the keys that class names. The token is written
 * with putSecret and read with secret, and both calls are given the same purpose.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.executor.impl.ZendeskActionExecution;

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

/** Admin UI settings of Zendesk collections: the help center credentials and what to index. */
@Path("/v1/collection/zendesk")
public class ZendeskServices {

	/**
	 * Keys are taken from ZendeskActionExecution rather than spelled out here, so both sides
	 * always agree on the key names.
	 */
	static final String SUBDOMAIN = ZendeskActionExecution.getSubdomainKey(), EMAIL = ZendeskActionExecution.getEmailKey(),
			TOKEN = ZendeskActionExecution.getTokenKey(), ARTICLES = ZendeskActionExecution.getArticlesKey(),
			TICKETS = ZendeskActionExecution.getTicketsKey();
	/**
	 * The same value is passed to putSecret when saving and to secret when probing.
	 */
	private static final String PURPOSE = ZendeskActionExecution.getTokenPurpose();

	@PUT
	@Path("/update-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateSetting(CollectionSettingItem item) throws GeneralSecurityException {
		ZendeskConfig zendesk = item.getZendesk();
		// The collection check runs before the body is validated, so an unknown id is answered as
		// not found even when the zendesk part is missing.
		if (ConnectorSettings.collection(item.getId()) == null) {
			return ConnectorSettings.notFound();
		}
		if (zendesk == null || ConnectorSettings.blank(zendesk.getSubdomain()) || ConnectorSettings.blank(zendesk.getEmail())) {
			return ConnectorSettings.invalid("Subdomain and email are required");
		}
		Properties settings = new Properties();
		ConnectorSettings.put(settings, SUBDOMAIN, zendesk.getSubdomain());
		ConnectorSettings.put(settings, EMAIL, zendesk.getEmail());
		// Only the token goes through putSecret; the other text values use plain put.
		ConnectorSettings.putSecret(settings, TOKEN, zendesk.getApiToken(), PURPOSE);
		// Properties hold strings only, so the switches are stored as "true" or "false".
		settings.setProperty(ARTICLES, String.valueOf(zendesk.isIndexArticles()));
		settings.setProperty(TICKETS, String.valueOf(zendesk.isIndexTickets()));
		return ConnectorSettings.save(item.getId(), settings);
	}

	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		// TOKEN is both requested and passed in the set, which is the only key the Zendesk reply
		// hands over this way.
		return ConnectorSettings.settings(colId, Set.of(TOKEN), SUBDOMAIN, EMAIL, TOKEN, ARTICLES, TICKETS);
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
		Properties settings = collection.getScannerSettings();
		String subdomain = settings.getProperty(SUBDOMAIN, "");
		// The subdomain becomes part of the probe's host name, so only letters, digits and hyphens
		// pass; an empty or other value counts as not configured.
		if (subdomain.isEmpty() || !subdomain.matches("[A-Za-z0-9-]+")) {
			return ConnectorSettings.invalid("Zendesk is not configured");
		}
		// Zendesk API token authentication is HTTP basic auth with the user name "email/token" and
		// the token as the password; users/me returns the signed-in user, so a successful call
		// shows that the credentials work.
		return ConnectorSettings.probe("https://" + subdomain + ".zendesk.com/api/v2/users/me.json", ConnectorSettings
				.basic(settings.getProperty(EMAIL, "") + "/token", ConnectorSettings.secret(collection, TOKEN, PURPOSE)));
	}
}
