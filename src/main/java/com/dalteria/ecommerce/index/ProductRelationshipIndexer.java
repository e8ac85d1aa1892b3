/*
 * Writes the product graph's relationship documents to their index in bulk, and reads back the
 * relationships leaving one product. getRelationships pages through a full-text search for the
 * product id, keeps only edges whose source is that product, then sorts them by metadata strength
 * and trims the list to the limit. Client failures are logged, not thrown: bulk indexing reports
 * zero, and a failed search returns the edges gathered before the failure, still sorted and
 * trimmed.
 */
package com.dalteria.ecommerce.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;

import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.ecommerce.model.ProductRelationshipType;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Reads and writes the edges of the product knowledge graph in their index: bulk indexing and the edges going out
 * of a product, strongest first.
 */
public class ProductRelationshipIndexer {

	private static final SBLogger logger = LogManager.getLogger(ProductRelationshipIndexer.class.getName());

	private final OpenSearchClient client;
	private final String index;

	public ProductRelationshipIndexer(OpenSearchClient client) {
		this.client = client;
		// The index name is fixed, so every instance reads and writes the same relationships
		// index.
		this.index = ProductKGIndexManager.PRODUCT_RELATIONSHIPS_INDEX;
	}

	/** Indexes the relationships in one bulk request; returns how many were indexed. */
	public int bulkIndexRelationships(List<ProductRelationship> relationships) {
		// Null or empty input sends no request and reports zero.
		if (relationships == null || relationships.isEmpty()) {
			return 0;
		}
		BulkRequest.Builder bulk = new BulkRequest.Builder();
		for (ProductRelationship relationship : relationships) {
			Map<String, Object> doc = relationship.toDocument();
			// Each relationship is indexed under its relationship id, so indexing one whose id
			// already exists replaces that document instead of adding a second one.
			bulk.operations(op -> op.index(i -> i.index(index).id(relationship.relationshipId()).document(doc)));
		}
		try {
			BulkResponse response = client.bulk(bulk.build());
			// Only items that carry an error count as failed; for example, 10 relationships with 2
			// failing items return 8.
			int failed = (int) response.items().stream().filter(item -> item.error() != null).count();
			if (failed > 0) {
				logger.warn(failed + " product relationships could not be indexed");
			}
			return relationships.size() - failed;
		} catch (IOException | RuntimeException e) {
			logger.error("Bulk indexing of product relationships failed: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * The relationships from the product (of the type, any when null) in the collection, strongest first. Documents
	 * holding the product id are searched and kept when the product is their source.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<ProductRelationship> getRelationships(String productId, String col, ProductRelationshipType type,
			int limit) {
		List<ProductRelationship> relationships = new ArrayList<>();
		if (productId == null) {
			return relationships;
		}
		// The id is wrapped in double quotes as a query-string phrase. Backslashes are escaped
		// before quotes so that the escapes added for quotes are not doubled; for example, a"b
		// becomes "a\"b".
		String phrase = '"' + productId.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		// Pages are five times the limit and at least 50, because the filter below can drop many
		// hits; a limit of 4 gives pages of 50, and a limit of 20 gives 100.
		final int pageSize = Math.max(50, limit * 5);
		try {
			// Pages are read until one comes back short, so every matching document is fetched
			// whatever the limit. When the match count is an exact multiple of pageSize, one
			// extra, empty request is made.
			for (int from = 0;; from += pageSize) {
				// The loop variable changes on each pass, so the search lambda captures this
				// effectively final copy.
				final int offset = from;
				SearchResponse<Map> response = client.search(s -> s.index(index).from(offset).size(pageSize)
						.query(q -> q.queryString(qs -> qs.query(phrase))), Map.class);
				List<Hit<Map>> hits = response.hits().hits();
				for (Hit<Map> hit : hits) {
					if (hit.source() == null) {
						continue;
					}
					ProductRelationship relationship = ProductRelationship.fromDocument(hit.source());
					// The query string can match the id in any field, including the target. Only
					// edges whose source equals the id are kept, and only those of the collection
					// and of the type when these are given.
					if (productId.equals(relationship.sourceId()) && (col == null || col.equals(relationship.col()))
							&& (type == null || type == relationship.relationshipType())) {
						relationships.add(relationship);
					}
				}
				if (hits.size() < pageSize) {
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Search of product relationships failed: " + e.getMessage());
		}
		// Edges are sorted by strength, highest first; missing metadata counts as strength 0.
		relationships.sort(Comparator.comparingDouble(
				(ProductRelationship r) -> r.metadata() == null ? 0 : r.metadata().strength()).reversed());
		// The first limit entries are copied into a new list rather than returned as a subList
		// view.
		return relationships.size() > limit ? new ArrayList<>(relationships.subList(0, limit)) : relationships;
	}
}
