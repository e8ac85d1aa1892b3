package com.dalteria.ecommerce.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.aggregations.StringTermsBucket;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;

import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Reads and writes the entities of the product knowledge graph (products, brands, categories...) in their index:
 * lookups by id, product id, type, brand and text, vector similarity, facets and bulk indexing.
 */
public class ProductEntityIndexer {

	private static final SBLogger logger = LogManager.getLogger(ProductEntityIndexer.class.getName());

	/** The fields of the entity documents, as {@link ProductEntity#toDocument()} writes them (dotted paths). */
	static final class Fields {
		static final String TYPE, COL, BRAND, CATEGORY, SKU, EMBEDDING, NAME, ALIASES, DESCRIPTION;

		static {
			// An entity whose every field holds its own value: each field's name is the path holding that value
			float[] vector = new float[1];
			List<String> aliases = List.of("\u0000a");
			Map<String, Object> doc = ProductEntity.builder().entityType(ProductEntityType.PRODUCT).name("\u0000n")
					.aliases(aliases).description("\u0000d").embedding(vector)
					.productData(new ProductEntity.ProductData("\u0000s", null, null, null, null, null, null, null, null,
							null))
					.enrichment(new ProductEntity.EnrichmentData(List.of(), List.of(), List.of(), List.of(), "\u0000t",
							null, null, "\u0000b", null, null, null))
					.col("\u0000c").build().toDocument();
			TYPE = field(doc, ProductEntityType.PRODUCT.getValue());
			COL = field(doc, "\u0000c");
			BRAND = field(doc, "\u0000b");
			CATEGORY = field(doc, "\u0000t");
			SKU = field(doc, "\u0000s");
			EMBEDDING = field(doc, vector);
			NAME = field(doc, "\u0000n");
			ALIASES = field(doc, aliases);
			DESCRIPTION = field(doc, "\u0000d");
		}

		/** The dotted path of the field of the document that holds the value; null when none does. */
		@SuppressWarnings("unchecked")
		static String field(Map<String, Object> doc, Object value) {
			for (Map.Entry<String, Object> entry : doc.entrySet()) {
				if (entry.getValue() == value || value.equals(entry.getValue())) {
					return entry.getKey();
				}
				if (entry.getValue() instanceof Map<?, ?> inner) {
					String field = field((Map<String, Object>) inner, value);
					if (field != null) {
						return entry.getKey() + "." + field;
					}
				}
			}
			return null;
		}
	}

	/** Flags shared by the results of the indexer; null while none are set. */
	private static String[] flags;

	private final OpenSearchClient client;
	private final String index;

	public ProductEntityIndexer(OpenSearchClient client) {
		this(client, ProductKGIndexManager.PRODUCT_ENTITIES_INDEX);
	}

	ProductEntityIndexer(OpenSearchClient client, String index) {
		this.client = client;
		this.index = index;
	}

	public static String[] getFlags() {
		return flags;
	}

	private static Query term(String field, String value) {
		return Query.of(q -> q.term(t -> t.field(field).value(FieldValue.of(value))));
	}

