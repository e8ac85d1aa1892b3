/*
 * Receives Shopify webhook deliveries for a collection at a public endpoint. A call is accepted
 * only when its HMAC header matches the raw body under the collection's stored webhook secret. The
 * topic comes from the X-Shopify-Topic header or, when that is absent, from the path with dashes
 * turned into slashes. Delete topics remove the document with the product's id, while other
 * products/ topics index the payload through ShopifyApiClient. The answer echoes the topic and
 * whether anything was processed.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Receives the Shopify product webhooks of a collection and indexes or deletes the product. */
@Path("/v1/webhook/shopify")
public class ShopifyWebhookService {

	private static final SBLogger logger = LogManager.getLogger(ShopifyWebhookService.class.getName());

	/**
	 * The body is received as raw bytes so that the HMAC is checked over exactly what was sent,
	 * before any parsing. The {topic: .+} pattern lets the path topic span slashes.
	 */
	@POST
	@Path("/{colId}/{topic: .+}")
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response receive(@PathParam("colId") int colId, @PathParam("topic") String pathTopic,
			@HeaderParam("X-Shopify-Topic") String headerTopic, @HeaderParam("X-Shopify-Hmac-Sha256") String hmac, byte[] body) {
		CollectionManager manager = CollectionManager.getInstance();
		// An unknown collection answers 404 before any credentials are read.
		if (!manager.isCollectionExist(colId)) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		ShopifyCredentials credentials = ShopifyCredentials.fromProperties(ConfigFile.getCollectionShopifyCredentials(colId));
		// Missing Shopify credentials and a mismatched HMAC both answer 401 with no body.
		if (credentials == null || !ConnectorSettings.validHmac(body, credentials.getWebhookSecret(), hmac)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		// For example, the path topic products-update becomes products/update when the header is
		// missing.
		String topic = headerTopic != null ? headerTopic : pathTopic.replace('-', '/');
		Collection collection = manager.getCollection(colId);
		try {
			JSONObject product = new JSONObject(new String(body, StandardCharsets.UTF_8));
			boolean done;
			// Tested before the products/ prefix, so products/delete deletes, and so does any
			// other topic ending in /delete.
			if (topic.endsWith("/delete")) {
				String id = ShopifyProductMapper.extractProductId(product);
				// False when the mapper finds no id or when deleteDocumentByUID answers false.
				done = id != null && collection.deleteDocumentByUID(id);
			} else if (topic.startsWith("products/")) {
				done = new ShopifyApiClient(credentials).indexProduct(collection, product);
			} else {
				// Other topics still answer 200, with processed false.
				done = false;
			}
			return Response.ok(new JSONObject().put("topic", topic).put("processed", done).toString()).build();
		} catch (Exception e) {
			// JSON parse and index failures are logged and answered with status 500.
			logger.error("Shopify webhook " + topic + " of collection " + colId + " failed: " + e.getMessage());
			return Response.serverError().build();
		}
	}
}
