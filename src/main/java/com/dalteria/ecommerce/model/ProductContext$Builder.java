package com.dalteria.ecommerce.model;

import com.dalteria.ecommerce.model.ProductContext.ContentSources;
import com.dalteria.ecommerce.model.ProductContext.ExtractedInfo;
import com.dalteria.ecommerce.model.ProductContext.ReviewSummary;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class ProductContext$Builder {
    private String contextId;
    private String productId;
    private String productName;
    private ContentSources contentSources = ContentSources.empty();
    private ExtractedInfo extractedInfo = ExtractedInfo.empty();
    private ReviewSummary reviewSummary = ReviewSummary.empty();
    private Map<String, Double> useCaseFitScores = new HashMap<>();
    private String col;
    private Instant createdAt = Instant.now();
    private Instant updatedAt = Instant.now();

    public ProductContext$Builder contextId(String contextId) { this.contextId = contextId; return this; }
    public ProductContext$Builder productId(String productId) { this.productId = productId; return this; }
    public ProductContext$Builder productName(String productName) { this.productName = productName; return this; }
    public ProductContext$Builder contentSources(ContentSources contentSources) { this.contentSources = contentSources; return this; }
    public ProductContext$Builder extractedInfo(ExtractedInfo extractedInfo) { this.extractedInfo = extractedInfo; return this; }
    public ProductContext$Builder reviewSummary(ReviewSummary reviewSummary) { this.reviewSummary = reviewSummary; return this; }
    public ProductContext$Builder useCaseFitScores(Map<String, Double> useCaseFitScores) { this.useCaseFitScores = useCaseFitScores; return this; }
    public ProductContext$Builder addUseCaseFitScore(String useCase, double score) { this.useCaseFitScores.put(useCase, score); return this; }
    public ProductContext$Builder col(String col) { this.col = col; return this; }
    public ProductContext$Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
    public ProductContext$Builder updatedAt(Instant updatedAt) { this.updatedAt = updatedAt; return this; }

    public ProductContext build() {
        if (contextId == null && productId != null && col != null) {
            contextId = ProductContext.generateContextId(productId, col);
        }
        return new ProductContext(contextId, productId, productName, contentSources,
                extractedInfo, reviewSummary, useCaseFitScores, col, createdAt, updatedAt);
    }
}
