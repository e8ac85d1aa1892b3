/*
 * Builds AgentConfig objects for a fixed set of workflow agents, each with its own name,
 * description, prompt, tool list, result limit, temperature and token budget, and offers
 * CustomWorkflowBuilder for agents assembled field by field. The text values come from STRINGS, a
 * table the static initializer fills once through decodeSegment and maskFor, so the factories can
 * rely on it being ready. Every factory reads the LLM provider and agent model from
 * SearchAIManager at call time. Every factory also fixes type WORKFLOW, AUTO execution, 30
 * iterations and enabled. createResearchAgent also updates the flow counter shared through
 * WorkflowAgent.
 */
package com.dalteria.searchai.agents.workflow;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for creating pre-defined workflow agent configurations.
 */
public class WorkflowAgentFactory {
    /**
     * Copies of single table slots, assigned once at the end of the static initializer from the
     * same array as STRINGS.
     */
    private static final String TABLE_ENTRY_25;
    private static final String TABLE_ENTRY_12;
    private static final String TABLE_ENTRY_1;
    private static final String TABLE_ENTRY_23;
    private static final String TABLE_ENTRY_43;
    private static final String TABLE_ENTRY_40;
    /**
     * Holds the decoded strings; the factory methods index into it by fixed position, so slot
     * order must match the order in which decodeSegment writes entries.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table used by the agent configurations below
    static {
        // Sized for 45 entries; the two segments together must fill exactly that many slots,
        // because writing more would overflow the array and writing fewer would leave null slots
        // that the factories pass on.
        String[] table = new String[45];
        // The second segment starts at the slot returned by the first, so the order of these two
        // calls fixes the index of every string.
        int next = decodeSegment(table, 0, "", '\u0012', 85);
        decodeSegment(table, next, "", '\u0341', 73);
        STRINGS = table;
        TABLE_ENTRY_1 = table[1];
        TABLE_ENTRY_40 = table[40];
        TABLE_ENTRY_12 = table[12];
        TABLE_ENTRY_23 = table[23];
        TABLE_ENTRY_43 = table[43];
        TABLE_ENTRY_25 = table[25];
    }

    /**
     * Decodes one segment into the table. The first entry's length is given,
     * each later entry is prefixed by a length char.
     *
     * @return the next free slot in the table
     */
    private static int decodeSegment(String[] table, int next, String data, int firstLength, int key) {
        // The segment holds a first entry of firstLength chars, then repeated pairs of one length
        // char and that many payload chars; for example, after a 3-char first entry pos is 3, the
        // char there gives the next length, and the payload starts at 4.
        int partLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each char is XORed with the segment key combined with a mask that cycles every 7
                // positions; j restarts at 0 for each entry, so the cycle restarts per entry
                // rather than per segment.
                chars[j] = (char) (chars[j] ^ (key ^ maskFor(j % 7)));
            }
            // Interning makes equal decoded strings share one instance.
            table[next++] = new String(chars).intern();
            pos += partLength;
            // The loop ends once the consumed position reaches the end of the data, so the
            // returned index is one past the last slot written.
            if (pos >= data.length()) {
                return next;
            }
            // The char value itself is read as the next entry's length, so one length char can
            // describe entries up to 65535 chars long.
            partLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Gives the mask for one step of the 7-position cycle; decodeSegment passes j % 7, so only 0
     * to 6 arrive here, and 6 takes the default branch.
     */
    private static int maskFor(int position) {
        switch (position) {
            case 0:
                return 105;
            case 1:
                return 31;
            case 2:
                return 22;
            case 3:
                return 3;
            case 4:
                return 87;
            case 5:
                return 35;
            default:
                return 93;
        }
    }

    /**
     * Create Content Review Agent configuration.
     *
     * @return AgentConfig for content review
     */
    public static AgentConfig createContentReviewAgent() {
        // Delegates with a null collection list, which is handed unchanged to the builder's
        // collections setting.
        return createContentReviewAgent(null);
    }

