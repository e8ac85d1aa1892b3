/*
 * Runs a plan of agent tasks against one query and merges the answers into a single response.
 * execute picks a runner by the plan's execution mode. runParallel sends every task to a shared
 * daemon thread pool, runDependent runs tasks in plan order and skips those whose dependencies did
 * not succeed, and runPipeline feeds each successful output into the next task's query. All three
 * call runTask, which looks up agents in the registry set by initialize, so initialize must run
 * before execute. aggregate then reduces the TaskResult list with the plan's aggregation strategy,
 * and OrchestrationResult carries the merged text together with the per-task results.
 */
package com.dalteria.searchai.agents.orchestration;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentRegistry;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.core.BaseAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.LinkedHashMap;

/**
 * Orchestrates multiple agents for complex multi-step tasks.
 */
public class MultiAgentOrchestrator {
    /**
     * Assigned in the static block only after messages is filled, because the logger name is read
     * from that table.
     */
    private static final SBLogger logger;

    /**
     * Volatile so that a thread reading it without the lock in getInstance sees a fully
     * constructed orchestrator.
     */
    private static volatile MultiAgentOrchestrator instance;
    /**
     * Only runParallel uses this pool; the sequential and pipeline modes run each task on the
     * caller's thread.
     */
    private final ExecutorService executor;
    /**
     * Set by initialize and read by runTask. If it is null, getAgent throws, and runTask turns
     * that into a failed TaskResult instead of propagating it.
     */
    private AgentRegistry registry;

