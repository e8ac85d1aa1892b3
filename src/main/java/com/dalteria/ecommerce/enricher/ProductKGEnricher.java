/*
 * enrichProduct joins name and description into one text, asks the LLM for facts about it through
 * extract, embeds it through a per-instance cache, builds the product entity, then one entity and
 * edge per brand, category and extracted term through link, optionally the similar and alternative
 * edges, and the product context. Every product-to-product edge goes through relate, which fetches
 * up to 20 nearest products from the entity index and keeps those passing a rule. ProductKGConfig
 * is checked on each call: without it there are no facts and relate returns nothing. The embedding
 * cache is the only mutable state, guarded by synchronizing on it.
 */
package com.dalteria.ecommerce.enricher;

import static com.dalteria.ecommerce.enricher.EnrichmentRules.cosine;
import static com.dalteria.ecommerce.enricher.EnrichmentRules.isAlternativePrice;
import static com.dalteria.ecommerce.enricher.EnrichmentRules.isUpgrade;
import static com.dalteria.ecommerce.enricher.EnrichmentRules.list;
import static com.dalteria.ecommerce.enricher.EnrichmentRules.parseFacts;
import static com.dalteria.ecommerce.enricher.EnrichmentRules.shares;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.json.JSONObject;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.ecommerce.model.ProductRelationshipType;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

/**
 * Turns a shop product into product knowledge graph data: the product entity with its embedding and what the LLM
 * extracts from its text by the collection's product attribute extraction prompt (features, use cases, personas,
 * technologies, pros and cons), its brand and category entities and edges, its context; and computes the edges
 * between products (similar, alternative, compatible, bundle, upgrade) from their nearest neighbours by embedding.
 */
public class ProductKGEnricher {

    public static final int MAX_EMBEDDING_CACHE_SIZE = 10_000;
    private static final SBLogger logger = LogManager.getLogger(ProductKGEnricher.class.getName());
    /**
     * Candidates fetched per relate call; a limit above 20 can never be reached, and fewer edges
     * result when the rule rejects neighbours.
     */
    private static final int NEIGHBOURS = 20;

    /** Cache state shared with the embedding cache; set once the enricher class is ready. */
    private static final String flag = ProductKGEnricher.class.getSimpleName();

    private final boolean computeProductRelationships;
    /**
     * Keyed by the exact text embedded (name plus description), so enriching an unchanged product
     * again skips the model; each enricher has its own cache.
     */
    private final LruEmbeddingCache embeddings = new LruEmbeddingCache(256, 0.75f, true);

    /** The result of enriching one product. */
    public record EnrichmentResult(ProductEntity productEntity, List<ProductEntity> extractedEntities,
            List<ProductRelationship> relationships, ProductContext context) {
    }

    /**
     * @param computeProductRelationships also compute the edges to the products already indexed when enriching one
     */
    public ProductKGEnricher(boolean computeProductRelationships) {
        this.computeProductRelationships = computeProductRelationships;
    }

    static String getFlag() {
        return flag;
    }

