/*
 * Runs one turn of a conversation through a knowledge-graph pipeline: it loads per-conversation
 * state, classifies the query, resolves entities, retrieves facts and builds an enhanced prompt
 * for a language model. processQuery does the whole turn in one call and returns a
 * KGConversationResponse. prepareEnhancedPrompt and createResponse split the same turn around the
 * model call, with the EnhancedPromptResult record carrying data between them. The conversation
 * state held by the state manager is read before prompt building and updated after it, so each
 * turn sees the entities and classification of earlier turns. Failures and skipped cases return
 * passage-only responses or failure results instead of throwing.
 */
package com.dalteria.kg.conversation;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.KGConversationResponse;
import com.dalteria.kg.conversation.model.KGPromptConfig;
import com.dalteria.kg.conversation.model.QueryClassification;
import com.dalteria.kg.conversation.model.QueryType;
import com.dalteria.kg.conversation.model.ResolvedEntity;
import com.dalteria.kg.conversation.model.RetrievalResult;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.query.ContextAwareRAG;
import com.dalteria.kg.query.GraphQueryService;
import com.dalteria.searchai.chatbot.Passage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KGConversationService {

    /**
     * The classifier and the other collaborators are created once per service and shared by every
     * conversation the instance handles.
     */
    private final QueryClassifier queryClassifier;
    /**
     * Backed by the Hazelcast instance and also handed to the coreference resolver, so both work
     * from the same conversation state.
     */
    private final ConversationStateManager stateManager;
    private final CoreferenceResolver coreferenceResolver;
    private final RetrievalStrategyExecutor retrievalExecutor;
    private final PromptBuilder promptBuilder;
    private final SBLogger logger;

    /**
     * Process-wide singleton. Whichever getInstance overload runs first fixes its collaborators.
     */
    private static KGConversationService instance;

    /**
     * Indexed table that all log text, response metadata keys and chat-history prefixes are read
     * from. Indices must stay within the 44 entries filled by the static block.
     */
    private static final String[] STRINGS;

    // Decodes the string table used for log messages and map keys.
    static {
        String[] decoded = new String[44];
        int count = 0;
        // Each blob is split into chunks in turn. The first chunk's length comes from
        // firstChunkLengths, and the character right after each chunk gives the next chunk's
        // length.
        String[] blobs = {"", ""};
        int[] firstChunkLengths = {10, 6};
        int[] keys = {27, 74};
        int[] mask = {125, 85, 114, 38, 46, 78, 117};
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int chunkLength = firstChunkLengths[part];
            int pos = -1;
            do {
                pos++;
                char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // Each character is XORed with the part's key combined with a mask entry
                    // chosen by position modulo 7, so the mask repeats every seven characters.
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                }
                // count runs across both blobs, so the second blob's strings continue the
                // numbering after the first.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos < blob.length()) {
                    chunkLength = blob.charAt(pos);
                }
            } while (pos < blob.length());
        }
        STRINGS = decoded;
    }

    /**
     * Wires the pipeline. The coreference resolver receives the state manager built just above, so
     * it must be created after it.
     */
    public KGConversationService(GraphQueryService graphQueryService,
                                  ContextAwareRAG contextAwareRAG,
                                  HazelcastInstance hazelcastInstance) {
        this.queryClassifier = new QueryClassifier();
        this.stateManager = new ConversationStateManager(hazelcastInstance);
        this.coreferenceResolver = new CoreferenceResolver(graphQueryService, stateManager);
        this.retrievalExecutor = new RetrievalStrategyExecutor(graphQueryService, contextAwareRAG);
        this.promptBuilder = new PromptBuilder();
        this.logger = LogManager.getLogger(STRINGS[24]);
    }

    /**
     * Builds with a Hazelcast instance looked up by name and passes null for the graph and RAG
     * services. If the three-argument overload ran first, that instance is returned instead.
     */
    public static synchronized KGConversationService getInstance() {
        if (instance == null) {
            HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(STRINGS[33]);
            instance = new KGConversationService(null, null, hazelcastInstance);
        }
        return instance;
    }

    /**
     * Arguments only take effect on the first call. Later calls return the existing instance and
     * ignore what they pass.
     */
    public static synchronized KGConversationService getInstance(
            GraphQueryService graphQueryService,
            ContextAwareRAG contextAwareRAG,
            HazelcastInstance hazelcastInstance) {
        if (instance == null) {
            instance = new KGConversationService(graphQueryService, contextAwareRAG, hazelcastInstance);
        }
        return instance;
    }

    public KGConversationResponse processQuery(String conversationId,
                                                String query,
                                                List<Integer> collectionIds,
                                                List<Passage> passages,
                                                List<Map<String, String>> chatHistory) {
        try {
            // State is created here if missing, so even a turn that falls back leaves a state
            // entry behind.
            ConversationState state = stateManager.getOrCreate(conversationId);

            QueryClassification classification = queryClassifier.classify(query, state);
            logger.info(STRINGS[23] + classification.queryType() +
                       STRINGS[25] + classification.confidence() + "");

            // A query that fails any gate skips entity resolution and retrieval entirely and
            // returns the caller's passages as sources.
            if (!shouldUseKnowledgeGraph(classification, collectionIds)) {
                logger.info(STRINGS[37] + classification.queryType());
                return buildFallbackResponse(query, passages, classification);
            }

            List<ResolvedEntity> entities = coreferenceResolver.resolve(query, state, collectionIds);
            logger.info(STRINGS[18] + entities.size() + STRINGS[39]);

            RetrievalResult retrieval = retrievalExecutor.execute(
                    classification, entities, query, collectionIds, passages);
            logger.info(STRINGS[1] + retrieval.facts().size() + STRINGS[43]);

            // The prompt is built from the state before this turn's update, so it reflects earlier
            // turns only.
            String enhancedPrompt = promptBuilder.build(
                    classification, retrieval, query, chatHistory, state);

            // The update comes after the prompt is built. Moving it earlier would feed this turn's
            // own entities back in as history.
            stateManager.updateState(conversationId, entities, classification);

            return new KGConversationResponse(
                    enhancedPrompt,
                    toSources(retrieval),
                    retrieval.facts(),
                    entities,
                    classification.queryType(),
                    retrieval.confidence(),
                    Map.of(
                        STRINGS[0], true,
                        STRINGS[34], retrieval.facts().size(),
                        STRINGS[29], entities.size()
                    )
            );

        } catch (Exception e) {
            logger.error(STRINGS[11] + e.getMessage(), e);
            return buildPassageFallbackResponse(query, passages);
        }
    }

    /**
     * Delegates to processQuery, so it creates and updates conversation state exactly as a full
     * turn does.
     */
    public String getEnhancedPrompt(String conversationId,
                                     String query,
                                     List<Integer> collectionIds,
                                     List<Passage> passages,
                                     List<Map<String, String>> chatHistory) {
        KGConversationResponse response = processQuery(
                conversationId, query, collectionIds, passages, chatHistory);
        return response.response();
    }

    /**
     * Reads state through get and never calls updateState, so classifying here leaves the
     * conversation's history unchanged.
     */
    public QueryClassification classifyQuery(String query, String conversationId) {
        ConversationState state = stateManager.get(conversationId);
        return queryClassifier.classify(query, state);
    }

    /**
     * All three checks must pass. For example, a query type that benefits from the graph but whose
     * classification is not confident still returns false and takes the fallback.
     */
    private boolean shouldUseKnowledgeGraph(QueryClassification classification,
                                             List<Integer> collectionIds) {
        if (!KnowledgeGraphConfig.isEnabledForAnyCollection(collectionIds)) {
            return false;
        }

        if (!classification.queryType().benefitsFromKG()) {
            return false;
        }

        if (!classification.isConfident()) {
            return false;
        }

        return true;
    }

    /**
     * Builds sources from the retrieved passages with a 1-based running index. Content over 200
     * characters is cut to its first 200 plus STRINGS[6], so a 350-character text keeps characters
     * 0 to 199. Null content is passed through unchanged.
     */
    private List<KGConversationResponse.Source> toSources(RetrievalResult retrieval) {
        List<KGConversationResponse.Source> sources = new ArrayList<>();
        int index = 1;

        for (var passage : retrieval.passages()) {
            String content = passage.content();
            if (content != null && content.length() > 200) {
                content = content.substring(0, 200) + STRINGS[6];
            }
            sources.add(new KGConversationResponse.Source(
                    passage.url(),
                    passage.title(),
                    content,
                    index++
            ));
        }

        return sources;
    }

    /**
     * Used when the gates reject the query. It carries no prompt, facts or entities, keeps the
     * classified query type, and reports a fixed confidence of 0.5. It iterates passages directly,
     * unlike the error fallback.
     */
    private KGConversationResponse buildFallbackResponse(String query,
                                                          List<Passage> passages,
                                                          QueryClassification classification) {
        List<KGConversationResponse.Source> sources = new ArrayList<>();
        int index = 1;

        for (Passage passage : passages) {
            String content = passage.getContent();
            // Same 200-character cut as toSources, but with the STRINGS[36] suffix.
            if (content != null && content.length() > 200) {
                content = content.substring(0, 200) + STRINGS[36];
            }
            sources.add(new KGConversationResponse.Source(
                    passage.getUrl(),
                    passage.getTitle(),
                    content,
                    index++
            ));
        }

        return new KGConversationResponse(
                null,
                sources,
                List.of(),
                List.of(),
                classification.queryType(),
                0.5,
                Map.of(STRINGS[0], false, STRINGS[10], STRINGS[27])
        );
    }

    /**
     * Used after an exception, when the classification may not exist. It therefore reports GENERAL
     * with a fixed confidence of 0.3, and it tolerates a null passage list by returning no
     * sources.
     */
    private KGConversationResponse buildPassageFallbackResponse(String query,
                                                                 List<Passage> passages) {
        List<KGConversationResponse.Source> sources = new ArrayList<>();
        int index = 1;

        if (passages != null) {
            for (Passage passage : passages) {
                sources.add(new KGConversationResponse.Source(
                        passage.getUrl(),
                        passage.getTitle(),
                        passage.getContent() != null && passage.getContent().length() > 200
                            ? passage.getContent().substring(0, 200) + STRINGS[36]
                            : passage.getContent(),
                        index++
                ));
            }
        }

        return new KGConversationResponse(
                null,
                sources,
                List.of(),
                List.of(),
                QueryType.GENERAL,
                0.3,
                Map.of(STRINGS[28], false, STRINGS[42], STRINGS[22])
        );
    }

    public QueryClassifier getQueryClassifier() {
        return queryClassifier;
    }

    public ConversationStateManager getStateManager() {
        return stateManager;
    }

    public CoreferenceResolver getCoreferenceResolver() {
        return coreferenceResolver;
    }


    /**
     * Carries one prepared turn from prepareEnhancedPrompt to createResponse. success holds the
     * prompt, classification, entities and facts. Both failure factories use empty lists and a
     * null prompt, and only failureWithClassification keeps the classification.
     */
    public record EnhancedPromptResult(
            boolean success,
            String enhancedPrompt,
            QueryClassification classification,
            List<ResolvedEntity> entities,
            List<RetrievalResult.KGFact> facts,
            String errorMessage
    ) {
        public List<String> getFactStrings() {
            // Returns an empty list for null or empty facts. Otherwise it maps each fact through
            // its text form, keeping order.
            if (facts == null || facts.isEmpty()) return List.of();
            return facts.stream()
                    .map(RetrievalResult.KGFact::toText)
                    .toList();
        }

        public static EnhancedPromptResult success(String enhancedPrompt,
                                                   QueryClassification classification,
                                                   List<ResolvedEntity> entities,
                                                   List<RetrievalResult.KGFact> facts) {
            return new EnhancedPromptResult(true, enhancedPrompt, classification, entities, facts, null);
        }

        public static EnhancedPromptResult failure(String errorMessage) {
            return new EnhancedPromptResult(false, null, null, List.of(), List.of(), errorMessage);
        }

        public static EnhancedPromptResult failureWithClassification(String errorMessage,
                                                                      QueryClassification classification) {
            return new EnhancedPromptResult(false, null, classification, List.of(), List.of(), errorMessage);
        }
    }

    /**
     * First half of a split turn: the caller sends the returned prompt to a model and passes the
     * answer and this result to createResponse. Unlike processQuery, it does not check classifier
     * confidence and takes chat history as plain text.
     */
    public EnhancedPromptResult prepareEnhancedPrompt(String conversationId,
                                                       String question,
                                                       List<Integer> collectionIds,
                                                       List<Passage> passages,
                                                       String chatHistory,
                                                       KGPromptConfig promptConfig) {
        try {
            // Checked before state is loaded, so a disabled configuration creates no conversation
            // state.
            if (!KnowledgeGraphConfig.isEnabledForAnyCollection(collectionIds)) {
                return EnhancedPromptResult.failure(STRINGS[2]);
            }

            ConversationState state = stateManager.getOrCreate(conversationId);

            QueryClassification classification = queryClassifier.classify(question, state);
            logger.info(STRINGS[26] + classification.queryType() +
                       STRINGS[14] + classification.confidence() + "");

            // A rejection here keeps the classification in the result, so createResponse can still
            // report the query type and confidence.
            if (!classification.queryType().benefitsFromKG()) {
                logger.info(STRINGS[12] + classification.queryType() + STRINGS[19]);
                return EnhancedPromptResult.failureWithClassification(
                        STRINGS[3] + classification.queryType(),
                        classification);
            }

            List<ResolvedEntity> entities = coreferenceResolver.resolve(question, state, collectionIds);
            logger.info(STRINGS[31] + entities.size() + STRINGS[38]);

            RetrievalResult retrieval = retrievalExecutor.execute(
                    classification, entities, question, collectionIds, passages);
            logger.info(STRINGS[5] + retrieval.facts().size() + STRINGS[21]);

            List<Map<String, String>> chatHistoryList = parseChatHistory(chatHistory);

            String enhancedPrompt = promptBuilder.build(
                    classification,
                    retrieval,
                    question,
                    chatHistoryList,
                    state);

            // As in processQuery, the state is updated only after the prompt is built, and only on
            // success.
            stateManager.updateState(conversationId, entities, classification);

            return EnhancedPromptResult.success(enhancedPrompt, classification, entities, retrieval.facts());

        } catch (Exception e) {
            logger.error(STRINGS[7] + e.getMessage(), e);
            // The exception message is appended to the failure text, so the error detail reaches
            // the caller as well as the log.
            return EnhancedPromptResult.failure(STRINGS[13] + e.getMessage());
        }
    }

    /**
     * Sources come from resolved entities that have a source URL, with the entity name as title
     * and no content. The index advances only for included entities, so entities with, without and
     * with URLs get indices 1 and 2.
     */
    public KGConversationResponse createResponse(String llmResponse, EnhancedPromptResult promptResult) {
        List<KGConversationResponse.Source> sources = new ArrayList<>();
        int index = 1;

        if (promptResult.entities() != null) {
            for (ResolvedEntity entity : promptResult.entities()) {
                if (entity.sourceUrl() != null) {
                    sources.add(new KGConversationResponse.Source(
                            entity.sourceUrl(),
                            entity.entityName(),
                            null,
                            index++
                    ));
                }
            }
        }

        return new KGConversationResponse(
                llmResponse,
                sources,
                promptResult.facts() != null ? promptResult.facts() : List.of(),
                promptResult.entities() != null ? promptResult.entities() : List.of(),
                promptResult.classification() != null ? promptResult.classification().queryType() : QueryType.GENERAL,
                promptResult.classification() != null ? promptResult.classification().confidence() : 0.5,
                Map.of(
                        STRINGS[0], true,
                        STRINGS[9], promptResult.facts() != null ? promptResult.facts().size() : 0,
                        STRINGS[41], promptResult.entities() != null ? promptResult.entities().size() : 0
                )
        );
    }

    // Splits a plain-text chat transcript into message maps by line prefix.
    private List<Map<String, String>> parseChatHistory(String chatHistoryText) {
        List<Map<String, String>> result = new ArrayList<>();
        if (chatHistoryText == null || chatHistoryText.isEmpty()) {
            return result;
        }

        // Lines are trimmed before matching, so indentation does not block a prefix. Lines
        // matching neither prefix pair, including blank ones, are dropped, and message order
        // follows line order.
        String[] lines = chatHistoryText.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith(STRINGS[17]) || line.startsWith(STRINGS[20])) {
                // Lines matching the first prefix pair lose their first 5 characters and become
                // one kind of message map.
                result.add(Map.of(STRINGS[8], STRINGS[32], STRINGS[35], line.substring(5).trim()));
            } else if (line.startsWith(STRINGS[40]) || line.startsWith(STRINGS[4])) {
                // Lines matching the second prefix pair lose their first 10 characters and become
                // the other kind of message map, built from different keys in the table.
                result.add(Map.of(STRINGS[16], STRINGS[15], STRINGS[30], line.substring(10).trim()));
            }
        }
        return result;
    }
}
