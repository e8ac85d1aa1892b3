package com.dalteria.searchai.prompt;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for creating personalized prompts with user context and collection/tenant awareness.
 * Uses FlexiblePromptManager to resolve prompts.
 *
 * Usage:
 *   String prompt = PersonalizedPromptBuilder.builder()
 *       .forCollection(12)
 *       .forTask(PersonalizedPromptBuilder.TASK_RECOMMENDATIONS)
 *       .withUserContext(userContext)
 *       .withViewedContent(viewedDocs)
 *       .build();
 */
public class PersonalizedPromptBuilder {

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS = decodeStrings();

    private static final SBLogger logger = LogManager.getLogger(STRINGS[24]);

    private final FlexiblePromptManager promptManager;

    private String task;
    private int collectionId = 0;
    private String platform;
    private UserContext userContext;
    private Map<String, String> variables = new HashMap<>();

    // Task types
    public static final String TASK_RECOMMENDATIONS = STRINGS[13];  // Default recommendations
    public static final String TASK_RECOMMENDATIONS_ECOMMERCE = STRINGS[2];  // E-commerce product recommendations
    public static final String TASK_RECOMMENDATIONS_WORKPLACE = STRINGS[6];  // Workplace document recommendations
    public static final String TASK_RECOMMENDATIONS_WEBSITE = STRINGS[26];  // Website page recommendations
    public static final String TASK_CHAT_PERSONALIZED = STRINGS[17];
    public static final String TASK_CHAT_ECOMMERCE = STRINGS[12];  // Ecommerce chat
    public static final String TASK_SEARCHAI_ASSIST_PERSONALIZED = STRINGS[14];

    private PersonalizedPromptBuilder() {
        this.promptManager = FlexiblePromptManager.getInstance();
    }

    /**
     * Decode the string table from its two encoded segments
     */
    private static String[] decodeStrings() {
        String[] decoded = new String[31];
        int count = decodeSegment(decoded, 0, "", '\u0011', 78);
        decodeSegment(decoded, count, "", '\r', 117);
        return decoded;
    }

    /**
     * Decode length-prefixed entries of one segment into the table, returning the new entry count
     */
    private static int decodeSegment(String[] out, int count, String data, int firstLength, int key) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 16;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Create a new builder instance
     */
    public static PersonalizedPromptBuilder builder() {
        return new PersonalizedPromptBuilder();
    }

    /**
     * Set the task type for this prompt
     */
    public PersonalizedPromptBuilder forTask(String taskType) {
        this.task = taskType;
        return this;
    }

    /**
     * Set the collection ID for tenant-specific prompts
     */
    public PersonalizedPromptBuilder forCollection(int collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    /**
     * Set the collection from entity
     */
    public PersonalizedPromptBuilder forCollection(Collection collection) {
        if (collection != null) {
            this.collectionId = collection.getCollectionID();
        }
        return this;
    }

    /**
     * Set the platform
     */
    public PersonalizedPromptBuilder forPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Set the user context for personalization
     */
    public PersonalizedPromptBuilder withUserContext(UserContext userContext) {
        this.userContext = userContext;
        return this;
    }

    /**
     * Set content variable
     */
    public PersonalizedPromptBuilder withContent(String content) {
        this.variables.put(STRINGS[3], content);
        return this;
    }

    /**
     * Set context variable (for chat prompts)
     */
    public PersonalizedPromptBuilder withContext(String context) {
        this.variables.put(STRINGS[21], context);
        return this;
    }

    /**
     * Set question variable (for chat prompts)
     */
    public PersonalizedPromptBuilder withQuestion(String question) {
        this.variables.put(STRINGS[30], question);
        return this;
    }

    /**
     * Set requirements variable (for ecommerce)
     */
    public PersonalizedPromptBuilder withRequirements(String requirements) {
        this.variables.put(STRINGS[11], requirements);
        return this;
    }

    /**
     * Set viewed content list for smart recommendations
     */
    public PersonalizedPromptBuilder withViewedContent(List<String> viewedTitles) {
        if (viewedTitles != null && !viewedTitles.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < viewedTitles.size(); i++) {
                sb.append(i + 1).append(STRINGS[20]).append(viewedTitles.get(i)).append("\n");
            }
            this.variables.put(STRINGS[18], sb.toString());
        }
        return this;
    }

    /**
     * Set any additional variable
     */
    public PersonalizedPromptBuilder withVariable(String name, String value) {
        this.variables.put(name, value);
        return this;
    }

