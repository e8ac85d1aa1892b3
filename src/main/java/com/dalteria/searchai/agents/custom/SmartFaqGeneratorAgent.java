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
 * Smart FAQ Generator Agent: builds the agent configuration and the request maps
 * for generating, batch generating and reviewing FAQs.
 */
public class SmartFaqGeneratorAgent {

    public static final String AGENT_NAME;
    private static final String agentLabel;
    private static final String[] strings;

    static {
        // Decodes the packed string table: chunks prefixed by their length, XOR-masked per position
        String[] decoded = new String[40];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0018';
        int offset = -1;
        outer:
        while (true) {
            int key = 111;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 89;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 84;
                            break;
                        case 4:
                            mask = 37;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        AGENT_NAME = strings[7];
                        agentLabel = strings[21];
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        chunkLength = '\u000b';
                        offset = -1;
                        break;
                }
                key = 71;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Create the config for the Smart FAQ Generator Agent.
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(strings[14])
                .description(strings[4])
                .type(AgentType.WORKFLOW)
                .taskProvider(strings[20])
                .systemInstruction(strings[24])
                .tools(defaultTools())
                .executionMode(ExecutionMode.AUTO)
                .ragResultLimit(10)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.4)
                .maxTokens(8192)
                .enabled(true)
                .build();
    }

    private static List<String> defaultTools() {
        return Arrays.asList(strings[17], strings[31], strings[0], strings[11],strings[35]);
    }

    /**
     * Create a request for generating FAQs from a single document URL.
     */
    public static Map<String, Object> createGenerateRequest(String documentUrl, String collection, int maxFaqs) {
        Map<String, Object> request = new HashMap<>();
        request.put(strings[1], buildSingleDocumentPrompt(documentUrl, maxFaqs));
        if (collection != null && !collection.isEmpty()) {
            request.put(strings[15], List.of(collection));
        }
        return request;
    }

    /**
     * Create a request for generating FAQs from multiple document URLs.
     */
    public static Map<String, Object> createBatchGenerateRequest(List<String> documentUrls, String collection, int maxFaqsPerDoc) {
        Map<String, Object> request = new HashMap<>();
        request.put(strings[1], buildBatchPrompt(documentUrls, maxFaqsPerDoc));
        if (collection != null && !collection.isEmpty()) {
            request.put(strings[38], List.of(collection));
        }
        return request;
    }

    /**
     * Create a request for reviewing generated FAQs.
     */
    public static Map<String, Object> createReviewRequest(String status, String category, int limit) {
        Map<String, Object> request = new HashMap<>();
        request.put(strings[26], buildReviewPrompt(status, category, limit));
        return request;
    }

    /**
     * Build task prompt for single-document FAQ generation.
     */
    private static String buildSingleDocumentPrompt(String documentUrl, int maxFaqs) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(strings[2]);
        prompt.append(strings[32]).append(documentUrl).append("\n");
        if (maxFaqs > 0) {
            prompt.append(strings[9]).append(maxFaqs).append("\n");
        }
        prompt.append(strings[19]);
        prompt.append(strings[5]);
        prompt.append(strings[34]);
        prompt.append(strings[8]);
        prompt.append(strings[3]);
        return prompt.toString();
    }

    /**
     * Build task prompt for batch FAQ generation.
     */
    private static String buildBatchPrompt(List<String> documentUrls, int maxFaqsPerDoc) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(strings[29]);
        for (int i = 0; i < documentUrls.size(); i++) {
            prompt.append(i + 1).append(strings[18]).append(documentUrls.get(i)).append("\n");
        }
        if (maxFaqsPerDoc > 0) {
            prompt.append(strings[39]).append(maxFaqsPerDoc).append("\n");
        }
        prompt.append(strings[22]);
        prompt.append(strings[12]);
        prompt.append(strings[23]);
        prompt.append(strings[30]);
        prompt.append(strings[25]);
        return prompt.toString();
    }

    /**
     * Build task prompt for reviewing FAQs.
     */
    private static String buildReviewPrompt(String status, String category, int limit) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(strings[6]);
        if (status != null && !status.isEmpty()) {
            prompt.append(strings[10]).append(status).append("\n");
        }
        if (category != null && !category.isEmpty()) {
            prompt.append(strings[27]).append(category).append("\n");
        }
        if (limit > 0) {
            prompt.append(strings[37]).append(limit).append("\n");
        }
        prompt.append(strings[16]);
        prompt.append(strings[36]);
        prompt.append(strings[13]);
        prompt.append(strings[28]);
        prompt.append(strings[33]);
        return prompt.toString();
    }
}
