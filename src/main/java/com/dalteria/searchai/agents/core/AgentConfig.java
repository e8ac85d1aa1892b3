package com.dalteria.searchai.agents.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalteria.index.SBLogger;

/**
 * Configuration class for an Agent.
 * 
 * This class holds all the configurable properties of an agent including:
 * - Identification (name, description)
 * - Behavior (system instruction, tools, parameters)
 * - Provider settings (model, temperature, maxTokens)
 * - Execution settings (maxIterations, timeout)
 */
public class AgentConfig {

    /**
     * Enum representing the type of agent.
     */
    public enum AgentType {
        TASK,
        ORCHESTRATOR,
        LLM,
        WORKFLOW
    }

    /**
     * Enum representing the execution mode for an agent.
     */
    public enum ExecutionMode {
        AUTO,
        MANUAL,
        TOOLS
    }

    // Identification
    private String name;
    private String description;
    private AgentType type;
    private String taskProvider;

    // Behavior
    private String systemInstruction;
    private List<String> tools;
    private Map<String, Object> parameters;
    private boolean enabled = true;

    // Agent user
    private String agentUserId;
    private String agentUserName;

    // Sub-agents
    private List<String> subAgents;

    // Execution settings
    private int maxIterations = 30;
    private long timeoutMs = 0;
    private ExecutionMode executionMode = ExecutionMode.AUTO;

    // Provider settings
    private String provider;
    private String model;
    private double temperature = 0.7;
    private int maxTokens = 4096;

    // Collection settings for RAG
    private List<String> collections;
    private boolean includeKgFacts = true;
    private int ragResultLimit = 5;

    // Custom agent support
    private boolean isCustom = false;
    private String baseAgentName;

