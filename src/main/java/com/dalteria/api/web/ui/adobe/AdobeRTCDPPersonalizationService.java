/*
 * REST endpoints read, save, delete and test one collection's Adobe Real-Time CDP credentials,
 * which are kept per collection id in the AdobeRTCDPConfigStore singleton. A read never returns
 * the real client secret, only MASK in its place. A save turns that same MASK back into the stored
 * secret, so sending a GET result straight back as a PUT keeps the secret. Failures still come
 * back as HTTP 200, with the status and message carried in a CommonResponse.
 */
package com.dalteria.api.web.ui.adobe;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPClient;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPConfigStore;
import com.dalteria.ecommerce.customer.cdp.AdobeRTCDPCredentials;
import com.dalteria.index.CollectionManager;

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

/** Admin UI settings of a collection's Adobe Real-Time CDP personalization connection. */
@Path("/v1/adobe/rtcdp")
public class AdobeRTCDPPersonalizationService {

	/**
	 * Sent in place of a non-empty stored secret and read on save as "keep the stored secret", so
	 * a real secret equal to this text can never be set.
	 */
	static final String MASK = "********";

	@GET
	@Path("/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response getConfig(@PathParam("colId") int colId) {
		if (!CollectionManager.getInstance().isCollectionExist(colId)) {
			// Collections that do not exist get the 40010 response from notFound rather than an
			// empty configuration.
			return notFound();
		}
		AdobeRTCDPCredentials config = AdobeRTCDPConfigStore.getInstance().getConfig(colId);
		if (config == null) {
			// With nothing stored, an empty credentials object is returned, so the client gets a
			// body rather than null.
			config = new AdobeRTCDPCredentials();
		} else if (config.getClientSecret() != null && !config.getClientSecret().isEmpty()) {
			// The mask is set on the object rebuilt by fromDocument, not on the one getConfig
			// returned.
			config = AdobeRTCDPCredentials.fromDocument(config.toDocument(colId));
			config.setClientSecret(MASK);
		}
		return Response.ok(config).build();
	}

	/** Saves the settings; a masked client secret keeps the stored one. */
	@PUT
	@Path("/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response saveConfig(@PathParam("colId") int colId, AdobeRTCDPCredentials config) throws Exception {
		if (!CollectionManager.getInstance().isCollectionExist(colId)) {
			return notFound();
		}
		AdobeRTCDPConfigStore store = AdobeRTCDPConfigStore.getInstance();
		// If nothing is stored, the mask becomes a null secret, which the isConfigured check below
		// can then reject.
		if (MASK.equals(config.getClientSecret())) {
			AdobeRTCDPCredentials stored = store.getConfig(colId);
			config.setClientSecret(stored == null ? null : stored.getClientSecret());
		}
		// A disabled configuration may be saved incomplete; only an enabled one needs all three
		// values.
		if (config.isEnabled() && !config.isConfigured()) {
			return Response.ok(new CommonResponse(400, "Client id, client secret and IMS org id are required", false)).build();
		}
		store.saveConfig(colId, config);
		// Invalidation runs after the write, so the store drops what it holds for the collection
		// only once the new values are saved.
		store.invalidate(colId);
		return Response.ok(new CommonResponse(200, "Adobe Real-Time CDP settings saved", true)).build();
	}

	@DELETE
	@Path("/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response deleteConfig(@PathParam("colId") int colId) {
		// No check that the collection exists, and the answer always reports success.
		AdobeRTCDPConfigStore.getInstance().deleteConfig(colId);
		return Response.ok(new CommonResponse(200, "Adobe Real-Time CDP settings removed", true)).build();
	}

	/** Gets an IMS access token with the stored credentials. */
	@GET
	@Path("/test/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response testConnection(@PathParam("colId") int colId) {
		AdobeRTCDPCredentials config = AdobeRTCDPConfigStore.getInstance().getConfig(colId);
		if (config == null || !config.isConfigured()) {
			return Response.ok(new CommonResponse(400, "Adobe Real-Time CDP is not configured", false)).build();
		}
		String token = AdobeRTCDPClient.getInstance().getAccessToken(config);
		// A null token is the only sign of refused credentials and gives code 401.
		return Response.ok(token == null ? new CommonResponse(401, "Adobe IMS refused the credentials", false)
				: new CommonResponse(200, "Connection successful", true)).build();
	}

	private static Response notFound() {
		return Response.ok(new CommonResponse(40010, "Collection not found", false)).build();
	}
}