	/** Entities of the type in the collection, optionally matching more queries. */
	private static Query filtered(ProductEntityType type, String col, Query... more) {
		return Query.of(q -> q.bool(b -> {
			if (type != null) {
				b.filter(term(Fields.TYPE, type.getValue()));
			}
			if (col != null) {
				b.filter(term(Fields.COL, col));
			}
			for (Query query : more) {
				b.must(query);
			}
			return b;
		}));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Optional<ProductEntity> getEntity(String entityId) {
		if (entityId == null) {
			return Optional.empty();
		}
		try {
			GetResponse<Map> response = client.get(g -> g.index(index).id(entityId), Map.class);
			return response.found() && response.source() != null
					? Optional.of(ProductEntity.fromDocument(response.source())) : Optional.empty();
		} catch (IOException | RuntimeException e) {
			logger.debug("No product entity " + entityId + ": " + e.getMessage());
			return Optional.empty();
		}
	}

	/** The product of the shop's product id in the collection (by its entity id, else by its SKU). */
	public Optional<ProductEntity> findByProductId(String productId, String col) {
		if (productId == null) {
			return Optional.empty();
		}
		Optional<ProductEntity> product = getEntity(ProductEntity.generateProductEntityId(productId, col));
		if (product.isPresent()) {
			return product;
		}
		List<ProductEntity> found = search(filtered(ProductEntityType.PRODUCT, col, term(Fields.SKU, productId)), 1);
		return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
	}

	public List<ProductEntity> getEntitiesByType(ProductEntityType type, String col, int limit) {
		return search(filtered(type, col), limit);
	}

	public long countEntitiesByType(ProductEntityType type, String col) {
		try {
			return client.count(c -> c.index(index).query(filtered(type, col))).count();
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot count the product entities: " + e.getMessage());
			return 0;
		}
	}

	/** Products whose name, aliases or description match the text. */
	public List<ProductEntity> searchEntities(String text, String col, int limit) {
		Query match = Query.of(q -> q.multiMatch(m -> m.query(text).fields(Fields.NAME + "^3",
				Fields.ALIASES + "^2", Fields.DESCRIPTION)));
		return search(filtered(ProductEntityType.PRODUCT, col, match), limit);
	}

	public List<ProductEntity> getProductsByBrand(String brand, String col, int limit) {
		Query match = Query.of(q -> q.match(m -> m.field(Fields.BRAND).query(FieldValue.of(brand))));
		return search(filtered(ProductEntityType.PRODUCT, col, match), limit);
	}

	/** Entities of the type whose embedding is nearest the vector, with at least the score. */
	@SuppressWarnings("rawtypes")
	public List<ProductEntity> findSimilarEntities(float[] embedding, ProductEntityType type, String col,
			double minScore, int limit) {
		List<ProductEntity> entities = new ArrayList<>();
		try {
			SearchResponse<Map> response = client.search(s -> s.index(index).size(limit)
					.query(q -> q.knn(k -> k.field(Fields.EMBEDDING).vector(embedding).k(limit).filter(filtered(type, col)))),
					Map.class);
			for (Hit<Map> hit : response.hits().hits()) {
				if (hit.source() != null && hit.score() != null && hit.score() >= minScore) {
					entities.add(fromSource(hit.source()));
				}
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Similarity search of product entities failed: " + e.getMessage());
		}
		return entities;
	}

	public List<String> getUniqueCategories(String col) {
		return uniqueValues(Fields.CATEGORY, col);
	}

	public List<String> getUniqueBrands(String col) {
		return uniqueValues(Fields.BRAND, col);
	}

	/** Indexes the entities in one bulk request; returns how many were indexed. */
	public int bulkIndexEntities(List<ProductEntity> entities) {
		if (entities == null || entities.isEmpty()) {
			return 0;
		}
		BulkRequest.Builder bulk = new BulkRequest.Builder();
		for (ProductEntity entity : entities) {
			Map<String, Object> doc = entity.toDocument();
			bulk.operations(op -> op.index(i -> i.index(index).id(entity.entityId()).document(doc)));
		}
		try {
			BulkResponse response = client.bulk(bulk.build());
			int failed = (int) response.items().stream().filter(item -> item.error() != null).count();
			if (failed > 0) {
				logger.warn(failed + " product entities could not be indexed");
			}
			return entities.size() - failed;
		} catch (IOException | RuntimeException e) {
			logger.error("Bulk indexing of product entities failed: " + e.getMessage());
			return 0;
		}
	}

	private List<String> uniqueValues(String field, String col) {
		List<String> values = new ArrayList<>();
		try {
			SearchResponse<Void> response = client.search(s -> s.index(index).size(0)
					.query(filtered(ProductEntityType.PRODUCT, col))
					.aggregations("values", a -> a.terms(t -> t.field(field).size(1000))), Void.class);
			for (StringTermsBucket bucket : response.aggregations().get("values").sterms().buckets().array()) {
				values.add(bucket.key());
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot read the values of " + field + ": " + e.getMessage());
		}
		return values;
	}

	@SuppressWarnings("rawtypes")
	private List<ProductEntity> search(Query query, int limit) {
		List<ProductEntity> entities = new ArrayList<>();
		try {
			SearchResponse<Map> response = client.search(s -> s.index(index).query(query).size(Math.max(1, limit)),
					Map.class);
			for (Hit<Map> hit : response.hits().hits()) {
				if (hit.source() != null) {
					entities.add(fromSource(hit.source()));
				}
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Search of product entities failed: " + e.getMessage());
		}
		return entities;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ProductEntity fromSource(Map source) {
		return ProductEntity.fromDocument(source);
	}

    /**
     * Result wrapper for browse operations containing products and metadata.
     */
    public record BrowseResult(
        List<ProductEntity> products,
        long total,
        int offset,
        int limit
    ) {
        public boolean hasMore() {
            String[] flags = ProductEntityIndexer.getFlags();
            long end = offset + products.size();
            int cmp = end < total ? -1 : end == total ? 0 : 1;
            if (flags != null) {
                cmp = cmp < 0 ? 1 : 0;
            }
            return (cmp & 1) != 0;
        }
    }

    /**
     * Facet count for browse filter options.
     */
    public record FacetCount(
        String value,
        long count
    ) {}

    /**
     * Record for paginated bulk index results.
     */
    public record PaginatedResult(
        List<String> items,
        int offset,
        int limit,
        int count,
        long totalHits,
        boolean hasMore
    ) {}
}
