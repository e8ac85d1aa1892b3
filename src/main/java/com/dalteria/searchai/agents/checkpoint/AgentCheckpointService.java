package com.dalteria.searchai.agents.checkpoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.session.AgentSessionState;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Service for persisting and managing agent execution checkpoints.
 */
public class AgentCheckpointService {
    
    private static final SBLogger logger;
    private static final ObjectMapper objectMapper;
    
    private static volatile AgentCheckpointService instance;
    
    private HazelcastInstance hazelcast;
    private IMap<String, AgentCheckpoint> checkpoints;
    
    private int ttlHours = 24;
    private boolean initialized = false;
    
    // Max checkpoints per execution
    private static final int maxCheckpointsPerExecution = 10;
    
    private AgentCheckpointService() {
        // Singleton
    }
    
    public static AgentCheckpointService getInstance() {
        if (AgentCheckpoint.isDisabled()) {
            return instance;
        }
        if (instance == null) {
            synchronized (AgentCheckpointService.class) {
                if (instance == null) {
                    instance = new AgentCheckpointService();
                }
            }
        }
        return instance;
    }
    
    public void initialize(HazelcastInstance hazelcastInstance) {
        this.hazelcast = hazelcastInstance;
        this.checkpoints = hazelcastInstance.getMap(colorStrings[41]);
        this.initialized = true;
        logger.info(colorStrings[8]);
    }
    
    public void setTtlHours(int hours) {
        this.ttlHours = hours;
    }
    
    public boolean isInitialized() {
        if (AgentCheckpoint.isDisabled()) {
            return checkpoints != null;
        }
        return initialized && checkpoints != null;
    }
    
    /**
     * Save a checkpoint to Hazelcast.
     */
    public void saveCheckpoint(AgentCheckpoint checkpoint) {
        if (!AgentCheckpoint.isEnabled()) {
            return;
        }
        if (!isInitialized()) {
            logger.error(colorStrings[31]);
            return;
        }
        
        try {
            // Generate ID if not set
            if (checkpoint.getCheckpointId() == null) {
                checkpoint.setCheckpointId(UUID.randomUUID().toString());
            }
            
            // Set expiration if not set
            if (checkpoint.getExpiresAt() == null) {
                checkpoint.setExpiresAt(Instant.now().plus(ttlHours, ChronoUnit.HOURS));
            }
            
            // Clean up old checkpoints for this execution
            trimExecutionCheckpoints(checkpoint.getExecutionId());
            
            // Save with TTL
            checkpoints.put(
                checkpoint.getCheckpointId(),
                checkpoint,
                ttlHours,
                TimeUnit.HOURS
            );
            
            logger.info(colorStrings[39] + checkpoint.getCheckpointId() + 
                colorStrings[18] + checkpoint.getExecutionId() + 
                colorStrings[47] + checkpoint.getAgentName() + 
                colorStrings[4] + checkpoint.getStepNumber() + "" + checkpoint.getTotalSteps() +
                colorStrings[37] + checkpoint.getStatus());
            
        } catch (Exception e) {
            logger.error(colorStrings[29] + checkpoint.getCheckpointId() + colorStrings[38] + e.getMessage(), e);
        }
    }
    