    public EnrichmentResult enrichProduct(String productId, String sku, String name, String description, String brand,
            Double price, Double salePrice, String currency, String category, String imageUrl, String productUrl,
            Double rating, Integer reviewCount, String availability, Map<String, Object> customFields, String col,
            String colname) {
        // One timestamp serves every created and updated value of this result so they all match.
        Instant now = Instant.now();
        // The same text goes to the LLM, the embedding and the context's stored content, so the
        // cache key and the context match what was embedded.
        String text = name + (description == null ? "" : "\n" + description);
        JSONObject facts = extract(text, col);
        // The shop category wins; the LLM's "productType" is used only when category is null or
        // blank, and is then trimmed, so category "" and " Headphones " give "Headphones".
        String productType = firstNonBlank(category, facts.optString("productType", null));
        // Confidence is null when the LLM gave none; the brand is the shop's value, not one from
        // the facts.
        ProductEntity.EnrichmentData enrichment = new ProductEntity.EnrichmentData(list(facts, "features"),
                list(facts, "useCases"), list(facts, "personas"), list(facts, "technologies"), productType,
                emptyToNull(facts.optString("gender", null)), list(facts, "colors"), brand, null,
                facts.has("confidence") ? facts.optDouble("confidence") : null, now);
        // The embedding is null when embedding failed, which later turns off the
        // product-to-product edges; a null customFields becomes an empty map.
        ProductEntity product = ProductEntity.builder()
                .entityId(ProductEntity.generateProductEntityId(productId, col)).entityType(ProductEntityType.PRODUCT)
                .name(name).normalizedName(ProductEntity.normalizeName(name)).description(description)
                .embedding(embed(text))
                .productData(new ProductEntity.ProductData(sku, price, salePrice, currency, availability, rating,
                        reviewCount, imageUrl, productUrl, customFields == null ? Map.of() : customFields))
                .enrichment(enrichment).col(col).colname(colname).createdAt(now).updatedAt(now).build();

        List<ProductEntity> entities = new ArrayList<>();
        List<ProductRelationship> relationships = new ArrayList<>();
        // link skips null or blank names, so a missing brand or product type adds neither entity
        // nor edge.
        link(product, brand, ProductEntityType.BRAND, ProductRelationshipType.HAS_BRAND, entities, relationships, now);
        link(product, productType, ProductEntityType.CATEGORY, ProductRelationshipType.IN_CATEGORY, entities,
                relationships, now);
        // list() already dropped exact repeats, so each distinct term yields one entity and edge,
        // though case variants such as "USB" and "usb" both remain.
        for (String feature : enrichment.extractedFeatures()) {
            link(product, feature, ProductEntityType.FEATURE, ProductRelationshipType.HAS_FEATURE, entities,
                    relationships, now);
        }
        for (String useCase : enrichment.extractedUseCases()) {
            link(product, useCase, ProductEntityType.USE_CASE, ProductRelationshipType.FOR_USE_CASE, entities,
                    relationships, now);
        }
        for (String persona : enrichment.extractedPersonas()) {
            link(product, persona, ProductEntityType.PERSONA, ProductRelationshipType.FOR_PERSONA, entities,
                    relationships, now);
        }
        for (String technology : enrichment.extractedTechnologies()) {
            link(product, technology, ProductEntityType.TECHNOLOGY, ProductRelationshipType.USES_TECHNOLOGY, entities,
                    relationships, now);
        }
        // Only similar and alternative edges, five each at most, are made here; compatible, bundle
        // and upgrade edges need their public methods to be called.
        if (computeProductRelationships && product.embedding() != null) {
            relationships.addAll(computeSimilarityRelationships(product, col, 5));
            relationships.addAll(computeAlternativeRelationships(product, col, 5));
        }

        // The context id is built from the product entity id, not the shop product id, so lookups
        // must use the entity id.
        ProductContext context = ProductContext.builder()
                .contextId(ProductContext.generateContextId(product.entityId(), col)).productId(product.entityId())
                .productName(name)
                .contentSources(new ProductContext.ContentSources(new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>(), text, product.embedding()))
                .extractedInfo(new ProductContext.ExtractedInfo(list(facts, "pros"), list(facts, "cons"),
                        list(facts, "bestFor"), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                        enrichment.extractedFeatures(), null, String.join(", ", enrichment.extractedPersonas()),
                        enrichment.gender(), enrichment.extractedColors()))
                .reviewSummary(reviewCount == null ? ProductContext.ReviewSummary.empty()
                        : new ProductContext.ReviewSummary(reviewCount, rating == null ? 0 : rating, Map.of(), null,
                                List.of(), List.of(), Map.of()))
                .col(col).createdAt(now).updatedAt(now).build();
        return new EnrichmentResult(product, entities, relationships, context);
    }

    /** Products nearest by embedding with at least the configured similarity. */
    public List<ProductRelationship> computeSimilarityRelationships(ProductEntity product, String col, int limit) {
        // The 0.75 fallback never takes effect, because relate returns no edges when the config is
        // unavailable; the configured threshold is what applies.
        double threshold = ProductKGConfig.isAvailable() ? ProductKGConfig.getInstance().getSimilarityThreshold() : 0.75;
        return relate(product, col, limit, ProductRelationshipType.SIMILAR_TO,
                (p, other) -> cosine(p.embedding(), other.embedding()) >= threshold);
    }

