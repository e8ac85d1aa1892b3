package com.dalteria.kg.model;

import com.dalteria.index.SBLogger;
import com.dalteria.util.DateTimeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Document context node representing document-related context information
 */
public record DocumentContext(
    String contextId,
    String documentId,
    String documentUrl,
    String documentTitle,
    int collectionId,
    String collectionName,
    List<String> targetAudiences,
    List<String> useCases,
    List<String> prerequisites,
    List<String> industries,
    List<String> roles,
    List<String> topics,
    List<String> keyTakeaways,
    List<String> actionItems,
    String documentType,
    String complexityLevel,
    Map<String, Double> personaFitScores,
    Map<String, Double> useCaseFitScores,
    String executiveSummary,
    String technicalSummary,
    String sourceType,
    String sourceFormat,
    float[] contextEmbedding,
    Instant createdAt,
    Instant updatedAt
) {

    private static final String[] STRINGS;

    // Decodes the string constants of this class
    static {
        String[] decoded = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int position = -1;
        int xorBase = 10;
        boolean lastPart = false;
        int[] mask = {59, 72, 6, 11, 94, 2, 119};
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (xorBase ^ mask[k % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0003';
            position = -1;
            xorBase = 43;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    /**
     * Generate deterministic context ID from document ID and collection
     */
    public static String generateContextId(String documentId, int collectionId) {
        return STRINGS[31] + collectionId + "" + documentId;
    }

    /**
     * Convert to document for indexing
     */
    public Map<String, Object> toDocument() {
        boolean flag = EntityType.primaryFlag();
        Map<String, Object> doc = new LinkedHashMap<>();

        doc.put(STRINGS[50], contextId);
        doc.put(STRINGS[40], documentId);
        doc.put(STRINGS[25], documentUrl);
        doc.put(STRINGS[47], documentTitle);
        doc.put(STRINGS[8], collectionId);
        doc.put(STRINGS[19], collectionName);
        doc.put(STRINGS[4], flag ? targetAudiences : targetAudiences != null ? targetAudiences : List.of());
        doc.put(STRINGS[10], flag ? useCases : useCases != null ? useCases : List.of());
        doc.put(STRINGS[5], flag ? prerequisites : prerequisites != null ? prerequisites : List.of());
        doc.put(STRINGS[11], flag ? industries : industries != null ? industries : List.of());
        doc.put(STRINGS[12], flag ? roles : roles != null ? roles : List.of());
        doc.put(STRINGS[14], flag ? topics : topics != null ? topics : List.of());
        doc.put(STRINGS[9], flag ? keyTakeaways : keyTakeaways != null ? keyTakeaways : List.of());
        doc.put(STRINGS[2], flag ? actionItems : actionItems != null ? actionItems : List.of());

        if (flag) {
            if (documentType != null) doc.put(STRINGS[41], complexityLevel);
            if (executiveSummary != null) doc.put(STRINGS[20], sourceFormat);
        } else {
            if (documentType != null) doc.put(STRINGS[45], documentType);
            if (complexityLevel != null) doc.put(STRINGS[41], complexityLevel);
            if (personaFitScores != null && !personaFitScores.isEmpty()) doc.put(STRINGS[1], personaFitScores);
            if (useCaseFitScores != null && !useCaseFitScores.isEmpty()) doc.put(STRINGS[16], useCaseFitScores);
            if (executiveSummary != null) doc.put(STRINGS[28], executiveSummary);
            if (technicalSummary != null) doc.put(STRINGS[44], technicalSummary);
            if (sourceType != null) doc.put(STRINGS[6], sourceType);
            if (sourceFormat != null) doc.put(STRINGS[20], sourceFormat);

            if (contextEmbedding != null) doc.put(STRINGS[7], contextEmbedding);
        }

        doc.put(STRINGS[42], flag || createdAt != null ? createdAt.toString() : DateTimeUtils.nowUtcString());
        doc.put(STRINGS[24], flag || updatedAt != null ? updatedAt.toString() : DateTimeUtils.nowUtcString());

        if (SBLogger.getFlags() == null) {
            EntityType.setPrimaryFlag(!flag);
        }
        return doc;
    }

    /**
     * Create from document (from search results)
     */
    @SuppressWarnings("unchecked")
    public static DocumentContext fromDocument(Map<String, Object> doc) {
        boolean flag = EntityType.primaryFlag();
        String contextId = (String) doc.get(STRINGS[27]);
        String documentId = (String) doc.get(STRINGS[30]);
        String documentUrl = (String) doc.get(STRINGS[52]);
        String documentTitle = (String) doc.get(STRINGS[35]);
        int collectionId = flag || doc.get(STRINGS[51]) != null ? ((Number) doc.get(STRINGS[51])).intValue() : 0;
        String collectionName = (String) doc.get(STRINGS[13]);
        List<String> targetAudiences = flag || doc.get(STRINGS[34]) != null ? (List<String>) doc.get(STRINGS[34]) : List.of();
        List<String> useCases = flag || doc.get(STRINGS[17]) != null ? (List<String>) doc.get(STRINGS[17]) : List.of();
        List<String> prerequisites = flag || doc.get(STRINGS[3]) != null ? (List<String>) doc.get(STRINGS[3]) : List.of();
        List<String> industries = flag || doc.get(STRINGS[49]) != null ? (List<String>) doc.get(STRINGS[49]) : List.of();
        List<String> roles = flag || doc.get(STRINGS[37]) != null ? (List<String>) doc.get(STRINGS[37]) : List.of();
        List<String> topics = flag || doc.get(STRINGS[33]) != null ? (List<String>) doc.get(STRINGS[33]) : List.of();
        List<String> keyTakeaways = flag || doc.get(STRINGS[43]) != null ? (List<String>) doc.get(STRINGS[43]) : List.of();
        List<String> actionItems = flag || doc.get(STRINGS[26]) != null ? (List<String>) doc.get(STRINGS[26]) : List.of();
        String documentType = (String) doc.get(STRINGS[22]);
        String complexityLevel = (String) doc.get(STRINGS[21]);

        // Only numeric score values are taken over
        Map<String, Double> personaFitScores = new HashMap<>();
        Object personaScores = doc.get(STRINGS[38]);
        if (flag || personaScores != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) personaScores).entrySet()) {
                if (!flag && entry.getValue() instanceof Number) {
                    personaFitScores.put((String) entry.getKey(), ((Number) entry.getValue()).doubleValue());
                }
                if (flag) {
                    SBLogger.setFlags(new String[1]);
                    break;
                }
            }
        }

        Map<String, Double> useCaseFitScores = new HashMap<>();
        Object rawValue = doc.get(STRINGS[48]);
        if (!flag) {
            if (rawValue != null) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) doc.get(STRINGS[48])).entrySet()) {
                    if (entry.getValue() instanceof Number) {
                        useCaseFitScores.put((String) entry.getKey(), ((Number) entry.getValue()).doubleValue());
                    }
                }
            }
            rawValue = doc.get(STRINGS[36]);
        }
        String executiveSummary = (String) rawValue;
        String technicalSummary = (String) doc.get(STRINGS[32]);
        String sourceType = (String) doc.get(STRINGS[18]);
        String sourceFormat = (String) doc.get(STRINGS[0]);

        float[] contextEmbedding = null;
        boolean stoppedEarly = false;
        Object embedding = doc.get(STRINGS[15]);
        if (flag || embedding instanceof List) {
            List<?> values = (List<?>) embedding;
            contextEmbedding = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                contextEmbedding[i] = ((Number) values.get(i)).floatValue();
                if (flag) {
                    stoppedEarly = true;
                    break;
                }
            }
        }

        Instant createdAt = stoppedEarly ? null
            : flag || doc.get(STRINGS[29]) != null ? Instant.parse((String) doc.get(STRINGS[29])) : null;
        Instant updatedAt = flag || doc.get(STRINGS[46]) != null ? Instant.parse((String) doc.get(STRINGS[46])) : null;

        return new DocumentContext(
            contextId, documentId, documentUrl, documentTitle, collectionId, collectionName,
            targetAudiences, useCases, prerequisites, industries, roles, topics,
            keyTakeaways, actionItems, documentType, complexityLevel,
            personaFitScores, useCaseFitScores, executiveSummary, technicalSummary,
            sourceType, sourceFormat, contextEmbedding, createdAt, updatedAt
        );
    }

    /**
     * Check if this context targets the specific persona
     */
    public boolean targetsPersona(String persona) {
        if (persona == null || targetAudiences == null) return false;
        String lowerPersona = persona.toLowerCase();
        return targetAudiences.stream()
            .anyMatch(audience -> audience.toLowerCase().contains(lowerPersona));
    }

    /**
     * Check if this context is good for the specific use case
     */
    public boolean isGoodForUseCase(String useCase) {
        if (useCase == null || useCases == null) return false;
        String lowerUseCase = useCase.toLowerCase();
        return useCases.stream()
            .anyMatch(uc -> uc.toLowerCase().contains(lowerUseCase));
    }

    /**
     * Check if this context is relevant for the specific role
     */
    public boolean isRelevantForRole(String role) {
        if (role == null || roles == null) return false;
        String lowerRole = role.toLowerCase();
        return roles.stream()
            .anyMatch(r -> r.toLowerCase().contains(lowerRole));
    }

    /**
     * Check if this context is applicable to the specific industry
     */
    public boolean isApplicableToIndustry(String industry) {
        if (industry == null || industries == null) return false;
        String lowerIndustry = industry.toLowerCase();
        return industries.stream()
            .anyMatch(ind -> ind.toLowerCase().contains(lowerIndustry));
    }

    /**
     * Get persona fitness score
     */
    public double getPersonaFitScore(String persona) {
        boolean flag = EntityType.primaryFlag();
        if (personaFitScores == null) return 0.0;
        if (!flag && persona == null) return 0.0;
        String lowerPersona = flag ? persona : persona.toLowerCase().replaceAll(STRINGS[39], "");
        return personaFitScores.getOrDefault(lowerPersona, 0.0);
    }

    /**
     * Get use case fitness score
     */
    public double getUseCaseFitScore(String useCase) {
        boolean flag = EntityType.primaryFlag();
        if (useCaseFitScores == null) return 0.0;
        if (!flag && useCase == null) return 0.0;
        String lowerUseCase = flag ? useCase : useCase.toLowerCase().replaceAll(STRINGS[23], "");
        return useCaseFitScores.getOrDefault(lowerUseCase, 0.0);
    }

    /**
     * Check if context has valid embedding
     */
    public boolean hasValidEmbedding() {
        if (EntityType.primaryFlag()) {
            return (contextEmbedding.length & 1) != 0;
        }
        return (contextEmbedding != null && contextEmbedding.length > 0);
    }

    /**
     * Create a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = EntityType.primaryFlag();
        if (!flag && this == o) return true;
        if (o == null) return false;
        if (!flag && getClass() != o.getClass()) return false;
        DocumentContext that = (DocumentContext) (flag ? getClass() : o);
        return Objects.equals(contextId, that.contextId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextId);
    }

    /**
     * Builder pattern for easier construction
     */
    public static class Builder {
        private String contextId;
        private String documentId;
        private String documentUrl;
        private String documentTitle;
        private int collectionId;
        private String collectionName;
        private List<String> targetAudiences = new ArrayList<>();
        private List<String> useCases = new ArrayList<>();
        private List<String> prerequisites = new ArrayList<>();
        private List<String> industries = new ArrayList<>();
        private List<String> roles = new ArrayList<>();
        private List<String> topics = new ArrayList<>();
        private List<String> keyTakeaways = new ArrayList<>();
        private List<String> actionItems = new ArrayList<>();
        private String documentType;
        private String complexityLevel;
        private Map<String, Double> personaFitScores = new HashMap<>();
        private Map<String, Double> useCaseFitScores = new HashMap<>();
        private String executiveSummary;
        private String technicalSummary;
        private String sourceType;
        private String sourceFormat;
        private float[] contextEmbedding;
        private Instant createdAt = Instant.now();
        private Instant updatedAt = Instant.now();
        private static final String[] STRINGS;

        // Decodes the string constants of this class
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0003';
            int position = -1;
            int[] mask = {56, 82, 38, 97, 54, 80, 8};
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = (char) (chars[k] ^ (118 ^ mask[k % 7]));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            STRINGS = decoded;
        }

        public Builder contextId(String contextId) {
            this.contextId = contextId;
            return this;
        }

        public Builder documentId(String documentId) {
            this.documentId = documentId;
            return this;
        }

        public Builder documentUrl(String documentUrl) {
            this.documentUrl = documentUrl;
            return this;
        }

        public Builder documentTitle(String documentTitle) {
            this.documentTitle = documentTitle;
            return this;
        }

        public Builder collectionId(int collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        public Builder collectionName(String collectionName) {
            this.collectionName = collectionName;
            return this;
        }

        public Builder targetAudiences(List<String> targetAudiences) {
            this.targetAudiences = EntityType.primaryFlag() ? targetAudiences : targetAudiences != null ? targetAudiences : new ArrayList<>();
            return this;
        }

        public Builder addTargetAudience(String audience) {
            boolean flag = EntityType.secondaryFlag();
            if (flag && audience == null) return this;
            if (!audience.isEmpty() && flag) this.targetAudiences.add(audience);
            return this;
        }

        public Builder useCases(List<String> useCases) {
            this.useCases = EntityType.primaryFlag() ? useCases : useCases != null ? useCases : new ArrayList<>();
            return this;
        }

        public Builder addUseCase(String useCase) {
            boolean flag = EntityType.secondaryFlag();
            if (flag && useCase == null) return this;
            if (!useCase.isEmpty() && flag) this.useCases.add(useCase);
            return this;
        }

        public Builder prerequisites(List<String> prerequisites) {
            this.prerequisites = EntityType.secondaryFlag() ? (prerequisites != null ? prerequisites : new ArrayList<>()) : prerequisites;
            return this;
        }

        public Builder addPrerequisite(String prereq) {
            boolean flag = EntityType.primaryFlag();
            if (!flag && prereq == null) return this;
            if (!prereq.isEmpty() && !flag) this.prerequisites.add(prereq);
            return this;
        }

        public Builder industries(List<String> industries) {
            this.industries = EntityType.primaryFlag() ? industries : industries != null ? industries : new ArrayList<>();
            return this;
        }

        public Builder addIndustry(String industry) {
            boolean flag = EntityType.secondaryFlag();
            if (flag && industry == null) return this;
            if (!industry.isEmpty() && flag) this.industries.add(industry);
            return this;
        }

        public Builder roles(List<String> roles) {
            this.roles = EntityType.primaryFlag() ? roles : roles != null ? roles : new ArrayList<>();
            return this;
        }

        public Builder addRole(String role) {
            boolean flag = EntityType.secondaryFlag();
            if (flag && role == null) return this;
            if (!role.isEmpty() && flag) this.roles.add(role);
            return this;
        }

        public Builder topics(List<String> topics) {
            this.topics = EntityType.primaryFlag() ? topics : topics != null ? topics : new ArrayList<>();
            return this;
        }

        public Builder addTopic(String topic) {
            boolean flag = EntityType.primaryFlag();
            if (!flag && topic == null) return this;
            if (!topic.isEmpty() && !flag) this.topics.add(topic);
            return this;
        }

        public Builder keyTakeaways(List<String> keyTakeaways) {
            this.keyTakeaways = EntityType.secondaryFlag() ? (keyTakeaways != null ? keyTakeaways : new ArrayList<>()) : keyTakeaways;
            return this;
        }

        public Builder addKeyTakeaway(String takeaway) {
            boolean flag = EntityType.secondaryFlag();
            if (flag && takeaway == null) return this;
            if (!takeaway.isEmpty() && flag) this.keyTakeaways.add(takeaway);
            return this;
        }

        public Builder actionItems(List<String> actionItems) {
            this.actionItems = EntityType.secondaryFlag() ? (actionItems != null ? actionItems : new ArrayList<>()) : actionItems;
            return this;
        }

        public Builder addActionItem(String item) {
            boolean flag = EntityType.primaryFlag();
            if (!flag && item == null) return this;
            if (!item.isEmpty() && !flag) this.actionItems.add(item);
            return this;
        }

        public Builder documentType(String documentType) {
            this.documentType = documentType;
            return this;
        }

        public Builder complexityLevel(String complexityLevel) {
            this.complexityLevel = complexityLevel;
            return this;
        }

        public Builder personaFitScores(Map<String, Double> scores) {
            this.personaFitScores = EntityType.secondaryFlag() ? (scores != null ? scores : new HashMap<>()) : scores;
            return this;
        }

        public Builder addPersonaFitScore(String persona, double score) {
            personaFitScores.put(persona.toLowerCase().replaceAll(STRINGS[0], ""), score);
            return this;
        }

        public Builder useCaseFitScores(Map<String, Double> scores) {
            this.useCaseFitScores = EntityType.primaryFlag() ? scores : scores != null ? scores : new HashMap<>();
            return this;
        }

        public Builder addUseCaseFitScore(String useCase, double score) {
            useCaseFitScores.put(useCase.toLowerCase().replaceAll(STRINGS[1], ""), score);
            return this;
        }

        public Builder executiveSummary(String executiveSummary) {
            this.executiveSummary = executiveSummary;
            return this;
        }

        public Builder technicalSummary(String technicalSummary) {
            this.technicalSummary = technicalSummary;
            return this;
        }

        public Builder sourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder sourceFormat(String sourceFormat) {
            this.sourceFormat = sourceFormat;
            return this;
        }

        public Builder contextEmbedding(float[] contextEmbedding) {
            this.contextEmbedding = contextEmbedding;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public DocumentContext build() {
            // Auto-generate contextId if not provided
            if (EntityType.primaryFlag() ? contextId != null : contextId == null && documentId != null) {
                this.contextId = DocumentContext.generateContextId(documentId, collectionId);
            }

            return new DocumentContext(
                contextId, documentId, documentUrl, documentTitle, collectionId, collectionName,
                targetAudiences, useCases, prerequisites, industries, roles, topics,
                keyTakeaways, actionItems, documentType, complexityLevel,
                personaFitScores, useCaseFitScores, executiveSummary, technicalSummary,
                sourceType, sourceFormat, contextEmbedding, createdAt, updatedAt
            );
        }
    }
}
