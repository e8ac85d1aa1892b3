/*
 * Authenticates each incoming product webhook against the secret in the collection's credentials,
 * then parses the JSON body and either deletes the product's document or indexes the product and
 * flushes the collection's index. Any authentication failure, from a missing collection to a wrong
 * signature, gets a bare 401, and any failure after that is logged and answered with a bare 500. A
 * handled request answers 200 with the event name and whether a document was actually deleted or
 * indexed.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.ecommerce.customer.ECommerceCredentialsStore;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Receives the product webhooks of WooCommerce (signed: X-WC-Webhook-Signature) and BigCommerce (the webhook secret
 * sent back in the header that {@link BigCommerceApiClient#registerWebhook} gives) and indexes or deletes the product.
 */
@Path("/v1/webhook/ecommerce")
public class ECommerceWebhookService {

	private static final SBLogger logger = LogManager.getLogger(ECommerceWebhookService.class.getName());

	/**
	 * The body arrives as raw bytes so the HMAC is computed over exactly what was sent, before it
	 * is decoded as UTF-8 JSON.
	 */
	@POST
	@Path("/woocommerce/{colId}")
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response wooCommerce(@PathParam("colId") int colId, @HeaderParam("X-WC-Webhook-Topic") String topic,
			@HeaderParam("X-WC-Webhook-Signature") String signature, byte[] body) {
		Collection collection = collection(colId);
		WooCommerceCredentials credentials = collection == null ? null
				: ECommerceCredentialsStore.getInstance().getWooCommerceCredentials(colId);
		if (credentials == null || !ConnectorSettings.validHmac(body, credentials.getWebhookSecret(), signature)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		try {
			JSONObject product = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String id = WooCommerceProductMapper.extractProductId(product);
			boolean done = false;
			// A topic ending in ".deleted", such as "product.deleted", removes the document whose
			// UID is the product id. Any other topic indexes the payload itself when shouldIndex
			// accepts it; otherwise nothing happens and processed is false.
			if (id != null && topic != null && topic.endsWith(".deleted")) {
				done = collection.deleteDocumentByUID(id);
			} else if (id != null && WooCommerceProductMapper.shouldIndex(product)) {
				new WooCommerceApiClient(credentials).indexProduct(collection, WooCommerceProductMapper.mapToProductItem(product));
				SearchClientFactory.getClient().flushIndex(collection.getFileName());
				done = true;
			}
			return processed(topic, done);
		} catch (Exception e) {
			return failed("WooCommerce", colId, e);
		}
	}

	@POST
	@Path("/bigcommerce/{colId}")
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response bigCommerce(@PathParam("colId") int colId, @Context HttpHeaders headers, byte[] body) {
		// The header name comes from BigCommerceApiClient, the same place the webhook registration
		// takes it from.
		String secret = headers.getHeaderString(BigCommerceApiClient.getWebhookHeader());
		Collection collection = collection(colId);
		BigCommerceCredentials credentials = collection == null ? null
				: ECommerceCredentialsStore.getInstance().getBigCommerceCredentials(colId);
		if (credentials == null || !ConnectorSettings.sameSecret(credentials.getWebhookSecret(), secret)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		try {
			JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String scope = BigCommerceProductMapper.extractWebhookScope(payload);
			String id = BigCommerceProductMapper.extractProductId(payload);
			boolean done = false;
			// A scope ending in "/deleted" removes the document. Any other "store/product/" scope
			// fetches the product from the API by id, so the payload only needs to carry the id. A
			// non-numeric id throws at parseInt and ends in the 500 path.
			if (id != null && scope != null && scope.endsWith("/deleted")) {
				done = collection.deleteDocumentByUID(id);
			} else if (id != null && scope != null && scope.startsWith("store/product/")) {
				BigCommerceApiClient client = new BigCommerceApiClient(credentials);
				JSONObject product = client.getProduct(Integer.parseInt(id));
				// A product the API does not return, or one that shouldIndex rejects, is left
				// alone and reported as not processed.
				if (product != null && BigCommerceProductMapper.shouldIndex(product)) {
					client.indexProduct(collection, BigCommerceProductMapper.mapToProductItem(product));
					SearchClientFactory.getClient().flushIndex(collection.getFileName());
					done = true;
				}
			}
			return processed(scope, done);
		} catch (Exception e) {
			return failed("BigCommerce", colId, e);
		}
	}

	private static Collection collection(int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		return manager.isCollectionExist(colId) ? manager.getCollection(colId) : null;
	}

	private static Response processed(String event, boolean done) {
		// A null event is sent as "" so the key is always present in the reply.
		return Response.ok(new JSONObject().put("event", event == null ? "" : event).put("processed", done).toString()).build();
	}

	private static Response failed(String platform, int colId, Exception e) {
		// Only the exception message is logged, without the stack trace, and the reply has no
		// body.
		logger.error(platform + " webhook of collection " + colId + " failed: " + e.getMessage());
		return Response.serverError().build();
	}
}
