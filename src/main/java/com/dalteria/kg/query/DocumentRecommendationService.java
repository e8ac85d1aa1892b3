/*
 * Recommends documents from their stored document contexts. Each method first fetches candidate
 * contexts for one criterion (persona, use case, role, industry, topic or embedding similarity).
 * It then either scores them with a function specific to that criterion through rank, or keeps the
 * index's order through byOrder, which assigns scores falling from 1. initialize must run before
 * getInstance. recommendForCustomer picks one strategy from the user profile in a fixed fallback
 * order and adds the customer's journey stage.
 */
package com.dalteria.kg.query;

import com.dalteria.analytics.CustomerJourneyService;
import com.dalteria.analytics.userprofile.DocumentJourneyHelper;
import com.dalteria.analytics.userprofile.UserProfile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.index.DocumentContextIndexer;
import com.dalteria.kg.model.DocumentContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/** Recommends documents from their stored document contexts: by persona, use case, role, industry, intent, similarity and reading order. */
public class DocumentRecommendationService {
    private static final SBLogger logger = LogManager.getLogger(DocumentRecommendationService.class.getName());
    /** Lowest similarity of a document context to a query for intent recommendations. */
    static final double INTENT_THRESHOLD = 0.3;
    /** Contexts read per criterion before ranking. */
    private static final int CANDIDATES = 100;

    /**
     * Set only by initialize, never created lazily; volatile lets isAvailable and getInstance see
     * an instance set by another thread.
     */
    private static volatile DocumentRecommendationService instance;

    private final DocumentContextIndexer indexer;

    /** How a personalized recommendation chose its documents. */
    public enum DocumentStrategyType {
        SIMILAR_CONTENT, PERSONA_MATCH, INTEREST_MATCH, RECENT_CONTENT
    }

    /** Individual recommended document. */
    public record DocumentRecommendation(
            String documentId,
            String documentUrl,
            String documentTitle,
            String documentType,
            String complexityLevel,
            double relevanceScore,
            String matchReason,
            List<String> matchedCriteria,
            String executiveSummary,
            List<String> topics) {

        /** Create from DocumentContext with additional scoring info. */
        public static DocumentRecommendation from(DocumentContext context, double score, String reason, List<String> criteria) {
            return new DocumentRecommendation(context.documentId(), context.documentUrl(), context.documentTitle(),
                    context.documentType(), context.complexityLevel(), score, reason, criteria,
                    context.executiveSummary(), context.topics());
        }
    }

    /** Result of document recommendations. */
    public record RecommendationResult(
            List<DocumentRecommendation> recommendations,
            int total,
            String query,
            String filterType,
            String filterValue) {
    }

    /** Personalized recommendations response. */
    public record PersonalizedRecommendationResponse(
            List<DocumentRecommendation> recommendations,
            String journeyStage,
            DocumentStrategyType strategy,
            String explanation) {
    }

    private DocumentRecommendationService(DocumentContextIndexer indexer) {
        this.indexer = indexer;
    }