    /** Near products of the same type within the configured price tolerance. */
    public List<ProductRelationship> computeAlternativeRelationships(ProductEntity product, String col, int limit) {
        // As with similarity, the 0.3 fallback is never used since relate needs the config; the
        // price compared is the sale price when set.
        double tolerance = ProductKGConfig.isAvailable() ? ProductKGConfig.getInstance().getAlternativePriceTolerance()
                : 0.3;
        // Example: type "Laptop" on both sides, price 100 and the other's sale price 120 with
        // tolerance 0.3 gives an edge; 131 would not.
        return relate(product, col, limit, ProductRelationshipType.ALTERNATIVE_TO, (p, other) -> sameType(p, other)
                && isAlternativePrice(price(p), price(other), tolerance));
    }

    /** Near products of another type sharing a technology. */
    public List<ProductRelationship> computeCompatibleRelationships(ProductEntity product, String col, int limit) {
        // !sameType also holds when either type is missing, so untyped products can be compatible
        // if they share a technology ignoring case.
        return relate(product, col, limit, ProductRelationshipType.COMPATIBLE_WITH, (p, other) -> !sameType(p, other)
                && shares(terms(p, true), terms(other, true)));
    }

    /** Near products of another type sharing the brand or a use case. */
    public List<ProductRelationship> computeBundleRelationships(ProductEntity product, String col, int limit) {
        return relate(product, col, limit, ProductRelationshipType.COMPLEMENTS, (p, other) -> !sameType(p, other)
                && (Objects.equals(brand(p), brand(other)) && brand(p) != null || shares(terms(p, false), terms(other, false))));
    }

    /** Near products of the same type that cost more and are rated at least as well. */
    public List<ProductRelationship> computeUpgradeRelationships(ProductEntity product, String col, int limit) {
        // Both products need the same known type; the rating check passes when either rating is
        // missing.
        return relate(product, col, limit, ProductRelationshipType.UPGRADE_TO, (p, other) -> sameType(p, other)
                && isUpgrade(price(p), rating(p), price(other), rating(other)));
    }

    private List<ProductRelationship> relate(ProductEntity product, String col, int limit,
            ProductRelationshipType type, BiPredicate<ProductEntity, ProductEntity> rule) {
        List<ProductRelationship> relationships = new ArrayList<>();
        // Without an embedding or config no neighbours are searched and the list stays empty.
        if (product.embedding() == null || !ProductKGConfig.isAvailable()) {
            return relationships;
        }
        // A minimum score of 0.0 keeps every hit, so only the rule filters; the search is limited
        // to products of the same collection.
        List<ProductEntity> neighbours = ProductKGConfig.getInstance().getEntityIndexer()
                .findSimilarEntities(product.embedding(), ProductEntityType.PRODUCT, col, 0.0, NEIGHBOURS);
        for (ProductEntity other : neighbours) {
            // Neighbours are taken in the order returned until the limit of kept edges is reached.
            if (relationships.size() >= limit) {
                break;
            }
            // Skips the product itself if an indexed copy with the same id comes back, and
            // neighbours without an embedding, whose cosine would be 0.
            if (!other.entityId().equals(product.entityId()) && other.embedding() != null && rule.test(product, other)) {
                relationships.add(ProductRelationship.builder().sourceId(product.entityId())
                        .sourceType(ProductEntityType.PRODUCT).sourceName(product.name()).relationshipType(type)
                        .targetId(other.entityId()).targetType(ProductEntityType.PRODUCT).targetName(other.name())
                        .metadata(ProductRelationship.RelationshipMetadata
                                .fromEmbedding(cosine(product.embedding(), other.embedding())))
                        .col(col).createdAt(Instant.now()).build());
            }
        }
        return relationships;
    }

    private static void link(ProductEntity product, String name, ProductEntityType type,
            ProductRelationshipType relationshipType, List<ProductEntity> entities,
            List<ProductRelationship> relationships, Instant now) {
        // Blank or null names are dropped here so callers can pass optional values straight
        // through.
        if (name == null || name.isBlank()) {
            return;
        }
        // The id comes from the type, the untrimmed name and the collection, while the stored name
        // is trimmed.
        ProductEntity entity = ProductEntity.builder().entityId(ProductEntity.generateEntityId(type, name, product.col()))
                .entityType(type).name(name.trim()).normalizedName(ProductEntity.normalizeName(name))
                .col(product.col()).colname(product.colname()).createdAt(now).updatedAt(now).build();
        entities.add(entity);
        relationships.add(ProductRelationship.builder().sourceId(product.entityId())
                .sourceType(ProductEntityType.PRODUCT).sourceName(product.name()).relationshipType(relationshipType)
                .targetId(entity.entityId()).targetType(type).targetName(entity.name())
                .metadata(ProductRelationship.RelationshipMetadata.defaultMetadata()).col(product.col()).createdAt(now)
                .build());
    }

