package com.dalteria.searchai.agents.schedule;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a scheduled agent execution job.
 */
public class ScheduledAgentJob {
    
    /** Unique identifier for the job */
    String id;
    
    /** Human-readable name for the job */
    String name;
    
    /** Optional description of what the job does */
    String description;
    
    /** Name/ID of the agent to execute */
    String agentName;
    
    /** The query/prompt to pass to the agent */
    String query;
    
    /** Cron expression for scheduling */
    String cronExpression;
    
    /** Current status of the job */
    Status status;
    
    /** Target collection for the query (optional) */
    String collection;
    
    /** Multiple collections to search (optional) */
    List<String> collections;
    
    /** Additional parameters to pass to the agent */
    Map<String, Object> parameters;
    
    /** Type of notification for results */
    NotificationType notificationType;
    
    /** Webhook URL for WEBHOOK notifications */
    String webhookUrl;
    
    /** Headers sent with webhook notifications */
    Map<String, String> webhookHeaders;
    
    /** Email recipients for EMAIL notifications */
    List<String> emailRecipients;
    
    /** Custom email subject template */
    String emailSubjectTemplate;
    
    /** Whether to notify on success */
    boolean notifyOnSuccess;
    
    /** Whether to notify on failure */
    boolean notifyOnFailure;
    
    /** Whether to store execution results */
    boolean storeOutput;
    
    /** Index to store results in */
    String outputIndexName;
    
    /** When the job was created */
    private Instant createdAt;
    
    /** When the job was last updated */
    private Instant updatedAt;
    
    /** When the job was last executed */
    private Instant lastRunAt;
    
    /** When the job is scheduled to run next */
    private Instant nextRunAt;
    
    /** Total number of executions */
    private int runCount;
    
    /** Total number of successful executions */
    private int successCount;
    
    /** Total number of failed executions */
    private int failureCount;
    
    /** Last execution ID */
    private String lastExecutionId;
    
    /** Last error message (if any) */
    private String lastError;
    
    /** Maximum number of executions (0 = unlimited) */
    int maxRuns;
    
    /** When the schedule expires (null = never) */
    Instant expiresAt;

    private static final String[] strings;