    /**
     * Build the final prompt
     */
    public String build() {
        if (task == null) {
            throw new IllegalStateException(STRINGS[15]);
        }

        String plat = platform != null ? platform : promptManager.getPlatformForTask(task);
        String resolvedTask = resolveTaskType();

        // Add user context variables if userContext is provided
        Map<String, String> vars = new HashMap<>(variables);
        if (userContext != null) {
            vars.putAll(userContext.toPromptVariables());
        }

        String prompt = promptManager.getPrompt(resolvedTask, collectionId, plat, vars);

        logger.info(STRINGS[25] + resolvedTask + STRINGS[29] + collectionId + STRINGS[7] + plat + STRINGS[4] + (userContext != null));

        return prompt;
    }

    /**
     * Resolve the actual task type based on context
     */
    private String resolveTaskType() {
        // Without user context or its platform, use the task as given
        if (userContext == null || userContext.getPlatform() == null) {
            return task;
        }

        // Try more specific task for the platform
        String specificTask = task + "" + userContext.getPlatform();
        if (promptManager.isTaskRegistered(specificTask)) {
            logger.info(STRINGS[22] + specificTask);
            return specificTask;
        }

        // If we have user context with source, try source-specific task
        if (userContext.getSource() != null) {
            String sourceTask = task + "" + userContext.getSource();
            if (promptManager.isTaskRegistered(sourceTask)) {
                logger.info(STRINGS[16] + sourceTask);
                return sourceTask;
            }
        }

        return task;
    }

    // ==================== Static Factory Methods ====================

    /**
     * Quick build for search recommendations
     */
    public static String buildRecommendationPrompt(List<String> viewedTitles, UserContext userContext,
                                                   Collection collection, String platform) {
        return builder()
                .forTask(STRINGS[8])
                .forCollection(collection)
                .forPlatform(platform)
                .withUserContext(userContext)
                .withViewedContent(viewedTitles)
                .build();
    }

    /**
     * Quick build for chat with personalization
     */
    public static String buildChatPrompt(String context, String question, UserContext userContext,
                                         Collection collection, String platform) {
        PersonalizedPromptBuilder builder = builder()
                .forTask(STRINGS[5])
                .forCollection(collection)
                .forPlatform(platform)
                .withContext(context)
                .withQuestion(question);

        if (userContext != null) {
            builder.withUserContext(userContext);

            // Use the personalized variant if it is registered
            if (FlexiblePromptManager.getInstance().isTaskRegistered(STRINGS[0])) {
                builder.forTask(TASK_CHAT_PERSONALIZED);
            }
            if (STRINGS[1].equals(userContext.getPlatform())
                    && FlexiblePromptManager.getInstance().isTaskRegistered(STRINGS[9])) {
                // Use ecommerce-specific chat prompt for the matching platform
                builder.forTask(TASK_CHAT_ECOMMERCE);
            }
        }

        return builder.build();
    }

    /** Task of the AI overview prompt. */
    public static String getAIOverviewTask() {
        return STRINGS[19];
    }

    /**
     * Quick build for AI overview
     */
    public static String buildAIOverviewPrompt(String content, UserContext userContext,
                                               Collection collection, String platform) {
        PersonalizedPromptBuilder builder = builder()
                .forTask(STRINGS[19])
                .forCollection(collection)
                .forPlatform(platform)
                .withContent(content);

        if (userContext != null) {
            builder.withUserContext(userContext);

            // Use personalized AI assistant variant
            if (FlexiblePromptManager.getInstance().isTaskRegistered(STRINGS[28])) {
                builder.forTask(TASK_SEARCHAI_ASSIST_PERSONALIZED);
            }
        }

        return builder.build();
    }

    /**
     * Quick build for ecommerce recommendations
     */
    public static String buildEcommerceRecommendationPrompt(String productContent, UserContext userContext,
                                                            String requirements, Collection collection, String platform) {
        return builder()
                .forTask(STRINGS[27])
                .forCollection(collection)
                .forPlatform(platform)
                .withUserContext(userContext)
                .withContent(productContent)
                .withRequirements(requirements != null ? requirements : STRINGS[10])
                .build();
    }

    /**
     * Quick build for workplace recommendations
     */
    public static String buildWorkplaceRecommendationPrompt(String documentContent, UserContext userContext,
                                                            Collection collection, String platform) {
        return builder()
                .forTask(STRINGS[23])
                .forCollection(collection)
                .forPlatform(platform)
                .withUserContext(userContext)
                .withContent(documentContent)
                .build();
    }
}
