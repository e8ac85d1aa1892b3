/*
 * Writes product contexts to one fixed index and reads them back by document id. Ids come from
 * ProductContext.generateContextId, so getContext finds a stored context only when given the same
 * product id and collection that id was built from. Failures are logged and turned into zero
 * counts or empty results, never thrown.
 */
package com.dalteria.ecommerce.index;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.GetResponse;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Reads and writes the product contexts (what was extracted from descriptions and reviews) in their index.
 */
public class ProductContextIndexer {

	private static final SBLogger logger = LogManager.getLogger(ProductContextIndexer.class.getName());

	private final OpenSearchClient client;
	private final String index;

	public ProductContextIndexer(OpenSearchClient client) {
		this.client = client;
		this.index = ProductKGIndexManager.PRODUCT_CONTEXT_INDEX;
	}

	/** Indexes the contexts in one bulk request; returns how many were indexed. */
	public int bulkIndexContexts(List<ProductContext> contexts) {
		// Null or empty input returns 0 without sending any request.
		if (contexts == null || contexts.isEmpty()) {
			return 0;
		}
		BulkRequest.Builder bulk = new BulkRequest.Builder();
		for (ProductContext context : contexts) {
			Map<String, Object> doc = context.toDocument();
			// The document id is the context id, so indexing the same context again replaces its
			// earlier document.
			bulk.operations(op -> op.index(i -> i.index(index).id(context.contextId()).document(doc)));
		}
		try {
			BulkResponse response = client.bulk(bulk.build());
			// Per-item errors do not throw; they are counted, so 10 contexts with 2 item errors
			// return 8.
			int failed = (int) response.items().stream().filter(item -> item.error() != null).count();
			if (failed > 0) {
				logger.warn(failed + " product contexts could not be indexed");
			}
			return contexts.size() - failed;
		} catch (IOException | RuntimeException e) {
			logger.error("Bulk indexing of product contexts failed: " + e.getMessage());
			return 0;
		}
	}

	/** The context of the product in the collection. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Optional<ProductContext> getContext(String productId, String col) {
		if (productId == null) {
			return Optional.empty();
		}
		try {
			// The id must be rebuilt exactly as at indexing; the enricher builds it from the
			// product entity id.
			GetResponse<Map> response = client.get(g -> g.index(index).id(ProductContext.generateContextId(productId, col)),
					Map.class);
			return response.found() && response.source() != null
					? Optional.of(ProductContext.fromDocument(response.source())) : Optional.empty();
		} catch (IOException | RuntimeException e) {
			// Logged at debug level, since a product without a context is an ordinary case.
			logger.debug("No product context of " + productId + ": " + e.getMessage());
			return Optional.empty();
		}
	}
}
