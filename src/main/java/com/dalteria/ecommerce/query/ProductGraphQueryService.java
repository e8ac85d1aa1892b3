/*
 * Answers product-graph queries by delegating to the entity, context and relationship indexers
 * held by the shared config. Products are resolved first as entity ids, then as shop product ids.
 * Relationship lookups return edges whose target ids are then loaded one by one as entities. The
 * similar-products lookup falls back to embedding nearness when no SIMILAR_TO edge leads to a
 * loaded product.
 */
package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.index.ProductContextIndexer;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.index.ProductRelationshipIndexer;
import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.ecommerce.model.ProductRelationshipType;

/**
 * Queries the product knowledge graph: products and their contexts, product search, comparisons, and the products
 * related to one (similar, compatible, upgrades), over the indexers of {@link ProductKGConfig}.
 */
public class ProductGraphQueryService {

    private static final ProductGraphQueryService instance = new ProductGraphQueryService();

    /** Two products side by side with their contexts (null when a product has none). */
    public record ProductComparison(ProductEntity product1, ProductEntity product2, ProductContext context1,
            ProductContext context2) {
    }

    public static ProductGraphQueryService getInstance() {
        return instance;
    }

    /**
     * The indexers are fetched from the config on each use; the service keeps no indexer fields.
     */
    private static ProductEntityIndexer entities() {
        return ProductKGConfig.getInstance().getEntityIndexer();
    }

    private static ProductContextIndexer contexts() {
        return ProductKGConfig.getInstance().getContextIndexer();
    }

    private static ProductRelationshipIndexer relationships() {
        return ProductKGConfig.getInstance().getRelationshipIndexer();
    }

    /** The product of an entity id, else of the shop's product id in the collection. */
    public Optional<ProductEntity> getProduct(String productId, String collection) {
        // The id is tried first as an entity id. Only on a miss is it treated as a shop product id
        // in the collection, which findByProductId tries as a generated entity id and then as a
        // SKU.
        Optional<ProductEntity> entity = entities().getEntity(productId);
        return entity.isPresent() ? entity : entities().findByProductId(productId, collection);
    }

    public Optional<ProductContext> getProductContext(String productId, String collection) {
        return contexts().getContext(productId, collection);
    }

    public List<ProductEntity> searchProducts(String text, String collection, int limit) {
        return entities().searchEntities(text, collection, limit);
    }

    /** Null when either product is unknown. */
    public ProductComparison compareProducts(String productId1, String productId2, String collection) {
        Optional<ProductEntity> p1 = getProduct(productId1, collection);
        Optional<ProductEntity> p2 = getProduct(productId2, collection);
        // If either product is missing, the result is null rather than a partial comparison.
        if (p1.isEmpty() || p2.isEmpty()) {
            return null;
        }
        // Contexts are looked up by each product's entity id rather than by the id passed in; a
        // missing context becomes null.
        return new ProductComparison(p1.get(), p2.get(),
                getProductContext(p1.get().entityId(), collection).orElse(null),
                getProductContext(p2.get().entityId(), collection).orElse(null));
    }

    public List<ProductRelationship> getProductRelationships(String productId, String collection, int limit) {
        // A null type returns relationships of every type.
        return relationships().getRelationships(productId, collection, null, limit);
    }

    public List<ProductEntity> getCompatibleProducts(String productId, String collection, int limit) {
        return related(productId, collection, ProductRelationshipType.COMPATIBLE_WITH, limit);
    }

    public List<ProductEntity> getUpgradeOptions(String productId, String collection, int limit) {
        return related(productId, collection, ProductRelationshipType.UPGRADE_TO, limit);
    }

    /** Products linked as similar, else the nearest products by embedding. */
    public List<ProductEntity> getSimilarProducts(String productId, String collection, int limit) {
        // The embedding fallback runs only when no SIMILAR_TO edge yields a loaded entity, not
        // when there are merely fewer than limit of them.
        List<ProductEntity> similar = related(productId, collection, ProductRelationshipType.SIMILAR_TO, limit);
        if (similar.isEmpty()) {
            Optional<ProductEntity> product = getProduct(productId, collection);
            if (product.isPresent() && product.get().embedding() != null) {
                // One extra neighbour is requested because the product itself may be among them
                // and is skipped below; the minimum score of 0.0 sets no real threshold.
                for (ProductEntity candidate : entities().findSimilarEntities(product.get().embedding(),
                        ProductEntityType.PRODUCT, collection, 0.0, limit + 1)) {
                    // The size check keeps at most limit products even if every neighbour differs
                    // from the product.
                    if (!candidate.entityId().equals(product.get().entityId()) && similar.size() < limit) {
                        similar.add(candidate);
                    }
                }
            }
        }
        return similar;
    }

    private List<ProductEntity> related(String productId, String collection, ProductRelationshipType type, int limit) {
        List<ProductEntity> products = new ArrayList<>();
        // The relationship lookup has already trimmed to the limit strongest edges. Each target
        // costs one get request, and targets not found as entities are dropped, so fewer than
        // limit products can come back, in strength order.
        for (ProductRelationship relationship : relationships().getRelationships(productId, collection, type, limit)) {
            entities().getEntity(relationship.targetId()).ifPresent(products::add);
        }
        return products;
    }

    /** Number of graph entities of each type in the collection, keyed by type name, with their total. */
    public Map<String, Object> getStatistics(String collection) {
        Map<String, Object> stats = new LinkedHashMap<>();
        long total = 0;
        // Each type is counted with a separate request. A failed count yields 0 for that type and
        // adds nothing to the total.
        for (ProductEntityType type : ProductEntityType.values()) {
            long count = entities().countEntitiesByType(type, collection);
            stats.put(type.getValue(), count);
            total += count;
        }
        // The total is inserted after the per-type keys, so it comes last in the map's iteration
        // order.
        stats.put("total", total);
        return stats;
    }
}