    /**
     * Create Content Review Agent configuration with specific collections.
     *
     * @param collections List of collection names to search
     * @return AgentConfig for content review
     */
    public static AgentConfig createContentReviewAgent(List<String> collections) {
        // Uses five tools, up to 10 RAG results with knowledge-graph facts, and temperature 0.2
        // for near-deterministic output.
        return AgentConfig.builder()
            .name(STRINGS[34])
            .description(STRINGS[8])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[11])
            .systemInstruction(STRINGS[13])
            .tools(Arrays.asList(STRINGS[6], STRINGS[41], STRINGS[7], STRINGS[0], STRINGS[10]))
            .collections(collections)
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(10)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.2)
            .maxTokens(4096)
            .maxIterations(30)
            .enabled(true)
            .build();
    }

    /**
     * Create Search Relevance Agent configuration.
     *
     * @return AgentConfig for search relevance
     */
    public static AgentConfig createSearchRelevanceAgent() {
        // Sets no collections at all, and takes the widest retrieval of the presets, 20 results,
        // without knowledge-graph facts, at the lowest temperature, 0.1.
        return AgentConfig.builder()
            .name(STRINGS[28])
            .description(STRINGS[31])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[24])
            .systemInstruction(STRINGS[9])
            .tools(Arrays.asList(STRINGS[42], STRINGS[35], STRINGS[21], STRINGS[22], STRINGS[16]))
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(20)
            .includeKgFacts(false)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.1)
            .maxTokens(4096)
            .maxIterations(30)
            .enabled(true)
            .build();
    }

    /**
     * Create Data Quality Agent configuration.
     *
     * @return AgentConfig for data quality analysis
     */
    public static AgentConfig createDataQualityAgent() {
        // Shares its task provider slot with most other presets but only the content review agent
        // uses slot 11; here 15 results and knowledge-graph facts are requested at temperature
        // 0.2.
        return AgentConfig.builder()
            .name(STRINGS[29])
            .description(STRINGS[18])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[24])
            .systemInstruction(STRINGS[36])
            .tools(Arrays.asList(STRINGS[17], STRINGS[42], STRINGS[19], STRINGS[30], STRINGS[26]))
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(15)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.2)
            .maxTokens(4096)
            .maxIterations(30)
            .enabled(true)
            .build();
    }

    /**
     * Create Research Agent configuration.
     *
     * @return AgentConfig for research
     */
    public static AgentConfig createResearchAgent() {
        // Delegates with null collections, so the flow-counter update in the overload below still
        // runs.
        return createResearchAgent(null);
    }

    /**
     * Create Research Agent configuration with specific collections.
     *
     * @param collections List of collection names to search
     * @return AgentConfig for research
     */
    public static AgentConfig createResearchAgent(List<String> collections) {
        // The shared counter is read before the config is built and written back only afterward;
        // for example, a value of 4 becomes 5 when no flow marker is set, and stays 4 otherwise.
        int flowCounter = WorkflowAgent.getFlowCounter();
        // The only preset with six tools and an 8192-token limit, at temperature 0.3.
        AgentConfig config = AgentConfig.builder()
            .name(STRINGS[37])
            .description(STRINGS[3])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[24])
            .systemInstruction(STRINGS[4])
            .tools(Arrays.asList(STRINGS[42], STRINGS[19], STRINGS[26], STRINGS[2], STRINGS[30], STRINGS[14]))
            .collections(collections)
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(15)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.3)
            .maxTokens(8192)
            .maxIterations(30)
            .enabled(true)
            .build();
        // The counter moves only when SBLogger reports no flow marker; the returned config is the
        // same in both cases.
        if (SBLogger.getFlowMarker() == null) {
            flowCounter++;
            WorkflowAgent.setFlowCounter(flowCounter);
        }
        return config;
    }

    /**
     * Create Compliance Agent configuration.
     *
     * @param policyCollections Collections containing compliance policies
     * @return AgentConfig for compliance checking
     */
    public static AgentConfig createComplianceAgent(List<String> policyCollections) {
        // Uses the caller's policy collections as its search scope, three tools, 10 results
        // without knowledge-graph facts, and temperature 0.1.
        return AgentConfig.builder()
            .name(STRINGS[15])
            .description(STRINGS[20])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[24])
            .systemInstruction(STRINGS[27])
            .tools(Arrays.asList(STRINGS[32], STRINGS[38], STRINGS[5]))
            .collections(policyCollections)
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(10)
            .includeKgFacts(false)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.1)
            .maxTokens(4096)
            .maxIterations(30)
            .enabled(true)
            .build();
    }

    /**
     * Create a custom workflow agent configuration.
     * Builder-style method for creating agents with custom settings.
     *
     * @param name The agent name
     * @return CustomWorkflowBuilder for chaining
     */
    public static CustomWorkflowBuilder customWorkflow(String name) {
        // Returns a fresh builder each call; nothing is shared between builders except the default
        // provider and model lookups.
        return new CustomWorkflowBuilder(name);
    }

    /**
     * Create Summary Agent configuration.
     *
     * @return AgentConfig for summary agent
     */
    public static AgentConfig createSummaryAgent() {
        // Uses the highest temperature of the presets, 0.4, with 20 results and knowledge-graph
        // facts over three tools.
        return AgentConfig.builder()
            .name(STRINGS[39])
            .description(STRINGS[33])
            .type(AgentConfig.AgentType.WORKFLOW)
            .taskProvider(STRINGS[24])
            .systemInstruction(STRINGS[44])
            .tools(Arrays.asList(STRINGS[42], STRINGS[19], STRINGS[26]))
            .executionMode(AgentConfig.ExecutionMode.AUTO)
            .ragResultLimit(20)
            .includeKgFacts(true)
            .provider(SearchAIManager.getLLMProvider())
            .model(SearchAIManager.getAgentModel())
            .temperature(0.4)
            .maxTokens(4096)
            .maxIterations(30)
            .enabled(true)
            .build();
    }

    /**
     * Builder for custom workflow agents.
     */
    public static class CustomWorkflowBuilder {
        /**
         * Fixed at construction; the only field with no setter.
         */
        private final String name;
        private String description = "Custom workflow agent";
        private String systemInstruction;
        private List<String> tools = new ArrayList<>();
        private List<String> collections = new ArrayList<>();
        /**
         * Provider and model defaults are read from SearchAIManager when the builder is created,
         * not when build runs, so a builder held across a settings change keeps the earlier
         * values.
         */
        private String provider = SearchAIManager.getLLMProvider();
        private String model = SearchAIManager.getAgentModel();
        private double temperature = 0.3;
        private int maxTokens = 4096;
        private AgentConfig.ExecutionMode executionMode = AgentConfig.ExecutionMode.AUTO;
        private int ragResultLimit = 10;
        private boolean includeKgFacts = true;

        public CustomWorkflowBuilder(String name) {
            this.name = name;
        }

        public CustomWorkflowBuilder description(String description) {
            this.description = description;
            return this;
        }

        public CustomWorkflowBuilder systemInstruction(String systemInstruction) {
            this.systemInstruction = systemInstruction;
            return this;
        }

        public CustomWorkflowBuilder tools(List<String> tools) {
            // Stores the caller's list reference, so later addTool calls append to that same list
            // and build hands it on as given.
            this.tools = tools;
            return this;
        }

        public CustomWorkflowBuilder addTool(String tool) {
            // Appends to whichever list is current: the builder's own ArrayList by default, or the
            // one last passed to tools.
            this.tools.add(tool);
            return this;
        }

        public CustomWorkflowBuilder collections(List<String> collections) {
            // Replaces the default empty list with the caller's reference; passing null leaves
            // collections null in the built config.
            this.collections = collections;
            return this;
        }

        public CustomWorkflowBuilder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public CustomWorkflowBuilder model(String model) {
            this.model = model;
            return this;
        }

        public CustomWorkflowBuilder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public CustomWorkflowBuilder maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public CustomWorkflowBuilder executionMode(AgentConfig.ExecutionMode executionMode) {
            this.executionMode = executionMode;
            return this;
        }

        public CustomWorkflowBuilder ragResultLimit(int ragResultLimit) {
            this.ragResultLimit = ragResultLimit;
            return this;
        }

        public CustomWorkflowBuilder includeKgFacts(boolean includeKgFacts) {
            this.includeKgFacts = includeKgFacts;
            return this;
        }

        /**
         * Sets no task provider, unlike the presets, and always fixes 30 iterations and enabled;
         * build can be called repeatedly, each call reading the builder's current values and
         * lists.
         */
        public AgentConfig build() {
            return AgentConfig.builder()
                .name(name)
                .description(description)
                .type(AgentConfig.AgentType.WORKFLOW)
                .systemInstruction(systemInstruction)
                .tools(tools)
                .collections(collections)
                .provider(provider)
                .model(model)
                .temperature(temperature)
                .maxTokens(maxTokens)
                .executionMode(executionMode)
                .ragResultLimit(ragResultLimit)
                .includeKgFacts(includeKgFacts)
                .maxIterations(30)
                .enabled(true)
                .build();
        }
    }
}
