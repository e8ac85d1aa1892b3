/*
 * Lets the admin UI see which e-commerce platform a collection uses, save or remove one platform's
 * credentials, and test them against the platform's API. Every method first checks that the
 * collection exists, then dispatches on the platform path segment to the matching credentials
 * class, and an unrecognised segment gets an invalid response. Saving parses and validates the
 * body before anything is written. Saving and removing both go through store(), while
 * testConnection reads the credentials back from ECommerceCredentialsStore.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.ecommerce.customer.ECommerceCredentialsStore;
import com.dalteria.index.ConfigFile;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

/** Admin UI credentials of the e-commerce platforms (WooCommerce, BigCommerce, Adobe Commerce) of a collection. */
@Path("/v1/collection/ecommerce")
public class ECommerceServices {

	/**
	 * The accepted platform segments; matching is exact, so "WooCommerce" falls to the default
	 * branch.
	 */
	static final String WOOCOMMERCE = "woocommerce", BIGCOMMERCE = "bigcommerce", ADOBECOMMERCE = "adobecommerce";
	/**
	 * Shared by every request; unknown JSON properties are ignored, so the UI can send fields that
	 * the credentials classes lack.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/** The platform the collection is connected to. */
	@GET
	@Path("/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getPlatform(@PathParam("colId") int colId) {
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		String platform = ECommerceCredentialsStore.getInstance().getConfiguredPlatform(colId);
		// org.json drops a key put with a null value, so JSONObject.NULL is needed for the reply
		// to carry "platform": null when nothing is configured.
		return ConnectorSettings.ok(new JSONObject().put("platform", platform == null ? JSONObject.NULL : platform)
				.put("success", true));
	}

	/**
	 * A malformed body makes readValue throw an IOException, which leaves this method instead of
	 * becoming an invalid response.
	 */
	@PUT
	@Path("/{platform}/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response saveCredentials(@PathParam("platform") String platform, @PathParam("colId") int colId, String body)
			throws IOException {
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		Properties properties;
		boolean valid;
		switch (platform) {
		case WOOCOMMERCE -> {
			WooCommerceCredentials c = MAPPER.readValue(body, WooCommerceCredentials.class);
			valid = c.isValid();
			properties = c.toProperties();
		}
		case BIGCOMMERCE -> {
			BigCommerceCredentials c = MAPPER.readValue(body, BigCommerceCredentials.class);
			valid = c.isValid();
			properties = c.toProperties();
		}
		case ADOBECOMMERCE -> {
			AdobeCommerceCredentials c = MAPPER.readValue(body, AdobeCommerceCredentials.class);
			valid = c.isValid();
			properties = c.toProperties();
		}
		default -> {
			return ConnectorSettings.invalid("Unknown platform " + platform);
		}
		}
		// The validity check comes after the switch, so incomplete credentials are parsed and
		// converted but nothing is stored.
		if (!valid) {
			return ConnectorSettings.invalid("The " + platform + " credentials are incomplete");
		}
		store(platform, colId, properties);
		return ConnectorSettings.ok(new CommonResponse(200, "Credentials saved", true));
	}

	@DELETE
	@Path("/{platform}/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response deleteCredentials(@PathParam("platform") String platform, @PathParam("colId") int colId) {
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		// Null properties tell store() to remove; an unknown platform is only detected there,
		// after the collection check.
		if (!store(platform, colId, null)) {
			return ConnectorSettings.invalid("Unknown platform " + platform);
		}
		return ConnectorSettings.ok(new CommonResponse(200, "Credentials removed", true));
	}

	@GET
	@Path("/{platform}/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response testConnection(@PathParam("platform") String platform, @PathParam("colId") int colId) {
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		ECommerceCredentialsStore store = ECommerceCredentialsStore.getInstance();
		// Each platform authenticates differently: WooCommerce with its basic-auth header on
		// Authorization, BigCommerce with an X-Auth-Token header, and Adobe Commerce with a bearer
		// token on Authorization. Missing credentials give a not-configured answer without any
		// request being sent.
		switch (platform) {
		case WOOCOMMERCE -> {
			WooCommerceCredentials c = store.getWooCommerceCredentials(colId);
			return c == null ? notConfigured(platform) : ConnectorSettings.probe(c.getSystemStatusUrl(), c.getBasicAuthHeader());
		}
		case BIGCOMMERCE -> {
			BigCommerceCredentials c = store.getBigCommerceCredentials(colId);
			return c == null ? notConfigured(platform)
					: ConnectorSettings.probe(c.getStoreInfoUrl(), "X-Auth-Token", c.getAccessToken());
		}
		case ADOBECOMMERCE -> {
			AdobeCommerceCredentials c = store.getAdobeCommerceCredentials(colId);
			return c == null ? notConfigured(platform)
					: ConnectorSettings.probe(c.getStoreConfigUrl(), "Bearer " + c.getAccessToken());
		}
		default -> {
			return ConnectorSettings.invalid("Unknown platform " + platform);
		}
		}
	}

	private static Response notConfigured(String platform) {
		// Reported as code 400 in the body, like any other invalid input.
		return ConnectorSettings.invalid(platform + " is not configured");
	}

	/** Stores (null: removes) the platform's credentials; false for an unknown platform. */
	private static boolean store(String platform, int colId, Properties properties) {
		ECommerceCredentialsStore store = ECommerceCredentialsStore.getInstance();
		// Each branch writes the configuration file before calling the store's invalidate method
		// for that platform, so anything the store reads afterwards sees the new file values.
		switch (platform) {
		case WOOCOMMERCE -> {
			ConfigFile.setCollectionWooCommerceCredentials(colId, properties);
			store.invalidateWooCommerceCredentials(colId);
		}
		case BIGCOMMERCE -> {
			ConfigFile.setCollectionBigCommerceCredentials(colId, properties);
			store.invalidateBigCommerceCredentials(colId);
		}
		case ADOBECOMMERCE -> {
			ConfigFile.setCollectionAdobeCommerceCredentials(colId, properties);
			store.invalidateAdobeCommerceCredentials(colId);
		}
		default -> {
			return false;
		}
		}
		return true;
	}
}
