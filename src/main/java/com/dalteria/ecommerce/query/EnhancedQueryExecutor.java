/*
 * Runs a product search over the knowledge graph by fusing a keyword list and, when the hybrid
 * weight is positive, an embedding-similarity list into one relevance score per product.
 * rankScores turns each list into linear rank scores. The union of candidates is then filtered on
 * string attributes taken from enrichment and product data, and a personalisation boost from the
 * params is added. Results are sorted by score, price or rating before the first limit are kept.
 * When the graph is unavailable or the query is blank, the result is empty with strategy "none".
 */
package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

/**
 * Hybrid product search over the product knowledge graph: keyword and embedding matches fused by rank
 * (weighted by the hybrid weight), attribute filters, personalisation boosts and optional sorting.
 */
public class EnhancedQueryExecutor {

    private static final SBLogger logger = LogManager.getLogger(EnhancedQueryExecutor.class.getName());
    /**
     * A single eagerly created instance is returned by getInstance; the class keeps no mutable
     * fields.
     */
    private static final EnhancedQueryExecutor instance = new EnhancedQueryExecutor();

    public static EnhancedQueryExecutor getInstance() {
        return instance;
    }

    /**
     * @param filters               attribute (brand, category, gender, availability, currency) to required value
     * @param includeScoreBreakdown add each product's keyword, vector and boost scores
     * @param sortBy                null for relevance, else price_asc, price_desc or rating
     * @param hybridWeight          share of the embedding match in the relevance (0 keyword only, 1 vector only)
     * @param personalizationWeight scale of the boosts of the params' boost rules
     */
    public EnhancedSearchResult search(String query, String collectionId, int limit, Map<String, String> filters,
            boolean includeScoreBreakdown, String sortBy, double hybridWeight, double personalizationWeight,
            SmartSearchParams params) {
        long start = System.currentTimeMillis();
        List<ProductEntity> keyword = List.of();
        List<ProductEntity> vector = List.of();
        String strategy = "none";
        // Without an available graph, or with a null or blank query, both lists stay empty, so no
        // products are returned.
        if (ProductKGConfig.isAvailable() && query != null && !query.isBlank()) {
            ProductEntityIndexer indexer = ProductKGConfig.getInstance().getEntityIndexer();
            // Each list fetches three times the limit, and at least 30: a limit of 5 gives 30, and
            // a limit of 20 gives 60. Filters apply later, in memory, to this pool only.
            int pool = Math.max(limit * 3, 30);
            keyword = indexer.searchEntities(query, collectionId, pool);
            strategy = "keyword";
            // A runtime exception while embedding leaves the vector list empty and the strategy
            // "keyword". findSimilarEntities catches its own failures and returns an empty list,
            // so the strategy can read "hybrid" while relevance is keyword-only.
            if (hybridWeight > 0) {
                try {
                    float[] embedding = EmbeddingModelSingleton.getInstance().embed(query).content().vector();
                    vector = indexer.findSimilarEntities(embedding, ProductEntityType.PRODUCT, collectionId, 0.0, pool);
                    strategy = "hybrid";
                } catch (RuntimeException e) {
                    logger.warn("Vector product search unavailable, keyword only: " + e.getMessage());
                }
            }
        }
        // Each list is scored on its own, so a product found by both searches gets its own rank
        // score from each.
        Map<String, Double> keywordScores = rankScores(keyword);
        Map<String, Double> vectorScores = rankScores(vector);
        Map<String, ProductEntity> candidates = new LinkedHashMap<>();
        // Keyword hits are inserted first, so the keyword list decides the candidate order and
        // which entity is kept for a duplicate id. This order also breaks ties, because the sort
        // below is stable.
        keyword.forEach(p -> candidates.putIfAbsent(p.entityId(), p));
        vector.forEach(p -> candidates.putIfAbsent(p.entityId(), p));

        List<EnhancedSearchResult.ScoredProduct> scored = new ArrayList<>();
        for (ProductEntity product : candidates.values()) {
            Map<String, String> attributes = attributes(product);
            if (!matches(attributes, filters)) {
                continue;
            }
            double kw = keywordScores.getOrDefault(product.entityId(), 0.0);
            double vec = vectorScores.getOrDefault(product.entityId(), 0.0);
            // With an empty vector list, the keyword score is used alone whatever the weight.
            // Otherwise, for example, weight 0.3 with kw 0.8 and vec 0.5 gives 0.7*0.8 + 0.3*0.5 =
            // 0.71.
            double relevance = vector.isEmpty() ? kw : (1 - hybridWeight) * kw + hybridWeight * vec;
            // The boost is the params' boost for these attributes scaled by the personalisation
            // weight; without params it is 0.
            double boost = params == null ? 0 : personalizationWeight * params.boostFor(attributes);
            Map<String, Object> breakdown = null;
            if (includeScoreBreakdown) {
                breakdown = new LinkedHashMap<>();
                breakdown.put("keyword", kw);
                breakdown.put("vector", vec);
                breakdown.put("boost", boost);
            }
            // The match score used for sorting is relevance plus boost; relevance is also passed
            // on without the boost.
            scored.add(EnhancedSearchResult.ScoredProduct.from(product, relevance + boost, relevance, null, breakdown));
        }
        // The whole filtered pool is sorted before the page is cut, so price and rating order
        // covers every candidate, not just the first limit.
        scored.sort(comparator(sortBy));
        // The total counts the filtered candidates of the fetched pool, not every matching product
        // in the index.
        int total = scored.size();
        List<EnhancedSearchResult.ScoredProduct> page = new ArrayList<>(scored.subList(0, Math.min(limit, total)));
        List<String> applied = new ArrayList<>();
        if (filters != null) {
            // Every filter entry is reported as key=value, including blank-valued ones that
            // matches ignores.
            filters.forEach((k, v) -> applied.add(k + "=" + v));
        }
        return EnhancedSearchResult.builder().query(query).semanticQuery(query).products(page)
                .metadata(new EnhancedSearchResult.SearchMetadata(total, page.size(),
                        System.currentTimeMillis() - start, "product_search", strategy, applied, 1.0))
                .build();
    }

