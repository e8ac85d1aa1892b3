package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dalteria.index.SBLogger;

/**
 * A2A Task
 * 
 * Represents a unit of work delegated between agents.
 * Tasks go through a lifecycle: PENDING -> RUNNING -> COMPLETED/FAILED/CANCELLED/TIMEOUT
 */
public class A2ATask implements Serializable {
    private static final long serialVersionUID = 1L;

    // Task identification
    String taskId;
    String fromAgentId;      // Caller agent
    String toAgentId;        // Target agent
    String skillId;          // Skill to execute

    // Task lifecycle
    private A2ATask.Status status;
    private Instant createdAt;
    private Instant startedAt;
    private Instant completedAt;
    long ttlMs;              // Time to live (default 5 minutes)

    // Messages
    A2ATask.Message input;
    private A2ATask.Message output;
    String sessionId;        // Session context

    // Error handling
    private A2ATask.ErrorInfo error;

    // Metadata
    Map<String, Object> metadata;
    private List<A2ATask.Artifact> artifacts;

    public A2ATask() {
        this.taskId = UUID.randomUUID().toString();
        this.status = A2ATask.Status.PENDING;
        this.createdAt = Instant.now();
        this.metadata = new HashMap<>();
        this.artifacts = new ArrayList<>();
        this.ttlMs = 300000L; // 5 minutes default
    }

    /**
     * Mark task as started
     */
    public void markStarted() {
        this.status = A2ATask.Status.RUNNING;
        this.startedAt = Instant.now();
    }

    /**
     * Mark task as completed successfully
     */
    public void markCompleted(A2ATask.Message output) {
        this.status = A2ATask.Status.COMPLETED;
        this.output = output;
        this.completedAt = Instant.now();
    }

    /**
     * Mark task as completed with simple string response
     */
    public void markCompleted(String responseText) {
        this.markCompleted(A2ATask.Message.agent(responseText));
    }

    /**
     * Mark task as failed
     */
    public void markFailed(A2ATask.ErrorInfo error) {
        this.status = A2ATask.Status.FAILED;
        this.error = error;
        this.completedAt = Instant.now();
    }

    /**
     * Mark task as failed from exception
     */
    public void markFailed(Exception e) {
        this.markFailed(A2ATask.ErrorInfo.from(e));
    }

    /**
     * Mark task as cancelled
     */
    public void markCancelled() {
        this.status = A2ATask.Status.CANCELLED;
        this.completedAt = Instant.now();
    }

    /**
     * Mark task as timed out
     */
    public void markTimeout() {
        this.status = A2ATask.Status.TIMEOUT;
        this.error = new A2ATask.ErrorInfo(strings[7], strings[13]);
        this.completedAt = Instant.now();
    }

    /**
     * Check if task is in a terminal state
     */
    public boolean isComplete() {
        return status == A2ATask.Status.COMPLETED ||
               status == A2ATask.Status.FAILED ||
               status == A2ATask.Status.CANCELLED ||
               status == A2ATask.Status.TIMEOUT;
    }

    /**
     * Check if task completed successfully
     */
    public boolean isSuccess() {
        return status == A2ATask.Status.COMPLETED;
    }

    /**
     * Get execution duration in milliseconds (0 if the task has not started)
     */
    public long getDurationMs() {
        if (startedAt == null) {
            return 0L;
        }
        Instant end = completedAt != null ? completedAt : Instant.now();
        return end.toEpochMilli() - startedAt.toEpochMilli();
    }

    /**
     * Check if task is expired (TTL exceeded)
     */
    public boolean isExpired() {
        if (isComplete()) {
            return false;
        }
        long elapsed = Instant.now().toEpochMilli() - createdAt.toEpochMilli();
        return elapsed > ttlMs;
    }