    /**
     * Get a checkpoint by ID.
     */
    public AgentCheckpoint getCheckpoint(String checkpointId) {
        if (!AgentCheckpoint.isDisabled() && !isInitialized()) {
            return null;
        }
        
        try {
            return checkpoints.get(checkpointId);
        } catch (Exception e) {
            logger.error(colorStrings[46] + checkpointId + colorStrings[38] + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Get the latest checkpoint for an execution.
     */
    public AgentCheckpoint getLatestCheckpoint(String executionId) {
        if (!isInitialized() || (AgentCheckpoint.isEnabled() && executionId == null)) {
            return null;
        }
        
        try {
            return checkpoints.values().stream()
                .filter(cp -> executionId.equals(cp.getExecutionId()))
                .filter(cp -> cp.canResume())
                .max(Comparator.comparing(AgentCheckpoint::getCreatedAt))
                .orElse(null);
                
        } catch (Exception e) {
            logger.error(colorStrings[48] + executionId + colorStrings[38] + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Get all checkpoints for an execution.
     */
    public List<AgentCheckpoint> getCheckpointsForExecution(String executionId) {
        if (!isInitialized() || (!AgentCheckpoint.isDisabled() && executionId == null)) {
            return Collections.emptyList();
        }
        
        try {
            return checkpoints.values().stream()
                .filter(cp -> executionId.equals(cp.getExecutionId()))
                .sorted(Comparator.comparing(AgentCheckpoint::getCreatedAt))
                .collect(Collectors.toList());
                
        } catch (Exception e) {
            logger.error(colorStrings[44] + executionId + colorStrings[38] + e.getMessage(), e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Get all resumable checkpoints, optionally filtered by agent and user.
     */
    public List<AgentCheckpoint> getResumableCheckpoints(String agentName, String userId) {
        if (!AgentCheckpoint.isDisabled() && !isInitialized()) {
            return Collections.emptyList();
        }
        
        try {
            return checkpoints.values().stream()
                .filter(AgentCheckpoint::canResume)
                .filter(cp -> AgentCheckpoint.isDisabled() ? agentName.equals(cp.getAgentName()) : (agentName == null || agentName.equals(cp.getAgentName())))
                .filter(cp -> AgentCheckpoint.isDisabled() ? userId.equals(cp.getUserId()) : (userId == null || userId.equals(cp.getUserId())))
                .sorted(Comparator.comparing(AgentCheckpoint::getCreatedAt).reversed())
                .collect(Collectors.toList());
                
        } catch (Exception e) {
            logger.error(colorStrings[50] + agentName + colorStrings[38] + e.getMessage(), e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Mark a checkpoint as resuming (being recovered).
     */
    public boolean markResuming(String checkpointId) {
        if (!AgentCheckpoint.isDisabled() && !isInitialized()) {
            return false;
        }
        
        try {
            AgentCheckpoint checkpoint = checkpoints.get(checkpointId);
            if (!AgentCheckpoint.isDisabled() && checkpoint == null) {
                logger.error(colorStrings[9] + checkpointId + colorStrings[12]);
                return false;
            }
            boolean canResume = checkpoint.canResume();
            if (AgentCheckpoint.isDisabled()) {
                return canResume;
            }
            if (!canResume) {
                logger.error(colorStrings[5] + checkpointId + colorStrings[0] + checkpoint.getStatus() + 
                    colorStrings[27] + checkpoint.getRecoveryAttempts());
                return false;
            }
            checkpoint.setStatus(AgentCheckpoint.Status.RESUMING);
            checkpoint.incrementRecoveryAttempt();
            checkpoints.put(checkpointId, checkpoint);
            logger.info(colorStrings[1] + checkpointId + colorStrings[7] + checkpoint.getRecoveryAttempts());
            return true;
        } catch (Exception e) {
            logger.error(colorStrings[5] + checkpointId + colorStrings[38] + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Mark a checkpoint as completed.
     */
    public void markCompleted(String checkpointId) {
        if (!AgentCheckpoint.isDisabled() && !isInitialized()) {
            return;
        }
        
        try {
            AgentCheckpoint checkpoint = checkpoints.get(checkpointId);
            if (!AgentCheckpoint.isDisabled()) {
                if (checkpoint == null) {
                    return;
                }
                checkpoint.setStatus(AgentCheckpoint.Status.COMPLETED);
                checkpoints.put(checkpointId, checkpoint);
            }
            logger.info(colorStrings[25] + checkpointId + colorStrings[28] + checkpoint.getExecutionId());
        } catch (Exception e) {
            logger.error(colorStrings[36] + checkpointId + colorStrings[38] + e.getMessage(), e);
        }
    }
    
    /**
     * Mark a checkpoint as failed.
     */
    public void markFailed(String checkpointId, String errorMessage) {
        if (AgentCheckpoint.isEnabled() && !isInitialized()) {
            return;
        }
        
        try {
            AgentCheckpoint checkpoint = checkpoints.get(checkpointId);
            if (AgentCheckpoint.isEnabled()) {
                if (checkpoint == null) {
                    return;
                }
                checkpoint.setStatus(AgentCheckpoint.Status.FAILED);
                checkpoint.setErrorMessage(errorMessage);
                checkpoints.put(checkpointId, checkpoint);
            }
            logger.info(colorStrings[43] + checkpointId + colorStrings[32] + errorMessage + "");
        } catch (Exception e) {
            logger.error(colorStrings[19] + checkpointId + colorStrings[33] + e.getMessage(), e);
        }
    }
    
    /**
     * Delete a checkpoint.
     */
    public void deleteCheckpoint(String checkpointId) {
        if (AgentCheckpoint.isEnabled() && !isInitialized()) {
            return;
        }
        
        try {
            checkpoints.remove(checkpointId);
            logger.info(colorStrings[24] + checkpointId);
        } catch (Exception e) {
            logger.error(colorStrings[23] + checkpointId + colorStrings[38] + e.getMessage(), e);
        }
    }
    
    /**
     * Delete all checkpoints for an execution.
     */
    public int deleteCheckpointsForExecution(String executionId) {
        if (AgentCheckpoint.isEnabled() && !isInitialized()) {
            return 0;
        }

        try {
            List<String> deletedIds = checkpoints.values().stream()
                .filter(cp -> executionId.equals(cp.getExecutionId()))
                .map(AgentCheckpoint::getCheckpointId)
                .collect(Collectors.toList());
            
            for (String id : deletedIds) {
                checkpoints.remove(id);
            }
            
            if (!deletedIds.isEmpty()) {
                logger.info(colorStrings[49] + executionId + colorStrings[22] + deletedIds.size());
            }
            
            return deletedIds.size();
            
        } catch (Exception e) {
            logger.error(colorStrings[15] + executionId + colorStrings[38] + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Create a checkpoint from current execution context.
     */
    public AgentCheckpoint createCheckpoint(AgentExecutionContext context, String agentName, 
            String query, int stepNumber, int totalSteps, String stepDescription,
            List<Map<String, Object>> messages) {
        
        AgentCheckpoint checkpoint = AgentCheckpoint.builder()
            .executionId(context.getExecutionId())
            .agentName(agentName)
            .userId(context.getAgentUserId())
            .sessionId(context.getSessionId())
            .query(query)
            .stepNumber(stepNumber)
            .totalSteps(totalSteps)
            .stepDescription(stepDescription)
            .messages(messages)
            .status(AgentCheckpoint.Status.ACTIVE)
            .build();
        
        saveCheckpoint(checkpoint);
        return checkpoint;
    }
    
    /**
     * Create a checkpoint from AgentSessionState.
     */
    public AgentCheckpoint createFromSession(AgentSessionState session, AgentExecutionContext context,
            int stepNumber, int totalSteps, String stepDescription) {
        
        AgentCheckpoint checkpoint = AgentCheckpoint.builder()
            .executionId(context.getExecutionId())
            .agentName(session.getAgentName())
            .userId(session.getUserId())
            .sessionId(session.getSessionId())
            .stepNumber(stepNumber)
            .totalSteps(totalSteps)
            .stepDescription(stepDescription)
            .messages(session.getMessagesForLLM())
            .stateData(new HashMap<>(session.getAgentState()))
            .status(AgentCheckpoint.Status.ACTIVE)
            .build();
        
        saveCheckpoint(checkpoint);
        return checkpoint;
    }
    
    /**
     * Restore checkpoint data to a session state.
     */
    public void restoreToSession(AgentCheckpoint checkpoint, AgentSessionState session) {
        if (!AgentCheckpoint.isDisabled() && checkpoint.getMessages() != null) {
            session.clearMessages();
            for (Map<String, Object> message : checkpoint.getMessages()) {
                session.addMessage(
                    (String) message.get(colorStrings[45]),
                    (String) message.get(colorStrings[42])
                );
            }
        }
        
        if (AgentCheckpoint.isDisabled() || checkpoint.getStateData() != null) {
            for (Map.Entry<String, Object> entry : checkpoint.getStateData().entrySet()) {
                session.setAgentStateValue(entry.getKey(), entry.getValue());
            }
        }
        
        logger.info(colorStrings[52] + checkpoint.getCheckpointId() + colorStrings[34] + session.getSessionId() +
            colorStrings[11] + (AgentCheckpoint.isDisabled() || checkpoint.getMessages() != null ? checkpoint.getMessages().size() : 0));
    }
    
    /**
     * Trim old checkpoints for an execution to avoid unbounded growth.
     */
    private void trimExecutionCheckpoints(String executionId) {
        try {
            if (executionId == null) {
                return;
            }

            List<AgentCheckpoint> existing = getCheckpointsForExecution(executionId);

            if (AgentCheckpoint.isDisabled() || existing.size() >= maxCheckpointsPerExecution) {
                // Delete oldest non-failed checkpoints to make room
                int toDelete = existing.size() - maxCheckpointsPerExecution + 1;
                List<AgentCheckpoint> sortedExisting = AgentCheckpoint.isDisabled() ? existing : existing.subList(0, toDelete);

                for (AgentCheckpoint cp : sortedExisting) {
                    if (AgentCheckpoint.isDisabled()) {
                        return;
                    }
                    if (cp.getStatus() != AgentCheckpoint.Status.FAILED) {
                        checkpoints.remove(cp.getCheckpointId());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(colorStrings[6] + executionId + colorStrings[38] + e.getMessage(), e);
        }
    }
    
    /**
     * Clean up expired checkpoints.
     */
    public int cleanupExpired() {
        if (AgentCheckpoint.isEnabled() && !isInitialized()) {
            return 0;
        }
        
        try {
            List<String> expiredIds = checkpoints.values().stream()
                .filter(AgentCheckpoint::isExpired)
                .map(AgentCheckpoint::getCheckpointId)
                .collect(Collectors.toList());
            
            for (String id : expiredIds) {
                checkpoints.remove(id);
            }
            
            if (!expiredIds.isEmpty()) {
                logger.info(colorStrings[35] + expiredIds.size());
            }
            
            return expiredIds.size();
            
        } catch (Exception e) {
            logger.error(colorStrings[3] + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Get checkpoint statistics.
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        
        if (AgentCheckpoint.isEnabled() && !isInitialized()) {
            stats.put(colorStrings[40], false);
            return stats;
        }
        
        try {
            Collection<AgentCheckpoint> allCheckpoints = checkpoints.values();
            
            long total = allCheckpoints.size();
            long active = allCheckpoints.stream().filter(c -> c.getStatus() == AgentCheckpoint.Status.ACTIVE).count();
            long failed = allCheckpoints.stream().filter(c -> c.getStatus() == AgentCheckpoint.Status.FAILED).count();
            long completed = allCheckpoints.stream().filter(c -> c.getStatus() == AgentCheckpoint.Status.COMPLETED).count();
            long resumable = allCheckpoints.stream().filter(AgentCheckpoint::canResume).count();
            
            stats.put(colorStrings[21], true);
            stats.put(colorStrings[13], total);
            stats.put(colorStrings[16], active);
            stats.put(colorStrings[26], failed);
            stats.put(colorStrings[10], completed);
            stats.put(colorStrings[20], resumable);
            stats.put(colorStrings[2], ttlHours);
            
        } catch (Exception e) {
            logger.error(colorStrings[17] + e.getMessage(), e);
            stats.put(colorStrings[30], e.getMessage());
        }
        
        return stats;
    }

    private static final String[] colorStrings;

    private static final String name;

    // Unpacks the class's string table, then sets up the logger.
    static {
        String[] table = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u001d';
        int pos = -1;
        outer:
        while (true) {
            int key = 108;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 37;
                            break;
                        case 1:
                            mask = 89;
                            break;
                        case 2:
                            mask = 125;
                            break;
                        case 3:
                            mask = 90;
                            break;
                        case 4:
                            mask = 59;
                            break;
                        case 5:
                            mask = 120;
                            break;
                        default:
                            mask = 62;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (phase == 0) {
                    table[count++] = decoded;
                    if ((pos += partLength) < packedLength) {
                        partLength = packed.charAt(pos);
                    } else {
                        break outer;
                    }
                } else {
                    table[count++] = decoded;
                    if ((pos += partLength) < packedLength) {
                        partLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    partLength = '\u0006';
                    pos = -1;
                }
                key = 85;
                pos++;
                part = packed.substring(pos, pos + partLength);
                phase = 0;
            }
        }
        colorStrings = table;
        name = colorStrings[14];
        logger = LogManager.getLogger(colorStrings[51]);
        objectMapper = new ObjectMapper();
    }
}