    /** Rank scores 1 (first) falling linearly towards 0, by entity id. */
    static Map<String, Double> rankScores(List<ProductEntity> ranked) {
        // For n items, the item at position i (from 0) scores 1 - i/n. With 4 items the scores are
        // 1, 0.75, 0.5 and 0.25, so the last never reaches 0. An empty list gives an empty map.
        Map<String, Double> scores = new LinkedHashMap<>();
        for (int i = 0; i < ranked.size(); i++) {
            // When an id appears more than once, putIfAbsent keeps its best rank.
            scores.putIfAbsent(ranked.get(i).entityId(), 1.0 - (double) i / ranked.size());
        }
        return scores;
    }

    private static Map<String, String> attributes(ProductEntity p) {
        // Keys are lower case to match the lower-cased filter keys. Null values are left out, so a
        // filter on that attribute fails for this product.
        Map<String, String> attributes = new LinkedHashMap<>();
        if (p.enrichment() != null) {
            put(attributes, "brand", p.enrichment().inferredBrand());
            put(attributes, "category", p.enrichment().productType());
            put(attributes, "gender", p.enrichment().gender());
        }
        if (p.productData() != null) {
            put(attributes, "availability", p.productData().availability());
            put(attributes, "currency", p.productData().currency());
        }
        return attributes;
    }

    private static void put(Map<String, String> attributes, String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
    }

    /** Every filter's attribute is present and equal to its value (case ignored). */
    static boolean matches(Map<String, String> attributes, Map<String, String> filters) {
        if (filters == null) {
            return true;
        }
        // Filters with null or blank values are ignored. Each key is lower-cased before lookup,
        // and a missing attribute fails because equalsIgnoreCase(null) is false. For example,
        // {Brand=acme} matches a product whose brand is ACME.
        return filters.entrySet().stream().filter(f -> f.getValue() != null && !f.getValue().isBlank())
                .allMatch(f -> f.getValue().equalsIgnoreCase(attributes.get(f.getKey().toLowerCase(Locale.ROOT))));
    }

    private static Comparator<EnhancedSearchResult.ScoredProduct> comparator(String sortBy) {
        Comparator<EnhancedSearchResult.ScoredProduct> byScore = Comparator
                .comparingDouble(EnhancedSearchResult.ScoredProduct::matchScore).reversed();
        // No sort key means match score, highest first.
        if (sortBy == null) {
            return byScore;
        }
        // Price and rating sorts put products without a value last and break ties by match score.
        // price_desc and rating put the highest value first. Unknown keys fall back to score
        // order.
        return switch (sortBy.toLowerCase(Locale.ROOT)) {
            case "price_asc" -> Comparator.comparing(EnhancedSearchResult.ScoredProduct::price,
                    Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(byScore);
            case "price_desc" -> Comparator.comparing(EnhancedSearchResult.ScoredProduct::price,
                    Comparator.nullsLast(Comparator.reverseOrder())).thenComparing(byScore);
            case "rating" -> Comparator.comparing(EnhancedSearchResult.ScoredProduct::rating,
                    Comparator.nullsLast(Comparator.reverseOrder())).thenComparing(byScore);
            default -> byScore;
        };
    }
}
