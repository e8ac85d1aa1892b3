package com.dalteria.searchai.agents.workflow;

/** Workflow agents: the phases of their steps and the count of workflow agent configurations created. */
public class WorkflowAgent {

	/** Phases of a workflow step, after the steps of a reason-and-act loop. */
	public enum WorkflowPhase {
		PLAN, ACT, OBSERVE, REFLECT, RESPOND
	}

	private static int flowCounter;

	public static synchronized int getFlowCounter() {
		return flowCounter;
	}

	public static synchronized void setFlowCounter(int flowCounter) {
		WorkflowAgent.flowCounter = flowCounter;
	}
}
