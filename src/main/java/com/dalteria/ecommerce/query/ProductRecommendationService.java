package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;

/**
 * Recommends products of the knowledge graph for a use case, a persona or a free query: the products found by the
 * graph search, ranked by search rank, by how well their enrichment and context fit the request, and by rating.
 */
public class ProductRecommendationService {

    private static final ProductRecommendationService instance = new ProductRecommendationService();

    /** A recommended product, its context (may be null), its score 0..1 and why it is recommended. */
    public record RecommendedProduct(ProductEntity product, ProductContext context, double score, String reason) {
    }

    /** The recommendations for a query. */
    public record RecommendationResult(String query, List<RecommendedProduct> recommendations) {
    }

    public static ProductRecommendationService getInstance() {
        return instance;
    }

    public List<RecommendedProduct> recommendForUseCase(String useCase, String collection, int limit) {
        return recommend(useCase, collection, limit, p -> p.enrichment() == null ? List.of()
                : p.enrichment().extractedUseCases(), c -> c.extractedInfo().bestFor(), "Suited to ");
    }

    public List<RecommendedProduct> recommendForPersona(String persona, String collection, int limit) {
        return recommend(persona, collection, limit, p -> p.enrichment() == null ? List.of()
                : p.enrichment().extractedPersonas(), c -> c.extractedInfo().bestFor(), "Made for ");
    }

    public RecommendationResult recommendForQuery(String query, String collection, int limit) {
        return new RecommendationResult(query, recommend(query, collection, limit,
                p -> p.enrichment() == null ? List.of() : p.enrichment().extractedFeatures(),
                c -> c.extractedInfo().standoutFeatures(), "Matches "));
    }

    private List<RecommendedProduct> recommend(String request, String collection, int limit,
            Function<ProductEntity, List<String>> productTerms, Function<ProductContext, List<String>> contextTerms,
            String reasonPrefix) {
        ProductGraphQueryService graph = ProductGraphQueryService.getInstance();
        List<ProductEntity> candidates = graph.searchProducts(request, collection, Math.max(limit * 3, limit));
        List<RecommendedProduct> recommendations = new ArrayList<>();
        for (int rank = 0; rank < candidates.size(); rank++) {
            ProductEntity product = candidates.get(rank);
            ProductContext context = graph.getProductContext(product.entityId(), collection).orElse(null);
            boolean fits = mentions(productTerms.apply(product), request)
                    || (context != null && context.extractedInfo() != null && mentions(contextTerms.apply(context), request));
            Double rating = product.productData() == null ? null : product.productData().rating();
            double score = score(rank, fits, rating);
            recommendations.add(new RecommendedProduct(product, context, score, reasonPrefix + request));
        }
        recommendations.sort(Comparator.comparingDouble(RecommendedProduct::score).reversed());
        return recommendations.size() > limit ? new ArrayList<>(recommendations.subList(0, limit)) : recommendations;
    }

    /** Half from the search rank, 0.3 when the product's terms fit the request, 0.2 from a rating out of 5. */
    static double score(int rank, boolean fits, Double rating) {
        double ratingPart = rating == null ? 0 : Math.max(0, Math.min(rating, 5)) / 5;
        return 0.5 / (1 + rank) + (fits ? 0.3 : 0) + 0.2 * ratingPart;
    }

    static boolean mentions(List<String> terms, String request) {
        if (terms == null || request == null) {
            return false;
        }
        String wanted = request.toLowerCase(Locale.ROOT);
        return terms.stream().filter(t -> t != null && !t.isBlank()).map(t -> t.toLowerCase(Locale.ROOT))
                .anyMatch(t -> t.contains(wanted) || wanted.contains(t));
    }
}