    /** The LLM's facts about the product text; empty when extraction is off or fails. */
    private static JSONObject extract(String text, String col) {
        // Extraction needs both an available and an enabled config; otherwise the product is still
        // built from the shop data alone.
        if (!ProductKGConfig.isAvailable() || !ProductKGConfig.getInstance().isEnabled()) {
            return new JSONObject();
        }
        ProductKGConfig config = ProductKGConfig.getInstance();
        try {
            LLMService llm = LLMService.getInstanceForTask(ProductKGConfig.TASK_PRODUCT_KG);
            // collection(col) may be null when col is not a number; the prompt manager then
            // receives null.
            String prompt = LLMPromptManager.getInstance().getProductAttributeExtractionPrompt(collection(col));
            // Temperature 0 asks for repeatable answers; the system message is the extraction
            // prompt and the user message the product text.
            String answer = llm.chat(Map.of("model", config.getExtractionModel(), "messages",
                    List.of(Map.of("role", "system", "content", prompt), Map.of("role", "user", "content", text)),
                    "temperature", 0.0), false);
            JSONObject facts = parseFacts(answer);
            // A missing confidence counts as 1.0 and passes; a low one drops every fact, so with
            // minimum 0.6 an answer at 0.4 gives no facts.
            if (facts.optDouble("confidence", 1.0) < config.getMinConfidence()) {
                return new JSONObject();
            }
            if (!config.isExtractUseCases()) {
                // Removing the keys makes list() return empty lists, so no use case or persona
                // entities and edges are made.
                facts.remove("useCases");
                facts.remove("personas");
            }
            if (!config.isExtractProsCons()) {
                facts.remove("pros");
                facts.remove("cons");
            }
            return facts;
        } catch (Exception e) {
            logger.warn("Product fact extraction failed in collection " + col + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    /** The collection of the id; null when there is none. */
    private static Collection collection(String col) {
        try {
            // col holds a numeric collection id; it is trimmed and parsed, and a non-numeric value
            // gives null.
            return col == null ? null : CollectionManager.getInstance().getCollection(Integer.parseInt(col.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private float[] embed(String text) {
        // The lookup and the store lock separately so the model call runs outside the lock; two
        // threads may embed the same text at once, and the later put replaces the earlier vector.
        synchronized (embeddings) {
            float[] cached = embeddings.get(text);
            if (cached != null) {
                return cached;
            }
        }
        try {
            float[] vector = EmbeddingModelSingleton.getInstance().embed(text).content().vector();
            synchronized (embeddings) {
                embeddings.put(text, vector);
            }
            return vector;
        } catch (RuntimeException e) {
            logger.warn("Cannot embed product text: " + e.getMessage());
            return null;
        }
    }

    private static boolean sameType(ProductEntity a, ProductEntity b) {
        String ta = a.enrichment() == null ? null : a.enrichment().productType();
        String tb = b.enrichment() == null ? null : b.enrichment().productType();
        // False when either type is missing, so alternatives and upgrades need both products
        // typed.
        return ta != null && ta.equalsIgnoreCase(tb);
    }

    private static List<String> terms(ProductEntity p, boolean technologies) {
        if (p.enrichment() == null) {
            return List.of();
        }
        // The flag picks technologies for compatibility and use cases for bundles.
        return technologies ? p.enrichment().extractedTechnologies() : p.enrichment().extractedUseCases();
    }

    private static Double price(ProductEntity p) {
        // The sale price is preferred over the list price.
        return p.productData() == null ? null
                : p.productData().salePrice() != null ? p.productData().salePrice() : p.productData().price();
    }

    private static Double rating(ProductEntity p) {
        return p.productData() == null ? null : p.productData().rating();
    }

    private static String brand(ProductEntity p) {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        return p.enrichment() == null || p.enrichment().inferredBrand() == null ? null
                : p.enrichment().inferredBrand().toLowerCase(Locale.ROOT);
    }

    private static String firstNonBlank(String a, String b) {
        // A non-blank first value is returned untrimmed; otherwise the second is trimmed, or null
        // when blank.
        return a != null && !a.isBlank() ? a : emptyToNull(b);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