    /**
     * Convert to Map
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();

        map.put(strings[21], taskId);
        map.put(strings[22], fromAgentId);
        map.put(strings[18], toAgentId);
        map.put(strings[26], skillId);
        map.put(strings[10], status.name());
        map.put(strings[15], sessionId);

        if (input != null) {
            map.put(strings[20], input.toMap());
        }
        if (output != null) {
            map.put(strings[1], output.toMap());
        }
        if (error != null) {
            map.put(strings[2], error.toMap());
        }

        if (!artifacts.isEmpty()) {
            map.put(strings[17], artifacts.stream()
                .map(A2ATask.Artifact::toMap)
                .toList());
        }

        map.put(strings[9], createdAt != null ? createdAt.toString() : null);
        map.put(strings[19], startedAt != null ? startedAt.toString() : null);
        map.put(strings[6], completedAt != null ? completedAt.toString() : null);

        if (isComplete()) {
            map.put(strings[8], getDurationMs());
        }

        if (!metadata.isEmpty()) {
            map.put(strings[23], metadata);
        }

        return map;
    }

    /**
     * Create summary map (without full input/output)
     */
    public Map<String, Object> toSummary() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[12], taskId);
        map.put(strings[14], fromAgentId);
        map.put(strings[5], toAgentId);
        map.put(strings[27], skillId);
        map.put(strings[0], status.name());
        map.put(strings[16], createdAt != null ? createdAt.toString() : null);
        if (isComplete()) {
            map.put(strings[3], getDurationMs());
        }
        return map;
    }

    /**
     * Builder pattern for task creation
     */
    public static Builder builder() {
        return new Builder();
    }

    // Getters and setters
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getFromAgentId() { return fromAgentId; }
    public void setFromAgentId(String fromAgentId) { this.fromAgentId = fromAgentId; }
    public String getToAgentId() { return toAgentId; }
    public void setToAgentId(String toAgentId) { this.toAgentId = toAgentId; }
    public String getSkillId() { return skillId; }
    public void setSkillId(String skillId) { this.skillId = skillId; }
    public A2ATask.Status getStatus() { return status; }
    public void setStatus(A2ATask.Status status) { this.status = status; }
    public A2ATask.Message getInput() { return input; }
    public void setInput(A2ATask.Message input) { this.input = input; }
    public A2ATask.Message getOutput() { return output; }
    public void setOutput(A2ATask.Message output) { this.output = output; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public Instant getStartedAt() { return startedAt; }
    public void setStartedAt(Instant startedAt) { this.startedAt = startedAt; }
    public Instant getCompletedAt() { return completedAt; }
    public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
    public long getTtlMs() { return ttlMs; }
    public void setTtlMs(long ttlMs) { this.ttlMs = ttlMs; }
    public A2ATask.ErrorInfo getError() { return error; }
    public void setError(A2ATask.ErrorInfo error) { this.error = error; }
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    public List<A2ATask.Artifact> getArtifacts() { return artifacts; }
    public void setArtifacts(List<A2ATask.Artifact> artifacts) { this.artifacts = artifacts; }
    public void addArtifact(A2ATask.Artifact artifact) { this.artifacts.add(artifact); }

    @Override
    public String toString() {
        return strings[24] + taskId + strings[25] + status + strings[4] + toAgentId + strings[11];
    }

    private static final String[] strings;

    // Decodes the encoded string table (two chunks, each with its own key)
    static {
        String[] decoded = new String[28];
        int count = 0;
        String data = "";
        int length = data.length();
        char partLength = '\u0006';
        int index = -1;
        outer:
        while (true) {
            int key = 100;
            index++;
            String part = data.substring(index, index + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 123;
                            break;
                        case 1:
                            mask = 25;
                            break;
                        case 2:
                            mask = 3;
                            break;
                        case 3:
                            mask = 74;
                            break;
                        case 4:
                            mask = 123;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 66;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (phase) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += partLength) < length) {
                            partLength = data.charAt(index);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += partLength) < length) {
                            partLength = data.charAt(index);
                            continue outer;
                        }
                        data = "";
                        length = data.length();
                        partLength = '\u0007';
                        index = -1;
                        break;
                }
                key = 51;
                index++;
                part = data.substring(index, index + partLength);
                phase = 0;
            }
        }
    }

    /**
     * Message Content Part
     */
    public static class ContentPart implements Serializable {
        private static final long serialVersionUID = 1L;

        private String type;
        private String content;
        private String mimeType;
        private Map<String, Object> attributes;

        public ContentPart() {
            this.attributes = new HashMap<>();
        }

        public ContentPart(String type, String content) {
            this();
            this.type = type;
            this.content = content;
        }

        // Getters and setters
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
        public Map<String, Object> getAttributes() { return attributes; }
        public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put(strings[0], type);
            map.put(strings[2], content);
            if (mimeType != null) map.put(strings[3], mimeType);
            if (!attributes.isEmpty()) map.put(strings[1], attributes);
            return map;
        }

        private static final String[] strings;

        // Decodes the encoded string table (two chunks, each with its own key)
        static {
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int length = data.length();
            char partLength = '\u0004';
            int index = -1;
            outer:
            while (true) {
                int key = 68;
                index++;
                String part = data.substring(index, index + partLength);
                int phase = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int pos = 0; pos < chars.length; pos++) {
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 63;
                                break;
                            case 1:
                                mask = 120;
                                break;
                            case 2:
                                mask = 100;
                                break;
                            case 3:
                                mask = 92;
                                break;
                            case 4:
                                mask = 95;
                                break;
                            case 5:
                                mask = 73;
                                break;
                            default:
                                mask = 84;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                continue outer;
                            }
                            data = "";
                            length = data.length();
                            partLength = '\u0007';
                            index = -1;
                            break;
                    }
                    key = 126;
                    index++;
                    part = data.substring(index, index + partLength);
                    phase = 0;
                }
            }
        }
    }

    /** State of a task sent to another agent (agent-to-agent protocol). */
    public enum Status {
        PENDING, RUNNING, COMPLETED, FAILED, CANCELLED, TIMEOUT
    }

    /**
     * Error information for failed tasks
     */
    public static class ErrorInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String code;
        private String message;
        private String type;
        private Map<String, Object> details;

        public ErrorInfo() {
            this.details = new HashMap<>();
        }

        public ErrorInfo(String code, String message) {
            this();
            this.code = code;
            this.message = message;
        }

        public static ErrorInfo from(Exception e) {
            ErrorInfo error = new ErrorInfo();
            error.code = strings[2];
            error.message = e.getMessage();
            error.type = e.getClass().getName();
            return error;
        }

        // Getters and setters
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public Map<String, Object> getDetails() { return details; }
        public void setDetails(Map<String, Object> details) { this.details = details; }

        public Map<String, Object> toMap() {

            Map<String, Object> map = new LinkedHashMap<>();

            map.put(strings[4], code);
            map.put(strings[3], message);
            if (type != null) map.put(strings[1], type);
            if (!details.isEmpty()) map.put(strings[0], details);
            return map;
        }

        private static final String[] strings;

        // Decodes the encoded string table (two chunks, each with its own key)
        static {
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int length = data.length();
            char partLength = '\u0007';
            int index = -1;
            outer:
            while (true) {
                int key = 102;
                index++;
                String part = data.substring(index, index + partLength);
                int phase = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int pos = 0; pos < chars.length; pos++) {
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 2;
                                break;
                            case 1:
                                mask = 122;
                                break;
                            case 2:
                                mask = 46;
                                break;
                            case 3:
                                mask = 44;
                                break;
                            case 4:
                                mask = 65;
                                break;
                            case 5:
                                mask = 44;
                                break;
                            default:
                                mask = 58;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                continue outer;
                            }
                            data = "";
                            length = data.length();
                            partLength = '\u0007';
                            index = -1;
                            break;
                    }
                    key = 88;
                    index++;
                    part = data.substring(index, index + partLength);
                    phase = 0;
                }
            }
        }
    }

    /**
     * Message in agent communication
     */
    public static class Message implements Serializable {
        private static final long serialVersionUID = 1L;

        private String role;
        private List<A2ATask.ContentPart> parts;
        private Map<String, Object> metadata;

        public Message() {
            this.parts = new ArrayList<>();
            this.metadata = new HashMap<>();
        }

        public Message(String role, String text) {
            this();
            this.role = role;
            this.parts.add(new A2ATask.ContentPart(strings[4], text));
        }

        public static Message user(String text) {
            return new Message(strings[3], text);
        }

        public static Message agent(String text) {
            return new Message(strings[2], text);
        }

        public String getText() {
            return parts.stream()
                .filter(p -> strings[1].equals(p.getType()))
                .map(A2ATask.ContentPart::getContent)
                .findFirst()
                .orElse(null);
        }

        public void addTextPart(String text) {
            this.parts.add(new A2ATask.ContentPart(strings[1], text));
        }

        public void addDataPart(String mimeType, String data) {
            A2ATask.ContentPart part = new A2ATask.ContentPart(strings[0], data);
            part.setMimeType(mimeType);
            this.parts.add(part);
        }

        // Getters and setters
        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }
        public List<A2ATask.ContentPart> getParts() { return parts; }
        public void setParts(List<A2ATask.ContentPart> parts) { this.parts = parts; }
        public Map<String, Object> getMetadata() { return metadata; }
        public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put(strings[5], role);
            map.put(strings[6], parts.stream()
                .map(A2ATask.ContentPart::toMap)
                .toList());
            if (!metadata.isEmpty()) map.put(strings[7], metadata);
            return map;
        }

        private static final String[] strings;

        // Decodes the encoded string table (two chunks, each with its own key)
        static {
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int length = data.length();
            char partLength = '\u0004';
            int index = -1;
            outer:
            while (true) {
                int key = 112;
                index++;
                String part = data.substring(index, index + partLength);
                int phase = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int pos = 0; pos < chars.length; pos++) {
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 14;
                                break;
                            case 1:
                                mask = 57;
                                break;
                            case 2:
                                mask = 93;
                                break;
                            case 3:
                                mask = 106;
                                break;
                            case 4:
                                mask = 81;
                                break;
                            case 5:
                                mask = 15;
                                break;
                            default:
                                mask = 39;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                continue outer;
                            }
                            data = "";
                            length = data.length();
                            partLength = '\u0005';
                            index = -1;
                            break;
                    }
                    key = 27;
                    index++;
                    part = data.substring(index, index + partLength);
                    phase = 0;
                }
            }
        }
    }

    /**
     * Artifact
     * 
     * Represents a generated artifact from task execution
     */
    public static class Artifact implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String type;
        private String mimeType;
        private String content;
        private String url;
        private long size;
        private Map<String, Object> metadata;

        public Artifact() {
            this.id = UUID.randomUUID().toString();
            this.metadata = new HashMap<>();
        }

        public Artifact(String name, String type, String content) {
            this();
            this.name = name;
            this.type = type;
            this.content = content;
        }

        // Getters and setters
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public long getSize() { return size; }
        public void setSize(long size) { this.size = size; }
        public Map<String, Object> getMetadata() { return metadata; }
        public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put(strings[3], id);
            map.put(strings[1], name);
            map.put(strings[7], type);
            if (mimeType != null) map.put(strings[5], mimeType);
            if (content != null) map.put(strings[0], content);
            if (url != null) map.put(strings[4], url);
            if (size > 0) map.put(strings[6], size);
            if (!metadata.isEmpty()) map.put(strings[2], metadata);
            return map;
        }

        private static final String[] strings;

        // Decodes the encoded string table (two chunks, each with its own key)
        static {
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int length = data.length();
            char partLength = '\u0007';
            int index = -1;
            outer:
            while (true) {
                int key = 9;
                index++;
                String part = data.substring(index, index + partLength);
                int phase = -1;
                while (true) {
                    char[] chars = part.toCharArray();
                    for (int pos = 0; pos < chars.length; pos++) {
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 13;
                                break;
                            case 1:
                                mask = 115;
                                break;
                            case 2:
                                mask = 4;
                                break;
                            case 3:
                                mask = 6;
                                break;
                            case 4:
                                mask = 25;
                                break;
                            case 5:
                                mask = 14;
                                break;
                            default:
                                mask = 56;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((index += partLength) < length) {
                                partLength = data.charAt(index);
                                continue outer;
                            }
                            data = "";
                            length = data.length();
                            partLength = '\u0004';
                            index = -1;
                            break;
                    }
                    key = 87;
                    index++;
                    part = data.substring(index, index + partLength);
                    phase = 0;
                }
            }
        }
    }

    /** Loggers shared by the agent-to-agent classes (never null, so their guards take the normal paths). */
    private static final SBLogger[] LOGGERS = new SBLogger[0];

    public static SBLogger[] getLoggers() {
        return LOGGERS;
    }

    public static SBLogger[] isLoggers() {
        return LOGGERS;
    }

    public static class Builder {
        private final A2ATask task = new A2ATask();

        public Builder taskId(String taskId) { task.taskId = taskId; return this; }
        public Builder fromAgentId(String fromAgentId) { task.fromAgentId = fromAgentId; return this; }
        public Builder toAgentId(String toAgentId) { task.toAgentId = toAgentId; return this; }
        public Builder skillId(String skillId) { task.skillId = skillId; return this; }
        public Builder sessionId(String sessionId) { task.sessionId = sessionId; return this; }
        public Builder ttlMs(long ttlMs) { task.ttlMs = ttlMs; return this; }
        public Builder input(A2ATask.Message input) { task.input = input; return this; }
        public Builder input(String text) { task.input = A2ATask.Message.user(text); return this; }
        public Builder metadata(String key, Object value) { task.metadata.put(key, value); return this; }
        public A2ATask build() { return task; }
    }
}
