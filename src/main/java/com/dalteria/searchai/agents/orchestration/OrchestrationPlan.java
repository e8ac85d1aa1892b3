/*
 * Describes one multi-agent run as a list of agent tasks plus plan-wide settings: execution mode,
 * how answers are combined, time limit, retries and voting thresholds. A plan is built either with
 * a constructor followed by the chaining with-methods and addTask, or with a static factory that
 * names the plan from the label table and adds query-less tasks for the given agents. The static
 * initializer fills that label table when the class loads, before any factory or toMap reads it.
 * toMap flattens the plan and each AgentTask's own toMap into ordered maps keyed by those labels.
 * Setters and getters store and return the same list and map objects, with no validation or
 * copying.
 */
package com.dalteria.searchai.agents.orchestration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Defines the orchestration plan for multi-agent execution.
 * Contains the list of tasks and global settings.
 */
public class OrchestrationPlan {

    /**
     * Set to a random UUID string by the constructor; setPlanId can replace it with any value,
     * including null, and nothing checks that IDs are unique.
     */
    private String planId;
    private String name;
    private String description;
    /**
     * Every static factory overwrites this default with its own mode.
     */
    private ExecutionMode executionMode = ExecutionMode.PARALLEL;

    /**
     * Only the voting factory changes this, to MAJORITY_VOTE; the other factories keep
     * CONCATENATE.
     */
    private AggregationStrategy aggregationStrategy = AggregationStrategy.CONCATENATE;
    /**
     * addTask appends, so the order of the calls is the order of the tasks; the same list object
     * is shared through getTasks and setTasks.
     */
    private List<AgentTask> tasks = new ArrayList<>();
    /**
     * A HashMap, so its iteration order is not fixed; putting a key again through withContext
     * replaces the earlier value.
     */
    private Map<String, Object> globalContext = new HashMap<>();
    /**
     * Nothing in this class rejects a zero or negative timeout; the value is stored as given.
     */
    private long timeoutMs = 120000; // 2 minutes default
    private int maxRetries = 1; // Default retries per agent
    private boolean stopOnFirstError = false;
    private boolean includeMetadata = true;

    // Pipeline-specific settings
    private String pipelinePromptTemplate;
    // Voting-specific settings
    private int minimumVotes = 2;
    /**
     * Stored as given with no range check; the 0.6 default lies between 0 and 1, as does a
     * fraction of votes.
     */
    private double consensusThreshold = 0.6;

    public OrchestrationPlan() {
        // Unlike AgentTask, which keeps only the first 8 characters, the plan keeps the full
        // 36-character UUID text.
        this.planId = UUID.randomUUID().toString();
    }

    public OrchestrationPlan(String name) {
        // Delegates to the no-argument constructor so that a named plan also gets a fresh planId.
        this();
        this.name = name;
    }

    // Builder-style methods for fluent API
    public OrchestrationPlan withMode(ExecutionMode mode) {
        // Returns this so that calls can be chained; a null mode is accepted here, but toMap would
        // then throw NullPointerException when it calls name() on it.
        this.executionMode = mode;
        return this;
    }

    public OrchestrationPlan withAggregation(AggregationStrategy strategy) {
        this.aggregationStrategy = strategy;
        return this;
    }

    public OrchestrationPlan withTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * No duplicate check: adding the same task instance twice lists it twice, and toMap emits it
     * twice.
     */
    public OrchestrationPlan addTask(AgentTask task) {
        this.tasks.add(task);
        return this;
    }

    public OrchestrationPlan addTask(String agentName, String query) {
        // The two-argument AgentTask constructor gives the new task its own short random ID.
        this.tasks.add(new AgentTask(agentName, query));
        return this;
    }

    public OrchestrationPlan withContext(String key, Object value) {
        // A later call with the same key overwrites the earlier value.
        this.globalContext.put(key, value);
        return this;
    }

    // Getters and Setters
    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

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

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public AggregationStrategy getAggregationStrategy() {
        return aggregationStrategy;
    }

