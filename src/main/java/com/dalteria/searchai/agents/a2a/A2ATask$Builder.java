package com.dalteria.searchai.agents.a2a;

public class A2ATask$Builder {
    private final A2ATask task = new A2ATask();

    public A2ATask$Builder taskId(String taskId) { task.taskId = taskId; return this; }
    public A2ATask$Builder fromAgentId(String fromAgentId) { task.fromAgentId = fromAgentId; return this; }
    public A2ATask$Builder toAgentId(String toAgentId) { task.toAgentId = toAgentId; return this; }
    public A2ATask$Builder skillId(String skillId) { task.skillId = skillId; return this; }
    public A2ATask$Builder sessionId(String sessionId) { task.sessionId = sessionId; return this; }
    public A2ATask$Builder ttlMs(long ttlMs) { task.ttlMs = ttlMs; return this; }
    public A2ATask$Builder input(A2ATask.Message input) { task.input = input; return this; }
    public A2ATask$Builder input(String text) { task.input = A2ATask.Message.user(text); return this; }
    public A2ATask$Builder metadata(String key, Object value) { task.metadata.put(key, value); return this; }
    public A2ATask build() { return task; }
}
