package com.dalteria.kg.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder pattern for easier construction
 */
public class DocumentContext$Builder {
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

    public DocumentContext$Builder contextId(String contextId) {
        this.contextId = contextId;
        return this;
    }

    public DocumentContext$Builder documentId(String documentId) {
        this.documentId = documentId;
        return this;
    }

    public DocumentContext$Builder documentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
        return this;
    }

    public DocumentContext$Builder documentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
        return this;
    }

    public DocumentContext$Builder collectionId(int collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    public DocumentContext$Builder collectionName(String collectionName) {
        this.collectionName = collectionName;
        return this;
    }

    public DocumentContext$Builder targetAudiences(List<String> targetAudiences) {
        this.targetAudiences = EntityType.primaryFlag() ? targetAudiences : targetAudiences != null ? targetAudiences : new ArrayList<>();
        return this;
    }

    public DocumentContext$Builder addTargetAudience(String audience) {
        boolean flag = EntityType.secondaryFlag();
        if (flag && audience == null) return this;
        if (!audience.isEmpty() && flag) this.targetAudiences.add(audience);
        return this;
    }

    public DocumentContext$Builder useCases(List<String> useCases) {
        this.useCases = EntityType.primaryFlag() ? useCases : useCases != null ? useCases : new ArrayList<>();
        return this;
    }

    public DocumentContext$Builder addUseCase(String useCase) {
        boolean flag = EntityType.secondaryFlag();
        if (flag && useCase == null) return this;
        if (!useCase.isEmpty() && flag) this.useCases.add(useCase);
        return this;
    }

    public DocumentContext$Builder prerequisites(List<String> prerequisites) {
        this.prerequisites = EntityType.secondaryFlag() ? (prerequisites != null ? prerequisites : new ArrayList<>()) : prerequisites;
        return this;
    }

    public DocumentContext$Builder addPrerequisite(String prereq) {
        boolean flag = EntityType.primaryFlag();
        if (!flag && prereq == null) return this;
        if (!prereq.isEmpty() && !flag) this.prerequisites.add(prereq);
        return this;
    }

    public DocumentContext$Builder industries(List<String> industries) {
        this.industries = EntityType.primaryFlag() ? industries : industries != null ? industries : new ArrayList<>();
        return this;
    }

    public DocumentContext$Builder addIndustry(String industry) {
        boolean flag = EntityType.secondaryFlag();
        if (flag && industry == null) return this;
        if (!industry.isEmpty() && flag) this.industries.add(industry);
        return this;
    }

    public DocumentContext$Builder roles(List<String> roles) {
        this.roles = EntityType.primaryFlag() ? roles : roles != null ? roles : new ArrayList<>();
        return this;
    }

    public DocumentContext$Builder addRole(String role) {
        boolean flag = EntityType.secondaryFlag();
        if (flag && role == null) return this;
        if (!role.isEmpty() && flag) this.roles.add(role);
        return this;
    }

    public DocumentContext$Builder topics(List<String> topics) {
        this.topics = EntityType.primaryFlag() ? topics : topics != null ? topics : new ArrayList<>();
        return this;
    }

    public DocumentContext$Builder addTopic(String topic) {
        boolean flag = EntityType.primaryFlag();
        if (!flag && topic == null) return this;
        if (!topic.isEmpty() && !flag) this.topics.add(topic);
        return this;
    }

    public DocumentContext$Builder keyTakeaways(List<String> keyTakeaways) {
        this.keyTakeaways = EntityType.secondaryFlag() ? (keyTakeaways != null ? keyTakeaways : new ArrayList<>()) : keyTakeaways;
        return this;
    }

    public DocumentContext$Builder addKeyTakeaway(String takeaway) {
        boolean flag = EntityType.secondaryFlag();
        if (flag && takeaway == null) return this;
        if (!takeaway.isEmpty() && flag) this.keyTakeaways.add(takeaway);
        return this;
    }

    public DocumentContext$Builder actionItems(List<String> actionItems) {
        this.actionItems = EntityType.secondaryFlag() ? (actionItems != null ? actionItems : new ArrayList<>()) : actionItems;
        return this;
    }

    public DocumentContext$Builder addActionItem(String item) {
        boolean flag = EntityType.primaryFlag();
        if (!flag && item == null) return this;
        if (!item.isEmpty() && !flag) this.actionItems.add(item);
        return this;
    }

    public DocumentContext$Builder documentType(String documentType) {
        this.documentType = documentType;
        return this;
    }

    public DocumentContext$Builder complexityLevel(String complexityLevel) {
        this.complexityLevel = complexityLevel;
        return this;
    }

    public DocumentContext$Builder personaFitScores(Map<String, Double> scores) {
        this.personaFitScores = EntityType.secondaryFlag() ? (scores != null ? scores : new HashMap<>()) : scores;
        return this;
    }

    public DocumentContext$Builder addPersonaFitScore(String persona, double score) {
        personaFitScores.put(persona.toLowerCase().replaceAll(STRINGS[0], ""), score);
        return this;
    }

    public DocumentContext$Builder useCaseFitScores(Map<String, Double> scores) {
        this.useCaseFitScores = EntityType.primaryFlag() ? scores : scores != null ? scores : new HashMap<>();
        return this;
    }

    public DocumentContext$Builder addUseCaseFitScore(String useCase, double score) {
        useCaseFitScores.put(useCase.toLowerCase().replaceAll(STRINGS[1], ""), score);
        return this;
    }

    public DocumentContext$Builder executiveSummary(String executiveSummary) {
        this.executiveSummary = executiveSummary;
        return this;
    }

    public DocumentContext$Builder technicalSummary(String technicalSummary) {
        this.technicalSummary = technicalSummary;
        return this;
    }

    public DocumentContext$Builder sourceType(String sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public DocumentContext$Builder sourceFormat(String sourceFormat) {
        this.sourceFormat = sourceFormat;
        return this;
    }

    public DocumentContext$Builder contextEmbedding(float[] contextEmbedding) {
        this.contextEmbedding = contextEmbedding;
        return this;
    }

    public DocumentContext$Builder createdAt(Instant createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public DocumentContext$Builder updatedAt(Instant updatedAt) {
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