    // Audit fields
    private String createdBy;
    private Instant createdAt;
    private Instant updatedAt;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] strings = new String[63];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int key = 28;
        boolean lastPart = false;
        int index = -1;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            key = 57;
            lastPart = true;
            index = -1;
        }
        STRINGS = strings;
    }

    // Constructors

    public AgentConfig() {
    }

    // Getters and Setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AgentType getType() {
        return type;
    }

    public void setType(AgentType type) {
        this.type = type;
    }

    public String getTaskProvider() {
        return taskProvider;
    }

    public void setTaskProvider(String taskProvider) {
        this.taskProvider = taskProvider;
    }

    public String getSystemInstruction() {
        return systemInstruction;
    }

    public void setSystemInstruction(String systemInstruction) {
        this.systemInstruction = systemInstruction;
    }

    public List<String> getTools() {
        return tools != null ? new ArrayList<>(tools) : null;
    }

    public void setTools(List<String> tools) {
        this.tools = tools != null ? new ArrayList<>(tools) : null;
    }

    public Map<String, Object> getParameters() {
        return parameters != null ? new HashMap<>(parameters) : null;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters != null ? new HashMap<>(parameters) : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(String agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getAgentUserName() {
        return agentUserName;
    }

    public void setAgentUserName(String agentUserName) {
        this.agentUserName = agentUserName;
    }

    public List<String> getSubAgents() {
        return subAgents != null ? new ArrayList<>(subAgents) : null;
    }

    public void setSubAgents(List<String> subAgents) {
        this.subAgents = subAgents != null ? new ArrayList<>(subAgents) : null;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public void setMaxIterations(int maxIterations) {
        if (maxIterations < 1 || maxIterations > 100) {
            throw new IllegalArgumentException(STRINGS[16]);
        }
        this.maxIterations = maxIterations;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        if (timeoutMs < 0 || timeoutMs > 3600000) { // Max 1 hour
            throw new IllegalArgumentException(STRINGS[11]);
        }
        this.timeoutMs = timeoutMs;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        if (temperature < 0.0 || temperature > 2.0) {
            throw new IllegalArgumentException(STRINGS[25]);
        }
        this.temperature = temperature;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        if (maxTokens < 1 || maxTokens > 200000) {
            throw new IllegalArgumentException(STRINGS[23]);
        }
        this.maxTokens = maxTokens;
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public List<String> getCollections() {
        return collections != null ? new ArrayList<>(collections) : null;
    }

    public void setCollections(List<String> collections) {
        this.collections = collections != null ? new ArrayList<>(collections) : null;
    }

    /**
     * Gets the single collection for RAG operations.
     * Returns the first collection from the list, or null if no collections are set.
     * @return The collection name or null
     */
    public String getCollection() {
        if (collections == null || collections.isEmpty()) {
            return null;
        }
        return collections.get(0);
    }

    /**
     * Sets the collection for RAG operations.
     * Replaces the collections list with a list holding only this value.
     * @param collection The collection name (null or empty leaves the collections unchanged)
     */
    public void setCollection(String collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        this.collections = new ArrayList<>();
        this.collections.add(collection);
    }

    public boolean isIncludeKgFacts() {
        return includeKgFacts;
    }

    public void setIncludeKgFacts(boolean includeKgFacts) {
        this.includeKgFacts = includeKgFacts;
    }

    public int getRagResultLimit() {
        return ragResultLimit;
    }

    public void setRagResultLimit(int ragResultLimit) {
        if (ragResultLimit < 0 || ragResultLimit > 50) {
            throw new IllegalArgumentException(STRINGS[38]);
        }
        this.ragResultLimit = ragResultLimit;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public String getBaseAgentName() {
        return baseAgentName;
    }

    public void setBaseAgentName(String baseAgentName) {
        this.baseAgentName = baseAgentName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** Loggers shared by the agents' model classes; null while none are set. */
    private static SBLogger[] loggers;

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    /**
     * Creates a builder for AgentConfig.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts this config to a map for storage.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[1], name);
        map.put(STRINGS[6], description);
        map.put(STRINGS[36], type != null ? type.name() : null);
        map.put(STRINGS[56], taskProvider);
        map.put(STRINGS[2], systemInstruction);
        map.put(STRINGS[50], tools);
        map.put(STRINGS[34], parameters);
        map.put(STRINGS[15], enabled);
        map.put(STRINGS[39], executionMode != null ? executionMode.name() : null);
        map.put(STRINGS[27], collections);
        map.put(STRINGS[32], includeKgFacts);
        map.put(STRINGS[44], ragResultLimit);
        // Agent user identification
        map.put(STRINGS[52], agentUserId);
        map.put(STRINGS[48], agentUserName);
        // Sub-agents
        map.put(STRINGS[55], subAgents);
        // Execution settings
        map.put(STRINGS[49], maxIterations);
        map.put(STRINGS[28], timeoutMs);
        map.put(STRINGS[42], provider);
        map.put(STRINGS[61], model);
        map.put(STRINGS[43], temperature);
        map.put(STRINGS[13], maxTokens);
        map.put(STRINGS[4], isCustom);
        map.put(STRINGS[62], baseAgentName);
        map.put(STRINGS[31], createdBy);
        map.put(STRINGS[59], createdAt != null ? createdAt.toString() : null);
        map.put(STRINGS[33], updatedAt != null ? updatedAt.toString() : null);
        return map;
    }

    /**
     * Creates an AgentConfig from a map.
     */
    @SuppressWarnings("unchecked")
    public static AgentConfig fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        Builder builder = builder()
                .name((String) map.get(STRINGS[46]))
                .description((String) map.get(STRINGS[45]));

        String typeStr = (String) map.get(STRINGS[5]);
        if (typeStr != null) {
            builder.type(AgentType.valueOf(typeStr));
        }

        builder.taskProvider((String) map.get(STRINGS[40]))
                .systemInstruction((String) map.get(STRINGS[54]))
                .provider((String) map.get(STRINGS[51]))
                .model((String) map.get(STRINGS[9]))
                .agentUserId((String) map.get(STRINGS[60]))
                .agentUserName((String) map.get(STRINGS[53]));

        if (map.get(STRINGS[37]) != null) {
            builder.tools((List<String>) map.get(STRINGS[37]));
        }

        if (map.get(STRINGS[18]) != null) {
            builder.collections((List<String>) map.get(STRINGS[18]));
        }

        // Sub-agents
        if (map.get(STRINGS[12]) != null) {
            builder.subAgents((List<String>) map.get(STRINGS[12]));
        }

        if (map.get(STRINGS[7]) != null) {
            builder.parameters((Map<String, Object>) map.get(STRINGS[7]));
        }

        if (map.get(STRINGS[35]) != null) {
            builder.enabled((Boolean) map.get(STRINGS[35]));
        }

        if (map.get(STRINGS[8]) != null) {
            builder.includeKgFacts((Boolean) map.get(STRINGS[8]));
        }

        if (map.get(STRINGS[29]) != null) {
            builder.temperature(((Number) map.get(STRINGS[29])).doubleValue());
        }

        if (map.get(STRINGS[58]) != null) {
            builder.maxTokens(((Number) map.get(STRINGS[58])).intValue());
        }

        if (map.get(STRINGS[14]) != null) {
            builder.ragResultLimit(((Number) map.get(STRINGS[14])).intValue());
        }

        if (map.get(STRINGS[17]) != null) {
            builder.maxIterations(((Number) map.get(STRINGS[17])).intValue());
        }

        if (map.get(STRINGS[57]) != null) {
            builder.timeoutMs(((Number) map.get(STRINGS[57])).longValue());
        }

        String execModeStr = (String) map.get(STRINGS[3]);
        if (execModeStr != null) {
            builder.executionMode(ExecutionMode.valueOf(execModeStr));
        }

        if (map.get(STRINGS[10]) != null) {
            builder.custom((Boolean) map.get(STRINGS[10]));
        }

        builder.baseAgentName((String) map.get(STRINGS[41]));
        builder.createdBy((String) map.get(STRINGS[24]));

        String createdAtStr = (String) map.get(STRINGS[20]);
        if (createdAtStr != null) {
            builder.createdAt(Instant.parse(createdAtStr));
        }

        String updatedAtStr = (String) map.get(STRINGS[26]);
        if (updatedAtStr != null) {
            builder.updatedAt(Instant.parse(updatedAtStr));
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return STRINGS[22] + name +
                STRINGS[30] + type +
                STRINGS[21] + provider +
                STRINGS[47] + model +
                STRINGS[0] + enabled +
                STRINGS[19] + isCustom;
    }

    /**
     * Builder class for AgentConfig.
     */
    public static class Builder {

        private final AgentConfig config;

        // Encoded message table, decoded once when the class is loaded
        private static final String[] MESSAGES;

        static {
            String[] strings = new String[2];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0016';
            int index = -1;
            while (true) {
                index++;
                char[] chars = data.substring(index, index + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 9;
                            break;
                        case 1:
                            mask = 74;
                            break;
                        case 2:
                            mask = 31;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 15;
                            break;
                        case 5:
                            mask = 113;
                            break;
                        default:
                            mask = 72;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (107 ^ mask));
                }
                strings[count++] = new String(chars).intern();
                if ((index += chunkLength) < dataLength) {
                    chunkLength = data.charAt(index);
                    continue;
                }
                break;
            }
            MESSAGES = strings;
        }

        public Builder() {
            this.config = new AgentConfig();
        }

        public Builder name(String name) {
            config.setName(name);
            return this;
        }

        public Builder description(String description) {
            config.setDescription(description);
            return this;
        }

        public Builder type(AgentConfig.AgentType type) {
            config.setType(type);
            return this;
        }

        public Builder taskProvider(String taskProvider) {
            config.setTaskProvider(taskProvider);
            return this;
        }

        public Builder systemInstruction(String systemInstruction) {
            config.setSystemInstruction(systemInstruction);
            return this;
        }

        public Builder tools(List<String> tools) {
            config.setTools(tools);
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            config.setParameters(parameters);
            return this;
        }

        public Builder enabled(boolean enabled) {
            config.setEnabled(enabled);
            return this;
        }

        public Builder agentUserId(String agentUserId) {
            config.setAgentUserId(agentUserId);
            return this;
        }

        public Builder agentUserName(String agentUserName) {
            config.setAgentUserName(agentUserName);
            return this;
        }

        public Builder provider(String provider) {
            config.setProvider(provider);
            return this;
        }

        public Builder model(String model) {
            config.setModel(model);
            return this;
        }

        public Builder temperature(double temperature) {
            config.setTemperature(temperature);
            return this;
        }

        public Builder maxTokens(int maxTokens) {
            config.setMaxTokens(maxTokens);
            return this;
        }

        public Builder maxIterations(int maxIterations) {
            config.setMaxIterations(maxIterations);
            return this;
        }

        public Builder timeoutMs(long timeoutMs) {
            config.setTimeoutMs(timeoutMs);
            return this;
        }

        public Builder subAgents(List<String> subAgents) {
            config.setSubAgents(subAgents);
            return this;
        }

        public Builder executionMode(AgentConfig.ExecutionMode executionMode) {
            config.setExecutionMode(executionMode);
            return this;
        }

        public Builder collections(List<String> collections) {
            config.setCollections(collections);
            return this;
        }

        /**
         * Convenience method to set a single collection for RAG operations.
         * @param collection The collection name
         * @return This builder for chaining
         */
        public Builder collection(String collection) {
            config.setCollection(collection);
            return this;
        }

        public Builder includeKgFacts(boolean includeKgFacts) {
            config.setIncludeKgFacts(includeKgFacts);
            return this;
        }

        public Builder ragResultLimit(int ragResultLimit) {
            config.setRagResultLimit(ragResultLimit);
            return this;
        }

        public Builder custom(boolean isCustom) {
            config.setCustom(isCustom);
            return this;
        }

        public Builder baseAgentName(String baseAgentName) {
            config.setBaseAgentName(baseAgentName);
            return this;
        }

        public Builder createdBy(String createdBy) {
            config.setCreatedBy(createdBy);
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            config.setCreatedAt(createdAt);
            return this;
        }

        public Builder updatedAt(Instant updatedAt) {
            config.setUpdatedAt(updatedAt);
            return this;
        }

        /**
         * Builds the AgentConfig.
         * 
         * @return The configured AgentConfig
         * @throws IllegalStateException if required fields are missing
         */
        public AgentConfig build() {
            if (config.getName() == null || config.getName().isBlank()) {
                throw new IllegalStateException(MESSAGES[0]);
            }
            if (config.getType() == null) {
                throw new IllegalStateException(MESSAGES[1]);
            }
            return config;
        }
    }
}
