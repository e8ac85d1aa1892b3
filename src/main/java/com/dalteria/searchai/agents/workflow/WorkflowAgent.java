/*
 * Declares the types a workflow run uses: the phase enum, a mutable per-execution state object and
 * a step description, plus a process-wide counter. WorkflowState gathers the query, memory
 * entries, thoughts, observations, sources and counters of one execution as it proceeds.
 * WorkflowStep names a phase and, optionally, a tool with its arguments and a condition. The
 * counter is static and read and written only through methods synchronized on the WorkflowAgent
 * class.
 */
package com.dalteria.searchai.agents.workflow;

import com.dalteria.searchai.agents.core.AgentResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Workflow agents: the phases of their steps and the count of workflow agent configurations created. */
public class WorkflowAgent {

	/** Phases of a workflow step, after the steps of a reason-and-act loop. */
	public enum WorkflowPhase {
		PLAN, ACT, OBSERVE, REFLECT, RESPOND
	}

	/**
	 * Shared by all instances and threads; both accessors lock the class object, so a value set on
	 * one thread is seen by the getter on another.
	 */
	private static int flowCounter;

	public static synchronized int getFlowCounter() {
		return flowCounter;
	}

	public static synchronized void setFlowCounter(int flowCounter) {
		WorkflowAgent.flowCounter = flowCounter;
	}

    /**
     * Workflow execution state.
     */
    public static class WorkflowState {
        /**
         * The id and the query are fixed at construction; everything else in the state grows as
         * the execution advances.
         */
        private final String executionId;
        private final String query;
        private final long startTime;
        /**
         * The memory map and the lists are plain HashMap and ArrayList with no locking, unlike the
         * static counter accessors.
         */
        private final Map<String, Object> memory = new HashMap<>();
        private final List<String> thoughts = new ArrayList<>();
        private final List<String> observations = new ArrayList<>();
        private final List<AgentResponse.Source> sources = new ArrayList<>();
        private String ragContext;
        private int iterationCount = 0;
        private int toolCallCount = 0;

        public WorkflowState(String executionId, String query) {
            this.executionId = executionId;
            this.query = query;
            // Wall-clock milliseconds at construction; subtracting it from a later
            // currentTimeMillis gives the elapsed run time.
            this.startTime = System.currentTimeMillis();
        }

        public String getExecutionId() { return executionId; }
        public String getQuery() { return query; }
        public long getStartTime() { return startTime; }

        public void setRagContext(String ragContext) { this.ragContext = ragContext; }
        public String getRagContext() { return ragContext; }

        public void addToMemory(String key, Object value) { memory.put(key, value); }
        /**
         * Returns null both for an absent key and for a key stored with a null value.
         */
        public Object getFromMemory(String key) { return memory.get(key); }

        public void addThought(String thought) { thoughts.add(thought); }
        /**
         * Returns null before the first thought is added; otherwise the most recently added one.
         */
        public String getLastThought() { return thoughts.isEmpty() ? null : thoughts.get(thoughts.size() - 1); }

        public void addObservation(String observation) { observations.add(observation); }

        public void addSource(AgentResponse.Source source) { sources.add(source); }
        /**
         * Returns the live list, so a caller adding to it changes this state's sources.
         */
        public List<AgentResponse.Source> getSources() { return sources; }

        /**
         * Both counters start at 0 and only ever increase by one per call.
         */
        public void incrementIteration() { iterationCount++; }
        public int getIterationCount() { return iterationCount; }

        public void incrementToolCall() { toolCallCount++; }
        public int getToolCallCount() { return toolCallCount; }
    }

    /**
     * Represents a step in the workflow.
     */
    public static class WorkflowStep {
        private String name;
        /**
         * The name and phase are set only by the constructor; the tool fields and the condition
         * stay null until their setters are called.
         */
        private WorkflowAgent.WorkflowPhase phase;
        private String toolName;
        private Map<String, Object> toolArgs;
        private String condition;

        public WorkflowStep(String name, WorkflowAgent.WorkflowPhase phase) {
            this.name = name;
            this.phase = phase;
        }

        public String getName() { return name; }
        public WorkflowAgent.WorkflowPhase getPhase() { return phase; }

        public String getToolName() { return toolName; }
        public void setToolName(String toolName) { this.toolName = toolName; }

        public Map<String, Object> getToolArgs() { return toolArgs; }
        public void setToolArgs(Map<String, Object> toolArgs) { this.toolArgs = toolArgs; }

        public String getCondition() { return condition; }
        public void setCondition(String condition) { this.condition = condition; }
    }
}
