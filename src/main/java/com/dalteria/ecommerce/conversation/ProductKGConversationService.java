package com.dalteria.ecommerce.conversation;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.ecommerce.query.ProductGraphQueryService;
import com.dalteria.ecommerce.query.ProductRecommendationService;
import com.dalteria.ecommerce.query.ProductRecommendationService.RecommendedProduct;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.Passage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main service for Product Knowledge Graph conversational AI.
 *
 * Integrates query classification, prompt building, and graph queries
 * to provide enhanced product-aware responses.
 */
public class ProductKGConversationService {

    private static final SBLogger logger;

    // Encoded string table, decoded once when the class loads
    private static final String[] strings;

    static {
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u000b';
        int index = -1;
        int key = 59;
        boolean lastBlock = false;
        while (true) {
            index++;
            decoded[count++] = decode(data.substring(index, index + chunkLength), key);
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '&';
            index = -1;
            key = 112;
            lastBlock = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[1]);
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 23;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 76;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // ==================== Singleton ====================

    private static ProductKGConversationService instance;

    public static synchronized ProductKGConversationService getInstance() {
        if (instance == null) {
            HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(strings[16]);
            instance = new ProductKGConversationService(hz);
        }
        return instance;
    }

    // ==================== Dependencies ====================

    private final ProductQueryClassifier queryClassifier;
    private final ProductConversationState.Manager conversationManager;
    private final ProductPromptBuilder promptBuilder;

    // ==================== Constructor ====================

    public ProductKGConversationService(HazelcastInstance hazelcastInstance) {
        this.queryClassifier = new ProductQueryClassifier();
        this.conversationManager = new ProductConversationState.Manager(hazelcastInstance);
        this.promptBuilder = new ProductPromptBuilder();
    }

    // ==================== Main Entry Point ====================

    /**
     * Check if Product KG mode should be used for a given collection.
     */
    public static boolean shouldUseProductKG(List<Integer> collectionIds) {
        if (!ProductKGConfig.isAvailable()) {
            return false;
        }

        for (Integer collectionId : collectionIds) {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection != null &&
                    ProductKGConfig.isProductDiscoveryCollection(collection) &&
                    ProductKGConfig.isProductKgEffective(collection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepare an enhanced prompt for LLM call.
     * 
     * @param cuid        The conversation unique identifier
     * @param query       The user's question
     * @param collection  The collection being queried (as string)
     * @param passages    The hybrid search passages
     * @param chatHistory The conversation history
     * @return EnhancedPromptResult containing the enhanced prompt or error
     */
    public EnhancedPromptResult prepareEnhancedPrompt(
            String cuid,
            String query,
            String collection,
            List<Passage> passages,
            String chatHistory) {
        try {
            // Get or create conversation state
            ProductConversationState state = conversationManager.getOrCreate(cuid);

            // Classify the query
            ProductQueryClassifier.ProductQueryClassification classification = queryClassifier.classify(query, state);

            logger.info(strings[9] + classification.queryType() +
                    strings[38] + classification.confidence());

            // Only proceed if this query type benefits from Product KG
            if (!classification.queryType().benefitsFromProductKG()) {
                return EnhancedPromptResult.failureWithClassification(
                        strings[0] + classification.queryType() + strings[33],
                        classification);
            }

            // Get graph query service
            ProductGraphQueryService graphService = ProductGraphQueryService.getInstance();
            ProductRecommendationService recService = ProductRecommendationService.getInstance();

            // Fetch graph data based on query type
            List<ProductEntity> products = new ArrayList<>();
            List<ProductContext> contexts = new ArrayList<>();
            List<ProductRelationship> relationships = new ArrayList<>();
            List<ProductRecommendationService.RecommendedProduct> recommendations = new ArrayList<>();

            switch (classification.queryType()) {
                case PRODUCT_DETAILS:
                case AVAILABILITY:
                    String productId = resolveProductId(query, state, graphService, collection);
                    if (productId != null) {
                        graphService.getProduct(productId, collection).ifPresent(products::add);
                        graphService.getProductContext(productId, collection).ifPresent(contexts::add);
                    }
                    break;

                case SLOT_FILLING:
                    // Reuse the products already discussed in this conversation
                    if (state.hasPrimaryProduct()) {
                        graphService.getProduct(state.getPrimaryProductId(), collection).ifPresent(products::add);
                        graphService.getProductContext(state.getPrimaryProductId(), collection)
                                .ifPresent(contexts::add);
                    }
                    for (String recentId : state.getRecentProductIds(3)) {
                        if (!recentId.equals(state.getPrimaryProductId())) {
                            graphService.getProduct(recentId, collection).ifPresent(products::add);
                        }
                    }
                    break;

                case PRODUCT_COMPARISON:
                    // Search for mentioned products
                    for (String mention : queryClassifier.extractProductMentions(query)) {
                        List<ProductEntity> found = graphService.searchProducts(mention, collection, 1);
                        if (!found.isEmpty()) {
                            products.add(found.get(0));
                            graphService.getProductContext(found.get(0).entityId(), collection)
                                    .ifPresent(contexts::add);
                        }
                    }
                    // If we have 2 products, compare them
                    if (products.size() >= 2) {
                        var comparison = graphService.compareProducts(
                                products.get(0).entityId(),
                                products.get(1).entityId(),
                                collection);
                        if (comparison != null) {
                            if (comparison.context1() != null)
                                contexts.add(comparison.context1());
                            if (comparison.context2() != null)
                                contexts.add(comparison.context2());
                        }
                    }
                    break;

                case COMPATIBILITY:
                    String compatProductId = resolveProductId(query, state, graphService, collection);
                    if (compatProductId != null) {
                        products = graphService.getCompatibleProducts(compatProductId, collection, 5);
                        relationships = graphService.getProductRelationships(compatProductId, collection, 10);
                    }
                    break;

                case RECOMMENDATIONS_SIMILAR:
                    String similarProductId = resolveProductId(query, state, graphService, collection);
                    if (similarProductId != null) {
                        products = graphService.getSimilarProducts(similarProductId, collection, 5);
                        relationships = graphService.getProductRelationships(similarProductId, collection, 10);
                    }
                    break;

                case RECOMMENDATIONS_USE_CASE:
                    String useCase = extractUseCase(query);
                    recommendations = recService.recommendForUseCase(useCase, collection, 5);
                    for (var rec : recommendations) {
                        products.add(rec.product());
                        if (rec.context() != null)
                            contexts.add(rec.context());
                    }
                    state.setCurrentUseCase(useCase);
                    break;

                case RECOMMENDATIONS_PERSONA:
                    String persona = extractPersona(query);
                    recommendations = recService.recommendForPersona(persona, collection, 5);
                    for (var rec : recommendations) {
                        products.add(rec.product());
                        if (rec.context() != null)
                            contexts.add(rec.context());
                    }
                    state.setCurrentPersona(persona);
                    break;

                case DISCOVERY:
                    recommendations = recService.recommendForQuery(query, collection, 5).recommendations();
                    for (var rec : recommendations) {
                        products.add(rec.product());
                        if (rec.context() != null)
                            contexts.add(rec.context());
                    }
                    break;

                case UPGRADE_OPTIONS:
                    String upgradeProductId = resolveProductId(query, state, graphService, collection);
                    if (upgradeProductId != null) {
                        products = graphService.getUpgradeOptions(upgradeProductId, collection, 5);
                        relationships = graphService.getProductRelationships(upgradeProductId, collection, 10);
                    }
                    break;

                case CATEGORY_BROWSE:
                case PRODUCT_REVIEW:
                    products = graphService.searchProducts(query, collection, 10);
                    for (ProductEntity p : products) {
                        graphService.getProductContext(p.entityId(), collection).ifPresent(contexts::add);
                    }
                    break;

                default:
                    // Default: search for relevant products
                    products = graphService.searchProducts(query, collection, 5);
                    for (ProductEntity p : products.stream().limit(3).toList()) {
                        graphService.getProductContext(p.entityId(), collection).ifPresent(contexts::add);
                    }
                    break;
            }

            // Update conversation state with discovered products
            if (!products.isEmpty()) {
                state.setPrimaryProduct(products.get(0));
                for (ProductEntity p : products) {
                    state.addMentionedProduct(p);
                }
            }
            state.setLastQueryType(classification.queryType());
            conversationManager.update(state);

            // Build enhanced prompt
            String enhancedPrompt = promptBuilder.buildPrompt(
                    classification.queryType(),
                    query,
                    state,
                    products,
                    contexts,
                    relationships,
                    recommendations,
                    passages,
                    chatHistory);

            logger.info(strings[39] + products.size() + strings[26] +
                    contexts.size() + strings[2]);

            return EnhancedPromptResult.success(enhancedPrompt, classification, products,
                    contexts, relationships);

        } catch (Exception e) {
            logger.error(strings[18] + e.getMessage(), e);
            return EnhancedPromptResult.failure(strings[30] + e.getMessage());
        }
    }

    /**
     * Classify a query in the context of its conversation.
     */
    public ProductQueryClassifier.ProductQueryClassification classifyQuery(String query, String cuid) {
        ProductConversationState state = conversationManager.get(cuid);
        return queryClassifier.classify(query, state);
    }

    // ==================== Helper Methods ====================

    /**
     * Wrap an LLM response together with the product data of the prompt result.
     */
    public ProductKGResponse createResponse(String response,
            EnhancedPromptResult promptResult) {
        return new ProductKGResponse(
                response,
                promptResult.classification().queryType(),
                promptResult.products(),
                promptResult.contexts(),
                promptResult.classification().confidence(),
                Map.of(
                        strings[28], true,
                        strings[4], promptResult.products().size(),
                        strings[6], promptResult.contexts().size()));
    }

    private String resolveProductId(String query, ProductConversationState state,
            ProductGraphQueryService graphService, String collection) {
        // Try to find product from query
        List<String> mentions = queryClassifier.extractProductMentions(query);
        if (!mentions.isEmpty()) {
            try {
                List<ProductEntity> found = graphService.searchProducts(mentions.get(0), collection, 1);
                if (!found.isEmpty()) {
                    return found.get(0).entityId();
                }
            } catch (Exception e) {
                logger.error(strings[12] + e.getMessage());
            }
        }

        // Fall back to primary product from conversation
        if (state != null && state.hasPrimaryProduct()) {
            return state.getPrimaryProductId();
        }

        return null;
    }

    private String extractUseCase(String query) {
        // Extract use case keywords
        String lower = query.toLowerCase();

        String[] useCases = {
                strings[21], strings[40], strings[25], strings[5], strings[8], strings[15], strings[36],
                strings[37], strings[19], strings[35], strings[24], strings[34], strings[31], strings[3] };
        for (String useCase : useCases) {
            if (lower.contains(useCase))
                return useCase;
        }

        // Fall back to the phrase following the marker
        int forIdx = lower.indexOf(strings[29]);
        if (forIdx > 0 && forIdx + 5 < lower.length()) {
            String after = lower.substring(forIdx + 5).split(strings[22])[0].trim();
            if (!after.isEmpty() && after.length() < 30) {
                return after;
            }
        }

        return query;
    }

    private String extractPersona(String query) {
        String lower = query.toLowerCase();

        String[] personas = {
                strings[23], strings[17], strings[13], strings[7], strings[14], strings[11], strings[20],
                strings[32], strings[27], strings[10] };
        for (String persona : personas) {
            if (lower.contains(persona))
                return persona;
        }

        return query;
    }

    /**
     * Result container for enhanced prompt generation.
     */
    public record EnhancedPromptResult(boolean success, String enhancedPrompt, ProductQueryClassifier.ProductQueryClassification classification, List<ProductEntity> products, List<ProductContext> contexts, List<ProductRelationship> relationships, String errorMessage) {

       public static EnhancedPromptResult success(String prompt, ProductQueryClassifier.ProductQueryClassification classification, List<ProductEntity> products, List<ProductContext> contexts, List<ProductRelationship> relationships) {
          return new EnhancedPromptResult(true, prompt, classification, products, contexts, relationships, null);
       }

       public static EnhancedPromptResult failure(String errorMessage) {
          return new EnhancedPromptResult(false, null, null, List.of(), List.of(), List.of(), errorMessage);
       }

       public static EnhancedPromptResult failureWithClassification(String errorMessage, ProductQueryClassifier.ProductQueryClassification classification) {
          return new EnhancedPromptResult(false, null, classification, List.of(), List.of(), List.of(), errorMessage);
       }

       public List<String> getProductNames() {
          return this.products != null?this.products.stream().map(ProductEntity::name).toList():List.of();
       }
    }

    /**
     * Response container for product KG queries.
     */
    public record ProductKGResponse(String response, ProductQueryType queryType, List<ProductEntity> products, List<ProductContext> contexts, double confidence, Map<String, Object> metadata) {

       public List<String> getProductNames() {
          return this.products.stream().map(ProductEntity::name).toList();
       }
    }
}
