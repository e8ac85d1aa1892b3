package com.dalteria.searchai.agents.custom;

import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Predefined KG Analyzer Agent configuration.
 *
 * Uses tool-assisted execution mode.
 */
public class KGAnalyzerAgent {
    private static final String agentId;
    public static final String AGENT_NAME;
    private static final String[] strings;
    private static int[] guard;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0011';
        setGuard(null);
        int position = -1;
        outer:
        while (true) {
            int key = 89;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 23;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 109;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 40;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 10;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (mode == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        strings = decoded;
                        AGENT_NAME = strings[4];
                        agentId = strings[10];
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '>';
                    position = -1;
                }
                key = 36;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    /**
     * Create the KG Analyzer Agent configuration.
     *
     * @return Pre-configured AgentConfig for KG analysis
     */
    public static AgentConfig createConfig() {
        return AgentConfig.builder()
                .name(strings[2])
                .description(strings[15])
                .type(AgentConfig.AgentType.WORKFLOW)
                .taskProvider(strings[3])
                .systemInstruction(strings[7])
                .tools(defaultTools())
                .executionMode(AgentConfig.ExecutionMode.TOOLS)
                .ragResultLimit(10)
                .includeKgFacts(true)
                .provider(SearchAIManager.getLLMProvider())
                .model(SearchAIManager.getAgentModel())
                .temperature(0.3)
                .maxTokens(4096)
                .enabled(true)
                .build();
    }

    /**
     * Get default tools for KG analysis.
     *
     * @return List of tool names
     */
    private static List<String> defaultTools() {
        return Arrays.asList(strings[6], strings[5], strings[13], strings[14], strings[0]);
    }

    /**
     * Create an KG analysis request.
     *
     * @param focus Analysis focus or question
     * @param analysisType Type of analysis
     * @param collections Optional collections to consider
     * @param options Additional options
     * @return Task payload
     */
    public static Map<String, Object> createAnalysisRequest(String focus, KGAnalyzerAgent.AnalysisType analysisType,
                                                             List<String> collections, Map<String, Object> options) {
        int[] guardValue = getGuard();
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> source = payload;

        // With a guard set, the prompt and collections are skipped.
        if (guardValue == null) {
            payload.put(strings[1], buildAnalysisPrompt(focus, analysisType));

            if (collections != null && !collections.isEmpty()) {
                payload.put(strings[12], collections);
            }

            source = options;
        }

        if (source != null) {
            payload.putAll(options);
        }

        return payload;
    }

    /**
     * Build analysis prompt based on type.
     *
     * @param focus Focus area
     * @param type Analysis type
     * @return Formatted prompt
     */
    private static String buildAnalysisPrompt(String focus, KGAnalyzerAgent.AnalysisType type) {
        int[] guardValue = getGuard();
        StringBuilder sb = new StringBuilder();

        // With a guard set, the focus is returned unchanged.
        if (guardValue != null) {
            return focus;
        }

        switch (type.ordinal()) {
            case 0 -> {
                sb.append(strings[17]);
            }
            case 1 -> {
                sb.append(strings[11]);
            }
            case 2 -> {
                sb.append(strings[8]);
            }
            case 3 -> {
                sb.append(strings[18]);
            }
            case 4 -> {
                sb.append(strings[16]);
            }
            default -> {
                sb.append(strings[19]);
            }
        }

        if (focus != null && !focus.isEmpty()) {
            sb.append(strings[9]).append(focus);
        }

        return sb.toString();
    }

    public static void setGuard(int[] value) {
        guard = value;
    }

    public static int[] getGuard() {
        return guard;
    }

    /** Kinds of analysis of the knowledge graph. One constant for each case, in the order of the cases (the code switches on the ordinals). */
    public enum AnalysisType {
        QUALITY, COMPLETENESS, CONSISTENCY, CONNECTIVITY, DUPLICATES
    }

    /** How serious a quality issue is, in increasing order. */
    public enum Severity {
        LOW, MEDIUM, HIGH, CRITICAL
    }

    /**
     * Quality issue found during analysis.
     */
    public static class QualityIssue {
        private static final String[] keys;
        private String type;
        private String description;
        private KGAnalyzerAgent.Severity severity;
        private List<String> affectedEntities;
        private String recommendation;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[5];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u000e';
            int position = -1;
            outer:
            while (true) {
                int key = 25;
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                int mode = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 99;
                                break;
                            case 1:
                                mask = 90;
                                break;
                            case 2:
                                mask = 26;
                                break;
                            case 3:
                                mask = 24;
                                break;
                            case 4:
                                mask = 123;
                                break;
                            case 5:
                                mask = 55;
                                break;
                            default:
                                mask = 94;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    if (mode == 0) {
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                        } else {
                            keys = decoded;
                            break outer;
                        }
                    } else {
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0010';
                        position = -1;
                    }
                    key = 66;
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    mode = 0;
                }
            }
        }

        public QualityIssue(String type, String description, KGAnalyzerAgent.Severity severity) {
            this.type = type;
            this.description = description;
            this.severity = severity;
        }

        public String getType() { return type; }
        public String getDescription() { return description; }
        public KGAnalyzerAgent.Severity getSeverity() { return severity; }
        public List<String> getAffectedEntities() { return affectedEntities; }
        public String getRecommendation() { return recommendation; }

        public void setAffectedEntities(List<String> entities) { this.affectedEntities = entities; }
        public void setRecommendation(String recommendation) { this.recommendation = recommendation; }

        public Map<String, Object> toMap() {
            int[] guardValue = KGAnalyzerAgent.getGuard();
            Map<String, Object> map = new HashMap<>();
            map.put(keys[1], type);
            map.put(keys[2], description);
            map.put(keys[4], severity.name());
            // With a guard set, the optional entries are skipped.
            if (guardValue == null) {
                if (affectedEntities != null) map.put(keys[3], affectedEntities);
                if (recommendation != null) map.put(keys[0], recommendation);
            }
            return map;
        }
    }
}
