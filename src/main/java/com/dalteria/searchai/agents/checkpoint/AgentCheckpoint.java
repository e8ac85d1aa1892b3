/*
 * Holds a resumable snapshot of one agent run: identifiers, step progress, conversation messages,
 * tool results, free-form key/value state, error details and recovery counters. A Builder fills
 * the fields, and build() supplies a random UUID id and a 24-hour expiry when they are missing.
 * canResume combines status, isExpired and the recovery counter, which callers advance with
 * incrementRecoveryAttempt between attempts. toMap and fromMap convert to and from a flat
 * string-keyed map whose keys come from a static key table built at class load. Most methods
 * branch on one class-wide static flag, which starts true; on that path they guard against nulls
 * and missing entries.
 */
package com.dalteria.searchai.agents.checkpoint;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a checkpoint for agent state that can be persisted and resumed.
 */
public class AgentCheckpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    // Unique checkpoint ID
    String checkpointId;

    // Agent and execution identifiers
    String executionId;
    String agentName;
    String userId;
    String sessionId;

    // Original request info
    String query;

    // Current state
    Status status;
    int stepNumber;
    int totalSteps;
    String stepDescription;

    // Conversation state
    List<Map<String, Object>> messages = new ArrayList<>();
    /**
     * Neither toMap nor fromMap includes this list, and the Builder has no setter for it, so it
     * survives only Java serialization or direct setter calls.
     */
    private List<ToolCallResult> toolResults = new ArrayList<>();
    String intermediateResponse;

    // Custom state data
    Map<String, Object> stateData = new HashMap<>();

    // Error info (if applicable)
    String errorMessage;

    // Metadata
    int tokensUsed;
    long durationMs;

    // Timestamps
    private Instant createdAt = Instant.now();
    /**
     * With the flag on, a null expiry means the checkpoint never expires.
     */
    Instant expiresAt;

    // Recovery attempts
    private int recoveryAttempts = 0;
    private int maxRecoveryAttempts = 3;


    /**
     * Shared by every instance, every Builder and the static toMap and fromMap, so changing it
     * changes behaviour everywhere at once.
     */
    private static boolean enabled;
    static {
        setEnabled(true);
    }

    public enum Status {
        ACTIVE,         // Can be resumed
        RESUMING,       // Being resumed
        COMPLETED,      // Finished, no longer resumable
        FAILED          // Error state, may be recoverable
    }

    /**
     * Repeats the field initializers, so a new checkpoint is ACTIVE with zero attempts and a limit
     * of 3 whichever way it is created.
     */
    public AgentCheckpoint() {
        this.status = Status.ACTIVE;
        this.recoveryAttempts = 0;
        this.maxRecoveryAttempts = 3;
    }

    public static Builder builder() {
        return new Builder();
    }
    /**
     * Add a tool call result to the checkpoint.
     */
    public void addToolResult(ToolCallResult result) {
        // With the flag on, a null list, for example after setToolResults(null), is replaced by a
        // new one before appending. Null entries and duplicates are appended as given.
        boolean disabled = isDisabled();
        List list = this.toolResults;
        if(!disabled){
            if(list == null){
                this.toolResults = new ArrayList<>();
            }
            list = this.toolResults;
        }
        list.add(result);
    }

    /**
     * Set custom state data.
     */
    public void setStateValue(String key, Object value) {
        // With the flag on, a null map is recreated before the put. The map may be one passed in
        // through setStateData, the Builder or fromMap, because those store the reference they are
        // given, so the put writes into that map.
        boolean disabled = isDisabled();
        Map stateMap = this.stateData;
        if(!disabled){
            if(stateMap == null){
                this.stateData = new HashMap<>();
            }
            this.stateData.put(key, value);
        }
    }

    /**
     * Get custom state data.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStateValue(String key, Class<T> type) {
        // With the flag on, the result is null when the map is null, the key is absent, or the
        // value fails type.isInstance. For example, a stored Integer 5 requested as String.class
        // gives null, but requested as Number.class it gives 5, because isInstance accepts
        // subclasses.
        boolean disabled = isDisabled();
        Object stored = this.stateData;
        if(!disabled){
            if(stored == null) {
                return null;
            }
            stored = this.stateData.get(key);
        }
        Object value = stored;
        if (value != null) {
            Object result = type;
            if(!disabled){
                if (!((Class)result).isInstance(value)) {
                    return null;
                }
                result = value;
            }
            return (T) result;
        }
        return null;
    }

    /**
     * Check if checkpoint has expired.
     */
    public boolean isExpired() {
        // With the flag on, a null expiry returns false. Otherwise the current time is compared
        // with expiresAt, and the result is true only when now is strictly after it, so the exact
        // expiry instant still counts as live.
        boolean result = false;

        boolean enabled = isEnabled();

        Instant pInstant = expiresAt;
        if(enabled == true){
            if(pInstant == null) {
                return false;
            }
            pInstant = Instant.now();
        }

        result = pInstant.isAfter(expiresAt);
        if(enabled == false){
            return result;
        }

        if(result){
            return true;
        }

        return false;
    }

    /**
     * Check if checkpoint can be resumed.
     */
    public boolean canResume() {
        // Checks run in order: status must be ACTIVE or FAILED, the checkpoint must not be
        // expired, and recoveryAttempts must be below the limit. For example, FAILED with a future
        // expiry and 3 of 3 attempts used returns false, while the same state with 2 attempts
        // returns true.
        boolean checkValue = false;

        boolean disabled = isDisabled();

        AgentCheckpoint pInst = this;
        if(disabled == false){
            if(pInst.status != Status.ACTIVE) {
                pInst = this;
                if(disabled == false){
                    if(pInst.status != Status.FAILED) {
                        return checkValue;
                    }
                    pInst = this;
                }
            }else{
                pInst = this;
            }
        }

        boolean pValue = pInst.isExpired();

        int pInstant = recoveryAttempts;
        if(disabled == false){
            if(pValue == true){
                return checkValue;
            }
            pInstant = recoveryAttempts;
        }

        if(disabled == true){
            return pValue;
        }

        return pInstant < maxRecoveryAttempts;
    }

    /**
     * Increment recovery attempt counter.
     */
    public void incrementRecoveryAttempt() {
        // Has no upper bound; the limit is enforced only by the comparison in canResume.
        this.recoveryAttempts++;
    }

    /**
     * Get progress percentage.
     */
    public double getProgressPercent() {
        // A totalSteps of zero or less returns 0.0, which avoids a division by zero. The result is
        // not clamped: step 3 of 4 gives 75.0, and step 6 of 4 gives 150.0.
        boolean enabled = isEnabled();
        int objTotalSteps= totalSteps;
        if(enabled == true){
            if(objTotalSteps <= 0) {
                return 0.0;
            }
            objTotalSteps = stepNumber;
        }
        return (double) objTotalSteps / totalSteps * 100.0;
    }

    /**
     * Convert to Map for serialization.
     */
    public Map<String, Object> toMap() {
        // Status is written by enum name and instants as ISO-8601 text from Instant.toString, the
        // form Instant.parse reads back in fromMap. Messages and stateData are put by reference,
        // not copied.
        Map<String, Object> map = new HashMap<>();
        boolean enabled = isEnabled();

        map.put(keyTable[15], checkpointId);
        map.put(keyTable[41], executionId);
        map.put(keyTable[18], agentName);
        map.put(keyTable[23], userId);
        map.put(keyTable[22], sessionId);
        map.put(keyTable[37], query);
        // With the flag on, a null status is stored as a null entry instead of failing on name().
        Object statusName = enabled ? (status == null ? null : status.name()) : status.name();
        map.put(keyTable[25], statusName);
        map.put(keyTable[9], stepNumber);
        map.put(keyTable[44], totalSteps);
        map.put(keyTable[36], stepDescription);
        map.put(keyTable[4], messages);

        map.put(keyTable[38], intermediateResponse);
        map.put(keyTable[6], stateData);
        map.put(keyTable[34], errorMessage);
        map.put(keyTable[39], tokensUsed);
        map.put(keyTable[29], durationMs);
        // The same null guard applies to both timestamps, so a checkpoint with no expiry maps to a
        // null entry.
        Object objCreatedAt = enabled == true ? (createdAt == null ? null : createdAt.toString()) : createdAt.toString();
        map.put(keyTable[5], objCreatedAt);
        Object objExpiresAt = enabled == true ? (expiresAt == null ? null : expiresAt.toString()) : expiresAt.toString();
        map.put(keyTable[24], objExpiresAt);
        map.put(keyTable[27], recoveryAttempts);
        map.put(keyTable[26], maxRecoveryAttempts);

        // When SBLogger.getStrings() returns null, the global flag is set to the opposite of the
        // value read at the start of this call, which affects every later call on any instance.
        if(SBLogger.getStrings() == null){ setEnabled(enabled == false); }
        return map;
    }

    /**
     * Create checkpoint from Map.
     */
    @SuppressWarnings("unchecked")
    public static AgentCheckpoint fromMap(Map<String, Object> map) {
        // Starts from a fresh checkpoint, so a missing entry keeps the constructor default: ACTIVE
        // status, construction time as createdAt and a limit of 3. Numeric entries are read
        // through Number, so Integer, Long or Double all work and are narrowed; for example, 2.9
        // becomes step 2.
        AgentCheckpoint checkpoint = new AgentCheckpoint();

        boolean enabled = isEnabled();
        checkpoint.checkpointId = (String) map.get(keyTable[11]);
        checkpoint.executionId = (String) map.get(keyTable[1]);
        checkpoint.agentName = (String) map.get(keyTable[0]);
        checkpoint.userId = (String) map.get(keyTable[16]);
        checkpoint.sessionId = (String) map.get(keyTable[42]);
        checkpoint.query = (String) map.get(keyTable[3]);

        String pStrAgentName = (String) map.get(keyTable[19]);
        if (pStrAgentName != null) {
            // Status.valueOf throws IllegalArgumentException for a name that is not one of the
            // four constants. A missing entry leaves the status ACTIVE.
            checkpoint.status = Status.valueOf(pStrAgentName);
        }

        Object stepNum = map.get(keyTable[20]);
        // With the flag on, a missing step number becomes 0 rather than a NullPointerException.
        Number value = (Number) (enabled == true ? (stepNum == null ? 0  : ((Number) map.get(keyTable[20])).intValue()) : ((Number) stepNum).intValue());
        checkpoint.stepNumber = value.intValue();
        value = (Number) map.get(keyTable[14]);
        Object pObject;
        Object objTotalSteps = enabled == true ? (value == null ? 0  : ((Number) map.get(keyTable[14])).intValue()) : value.intValue();
        checkpoint.totalSteps = (int) objTotalSteps;
        checkpoint.stepDescription = (String) map.get(keyTable[8]);
        // Unchecked casts store the map's own list and map by reference. A missing key sets the
        // field to null and replaces the empty default.
        checkpoint.messages = (List<Map<String, Object>>) map.get(keyTable[21]);
        checkpoint.intermediateResponse = (String) map.get(keyTable[31]);
        checkpoint.stateData = (Map<String, Object>) map.get(keyTable[32]);
        checkpoint.errorMessage = (String) map.get(keyTable[33]);
        Object pObjectVal = map.get(keyTable[43]);
        Number iValue = enabled == true ? (pObjectVal == null ? 0  : (Number) map.get(keyTable[43])) : (Number) pObjectVal;
        checkpoint.tokensUsed = iValue.intValue();
        pObject = map.get(keyTable[17]);
        Object pInstance = enabled == true ? (pObject == null ? 0L : ((Number) map.get(keyTable[17])).longValue()) : ((Number) pObject).longValue();
        checkpoint.durationMs = (long) pInstance;
        // Instant.parse throws DateTimeParseException on text that is not ISO-8601. With the flag
        // on, a missing createdAt keeps the construction time.
        String pCreatedAt = (String) map.get(keyTable[40]);
        String pAtCreatedAt = pCreatedAt;
        if(enabled == true){
            if (pAtCreatedAt != null) {
                checkpoint.createdAt = Instant.parse(pCreatedAt);
            }
            pAtCreatedAt = (String) map.get(keyTable[28]);
        }
        pCreatedAt = pAtCreatedAt;
        // A missing expiry leaves expiresAt null, so a round-tripped checkpoint without one never
        // expires.
        if (pCreatedAt != null) {
            checkpoint.expiresAt = Instant.parse(pAtCreatedAt);
        }
        pObject = map.get(keyTable[2]);
        pObjectVal = enabled == true ? (pObject == null ? 0  : (Number) map.get(keyTable[2])) : (Number)pObject;
        checkpoint.recoveryAttempts = ((Number) pObjectVal).intValue();
        pObject = map.get(keyTable[7]);
        // A missing limit falls back to 3, the same as the constructor default.
        pInstance = enabled == true ? (pObject == null ? 3 : ((Number) map.get(keyTable[7])).intValue()) : ((Number) pObject).intValue();
        checkpoint.maxRecoveryAttempts = (int) pInstance;
        // Only with the flag off, this replaces SBLogger's strings with a new one-element array as
        // a side effect of parsing.
        if(enabled == false){SBLogger.setStrings(new String[1]);}
        return checkpoint;
    }

    public String getCheckpointId() { return checkpointId; }
    public void setCheckpointId(String checkpointId) { this.checkpointId = checkpointId; }

    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }

    public String getAgentName() { return agentName; }
    public void setAgentName(String agentName) { this.agentName = agentName; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public int getStepNumber() { return stepNumber; }
    public void setStepNumber(int stepNumber) { this.stepNumber = stepNumber; }

    public int getTotalSteps() { return totalSteps; }
    public void setTotalSteps(int totalSteps) { this.totalSteps = totalSteps; }

    public String getStepDescription() { return stepDescription; }
    public void setStepDescription(String stepDescription) { this.stepDescription = stepDescription; }

    public List<Map<String, Object>> getMessages() { return messages; }
    public void setMessages(List<Map<String, Object>> messages) { this.messages = messages; }

    /**
     * Returns the live list, so changes made by the caller are visible to addToolResult and to
     * Java serialization.
     */
    public List<ToolCallResult> getToolResults() { return toolResults; }
    public void setToolResults(List<ToolCallResult> toolResults) { this.toolResults = toolResults; }

    public String getIntermediateResponse() { return intermediateResponse; }
    public void setIntermediateResponse(String intermediateResponse) { this.intermediateResponse = intermediateResponse; }

    public Map<String, Object> getStateData() { return stateData; }
    public void setStateData(Map<String, Object> stateData) { this.stateData = stateData; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public int getTokensUsed() { return tokensUsed; }
    public void setTokensUsed(int tokensUsed) { this.tokensUsed = tokensUsed; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }

    public Instant getExpiresAt() { return expiresAt; }
    public void setExpiresAt(Instant expiresAt) { this.expiresAt = expiresAt; }

    public int getRecoveryAttempts() { return recoveryAttempts; }
    public void setRecoveryAttempts(int recoveryAttempts) { this.recoveryAttempts = recoveryAttempts; }

    public int getMaxRecoveryAttempts() { return maxRecoveryAttempts; }
    public void setMaxRecoveryAttempts(int maxRecoveryAttempts) { this.maxRecoveryAttempts = maxRecoveryAttempts; }

    @Override
    public String toString() {
        // Joins labels from keyTable with the id, execution, agent, status and step counts.
        // Messages, state and tool results are left out, which keeps the summary to one line.
        String term = "";

        return keyTable[30] + checkpointId + keyTable[13] + executionId + keyTable[10] + agentName + keyTable[35] +
                status + keyTable[12] + stepNumber + term + totalSteps + term;
    }

    /**
     * Static, so one call switches the null-guarded paths for all checkpoints and builders.
     */
    public static void setEnabled(boolean enabled) {
        AgentCheckpoint.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
    /**
     * Simply the negation of isEnabled, kept so call sites can branch either way.
     */
    public static boolean isDisabled(){
        if(isEnabled()) {
            return false;
        }
        return true;
    }



    /**
     * Builder for constructing checkpoints.
     */
    public static class Builder {
        /**
         * One checkpoint is created with the Builder, so its createdAt is the Builder's creation
         * time. Calling build() twice returns the same object, and setter calls after build still
         * change it.
         */
        private final AgentCheckpoint checkpoint = new AgentCheckpoint();

        public Builder checkpointId(String checkpointId) {
            checkpoint.checkpointId = checkpointId;
            return this;
        }

        public Builder executionId(String executionId) {
            checkpoint.executionId = executionId;
            return this;
        }

        public Builder agentName(String agentName) {
            checkpoint.agentName = agentName;
            return this;
        }

        public Builder userId(String userId) {
            checkpoint.userId = userId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            checkpoint.sessionId = sessionId;
            return this;
        }

        public Builder query(String query) {
            checkpoint.query = query;
            return this;
        }

        public Builder status(Status status) {
            checkpoint.status = status;
            return this;
        }

        public Builder stepNumber(int stepNumber) {
            checkpoint.stepNumber = stepNumber;
            return this;
        }

        public Builder totalSteps(int totalSteps) {
            checkpoint.totalSteps = totalSteps;
            return this;
        }

        public Builder stepDescription(String stepDescription) {
            checkpoint.stepDescription = stepDescription;
            return this;
        }

        public Builder messages(List<Map<String, Object>> messages) {
            checkpoint.messages = messages;
            return this;
        }

        public Builder intermediateResponse(String intermediateResponse) {
            checkpoint.intermediateResponse = intermediateResponse;
            return this;
        }

        public Builder stateData(Map<String, Object> stateData) {
            checkpoint.stateData = stateData;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            checkpoint.errorMessage = errorMessage;
            return this;
        }

        public Builder tokensUsed(int tokensUsed) {
            checkpoint.tokensUsed = tokensUsed;
            return this;
        }

        public Builder durationMs(long durationMs) {
            checkpoint.durationMs = durationMs;
            return this;
        }


        public Builder expiresAt(Instant expiresAt) {
            checkpoint.expiresAt = expiresAt;
            return this;
        }

        /**
         * With the flag on, a null id becomes a random UUID and a null expiry becomes now plus
         * 86,400 seconds, so a checkpoint built at time T expires at T + 24 h. With the flag off,
         * the checkpoint is returned as filled in.
         */
        public AgentCheckpoint build() {
            boolean disabled = AgentCheckpoint.isDisabled();
            AgentCheckpoint pObject = checkpoint;
            if(!disabled){
                if (checkpoint.checkpointId == null) {
                    checkpoint.checkpointId = UUID.randomUUID().toString();
                }
                pObject = checkpoint;
            }

            if(disabled == false){
                if (pObject.expiresAt == null) {
                    // Default to 24 hours if not set
                    checkpoint.expiresAt = Instant.now().plusSeconds(86400);
                }
                pObject = checkpoint;
            }

            return pObject;
        }
    }

    /**
     * Record of a tool call result in the checkpoint.
     */
    public static class ToolCallResult implements Serializable {
        private static final long serialVersionUID = 1L;

        private String toolCallId;
        private String toolName;
        private Map<String, Object> arguments;

        private String result;
        private boolean success;
        private long durationMs;
        private Instant timestamp;

        public String getToolCallId() { return toolCallId; }
        public void setToolCallId(String toolCallId) { this.toolCallId = toolCallId; }

        public String getToolName() { return toolName; }
        public void setToolName(String toolName) { this.toolName = toolName; }

        public Map<String, Object> getArguments() { return arguments; }
        public void setArguments(Map<String, Object> arguments) { this.arguments = arguments; }

        public String getResult() { return result; }
        public void setResult(String result) { this.result = result; }

        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }

        public long getDurationMs() { return durationMs; }
        public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

        public Instant getTimestamp() { return timestamp; }
        public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
    }
    /**
     * Fixed at 45 entries and addressed by position from toMap, fromMap and toString, so an index
     * above 44 throws ArrayIndexOutOfBoundsException during those calls.
     */
    private static final String[] keyTable;
    // Decodes the key table used by toMap, fromMap and toString.
    static {
        String[] table = new String[45];
        int count = 0;
        String savedStr = "";
        int nextLoc = "".length();
        // Each chunk in the encoded text is preceded by one character giving its length, and this
        // first length is set directly.
        char chunkLength = '\t';
        int pos = -1;
        int pKey;
        String xStr;
        int status;
        outer:
        while (true) {
            // Per-block key for the first block; each character is XORed with this value combined
            // with a key that cycles through seven constants by position.
            pKey = 50;
            pos++;
            xStr = savedStr.substring(pos, pos + chunkLength);
            status = -1;
            while (true) {
                char[] charList1 = xStr.toCharArray();
                for (int idex = 0; idex < charList1.length; idex++) {
                    int keyDef;
                    switch (idex % 7) {
                        case 0:
                            keyDef = 59;
                            break;
                        case 1:
                            keyDef = 91;
                            break;
                        case 2:
                            keyDef = 93;
                            break;
                        case 3:
                            keyDef = 12;
                            break;
                        case 4:
                            keyDef = 53;
                            break;
                        case 5:
                            keyDef = 56;
                            break;
                        default:
                            keyDef = 83;
                            break;
                    }
                    charList1[idex] = (char) (charList1[idex] ^ (pKey ^ keyDef));
                }
                // Interning makes each decoded key a shared canonical String, so equal map keys
                // are also identical references.
                String newKey = new String(charList1).intern();
                if (status == 0) {
                    table[count++] = newKey;
                    // In the second block, decoding stops once the read position reaches that
                    // block's length; otherwise the next length character is read.
                    if ((pos += chunkLength) >= nextLoc) {
                        break outer;
                    }
                    chunkLength = savedStr.charAt(pos);
                } else {
                    table[count++] = newKey;
                    // In the first block, decoding continues while chunks remain; otherwise the
                    // loop falls through to switch to the second block.
                    if ((pos += chunkLength) < nextLoc) {
                        chunkLength = savedStr.charAt(pos);
                        continue outer;
                    }
                    // Switch to the second encoded block
                    savedStr = "";
                    nextLoc = "".length();
                    chunkLength = '\n';
                    pos = -1;
                }
                // The second block uses a different per-block key, and status 0 marks that it is
                // now being read.
                pKey = 23;
                pos++;
                xStr = savedStr.substring(pos, pos + chunkLength);
                status = 0;
            }
        }
        keyTable = table;
    }

}
