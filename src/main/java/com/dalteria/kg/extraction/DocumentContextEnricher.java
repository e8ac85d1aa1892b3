/*
 * Produces a DocumentContext per document. It sends a truncated copy of the text to the knowledge
 * graph task's LLM with a fixed JSON-shaped prompt, cuts the JSON object out of the answer, and
 * maps its fields onto the builder. The executive summary is embedded to give the context's
 * vector; when the summary is blank, the title and text are embedded instead. A lazily created
 * singleton keeps running counts of built and failed contexts under its own lock and logs them
 * after each document.
 */
package com.dalteria.kg.extraction;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.DocumentContext;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.SearchAIManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the context of a whole document (audiences, use cases, topics, type, complexity, fit scores, summaries)
 * from an LLM reading of its text, with an embedding of its summary.
 */
public class DocumentContextEnricher {
    private static final SBLogger logger = LogManager.getLogger(DocumentContextEnricher.class.getName());
    /** Longest part of a document's text sent to the LLM. */
    static final int MAX_CONTENT_LENGTH = 12000;
    private static final String PROMPT = """
            Describe the document below for a document recommendation index. Answer with JSON only:
            {"target_audiences":[],"use_cases":[],"prerequisites":[],"industries":[],"roles":[],"topics":[],
             "key_takeaways":[],"action_items":[],"document_type":"","complexity_level":"beginner|intermediate|advanced",
             "persona_fit_scores":{"<audience>":0.0},"use_case_fit_scores":{"<use case>":0.0},
             "executive_summary":"","technical_summary":""}
            Scores are between 0 and 1.

            Title: %s
            Text:
            %s""";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile DocumentContextEnricher instance;

    /**
     * Only the synchronized methods countResult and resetStatistics touch these counters.
     */
    private int enrichedCount;
    private int failedCount;

    public static DocumentContextEnricher getInstance() {
        if (instance == null) {
            synchronized (DocumentContextEnricher.class) {
                if (instance == null) {
                    instance = new DocumentContextEnricher();
                }
            }
        }
        return instance;
    }

    public synchronized void resetStatistics() {
        enrichedCount = 0;
        failedCount = 0;
    }

    /** The context of the document, or null when the LLM gave none. */
    public DocumentContext enrichDocument(String documentId, String documentUrl, String title, String content,
            int collectionId, String collectionName, String sourceType, String sourceFormat) throws Exception {
        // content must be non-null; text longer than 12000 characters is cut to its first 12000.
        String text = content.length() > MAX_CONTENT_LENGTH ? content.substring(0, MAX_CONTENT_LENGTH) : content;
        String task = KnowledgeGraphConfig.TASK_KNOWLEDGE_GRAPH;
        Map<String, Object> request = Map.of(
                "model", SearchAIManager.getTaskProviderConfig(task).getModel(),
                "messages", List.of(Map.of("role", "user", "content", String.format(PROMPT, title == null ? "" : title, text))),
                "temperature", 0.0);
        String answer = LLMService.getInstanceForTask(task).chat(request, false);
        // Takes the span from the first '{' to the last '}', so prose or code fences around the
        // JSON are ignored. A missing or reversed pair is counted as a failure and returns null.
        int start = answer == null ? -1 : answer.indexOf('{');
        int end = answer == null ? -1 : answer.lastIndexOf('}');
        if (start < 0 || end <= start) {
            countResult(false);
            logger.warn("No document context for " + documentId);
            return null;
        }
        // If the span is not valid JSON, the parser's exception leaves this method before
        // countResult runs.
        JSONObject json = new JSONObject(answer.substring(start, end + 1));
        String summary = json.optString("executive_summary", "");
        float[] embedding = EmbeddingModelSingleton.getInstance()
                .embed(summary.isBlank() ? (title == null ? text : title + "\n" + text) : summary).content().vector();
        Instant now = Instant.now();
        DocumentContext context = DocumentContext.builder()
                .documentId(documentId).documentUrl(documentUrl).documentTitle(title)
                .collectionId(collectionId).collectionName(collectionName)
                .targetAudiences(strings(json, "target_audiences")).useCases(strings(json, "use_cases"))
                .prerequisites(strings(json, "prerequisites")).industries(strings(json, "industries"))
                .roles(strings(json, "roles")).topics(strings(json, "topics"))
                .keyTakeaways(strings(json, "key_takeaways")).actionItems(strings(json, "action_items"))
                .documentType(json.optString("document_type", null)).complexityLevel(json.optString("complexity_level", null))
                .personaFitScores(scores(json, "persona_fit_scores")).useCaseFitScores(scores(json, "use_case_fit_scores"))
                .executiveSummary(summary).technicalSummary(json.optString("technical_summary", ""))
                .sourceType(sourceType).sourceFormat(sourceFormat).contextEmbedding(embedding)
                .createdAt(now).updatedAt(now)
                .build();
        countResult(true);
        return context;
    }

    /**
     * Logs the running totals at debug level after each update.
     */
    private synchronized void countResult(boolean enriched) {
        if (enriched) {
            enrichedCount++;
        } else {
            failedCount++;
        }
        logger.debug("Document contexts: " + enrichedCount + " built, " + failedCount + " without context");
    }

    /** The non-blank strings of a JSON array field, trimmed. */
    static List<String> strings(JSONObject json, String field) {
        List<String> values = new ArrayList<>();
        JSONArray array = json.optJSONArray(field);
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString converts non-string entries to text, so a number 3 becomes "3"; entries
            // that are blank after trimming are dropped.
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /** The numeric entries of a JSON object field, clamped to [0, 1]. */
    static Map<String, Double> scores(JSONObject json, String field) {
        Map<String, Double> values = new HashMap<>();
        JSONObject object = json.optJSONObject(field);
        if (object != null) {
            for (String key : object.keySet()) {
                // optDouble gives NaN for missing or non-numeric values, which are skipped. Scores
                // are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0. Keys are trimmed, so "
                // Admins" and "Admins" collapse into one entry and only one of the two values
                // survives.
                double score = object.optDouble(key);
                if (!Double.isNaN(score) && !key.isBlank()) {
                    values.put(key.trim(), Math.max(0.0, Math.min(1.0, score)));
                }
            }
        }
        return values;
    }
}