    /**
     * Every call builds a new service, so calling it again swaps the indexer for callers who fetch
     * the instance afterwards, while callers holding the old instance keep it.
     */
    public static synchronized void initialize(DocumentContextIndexer indexer) {
        instance = new DocumentRecommendationService(indexer);
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * Throws instead of creating an instance because the indexer can only come from initialize;
     * isAvailable lets callers check first.
     */
    public static DocumentRecommendationService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DocumentRecommendationService is not initialized");
        }
        return instance;
    }

    public RecommendationResult recommendForPersona(int collectionId, String persona, int limit) throws IOException {
        // Up to CANDIDATES contexts for the persona are scored by their fit value for it, or 0.5
        // when they have none, and then cut to limit.
        return rank(indexer.getByPersona(persona, collectionId, CANDIDATES), c -> fit(c.personaFitScores(), persona),
                "Suited to " + persona, persona, "persona", limit);
    }

    public RecommendationResult recommendForUseCase(int collectionId, String useCase, int limit) throws IOException {
        return rank(indexer.getByUseCase(useCase, collectionId, CANDIDATES), c -> fit(c.useCaseFitScores(), useCase),
                "Covers " + useCase, useCase, "use_case", limit);
    }

    public RecommendationResult recommendForRole(int collectionId, String role, int limit) throws IOException {
        // Roles are looked up in the persona fit scores; a role with no matching key scores 0.5
        // for every document, and the stable sort then keeps the index's order.
        return rank(indexer.getByRole(role, collectionId, CANDIDATES), c -> fit(c.personaFitScores(), role),
                "Written for " + role, role, "role", limit);
    }

    public RecommendationResult recommendForIndustry(int collectionId, String industry, int limit) throws IOException {
        // Every industry match scores 1.0, so the ranked order is exactly the order the indexer
        // returned.
        return rank(indexer.getByIndustry(industry, collectionId, CANDIDATES), c -> 1.0,
                "Relevant to " + industry, industry, "industry", limit);
    }

    /** Documents whose context is closest in meaning to the query text. */
    public RecommendationResult recommendByIntent(String queryText, int collectionId, int limit) throws IOException {
        float[] embedding = EmbeddingModelSingleton.getInstance().embed(queryText).content().vector();
        // limit and the threshold go to the search itself, and byOrder scores by position: four
        // results get 1.0, 0.75, 0.5 and 0.25.
        List<DocumentContext> found = indexer.findSimilar(embedding, collectionId, INTENT_THRESHOLD, limit);
        return byOrder(found, "Matches the intent of the query", queryText, "intent", queryText);
    }

    public RecommendationResult findSimilar(String documentId, int collectionId, int limit) throws IOException {
        // One extra result is requested because the document itself can be among its own matches;
        // it is removed by ID and the list is cut back to limit, so the extra result is dropped
        // whenever the source was not in it.
        List<DocumentContext> found = new ArrayList<>(indexer.findSimilarToDocument(documentId, collectionId, limit + 1));
        found.removeIf(c -> documentId.equals(c.documentId()));
        return byOrder(found.subList(0, Math.min(limit, found.size())), "Similar content", documentId, "similar", documentId);
    }

    /** Documents on the same topics at the same or a higher complexity, most shared topics first. */
    public RecommendationResult getFollowUpReading(String documentId, int collectionId, int limit) throws IOException {
        Optional<DocumentContext> source = indexer.getByDocumentId(documentId, collectionId);
        if (source.isEmpty()) {
            // An unknown document gives an empty result rather than an error, with the document ID
            // as query and filter value.
            return new RecommendationResult(List.of(), 0, documentId, "follow_up", documentId);
        }
        int level = complexityRank(source.get().complexityLevel());
        List<DocumentContext> candidates = byTopics(source.get().topics(), collectionId, documentId);
        // Keeps documents at the same or a higher complexity rank; unknown levels count as
        // intermediate, so an intermediate source keeps them.
        candidates.removeIf(c -> complexityRank(c.complexityLevel()) < level);
        // The score is the share of the source's topics the candidate also has: source topics [a,
        // b, c, d] and candidate topics [b, d] give 0.5.
        return rank(candidates, c -> overlap(source.get().topics(), c.topics()), "Continues the topics of the document",
                documentId, "follow_up", limit);
    }

    /**
     * For a document: documents on its prerequisites at a lower or equal complexity.
     * For a use case: its documents at the lowest complexity first.
     */
    public RecommendationResult getPrerequisites(String documentIdOrUseCase, int collectionId, int limit) throws IOException {
        Optional<DocumentContext> source = indexer.getByDocumentId(documentIdOrUseCase, collectionId);
        // The argument is tried as a document ID first, so a use case spelled like an existing
        // document ID is treated as that document.
        if (source.isPresent()) {
            int level = complexityRank(source.get().complexityLevel());
            List<DocumentContext> candidates = byTopics(source.get().prerequisites(), collectionId, documentIdOrUseCase);
            // The reverse of follow-up reading: candidates more advanced than the source are
            // dropped.
            candidates.removeIf(c -> complexityRank(c.complexityLevel()) > level);
            return rank(candidates, c -> overlap(source.get().prerequisites(), c.topics()), "Covers a prerequisite",
                    documentIdOrUseCase, "prerequisites", limit);
        }
        List<DocumentContext> candidates = new ArrayList<>(indexer.getByUseCase(documentIdOrUseCase, collectionId, CANDIDATES));
        // The score falls with complexity: beginner 1.0, intermediate or unknown about 0.667,
        // advanced about 0.333, so simpler documents rank first.
        return rank(candidates, c -> 1.0 - complexityRank(c.complexityLevel()) / 3.0, "Foundation for " + documentIdOrUseCase,
                documentIdOrUseCase, "prerequisites", limit);
    }

    /** The documents of a use case (or of a document's use cases) from the simplest to the most advanced. */
    public RecommendationResult getLearningPath(String documentIdOrUseCase, int collectionId) throws IOException {
        Optional<DocumentContext> source = indexer.getByDocumentId(documentIdOrUseCase, collectionId);
        // A known document contributes all its use cases, and an empty list gives an empty path;
        // when the document is unknown or its use cases are null, the argument itself is used as
        // the single use case.
        List<String> useCases = source.map(DocumentContext::useCases).orElse(List.of(documentIdOrUseCase));
        Map<String, DocumentContext> path = new LinkedHashMap<>();
        for (String useCase : useCases) {
            for (DocumentContext c : indexer.getByUseCase(useCase, collectionId, CANDIDATES)) {
                // A document found under several use cases is kept once, with the first context
                // seen.
                path.putIfAbsent(c.documentId(), c);
            }
        }
        List<DocumentContext> ordered = new ArrayList<>(path.values());
        // List.sort is stable, so documents of equal complexity keep the order in which their use
        // cases returned them.
        ordered.sort(Comparator.comparingInt(c -> complexityRank(c.complexityLevel())));
        return byOrder(ordered, "Learning path step", documentIdOrUseCase, "learning_path", documentIdOrUseCase);
    }

    /**
     * Recommendations for one customer: like the documents viewed last, else for the profile's persona,
     * else for its topic interests, else the recently updated documents; with the customer's journey stage.
     */
    public PersonalizedRecommendationResponse recommendForCustomer(String pcode, int collectionId, int limit, UserProfile profile) {
        // The stage stays null when the journey lookup fails; that failure is only logged at debug
        // level and never stops the recommendation.
        String stage = null;
        try {
            stage = DocumentJourneyHelper.determineFurthestStage(CustomerJourneyService.getJourney(pcode, 500));
        } catch (Exception e) {
            logger.debug("No journey for " + pcode + ": " + e.getMessage());
        }
        try {
            // A null profile or a null list of viewed URLs counts as no viewing history.
            List<String> viewed = profile != null && profile.getViewedDocumentUrls() != null ? profile.getViewedDocumentUrls() : List.of();
            if (!viewed.isEmpty()) {
                // When none of the viewed URLs has a context, the code falls through to the
                // persona strategy.
                List<DocumentContext> seen = indexer.getByDocumentUrls(viewed, collectionId, viewed.size());
                if (!seen.isEmpty()) {
                    Set<String> viewedUrls = new HashSet<>(viewed);
                    List<DocumentContext> similar = new ArrayList<>(
                            indexer.findSimilarToDocument(seen.get(seen.size() - 1).documentId(), collectionId, limit + viewed.size()));
                    // Filtering by viewed URL also removes the reference document itself, since
                    // its URL is one of the viewed ones.
                    similar.removeIf(c -> viewedUrls.contains(c.documentUrl()));
                    return new PersonalizedRecommendationResponse(byOrder(similar.subList(0, Math.min(limit, similar.size())),
                            "Similar to documents you viewed", pcode, "customer", pcode).recommendations(), stage,
                            DocumentStrategyType.SIMILAR_CONTENT, "Based on the documents viewed last");
                }
            }
            // Role is used only when persona is null; a blank persona does not fall back to role,
            // and the check below then skips to interests.
            String persona = profile == null ? null : profile.getPersona() != null ? profile.getPersona() : profile.getRole();
            if (persona != null && !persona.isBlank()) {
                return new PersonalizedRecommendationResponse(recommendForPersona(collectionId, persona, limit).recommendations(),
                        stage, DocumentStrategyType.PERSONA_MATCH, "Based on the persona " + persona);
            }
            Map<String, Double> interests = profile == null || profile.getTopicInterests() == null ? Map.of() : profile.getTopicInterests();
            if (!interests.isEmpty()) {
                // The five highest-weighted interests, highest first.
                List<String> topics = interests.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                        .limit(5).map(Map.Entry::getKey).toList();
                return new PersonalizedRecommendationResponse(rank(byTopics(topics, collectionId, null),
                        c -> overlap(topics, c.topics()), "Matches your interests", pcode, "customer", limit).recommendations(),
                        stage, DocumentStrategyType.INTEREST_MATCH, "Based on the topics of interest " + topics);
            }
            // Reached only when the profile gives no usable history, persona or interests.
            return new PersonalizedRecommendationResponse(byOrder(indexer.getRecentlyUpdated(collectionId, limit),
                    "Recently updated", pcode, "customer", pcode).recommendations(), stage,
                    DocumentStrategyType.RECENT_CONTENT, "No profile data: recently updated documents");
        } catch (IOException e) {
            logger.error("Recommendations for " + pcode + " failed: " + e.getMessage(), e);
            // Only IOException is caught here; the response then has no strategy and carries the
            // error message as its explanation.
            return new PersonalizedRecommendationResponse(List.of(), stage, null, e.getMessage());
        }
    }

    public DocumentContextIndexer.DocumentFacets getFacets(int collectionId) throws IOException {
        return indexer.getAllFacets(collectionId);
    }

    public DocumentContextIndexer.BrowseResult browse(int collectionId, DocumentContextIndexer.BrowseFilters filters, int offset,
            int limit) throws IOException {
        return indexer.browse(collectionId, filters, offset, limit);
    }

    // ---------------------------------------------------------------- ranking

    private List<DocumentContext> byTopics(List<String> topics, int collectionId, String excludedDocumentId) throws IOException {
        // Insertion order follows the topics and the index, and rank keeps that order for tied
        // scores.
        Map<String, DocumentContext> found = new LinkedHashMap<>();
        for (String topic : topics == null ? List.<String>of() : topics) {
            for (DocumentContext c : indexer.getByTopic(topic, collectionId, CANDIDATES)) {
                // A null excludedDocumentId excludes nothing, since equals(null) is false.
                if (!c.documentId().equals(excludedDocumentId)) {
                    found.putIfAbsent(c.documentId(), c);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private static RecommendationResult rank(List<DocumentContext> contexts, ToDoubleFunction<DocumentContext> score,
            String reason, String value, String filterType, int limit) {
        // Stream sorting is stable, so equal scores keep the input order; a negative limit gives
        // no results.
        List<DocumentRecommendation> ranked = contexts.stream()
                .map(c -> DocumentRecommendation.from(c, score.applyAsDouble(c), reason, List.of(value)))
                .sorted(Comparator.comparingDouble(DocumentRecommendation::relevanceScore).reversed())
                .limit(Math.max(0, limit)).toList();
        // The single value is reported as both the query and the filter value.
        return new RecommendationResult(ranked, ranked.size(), value, filterType, value);
    }

    /** Recommendations in the given order, scored from 1 down by rank. */
    private static RecommendationResult byOrder(List<DocumentContext> contexts, String reason, String query, String filterType,
            String value) {
        List<DocumentRecommendation> result = new ArrayList<>();
        for (int i = 0; i < contexts.size(); i++) {
            // With three contexts the scores are 1.0, about 0.667 and about 0.333, and the last
            // never reaches zero; an empty list never reaches the division.
            result.add(DocumentRecommendation.from(contexts.get(i), 1.0 - (double) i / contexts.size(), reason, List.of(value)));
        }
        return new RecommendationResult(result, result.size(), query, filterType, value);
    }

    /** The fit score for the key (case-insensitive); 0.5 when the context has none. */
    static double fit(Map<String, Double> scores, String key) {
        if (scores != null && key != null) {
            for (Map.Entry<String, Double> entry : scores.entrySet()) {
                // If keys differ only in case, the one returned depends on the map's iteration
                // order.
                if (entry.getKey().equalsIgnoreCase(key) && entry.getValue() != null) {
                    return entry.getValue();
                }
            }
        }
        // A neutral 0.5 places documents without a score between good and poor fits.
        return 0.5;
    }

    /** Share of the wanted items (case-insensitive) that the other list holds. */
    static double overlap(List<String> wanted, List<String> other) {
        if (wanted == null || wanted.isEmpty() || other == null) {
            return 0.0;
        }
        Set<String> have = new HashSet<>();
        other.forEach(o -> have.add(o.toLowerCase()));
        // Repeated wanted items each count: wanted [a, a, b] against [a] gives 2/3.
        return wanted.stream().filter(w -> have.contains(w.toLowerCase())).count() / (double) wanted.size();
    }

    /** beginner 0, intermediate 1 (also unknown), advanced 2. */
    static int complexityRank(String level) {
        if (level == null) {
            return 1;
        }
        // Input is trimmed and compared case-insensitively, with synonyms, so " Expert " ranks 2
        // and "basic" ranks 0.
        return switch (level.trim().toLowerCase()) {
            case "beginner", "basic", "introductory" -> 0;
            case "advanced", "expert" -> 2;
            default -> 1;
        };
    }
}
