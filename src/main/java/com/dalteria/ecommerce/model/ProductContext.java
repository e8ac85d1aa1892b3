package com.dalteria.ecommerce.model;

import com.dalteria.util.DateTimeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record ProductContext(
        String contextId,
        String productId,
        String productName,
        ContentSources contentSources,
        ExtractedInfo extractedInfo,
        ReviewSummary reviewSummary,
        Map<String, Double> useCaseFitScores,
        String col,
        Instant createdAt,
        Instant updatedAt
) {
    private static final String[] STRINGS;

    // String table: length-prefixed chunks, each XOR-decoded with a segment key and a 7-value mask
    static {
        String[] decoded = new String[67];
        int count = 0;
        String[] segments = {"", ""};
        char[] firstChunkLengths = {'\u000e', '\u0015'};
        int[] segmentKeys = {26, 61};
        for (int segment = 0; segment < segments.length; segment++) {
            String data = segments[segment];
            int length = data.length();
            char chunkLength = firstChunkLengths[segment];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 17;
                            break;
                        case 1:
                            mask = 82;
                            break;
                        case 2:
                            mask = 103;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 96;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (segmentKeys[segment] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(pos);
            }
        }
        STRINGS = decoded;
    }

    public record ContentSources(
            List<String> descriptionChunkIds,
            List<String> reviewChunkIds,
            List<String> specChunkIds,
            String combinedContent,
            float[] embedding
    ) {
        public static ContentSources empty() {
            return new ContentSources(
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    null, null
            );
        }
    }

    public record ExtractedInfo(
            List<String> pros,
            List<String> cons,
            List<String> bestFor,
            List<String> notRecommendedFor,
            List<String> keyDifferentiators,
            List<String> commonComplaints,
            List<String> standoutFeatures,
            String valueProposition,
            String targetAudience,
            String gender,
            List<String> colors
    ) {
        public static ExtractedInfo empty() {
            return new ExtractedInfo(
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), null, null, null, new ArrayList<>()
            );
        }
    }

    public record ReviewSummary(
            int totalReviews,
            double avgRating,
            Map<String, Integer> sentimentDistribution,
            String summaryText,
            List<String> topPraises,
            List<String> topCriticisms,
            Map<String, Double> aspectRatings
    ) {
        public static ReviewSummary empty() {
            return new ReviewSummary(
                    0, 0.0, new HashMap<>(), null,
                    new ArrayList<>(), new ArrayList<>(), new HashMap<>()
            );
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static String generateContextId(String productId, String col) {
        return STRINGS[63] + col + "" + productId;
    }

    public Map<String, Object> toDocument() {
        Map<String, Object> doc = new HashMap<>();
        doc.put(STRINGS[11], contextId);
        doc.put(STRINGS[43], productId);
        doc.put(STRINGS[52], productName);

        if (contentSources != null) {
            Map<String, Object> cs = new HashMap<>();
            cs.put(STRINGS[65], contentSources.descriptionChunkIds());
            cs.put(STRINGS[6], contentSources.reviewChunkIds());
            cs.put(STRINGS[31], contentSources.specChunkIds());
            if (contentSources.combinedContent() != null) {
                cs.put(STRINGS[33], contentSources.combinedContent());
            }
            if (contentSources.embedding() != null) {
                cs.put(STRINGS[48], contentSources.embedding());
            }
            doc.put(STRINGS[16], cs);
        }

        if (extractedInfo != null) {
            Map<String, Object> ei = new HashMap<>();
            ei.put(STRINGS[24], extractedInfo.pros());
            ei.put(STRINGS[37], extractedInfo.cons());
            ei.put(STRINGS[17], extractedInfo.bestFor());
            ei.put(STRINGS[26], extractedInfo.notRecommendedFor());
            ei.put(STRINGS[1], extractedInfo.keyDifferentiators());
            ei.put(STRINGS[50], extractedInfo.commonComplaints());
            ei.put(STRINGS[64], extractedInfo.standoutFeatures());
            if (extractedInfo.valueProposition() != null) {
                ei.put(STRINGS[41], extractedInfo.valueProposition());
            }
            if (extractedInfo.targetAudience() != null) {
                ei.put(STRINGS[5], extractedInfo.targetAudience());
            }
            if (extractedInfo.gender() != null) {
                ei.put(STRINGS[47], extractedInfo.gender());
            }
            if (extractedInfo.colors() != null && !extractedInfo.colors().isEmpty()) {
                ei.put(STRINGS[27], extractedInfo.colors());
            }
            doc.put(STRINGS[7], ei);
        }

        if (reviewSummary != null) {
            Map<String, Object> rs = new HashMap<>();
            rs.put(STRINGS[4], reviewSummary.totalReviews());
            rs.put(STRINGS[57], reviewSummary.avgRating());
            rs.put(STRINGS[58], reviewSummary.sentimentDistribution());
            if (reviewSummary.summaryText() != null) {
                rs.put(STRINGS[44], reviewSummary.summaryText());
            }
            rs.put(STRINGS[51], reviewSummary.topPraises());
            rs.put(STRINGS[18], reviewSummary.topCriticisms());
            rs.put(STRINGS[42], reviewSummary.aspectRatings());
            doc.put(STRINGS[62], rs);
        }

        if (useCaseFitScores != null && !useCaseFitScores.isEmpty()) {
            doc.put(STRINGS[59], useCaseFitScores);
        }

        doc.put(STRINGS[29], col);
        doc.put(STRINGS[66], createdAt != null ? createdAt.toString() : DateTimeUtils.nowUtcString());
        doc.put(STRINGS[56], updatedAt != null ? updatedAt.toString() : DateTimeUtils.nowUtcString());

        return doc;
    }

    @SuppressWarnings("unchecked")
    public static ProductContext fromDocument(Map<String, Object> doc) {
        ContentSources contentSources = null;
        if (doc.get(STRINGS[9]) != null) {
            Map<String, Object> cs = (Map<String, Object>) doc.get(STRINGS[9]);
            float[] embedding = null;
            if (cs.get(STRINGS[45]) != null) {
                List<Number> embList = (List<Number>) cs.get(STRINGS[45]);
                embedding = new float[embList.size()];
                for (int i = 0; i < embList.size(); i++) {
                    embedding[i] = embList.get(i).floatValue();
                }
            }
            contentSources = new ContentSources(
                    cs.get(STRINGS[12]) != null ? (List<String>) cs.get(STRINGS[12]) : List.of(),
                    cs.get(STRINGS[13]) != null ? (List<String>) cs.get(STRINGS[13]) : List.of(),
                    cs.get(STRINGS[19]) != null ? (List<String>) cs.get(STRINGS[19]) : List.of(),
                    (String) cs.get(STRINGS[21]),
                    embedding
            );
        }

        ExtractedInfo extractedInfo = null;
        if (doc.get(STRINGS[23]) != null) {
            Map<String, Object> ei = (Map<String, Object>) doc.get(STRINGS[23]);
            extractedInfo = new ExtractedInfo(
                    ei.get(STRINGS[2]) != null ? (List<String>) ei.get(STRINGS[2]) : List.of(),
                    ei.get(STRINGS[61]) != null ? (List<String>) ei.get(STRINGS[61]) : List.of(),
                    ei.get(STRINGS[14]) != null ? (List<String>) ei.get(STRINGS[14]) : List.of(),
                    ei.get(STRINGS[22]) != null ? (List<String>) ei.get(STRINGS[22]) : List.of(),
                    ei.get(STRINGS[54]) != null ? (List<String>) ei.get(STRINGS[54]) : List.of(),
                    ei.get(STRINGS[55]) != null ? (List<String>) ei.get(STRINGS[55]) : List.of(),
                    ei.get(STRINGS[38]) != null ? (List<String>) ei.get(STRINGS[38]) : List.of(),
                    (String) ei.get(STRINGS[35]),
                    (String) ei.get(STRINGS[49]),
                    (String) ei.get(STRINGS[30]),
                    ei.get(STRINGS[53]) != null ? (List<String>) ei.get(STRINGS[53]) : List.of()
            );
        }

        ReviewSummary reviewSummary = null;
        if (doc.get(STRINGS[10]) != null) {
            Map<String, Object> rs = (Map<String, Object>) doc.get(STRINGS[10]);
            reviewSummary = new ReviewSummary(
                    rs.get(STRINGS[28]) != null ? ((Number) rs.get(STRINGS[28])).intValue() : 0,
                    rs.get(STRINGS[3]) != null ? ((Number) rs.get(STRINGS[3])).doubleValue() : 0.0,
                    rs.get(STRINGS[34]) != null ? (Map<String, Integer>) rs.get(STRINGS[34]) : Map.of(),
                    (String) rs.get(STRINGS[36]),
                    rs.get(STRINGS[40]) != null ? (List<String>) rs.get(STRINGS[40]) : List.of(),
                    rs.get(STRINGS[25]) != null ? (List<String>) rs.get(STRINGS[25]) : List.of(),
                    rs.get(STRINGS[0]) != null ? (Map<String, Double>) rs.get(STRINGS[0]) : Map.of()
            );
        }

        return new ProductContext(
                (String) doc.get(STRINGS[46]),
                (String) doc.get(STRINGS[32]),
                (String) doc.get(STRINGS[60]),
                contentSources,
                extractedInfo,
                reviewSummary,
                doc.get(STRINGS[8]) != null ? (Map<String, Double>) doc.get(STRINGS[8]) : Map.of(),
                (String) doc.get(STRINGS[20]),
                doc.get(STRINGS[39]) != null ? Instant.parse((String) doc.get(STRINGS[39])) : null,
                doc.get(STRINGS[15]) != null ? Instant.parse((String) doc.get(STRINGS[15])) : null
        );
    }

    public static class Builder {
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

        public Builder contextId(String contextId) { this.contextId = contextId; return this; }
        public Builder productId(String productId) { this.productId = productId; return this; }
        public Builder productName(String productName) { this.productName = productName; return this; }
        public Builder contentSources(ContentSources contentSources) { this.contentSources = contentSources; return this; }
        public Builder extractedInfo(ExtractedInfo extractedInfo) { this.extractedInfo = extractedInfo; return this; }
        public Builder reviewSummary(ReviewSummary reviewSummary) { this.reviewSummary = reviewSummary; return this; }
        public Builder useCaseFitScores(Map<String, Double> useCaseFitScores) { this.useCaseFitScores = useCaseFitScores; return this; }
        public Builder addUseCaseFitScore(String useCase, double score) { this.useCaseFitScores.put(useCase, score); return this; }
        public Builder col(String col) { this.col = col; return this; }
        public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
        public Builder updatedAt(Instant updatedAt) { this.updatedAt = updatedAt; return this; }

        public ProductContext build() {
            if (contextId == null && productId != null && col != null) {
                contextId = ProductContext.generateContextId(productId, col);
            }
            return new ProductContext(contextId, productId, productName, contentSources,
                    extractedInfo, reviewSummary, useCaseFitScores, col, createdAt, updatedAt);
        }
    }
}