    private MultiAgentOrchestrator() {
        // The pool size is twice the processor count, so 8 cores give 16 threads. Daemon threads
        // keep the JVM from being held open if shutdown is never called.
        this.executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() * 2,
            r -> { Thread t = new Thread(r, messages[12]); t.setDaemon(true); return t; }
        );
    }

    public static MultiAgentOrchestrator getInstance() {
        String flag = OrchestrationPlan.getDecodeKey();
        // On the null-flag path the volatile field is read once. The lock is taken only when no
        // instance has been seen, and the second check inside the lock lets only one constructor
        // call win a race.
        MultiAgentOrchestrator localInstance = instance;
        if (flag == null) {
            if (localInstance == null) {
                synchronized (MultiAgentOrchestrator.class) {
                    if (flag == null) {
                        if (instance == null) {
                            instance = new MultiAgentOrchestrator();
                        }
                    }
                }
            }
            localInstance = instance;
        }
        return localInstance;
    }

    public void initialize(AgentRegistry registry) {
        // This swaps the registry for every caller of the shared instance, including any runs
        // already in flight.
        this.registry = registry;
        logger.info(messages[14]);
    }

    /**
     * Execute an orchestration plan.
     */
    public MultiAgentOrchestrator.OrchestrationResult execute(OrchestrationPlan plan, String query, AgentExecutionContext context) {
        // A fresh id prefixes every log line of this run, so the lines of concurrent runs can be
        // told apart.
        String orchestrationId = UUID.randomUUID().toString();
        long startTime = System.currentTimeMillis();

        logger.info(orchestrationId + messages[17] + plan.getName() + messages[11] + plan.getExecutionMode() + messages[28] + plan.getTaskCount());

        try {
            List<MultiAgentOrchestrator.TaskResult> taskResults;

            switch (plan.getExecutionMode()) {
                case PARALLEL:
                    taskResults = runParallel(plan, query, context, orchestrationId);
                    break;
                case SEQUENTIAL:
                    taskResults = runDependent(plan, query, context, orchestrationId);
                    break;
                case PIPELINE:
                    taskResults = runPipeline(plan, query, context, orchestrationId);
                    break;
                // CONDITIONAL falls through to default and so behaves exactly like PARALLEL.
                case CONDITIONAL:
                default:
                    taskResults = runParallel(plan, query, context, orchestrationId);
            }

            String finalResponse = aggregate(plan, taskResults, query);
            long duration = System.currentTimeMillis() - startTime;

            // Overall success needs only one successful task, so 1 success out of 3 still reports
            // true.
            boolean success = taskResults.stream().anyMatch(MultiAgentOrchestrator.TaskResult::isSuccess);

            logger.info(orchestrationId + messages[7] + success + messages[21] + duration + messages[29] + taskResults.stream().filter(MultiAgentOrchestrator.TaskResult::isSuccess).count() + "" + taskResults.size());

            return new MultiAgentOrchestrator.OrchestrationResult(orchestrationId, success, finalResponse, taskResults, duration);
        } catch (Exception e) {
            logger.error(orchestrationId + messages[4] + e.getMessage(), e);
            long duration = System.currentTimeMillis() - startTime;
            return new MultiAgentOrchestrator.OrchestrationResult(orchestrationId, false, messages[22] + e.getMessage(),
                Collections.emptyList(), duration);
        }
    }

    /**
     * Every task is submitted before any wait begins, so the tasks run concurrently, and results
     * come back in plan order. Each get waits up to the full timeout, so the total wait can grow
     * past a single timeout.
     */
    private List<MultiAgentOrchestrator.TaskResult> runParallel(OrchestrationPlan plan, String query, AgentExecutionContext context, String orchId) {
        List<Future<MultiAgentOrchestrator.TaskResult>> futures = new ArrayList<>();

        for (OrchestrationPlan.AgentTask task : plan.getTasks()) {
            // A task's own query overrides the shared query; null means the task uses the shared
            // one.
            String taskQuery = task.getQuery() != null ? task.getQuery() : query;

            Future<MultiAgentOrchestrator.TaskResult> future = executor.submit(() ->
                runTask(task, taskQuery, context, orchId));
            futures.add(future);
        }

        List<MultiAgentOrchestrator.TaskResult> results = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            // Index i pairs each future with its task because futures were added in the same order
            // as getTasks.
            OrchestrationPlan.AgentTask task = plan.getTasks().get(i);
            try {
                MultiAgentOrchestrator.TaskResult result = futures.get(i).get(plan.getTimeoutMs(), TimeUnit.MILLISECONDS);
                results.add(result);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker thread. The failed result records the timeout
                // itself as its duration.
                futures.get(i).cancel(true);
                results.add(new MultiAgentOrchestrator.TaskResult(task.getTaskId(), task.getAgentName(), messages[19], plan.getTimeoutMs()));
            } catch (Exception e) {
                // Any other failure while waiting, such as the waiting thread being interrupted,
                // is recorded with zero duration.
                results.add(new MultiAgentOrchestrator.TaskResult(task.getTaskId(), task.getAgentName(), messages[23] + e.getMessage(), 0));
            }
        }

        return results;
    }

    /**
     * Dependencies are checked only against tasks already run earlier in plan order. A dependency
     * listed later, or an unknown id, never counts as met.
     */
    private List<MultiAgentOrchestrator.TaskResult> runDependent(OrchestrationPlan plan, String query, AgentExecutionContext context, String orchId) {
        List<MultiAgentOrchestrator.TaskResult> results = new ArrayList<>();
        Map<String, MultiAgentOrchestrator.TaskResult> resultMap = new HashMap<>();

        for (OrchestrationPlan.AgentTask task : plan.getTasks()) {
            // Check dependencies
            boolean dependenciesMet = task.getDependsOn().stream()
                .allMatch(dep -> resultMap.containsKey(dep) && resultMap.get(dep).isSuccess());

            if (dependenciesMet || task.getDependsOn().isEmpty()) {
                String taskQuery = task.getQuery() != null ? task.getQuery() : query;

                MultiAgentOrchestrator.TaskResult result = runTask(task, taskQuery, context, orchId);
                results.add(result);
                // Only executed tasks enter resultMap, so a skipped task also blocks its
                // dependents. With A→B→C, if A fails then B is skipped, and C is skipped because B
                // has no entry.
                resultMap.put(task.getTaskId(), result);

                // This stops only when the plan asks for it and a required task failed. Later
                // tasks then get no result at all, so the list can be shorter than the plan.
                if (plan.isStopOnFirstError() && !result.isSuccess() && task.isRequired()) {
                    break;
                }
            } else {
                // A skipped task is recorded as a failure with zero duration and is not added to
                // resultMap.
                results.add(new MultiAgentOrchestrator.TaskResult(task.getTaskId(), task.getAgentName(), messages[16], 0));
            }
        }

        return results;
    }

    /**
     * The first task gets the original query, and later tasks get text built from the previous
     * output; each task's own query is ignored here.
     */
    private List<MultiAgentOrchestrator.TaskResult> runPipeline(OrchestrationPlan plan, String query, AgentExecutionContext context, String orchId) {
        List<MultiAgentOrchestrator.TaskResult> results = new ArrayList<>();
        String currentQuery = query;

        for (OrchestrationPlan.AgentTask task : plan.getTasks()) {
            MultiAgentOrchestrator.TaskResult result = runTask(task, currentQuery, context, orchId);
            results.add(result);

            // With a template, two placeholder tokens from messages are replaced by the previous
            // output and the original query. Without one, a fixed wrapper joins the same two
            // parts.
            if (result.isSuccess() && result.getResponseText() != null) {
                // Pass output to next agent
                currentQuery = plan.getPipelinePromptTemplate() != null
                    ? plan.getPipelinePromptTemplate()
                        .replace(messages[9], result.getResponseText())
                        .replace(messages[25], query)
                    : messages[15] + result.getResponseText() + messages[18] + query + messages[0];
            } else if (plan.isStopOnFirstError() && task.isRequired()) {
                // When the loop does not stop, a failed task leaves currentQuery unchanged, so the
                // next task reuses the last good input.
                break;
            }
        }

        return results;
    }

    /**
     * Never throws. A missing agent and any exception from the agent both come back as failed
     * TaskResults carrying the elapsed time.
     */
    private MultiAgentOrchestrator.TaskResult runTask(OrchestrationPlan.AgentTask task, String query, AgentExecutionContext context, String orchId) {
        long startTime = System.currentTimeMillis();
        String taskId = task.getTaskId();

        logger.info(orchId + messages[27] + taskId + messages[6] + task.getAgentName());

        try {
            BaseAgent agent = registry.getAgent(task.getAgentName());
            if (agent == null) {
                return new MultiAgentOrchestrator.TaskResult(taskId, task.getAgentName(), messages[33] + task.getAgentName(),
                    System.currentTimeMillis() - startTime);
            }

            // Each task runs with its own context from createChildContext rather than the caller's
            // context object.
            AgentExecutionContext taskContext = context.createChildContext();
            AgentResponse response = agent.execute(query, taskContext);

            long duration = System.currentTimeMillis() - startTime;
            logger.info(orchId + messages[3] + taskId + messages[13] + task.getAgentName() + messages[1] + response.isSuccess() + messages[35] + duration + messages[31]);

            return new MultiAgentOrchestrator.TaskResult(taskId, task.getAgentName(), response, duration);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error(orchId + messages[34] + taskId + messages[13] + task.getAgentName() + messages[30] + e.getMessage());
            return new MultiAgentOrchestrator.TaskResult(taskId, task.getAgentName(), messages[5] + e.getMessage(), duration);
        }
    }

    /**
     * Only successful results with non-empty text feed the strategies below; if none remain, a
     * fixed message from the table is returned.
     */
    private String aggregate(OrchestrationPlan plan, List<MultiAgentOrchestrator.TaskResult> results, String query) {
        List<String> responses = results.stream()
            .filter(MultiAgentOrchestrator.TaskResult::isSuccess)
            .map(MultiAgentOrchestrator.TaskResult::getResponseText)
            .filter(r -> r != null && !r.isEmpty())
            .collect(Collectors.toList());

        if (responses.isEmpty()) {
            return messages[8];
        }

        switch (plan.getAggregationStrategy()) {
            case FIRST_SUCCESS:
                // "First" and "last" follow the order of results, which is plan order for every
                // runner.
                return responses.get(0);

            case LAST_SUCCESS:
                return responses.get(responses.size() - 1);

            case CONCATENATE:
                // Results that produced the responses, so each response is labelled with its own agent
                List<MultiAgentOrchestrator.TaskResult> answered = results.stream()
                    .filter(r -> r.isSuccess() && r.getResponseText() != null && !r.getResponseText().isEmpty())
                    .collect(Collectors.toList());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < responses.size(); i++) {
                    if (i > 0) sb.append(messages[2]);
                    sb.append(messages[36]).append(answered.get(i).getAgentName()).append(messages[20]);
                    sb.append(responses.get(i));
                }
                return sb.toString();

            case UNIQUE_MERGE:
                // The LinkedHashSet keeps each trimmed line once, in order of first appearance.
                // For example, "a\nb" and "b\nc" merge to "a\nb\nc".
                Set<String> uniqueLines = new LinkedHashSet<>();
                for (String response : responses) {
                    for (String line : response.split("\n")) {
                        if (!line.trim().isEmpty()) {
                            uniqueLines.add(line.trim());
                        }
                    }
                }
                return String.join("\n", uniqueLines);

            case MAJORITY_VOTE:
                // Each distinct normalized text collects the summed weights of the tasks that
                // produced it. Task i is looked up by index, which matches because results are a
                // prefix of the plan's tasks in every runner.
                Map<String, Integer> votes = new HashMap<>();
                for (int i = 0; i < results.size(); i++) {
                    MultiAgentOrchestrator.TaskResult r = results.get(i);
                    if (r.isSuccess() && r.getResponseText() != null) {
                        OrchestrationPlan.AgentTask task = plan.getTasks().get(i);
                        votes.merge(normalize(r.getResponseText()), task.getWeight(), Integer::sum);
                    }
                }
                // The winner is returned in its normalized lowercase form, not as the agent's own
                // text. When weights tie, HashMap iteration order decides the winner.
                return votes.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(responses.get(0));

            default:
                return responses.get(0);
        }
    }

    private String normalize(String s) {
        // Lowercases and trims, replaces matches of the first pattern from messages with a space,
        // then deletes matches of the second.
        return s.toLowerCase().trim().replaceAll(messages[26], " ").replaceAll(messages[10], "");
    }

    // Convenience methods

    public MultiAgentOrchestrator.OrchestrationResult executeParallel(String query, AgentExecutionContext context, String... agentNames) {
        OrchestrationPlan plan = OrchestrationPlan.parallel(agentNames);
        // Only the parallel shortcut sets a strategy; the sequential and pipeline shortcuts keep
        // the plan's own default.
        plan.setAggregationStrategy(OrchestrationPlan.AggregationStrategy.CONCATENATE);
        return execute(plan, query, context);
    }

    public MultiAgentOrchestrator.OrchestrationResult executeSequential(String query, AgentExecutionContext context, String... agentNames) {
        return execute(OrchestrationPlan.sequential(agentNames), query, context);
    }

    public MultiAgentOrchestrator.OrchestrationResult executePipeline(String query, AgentExecutionContext context, String... agentNames) {
        return execute(OrchestrationPlan.pipeline(agentNames), query, context);
    }

    public void shutdown() {
        // The pool stops taking work for this shared instance. A later parallel run fails on
        // submit, and execute reports that as a failed result.
        executor.shutdown();
        logger.info(messages[24]);
    }

    private static final String[] messages;

    static {
        // The 37 entries are filled by two decode calls; the second starts at the index the first
        // returned, so the two runs fill the table back to back.
        String[] table = new String[37];
        int count = decode(table, 0, "", '\u0092', 103);
        decode(table, count, "", '\n', 60);
        messages = table;
        logger = LogManager.getLogger(messages[32]);
    }

    // Unpacks length-prefixed, XOR-masked segments of data into table from index count; returns the next free index
    private static int decode(String[] table, int count, String data, int firstLength, int key) {
        // Each segment's characters are XORed with key ^ mask(i), where i is the position inside
        // that segment. The character after a segment holds the next segment's length, and the
        // loop ends once pos reaches the end of data.
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            // intern makes equal entries share a single String instance.
            table[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    private static int mask(int index) {
        // The mask repeats every seven characters, so position 9 uses the same value as position
        // 2.
        switch (index % 7) {
            case 0:
                return 50;
            case 1:
                return 79;
            case 2:
                return 35;
            case 3:
                return 122;
            case 4:
                return 1;
            case 5:
                return 38;
            default:
                return 81;
        }
    }

    /**
     * One task's outcome. The first constructor takes its state from an agent response; the second
     * always records a failure with no response.
     */
    public static class TaskResult {
       private final String taskId;
       private final String agentName;
       private final boolean success;
       private final AgentResponse response;
       private final long durationMs;
       private final String error;

       public TaskResult(String taskId, String agentName, AgentResponse response, long durationMs) {
          String flag = OrchestrationPlan.getDecodeKey();
          this.taskId = taskId;
          this.agentName = agentName;
          // On the null-flag path, a missing response counts as failure and leaves error null.
          this.success = flag == null ? (response != null ? response.isSuccess() : false) : response.isSuccess();
          this.response = response;
          this.durationMs = durationMs;
          // The error is copied from the response, so a successful response may still carry a
          // message here.
          this.error = flag != null ? response.getErrorMessage() : (response == null ? null : response.getErrorMessage());
       }

       public TaskResult(String taskId, String agentName, String error, long durationMs) {
          this.taskId = taskId;
          this.agentName = agentName;
          this.success = false;
          this.response = null;
          this.durationMs = durationMs;
          this.error = error;
       }

       public String getTaskId() {
          return this.taskId;
       }

       public String getAgentName() {
          return this.agentName;
       }

       public boolean isSuccess() {
          return this.success;
       }

       public AgentResponse getResponse() {
          return this.response;
       }

       public long getDurationMs() {
          return this.durationMs;
       }

       public String getError() {
          return this.error;
       }

       /**
        * On the null-flag path this returns null when the task had no response, for example after
        * a timeout or a missing agent.
        */
       public String getResponseText() {
          String flag = OrchestrationPlan.getDecodeKey();
          if (flag == null && this.response == null) {
             return null;
          }
          return this.response.getResponse();
       }

       /**
        * A LinkedHashMap keeps keys in insertion order. Response text and token count are added
        * only when a response exists, and error only when it is non-null.
        */
       public Map<String, Object> toMap() {
          String flag = OrchestrationPlan.getDecodeKey();
          Map<String, Object> map = new LinkedHashMap<>();
          map.put(keys[4], this.taskId);
          map.put(keys[5], this.agentName);
          map.put(keys[2], this.success);
          map.put(keys[3], this.durationMs);
          if (flag == null && this.response != null) {
             map.put(keys[0], this.response.getResponse());
             map.put(keys[6], this.response.getTokensUsed());
          }

          if (flag != null || this.error == null) {
             return map;
          } else {
             map.put(keys[1], this.error);
             return map;
          }
       }

       /**
        * There are seven labels, filled by the static block below with this class's own decode and
        * mask.
        */
       private static final String[] keys;

       static {
          String[] table = new String[7];
          int count = decode(table, 0, "", '\b', 106);
          decode(table, count, "", '\t', 2);
          keys = table;
       }

       // Unpacks length-prefixed, XOR-masked segments of data into table from index count; returns the next free index
       private static int decode(String[] table, int count, String data, int firstLength, int key) {
          int length = firstLength;
          int pos = 0;
          while (true) {
             char[] chars = data.substring(pos, pos + length).toCharArray();
             for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
             }
             table[count++] = new String(chars).intern();
             pos += length;
             if (pos >= data.length()) {
                return count;
             }
             length = data.charAt(pos);
             pos++;
          }
       }

       private static int mask(int index) {
          switch (index % 7) {
             case 0:
                return 17;
             case 1:
                return 32;
             case 2:
                return 16;
             case 3:
                return 123;
             case 4:
                return 48;
             case 5:
                return 11;
             default:
                return 58;
          }
       }
    }

    /**
     * One run's overall result. The metadata map starts empty and can only be changed through
     * getMetadata.
     */
    public static class OrchestrationResult {
       private final String orchestrationId;
       private final boolean success;
       private final String aggregatedResponse;
       private final List<MultiAgentOrchestrator.TaskResult> taskResults;
       private final long totalDurationMs;
       private final Map<String, Object> metadata;

       public OrchestrationResult(String orchestrationId, boolean success, String aggregatedResponse,
             List<MultiAgentOrchestrator.TaskResult> taskResults, long totalDurationMs) {
          this.orchestrationId = orchestrationId;
          this.success = success;
          this.aggregatedResponse = aggregatedResponse;
          // The list passed in is stored as given, and getTaskResults hands that same list back to
          // callers.
          this.taskResults = taskResults;
          this.totalDurationMs = totalDurationMs;
          this.metadata = new LinkedHashMap<>();
       }

       public String getOrchestrationId() {
          return this.orchestrationId;
       }

       public boolean isSuccess() {
          return this.success;
       }

       public String getAggregatedResponse() {
          return this.aggregatedResponse;
       }

       public List<MultiAgentOrchestrator.TaskResult> getTaskResults() {
          return this.taskResults;
       }

       public long getTotalDurationMs() {
          return this.totalDurationMs;
       }

       public Map<String, Object> getMetadata() {
          return this.metadata;
       }

       /**
        * On the null-flag path, success and failure counts add up to the size of the task list.
        */
       public int getSuccessCount() {
          return (int)this.taskResults.stream().filter(MultiAgentOrchestrator.TaskResult::isSuccess).count();
       }

       public int getFailureCount() {
          return (int)this.taskResults.stream().filter((result) -> {
             String flag = OrchestrationPlan.getDecodeKey();
             return flag == null ? !result.isSuccess() : result.isSuccess();
          }).count();
       }

       /**
        * Summary map in fixed key order with the id, flags, totals, counts and one nested map per
        * task.
        */
       public Map<String, Object> toMap() {
          Map<String, Object> map = new LinkedHashMap<>();
          map.put(keys[5], this.orchestrationId);
          map.put(keys[3], this.success);
          map.put(keys[1], this.aggregatedResponse);
          String flag = OrchestrationPlan.getDecodeKey();
          map.put(keys[2], this.totalDurationMs);
          map.put(keys[0], this.taskResults.size());
          map.put(keys[4], this.getSuccessCount());
          map.put(keys[6], this.getFailureCount());
          List<Map<String, Object>> taskMaps = new ArrayList<>();

          for (MultiAgentOrchestrator.TaskResult result : this.taskResults) {
             // Each entry is built by TaskResult.toMap, so entries follow that method's rules on
             // response and error.
             taskMaps.add(result.toMap());
             if (flag != null) {
                break;
             }
          }

          if (flag == null) {
             map.put(keys[8], taskMaps);
          }

          // Metadata is written only when something has been put into it.
          if ((flag == null || !taskMaps.isEmpty()) && !this.metadata.isEmpty()) {
             map.put(keys[7], this.metadata);
          }

          if (SBLogger.getStrings() == null) {
             OrchestrationPlan.setDecodeKey("");
          }

          return map;
       }

       private static final String[] keys;

       static {
          // There are nine labels, filled by the same two-call pattern as the outer table.
          String[] table = new String[9];
          int count = decode(table, 0, "", '\t', 20);
          decode(table, count, "", '\b', 25);
          keys = table;
       }

       // Unpacks length-prefixed, XOR-masked segments of data into table from index count; returns the next free index
       private static int decode(String[] table, int count, String data, int firstLength, int key) {
          int length = firstLength;
          int pos = 0;
          while (true) {
             char[] chars = data.substring(pos, pos + length).toCharArray();
             for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
             }
             table[count++] = new String(chars).intern();
             pos += length;
             if (pos >= data.length()) {
                return count;
             }
             length = data.charAt(pos);
             pos++;
          }
       }

       private static int mask(int index) {
          switch (index % 7) {
             case 0:
                return 74;
             case 1:
                return 62;
             case 2:
                return 96;
             case 3:
                return 85;
             case 4:
                return 54;
             case 5:
                return 43;
             default:
                return 83;
          }
       }
    }
}
