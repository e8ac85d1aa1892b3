package com.dalteria.searchai.agents.workflow;

import java.util.Map;

/**
 * Represents a step in the workflow.
 */
public class WorkflowAgent$WorkflowStep {
    private String name;
    private WorkflowAgent.WorkflowPhase phase;
    private String toolName;
    private Map<String, Object> toolArgs;
    private String condition;

    public WorkflowAgent$WorkflowStep(String name, WorkflowAgent.WorkflowPhase phase) {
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
