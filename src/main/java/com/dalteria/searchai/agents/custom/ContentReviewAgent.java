package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentConfig.AgentType;
import com.dalteria.searchai.agents.core.AgentConfig.ExecutionMode;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent for performing content reviews.
 */
public class ContentReviewAgent {

    private static final String[] strings;

    static {
        // Decodes the encoded string table in two parts, chunk by chunk
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0005';
        int pos = -1;
        int seed = 113;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 79;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = ':';
            pos = -1;
            seed = 49;
            secondPart = true;
        }
        strings = decoded;
    }

    public static final String AGENT_NAME = strings[3];

    // Provider and model injected at runtime from SearchAIManager

    private static final String taskName = strings[5];

    /**
     * Create the review agent configuration.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(strings[6])
                .description(strings[1])
                .type(AgentType.LLM)
                .taskProvider(strings[10])
                .systemInstruction(strings[9])
                .tools(buildTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(false)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.3)
                .maxTokens(4096)
                .enabled(true)
                .build();
    }

    /**
     * Build the list of tools this agent will use.
     */
    private static List<String> buildTools() {
        return Arrays.asList(
                strings[8],
                strings[7],
                strings[4],
                strings[2]
        );
    }

    /**
     * Create a review request for content.
     *
     * @param content      The text content to review
     * @param contentTitle Optional title of the content
     * @param reviewType   Type of review
     * @param collections  Collections to check against
     * @return Task submission parameters
     */
    public static Map<String, Object> createReviewRequest(String content, String contentTitle,
            ReviewType reviewType, java.util.List<String> collections) {
        Map<String, Object> params = new HashMap<>();
        params.put(strings[0], buildReviewPrompt(content, contentTitle, reviewType));
        if (collections != null && !collections.isEmpty()) {
            params.put(strings[11], collections);
        }
        return params;
    }

    /**
     * Create the search prompt for content review.
     */
    private static String buildReviewPrompt(String content, String contentTitle, ReviewType reviewType) {
        StringBuilder prompt = new StringBuilder();

        // Prompt prefix chosen by the review type's position in its enum
        switch (reviewType.ordinal()) {
            case 0:
                prompt.append(strings[18]);
                break;
            case 1:
                prompt.append(strings[15]);
                break;
            case 2:
                prompt.append(strings[16]);
                break;
            default:
                prompt.append(strings[17]);
        }

        if (contentTitle != null) {
            prompt.append(strings[12]).append(contentTitle).append(strings[14]);
        }

        prompt.append(strings[13]).append(content);

        return prompt.toString();
    }

    /** Kinds of content review. One constant for each case, in the order of the cases (the code switches on the ordinals). */
    public enum ReviewType {
        QUALITY, ACCURACY, COMPLIANCE
    }
}