    // Decodes the string table used for map keys and toString.
    static {
        String[] table = new String[66];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u000f';
        int pos = -1;
        outer:
        while (true) {
            int seed = 15;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                strings = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\n';
                                pos = -1;
                                break;
                        }
                        seed = 88;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        pass = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 92;
                            break;
                        case 1:
                            key = 19;
                            break;
                        case 2:
                            key = 78;
                            break;
                        case 3:
                            key = 117;
                            break;
                        case 4:
                            key = 1;
                            break;
                        case 5:
                            key = 71;
                            break;
                        default:
                            key = 57;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
    
    public ScheduledAgentJob() {
        this.id = UUID.randomUUID().toString();
        this.status = Status.ACTIVE;
        this.collections = new ArrayList<>();
        this.parameters = new HashMap<>();
        this.webhookHeaders = new HashMap<>();
        this.emailRecipients = new ArrayList<>();
        this.notificationType = NotificationType.NONE;
        this.notifyOnSuccess = true;
        this.notifyOnFailure = true;
        this.storeOutput = true;
        this.createdAt = Instant.now();
        this.updatedAt = Instant.now();
        this.runCount = 0;
        this.successCount = 0;
        this.failureCount = 0;
        this.maxRuns = 0;
    }
    
    /**
     * Create a builder for fluent job creation.
     */
    public static ScheduledAgentJob.Builder builder() {
        return new ScheduledAgentJob.Builder();
    }
    
    /**
     * Convert to a Map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[1], id);
        map.put(strings[59], name);
        map.put(strings[52], description);
        map.put(strings[18], agentName);
        map.put(strings[45], query);
        map.put(strings[29], cronExpression);
        map.put(strings[10], status != null ? status.name() : null);
        map.put(strings[64], collection);
        map.put(strings[8], collections);
        map.put(strings[14], parameters);
        map.put(strings[32], notificationType != null ? notificationType.name() : null);
        map.put(strings[2], webhookUrl);
        map.put(strings[33], webhookHeaders);
        map.put(strings[47], emailRecipients);
        map.put(strings[41], emailSubjectTemplate);
        map.put(strings[0], notifyOnSuccess);
        map.put(strings[34], notifyOnFailure);
        map.put(strings[49], storeOutput);
        map.put(strings[13], outputIndexName);
        map.put(strings[22], createdAt != null ? createdAt.toString() : null);
        map.put(strings[44], updatedAt != null ? updatedAt.toString() : null);
        map.put(strings[21], lastRunAt != null ? lastRunAt.toString() : null);
        map.put(strings[25], nextRunAt != null ? nextRunAt.toString() : null);
        map.put(strings[55], runCount);
        map.put(strings[60], successCount);
        map.put(strings[42], failureCount);
        map.put(strings[38], lastExecutionId);
        map.put(strings[6], lastError);
        map.put(strings[9], maxRuns);
        map.put(strings[17], expiresAt != null ? expiresAt.toString() : null);
        return map;
    }
    
    /**
     * Create from a Map; returns null for a null map.
     */
    @SuppressWarnings("unchecked")
    public static ScheduledAgentJob fromMap(Map<String, Object> map) {
        if (map == null) return null;
        
        ScheduledAgentJob job = new ScheduledAgentJob();
        
        job.setId((String) map.get(strings[61]));
        job.setName((String) map.get(strings[65]));
        job.setDescription((String) map.get(strings[23]));
        job.setAgentName((String) map.get(strings[5]));
        job.setQuery((String) map.get(strings[39]));
        job.setCronExpression((String) map.get(strings[7]));
        
        String status = (String) map.get(strings[35]);
        if (status != null) {
            job.setStatus(Status.valueOf(status));
        }
        
        job.setCollection((String) map.get(strings[43]));
        
        Object collections = map.get(strings[51]);
        if (collections instanceof List) {
            job.setCollections((List<String>) collections);
        }
        
        Object params = map.get(strings[4]);
        if (params instanceof Map) {
            job.setParameters((Map<String, Object>) params);
        }
        
        String notifType = (String) map.get(strings[62]);
        if (notifType != null) {
            job.setNotificationType(NotificationType.valueOf(notifType));
        }
        
        job.setWebhookUrl((String) map.get(strings[58]));
        
        Object headers = map.get(strings[19]);
        if (headers instanceof Map) {
            job.setWebhookHeaders((Map<String, String>) headers);
        }
        
        Object recipients = map.get(strings[27]);
        if (recipients instanceof List) {
            job.setEmailRecipients((List<String>) recipients);
        }
        
        job.setEmailSubjectTemplate((String) map.get(strings[46]));
        
        Object notifyOnSuccess = map.get(strings[54]);
        if (notifyOnSuccess instanceof Boolean) {
            job.setNotifyOnSuccess((Boolean) notifyOnSuccess);
        }
        
        Object notifyOnFailure = map.get(strings[30]);
        if (notifyOnFailure instanceof Boolean) {
            job.setNotifyOnFailure((Boolean) notifyOnFailure);
        }
        
        Object storeOutput = map.get(strings[48]);
        if (storeOutput instanceof Boolean) {
            job.setStoreOutput((Boolean) storeOutput);
        }
        
        job.setOutputIndexName((String) map.get(strings[37]));
        
        String createdAt = (String) map.get(strings[40]);
        if (createdAt != null) job.setCreatedAt(Instant.parse(createdAt));
        
        String updatedAt = (String) map.get(strings[20]);
        if (updatedAt != null) job.setUpdatedAt(Instant.parse(updatedAt));
        
        String lastRunAt = (String) map.get(strings[24]);
        if (lastRunAt != null) job.setLastRunAt(Instant.parse(lastRunAt));
        
        String nextRunAt = (String) map.get(strings[15]);
        if (nextRunAt != null) job.setNextRunAt(Instant.parse(nextRunAt));
        
        Object runCount = map.get(strings[16]);
        if (runCount instanceof Number) job.setRunCount(((Number) runCount).intValue());
        
        Object successCount = map.get(strings[12]);
        if (successCount instanceof Number) job.setSuccessCount(((Number) successCount).intValue());
        
        Object failureCount = map.get(strings[57]);
        if (failureCount instanceof Number) job.setFailureCount(((Number) failureCount).intValue());
        
        job.setLastExecutionId((String) map.get(strings[56]));
        job.setLastError((String) map.get(strings[31]));
        
        Object maxRuns = map.get(strings[26]);
        if (maxRuns instanceof Number) job.setMaxRuns(((Number) maxRuns).intValue());
        
        String expiresAt = (String) map.get(strings[11]);
        if (expiresAt != null) job.setExpiresAt(Instant.parse(expiresAt));
        return job;
    }
    
    /**
     * Check if the job can be executed.
     */
    public boolean isRunnable() {
        if (status != Status.ACTIVE) return false;
        if (maxRuns > 0 && runCount >= maxRuns) return false;
        if (expiresAt != null && Instant.now().isAfter(expiresAt)) return false;
        return true;
    }
    
    /**
     * Update run statistics after execution.
     */
    public void recordRun(boolean success, String executionId, String error) {
        this.runCount++;
        this.lastRunAt = Instant.now();
        this.lastExecutionId = executionId;
        this.updatedAt = Instant.now();
        
        if (success) {
            this.successCount++;
            this.lastError = null;
        } else {
            this.failureCount++;
            this.lastError = error;
        }
        
        if (maxRuns > 0 && runCount >= maxRuns) {
            this.status = Status.COMPLETED;
        }
    }
    
    // Getters and setters
    
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public String getAgentName() { return agentName; }
    public void setAgentName(String agentName) { this.agentName = agentName; }
    
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    
    public String getCronExpression() { return cronExpression; }
    public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }
    
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    
    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }
    
    public List<String> getCollections() { return collections; }
    public void setCollections(List<String> collections) { this.collections = collections; }
    
    public Map<String, Object> getParameters() { return parameters; }
    public void setParameters(Map<String, Object> parameters) { this.parameters = parameters; }
    
    public NotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(NotificationType notificationType) { this.notificationType = notificationType; }
    
    public String getWebhookUrl() { return webhookUrl; }
    public void setWebhookUrl(String webhookUrl) { this.webhookUrl = webhookUrl; }
    
    public Map<String, String> getWebhookHeaders() { return webhookHeaders; }
    public void setWebhookHeaders(Map<String, String> webhookHeaders) { this.webhookHeaders = webhookHeaders; }
    
    public List<String> getEmailRecipients() { return emailRecipients; }
    public void setEmailRecipients(List<String> emailRecipients) { this.emailRecipients = emailRecipients; }
    
    public String getEmailSubjectTemplate() { return emailSubjectTemplate; }
    public void setEmailSubjectTemplate(String emailSubjectTemplate) { this.emailSubjectTemplate = emailSubjectTemplate; }
    
    public boolean isNotifyOnSuccess() { return notifyOnSuccess; }
    public void setNotifyOnSuccess(boolean notifyOnSuccess) { this.notifyOnSuccess = notifyOnSuccess; }
    
    public boolean isNotifyOnFailure() { return notifyOnFailure; }
    public void setNotifyOnFailure(boolean notifyOnFailure) { this.notifyOnFailure = notifyOnFailure; }
    
    public boolean isStoreOutput() { return storeOutput; }
    public void setStoreOutput(boolean storeOutput) { this.storeOutput = storeOutput; }
    
    public String getOutputIndexName() { return outputIndexName; }
    public void setOutputIndexName(String outputIndexName) { this.outputIndexName = outputIndexName; }
    
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    
    public Instant getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
    
    public Instant getLastRunAt() { return lastRunAt; }
    public void setLastRunAt(Instant lastRunAt) { this.lastRunAt = lastRunAt; }
    
    public Instant getNextRunAt() { return nextRunAt; }
    public void setNextRunAt(Instant nextRunAt) { this.nextRunAt = nextRunAt; }
    
    public int getRunCount() { return runCount; }
    public void setRunCount(int runCount) { this.runCount = runCount; }
    
    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }
    
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    
    public String getLastExecutionId() { return lastExecutionId; }
    public void setLastExecutionId(String lastExecutionId) { this.lastExecutionId = lastExecutionId; }
    
    public String getLastError() { return lastError; }
    public void setLastError(String lastError) { this.lastError = lastError; }
    
    public int getMaxRuns() { return maxRuns; }
    public void setMaxRuns(int maxRuns) { this.maxRuns = maxRuns; }
    
    public Instant getExpiresAt() { return expiresAt; }
    public void setExpiresAt(Instant expiresAt) { this.expiresAt = expiresAt; }
    
    @Override
    public String toString() {
        return strings[63] + id + strings[50] + name +
               strings[53] + agentName + strings[3] + cronExpression +
               strings[28] + status + strings[36] + runCount + "";
    }

    /** State of a scheduled job: runs while ACTIVE; PAUSED by a user; COMPLETED when it has no more runs; FAILED. */
    public enum Status {
        ACTIVE, PAUSED, COMPLETED, FAILED
    }

    /** How the results of a run are sent: not at all, to a webhook or by email. */
    public enum NotificationType {
        NONE, WEBHOOK, EMAIL
    }

    /**
     * Builder for ScheduledAgentJob.
     */
    public static class Builder {
        private final ScheduledAgentJob job = new ScheduledAgentJob();

        public Builder id(String id) {
            job.id = id;
            return this;
        }

        public Builder name(String name) {
            job.name = name;
            return this;
        }

        public Builder description(String desc) {
            job.description = desc;
            return this;
        }

        public Builder agentName(String name) {
            job.agentName = name;
            return this;
        }

        public Builder query(String query) {
            job.query = query;
            return this;
        }

        public Builder cronExpression(String cron) {
            job.cronExpression = cron;
            return this;
        }

        public Builder status(ScheduledAgentJob.Status status) {
            job.status = status;
            return this;
        }

        public Builder collection(String col) {
            job.collection = col;
            return this;
        }

        public Builder collections(List<String> cols) {
            job.collections = cols;
            return this;
        }

        public Builder parameters(Map<String, Object> params) {
            job.parameters = params;
            return this;
        }

        public Builder notificationType(ScheduledAgentJob.NotificationType type) {
            job.notificationType = type;
            return this;
        }

        public Builder webhookUrl(String url) {
            job.webhookUrl = url;
            return this;
        }

        public Builder webhookHeaders(Map<String, String> headers) {
            job.webhookHeaders = headers;
            return this;
        }

        public Builder emailRecipients(List<String> recipients) {
            job.emailRecipients = recipients;
            return this;
        }

        public Builder emailSubjectTemplate(String template) {
            job.emailSubjectTemplate = template;
            return this;
        }

        public Builder notifyOnSuccess(boolean notify) {
            job.notifyOnSuccess = notify;
            return this;
        }

        public Builder notifyOnFailure(boolean notify) {
            job.notifyOnFailure = notify;
            return this;
        }

        public Builder storeOutput(boolean store) {
            job.storeOutput = store;
            return this;
        }

        public Builder outputIndexName(String index) {
            job.outputIndexName = index;
            return this;
        }

        public Builder maxRuns(int max) {
            job.maxRuns = max;
            return this;
        }

        public Builder expiresAt(Instant expires) {
            job.expiresAt = expires;
            return this;
        }

        public ScheduledAgentJob build() {
            return job;
        }
    }
}