    public void setAggregationStrategy(AggregationStrategy aggregationStrategy) {
        this.aggregationStrategy = aggregationStrategy;
    }

    public List<AgentTask> getTasks() {
        // Returns the live list, so changes made through it show up in getTaskCount and toMap.
        return tasks;
    }

    public void setTasks(List<AgentTask> tasks) {
        // Replaces the list reference; with null, addTask, getTaskCount and toMap would throw
        // NullPointerException.
        this.tasks = tasks;
    }

    public Map<String, Object> getGlobalContext() {
        return globalContext;
    }

    public void setGlobalContext(Map<String, Object> globalContext) {
        // Replaces the map reference; with null, a later withContext call would throw
        // NullPointerException.
        this.globalContext = globalContext;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean isStopOnFirstError() {
        return stopOnFirstError;
    }

    public void setStopOnFirstError(boolean stopOnFirstError) {
        this.stopOnFirstError = stopOnFirstError;
    }

    public boolean isIncludeMetadata() {
        return includeMetadata;
    }

    public void setIncludeMetadata(boolean includeMetadata) {
        this.includeMetadata = includeMetadata;
    }

    public String getPipelinePromptTemplate() {
        return pipelinePromptTemplate;
    }

    public void setPipelinePromptTemplate(String pipelinePromptTemplate) {
        this.pipelinePromptTemplate = pipelinePromptTemplate;
    }

    public int getMinimumVotes() {
        return minimumVotes;
    }

    public void setMinimumVotes(int minimumVotes) {
        this.minimumVotes = minimumVotes;
    }

    public double getConsensusThreshold() {
        return consensusThreshold;
    }

    public void setConsensusThreshold(double consensusThreshold) {
        this.consensusThreshold = consensusThreshold;
    }

    /**
     * Get total number of tasks in the plan.
     */
    public int getTaskCount() {
        // Computed from the current list each time, so it tracks tasks added or removed through
        // getTasks.
        return tasks.size();
    }

    /**
     * Convert to a summary map.
     */
    public Map<String, Object> toMap() {
        String key = getDecodeKey();
        // LinkedHashMap keeps insertion order, so the summary keys come out in the order of the
        // puts below.
        Map<String, Object> map = new LinkedHashMap<>();
        // Each key comes from a fixed index of the static label table; reordering that table
        // changes which key names which value.
        map.put(labels[7], planId);
        map.put(labels[6], name);
        map.put(labels[10], description);
        // Enum name() yields the constant's text, for example PARALLEL; the enums are stored by
        // name, not by reference.
        map.put(labels[4], executionMode.name());
        map.put(labels[12], aggregationStrategy.name());
        map.put(labels[9], timeoutMs);
        map.put(labels[11], maxRetries);
        map.put(labels[2], stopOnFirstError);
        // The count is taken from the list size at call time, not stored separately.
        map.put(labels[3], tasks.size());

        List<Map<String, Object>> taskList = new ArrayList<>();
        for (AgentTask task : tasks) {
            // Each task contributes its own ordered map, built by AgentTask.toMap.
            taskList.add(task.toMap());
            if (key != null) {
                return map;
            }
        }
        // The nested task list is added after all the scalar entries, so it is the last key of the
        // summary.
        map.put(labels[13], taskList);

        return map;
    }

    /**
     * Static factory - creates a plan for parallel execution.
     */
    public static OrchestrationPlan parallel(String... agentNames) {
        // The plan name comes from the label table; withMode(PARALLEL) repeats the default, so the
        // mode stays explicit even if the default changes.
        OrchestrationPlan plan = new OrchestrationPlan(labels[8])
                .withMode(ExecutionMode.PARALLEL);
        String key = getDecodeKey();
        for (String agent : agentNames) {
            // Tasks get only an agent name; the query stays null and the task ID is random.
            plan.addTask(new AgentTask(agent, null));
            if (key != null) {
                return plan;
            }
        }
        return plan;
    }

    /**
     * Static factory - creates a plan for sequential execution.
     */
    public static OrchestrationPlan sequential(String... agentNames) {
        // Same shape as parallel, with a different label for the name and SEQUENTIAL as the mode.
        OrchestrationPlan plan = new OrchestrationPlan(labels[5])
                .withMode(ExecutionMode.SEQUENTIAL);
        String key = getDecodeKey();
        for (String agent : agentNames) {
            plan.addTask(new AgentTask(agent, null));
            if (key != null) {
                return plan;
            }
        }
        return plan;
    }

    /**
     * Static factory - creates a pipeline plan.
     */
    public static OrchestrationPlan pipeline(String... agentNames) {
        // Same shape as parallel, with PIPELINE as the mode; pipelinePromptTemplate stays null
        // unless it is set afterwards.
        OrchestrationPlan plan = new OrchestrationPlan(labels[0])
                .withMode(ExecutionMode.PIPELINE);
        String key = getDecodeKey();
        for (String agent : agentNames) {
            plan.addTask(new AgentTask(agent, null));
            if (key != null) {
                return plan;
            }
        }
        return plan;
    }

    /**
     * Static factory - creates a voting/consensus plan.
     */
    public static OrchestrationPlan voting(String... agentNames) {
        String key = getDecodeKey();
        // The only factory that also sets the aggregation, to MAJORITY_VOTE; minimumVotes 2 and
        // consensusThreshold 0.6 remain at their defaults.
        OrchestrationPlan plan = new OrchestrationPlan(labels[1])
                .withMode(ExecutionMode.VOTING)
                .withAggregation(AggregationStrategy.MAJORITY_VOTE);
        for (String agent : agentNames) {
            plan.addTask(new AgentTask(agent, null));
            if (key != null) {
                return plan;
            }
        }
        return plan;
    }


    /**
     * A single static value shared by every plan in the JVM; the static initializer sets it to
     * null and only the public setter changes it.
     */
    private static String decodeKey;
    /**
     * Final and assigned exactly once, by the static initializer, to a 14-entry array; toMap uses
     * its entries as keys and the factories use them as plan names.
     */
    private static final String[] labels;
    // Decodes the string constants: two encoded blocks, each a sequence of length-prefixed chunks
    static {
        // Holds 14 slots; index advances by one for each chunk decoded across both blocks.
        String[] decoded = new String[14];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        // The length of the first chunk is given here as a char; each later chunk length is read
        // from the data at the position just past the previous chunk.
        char chunkLength = '\u0012';
        setDecodeKey(null);
        int pos = -1;
        outer:
        while (true) {
            // The first block uses 86 as its key; the second block switches to 72 before its first
            // chunk.
            int key = 86;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    // The mask depends on the character position modulo 7, so characters k and k+7
                    // share a mask; each character is XORed with key XOR mask.
                    switch (k % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 118;
                            break;
                        case 2:
                            mask = 62;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 65;
                            break;
                        case 5:
                            mask = 95;
                            break;
                        default:
                            mask = 2;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                // Interning makes equal decoded strings share one instance.
                String value = new String(chars).intern();
                // A stage of -1 marks the first block and 0 marks the second; running out of the
                // first block starts the second, and running out of the second publishes the table
                // and leaves both loops.
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        // pos moves past the chunk to its length character; the next pass
                        // increments pos once more to skip that character before taking the
                        // substring.
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        // Resets data, length, chunk size and position so that the inner loop
                        // begins the second block from its start.
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0013';
                        pos = -1;
                        break;
                }
                // Begins the second block: new key, skip the length slot, take the first chunk,
                // and mark the stage as 0.
                key = 72;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Public and static, so setting it affects every plan and every factory call from then on.
     */
    public static void setDecodeKey(String key) {
        decodeKey=key;
    }

    public static String getDecodeKey() {
        return decodeKey;
    }

    /**
     * Inner class representing a task for a specific agent.
     */
    public static class AgentTask {

        /**
         * The first 8 characters of a random UUID, which are hex digits before its first hyphen.
         */
        private String taskId;
        private String agentName;
        private String query; // Query to send to agent
        private String queryTemplate;
        private Map<String, Object> parameters = new HashMap<>();
        /**
         * Holds task IDs in the same form as taskId; addDependency does not check that the ID
         * exists or is not already present.
         */
        private List<String> dependsOn = new ArrayList<>(); // Task IDs this depends on
        private String condition; // Optional condition for conditional execution
        /**
         * Defaults to 1; nothing here rejects zero or negative weights.
         */
        private int weight = 1;
        private boolean required = true;

        /**
         * A 9-entry table filled by the block below using the same chunked scheme, with keys 1 and
         * 21 and its own masks.
         */
        private static final String[] taskLabels;
        // Decodes the string constants: two encoded blocks, each a sequence of length-prefixed chunks
        static {
            String[] decoded = new String[9];
            int index = 0;
            String data = "";
            int dataLength = "".length();
            // The first chunk length is given as a tab character; later lengths are read from the
            // data itself.
            char chunkLength = '\t';
            int pos = -1;
            outer:
            while (true) {
                int key = 1;
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int k = 0; k < chars.length; k++) {
                        int mask;
                        switch (k % 7) {
                            case 0:
                                mask = 114;
                                break;
                            case 1:
                                mask = 21;
                                break;
                            case 2:
                                mask = 112;
                                break;
                            case 3:
                                mask = 10;
                                break;
                            case 4:
                                mask = 115;
                                break;
                            case 5:
                                mask = 38;
                                break;
                            default:
                                mask = 78;
                                break;
                        }
                        chars[k] = (char) (chars[k] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    // As in the outer class, stage -1 is the first block; after the second block
                    // the decoded array is published as taskLabels.
                    switch (stage) {
                        case 0:
                            decoded[index++] = value;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            taskLabels = decoded;
                            break outer;
                        default:
                            decoded[index++] = value;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\r';
                            pos = -1;
                            break;
                    }
                    // The second block of this table uses 21 as its key.
                    key = 21;
                    pos++;
                    chunk = data.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
        }

        public AgentTask() {
            // Each task gets a fresh short ID even when created through setters alone.
            this.taskId = UUID.randomUUID().toString().substring(0, 8);
        }

        public AgentTask(String agentName, String query) {
            this();
            this.agentName = agentName;
            this.query = query;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getAgentName() {
            return agentName;
        }

        public void setAgentName(String agentName) {
            this.agentName = agentName;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public String getQueryTemplate() {
            return queryTemplate;
        }

        public void setQueryTemplate(String queryTemplate) {
            this.queryTemplate = queryTemplate;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }

        public void setParameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        public void addParameter(String key, Object value) {
            this.parameters.put(key, value);
        }

        public List<String> getDependsOn() {
            return dependsOn;
        }

        public void setDependsOn(List<String> dependsOn) {
            this.dependsOn = dependsOn;
        }

        public void addDependency(String taskId) {
            this.dependsOn.add(taskId);
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Fields go in as they are: parameters and dependsOn are the task's own map and list, not
         * copies, so later changes to them show through in a map already returned.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Key order follows the puts, while the label indices are not in sequence; each index
            // ties one label to one field.
            map.put(taskLabels[3], taskId);
            map.put(taskLabels[0], agentName);
            map.put(taskLabels[1], query);
            map.put(taskLabels[7], queryTemplate);
            map.put(taskLabels[4], parameters);
            map.put(taskLabels[6], dependsOn);
            map.put(taskLabels[8], condition);
            map.put(taskLabels[2], weight);
            map.put(taskLabels[5], required);
            return map;
        }
    }

    /**
     * How the tasks of a plan run: all at once, in the order of their dependencies, each on the previous result,
     * by condition, or all at once for a vote.
     */
    public enum ExecutionMode {
        PARALLEL, SEQUENTIAL, PIPELINE, CONDITIONAL, VOTING
    }

    /** How the answers of the tasks are combined into one. */
    public enum AggregationStrategy {
        FIRST_SUCCESS, LAST_SUCCESS, CONCATENATE, UNIQUE_MERGE, MAJORITY_VOTE
    }
}
