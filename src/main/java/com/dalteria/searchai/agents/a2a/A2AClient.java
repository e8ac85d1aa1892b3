package com.dalteria.searchai.agents.a2a;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client for the Agent-to-Agent (A2A) protocol.
 *
 * <p>Discovers agent capabilities from remote A2A servers and invokes their skills
 * as tasks, using the {@link A2ATask} and {@link AgentCard} model classes.</p>
 *
 * <h3>Core A2A operations</h3>
 * <ul>
 *   <li>{@link #discoverAgent} — fetch and cache an {@link AgentCard} by URL</li>
 *   <li>{@link #sendTask} — submit an {@link A2ATask} to a remote agent</li>
 *   <li>{@link #getTaskStatus} — retrieve the current status of a task</li>
 *   <li>{@link #pollTaskCompletion} — block until a task is complete</li>
 *   <li>{@link #cancelTask} — request cancellation of an in-flight task</li>
 *   <li>Async variants (returning {@link CompletableFuture}) of discovery, task submission
 *       and query execution</li>
 * </ul>
 *
 * <h3>Threading</h3>
 * Uses {@link java.net.http.HttpClient} internally and a fixed pool of four daemon
 * threads for async operations.
 *
 * @see A2ATask
 * @see AgentCard
 */
public class A2AClient {

    private static final SBLogger logger;
    private static final ObjectMapper objectMapper;

    private static final String reservedValue;
    private static final String spareValue;

    private final HttpClient httpClient;
    private final ExecutorService executor;
    private int connectTimeoutSeconds = 10;
    private int readTimeoutSeconds = 60;
    private int maxRetries = 3;
    private long retryDelayMs = 1000;
    private final Map<String, AgentSession> agentCache;
    long cacheExpiryMs = 300000;

    private static final String[] strings;

    // Decodes the string pool used by this class.
    static {
        String[] pool = new String[95];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        outer:
        while (true) {
            int key = 8;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 76;
                            break;
                        case 2:
                            mask = 29;
                            break;
                        case 3:
                            mask = 1;
                            break;
                        case 4:
                            mask = 18;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 24;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (stage == 0) {
                    pool[count++] = decoded;
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                    } else {
                        break outer;
                    }
                } else {
                    pool[count++] = decoded;
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0006';
                    pos = -1;
                }
                key = 125;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        strings = pool;
        spareValue = strings[25];
        reservedValue = strings[20];
        logger = LogManager.getLogger(strings[6]);
        objectMapper = new ObjectMapper();
    }

    /**
     * Creates an A2AClient with default timeouts and a 4-thread async executor.
     */
    public A2AClient() {
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(connectTimeoutSeconds))
            .build();
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, A2AClient.strings[8]);
            t.setDaemon(true);
            return t;
        });
        this.agentCache = new ConcurrentHashMap<>();
    }

    /**
     * Fetches and parses the {@link AgentCard} published by the remote server.
     * Cached cards are returned without an HTTP round-trip until they expire.
     *
     * @param agentUrl the base URL of the remote agent server
     * @return the parsed {@link AgentCard}
     * @throws A2AException if the request fails or the response cannot be parsed
     */
    public AgentCard discoverAgent(String agentUrl) throws A2AException {
        SBLogger[] loggers = A2ATask.getLoggers();
        AgentSession session = agentCache.get(agentUrl);
        if (loggers == null || session != null) {
            if (loggers == null) {
                return session.agentCard;
            }
            if (!session.isExpired()) {
                logger.info(strings[17] + agentUrl);
                return session.agentCard;
            }
        }
        String url = trimTrailingSlash(agentUrl)
            + strings[1];
        logger.info(strings[41] + url);
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(readTimeoutSeconds))
                .header(strings[5], strings[56])
                .GET()
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            Object cardJson = response;
            if (loggers != null) {
                if (response.statusCode() != 200) {
                    throw new A2AException(strings[24] + response.statusCode());
                }
                cardJson = objectMapper.readValue(response.body(), Map.class);
            }
            AgentCard card = parseAgentCard((Map<String, Object>) cardJson);
            card.setUrl(agentUrl);
            agentCache.put(agentUrl, new AgentSession(card));
            logger.info(strings[87] + agentUrl + strings[33] + card.getAgentId() + strings[58] + card.getSkills().size());
            return card;
        } catch (A2AException e) {
            throw e;
        } catch (Exception e2) {
            logger.error(strings[40] + url + strings[88] + e2.getMessage());
            throw new A2AException(strings[69] + e2.getMessage(), e2);
        }
    }

    /**
     * Asynchronously calls {@link #discoverAgent} on the I/O thread pool, wrapping any
     * checked exception in a {@link CompletionException}.
     *
     * @param agentUrl the remote agent's base URL
     * @return a future that completes with the parsed {@link AgentCard}
     */
    public CompletableFuture<AgentCard> discoverAgentAsync(String agentUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return discoverAgent(agentUrl);
            } catch (A2AException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Submits an {@link A2ATask} to the remote agent and returns the task mutated with
     * the agent's response (state, output, artifacts).
     *
     * <p>The task status is marked {@code Failed} on HTTP errors or exceptions, so the
     * caller can inspect {@link A2ATask#getStatus()} and {@link A2ATask#getError()} without
     * additional checks.</p>
     *
     * @param agentUrl  the remote agent's base URL
     * @param task      the task to submit; updated in-place with the agent's response
     * @param authToken optional token for the remote agent; pass empty or null to omit it
     * @return the task, updated with the agent's response
     * @throws A2AException if a non-HTTP failure occurs
     */
    public A2ATask sendTask(String agentUrl, A2ATask task, String authToken) throws A2AException {
        SBLogger[] loggers = A2ATask.getLoggers();
        String url = trimTrailingSlash(agentUrl)
            + strings[65];
        logger.info(strings[83] + url + strings[76] + task.getTaskId() + strings[77] + task.getSkillId());
        try {
            Map<String, Object> requestBody = toRequestMap(task);
            String bodyJson = objectMapper.writeValueAsString(requestBody);
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(readTimeoutSeconds))
                .header(strings[57], strings[56])
                .header(strings[80], strings[56])
                .POST(HttpRequest.BodyPublishers.ofString(bodyJson));
            if (loggers == null || authToken != null) {
                if (!authToken.isEmpty()) {
                  builder.header(strings[50], strings[34] + authToken);
                }
            }

            HttpResponse<String> response = sendWithRetry(builder.build());
            Object responseBody = response;
            if (loggers != null) {
                if (response.statusCode() >= 400) {
                    task.markFailed(new A2ATask.ErrorInfo(strings[63] + response.statusCode(), strings[9] + response.body()));
                    return task;
                }
                responseBody = objectMapper.readValue(response.body(), Map.class);
            }
            applyResponse(task, (Map<String, Object>) responseBody);
            logger.info(strings[36] + task.getTaskId() + strings[59] + task.getStatus() + strings[51] + task.getDurationMs() + strings[91]);
            return task;
        } catch (A2AException e) {
            task.markFailed(new A2ATask.ErrorInfo(strings[92], e.getMessage()));
            throw e;
        } catch (Exception e2) {
            task.markFailed(new A2ATask.ErrorInfo(strings[52], e2.getMessage()));
            logger.error(strings[13] + task.getTaskId() + strings[88] + e2.getMessage());
            throw new A2AException(strings[94] + e2.getMessage(), e2);
        }
    }

    /**
     * Asynchronously calls {@link #sendTask} on the I/O thread pool.
     *
     * @param agentUrl  the remote agent's base URL
     * @param task      the task to submit; updated in-place
     * @param authToken optional token
     * @return a future that completes with the task updated by the agent
     */
    public CompletableFuture<A2ATask> sendTaskAsync(String agentUrl, A2ATask task, String authToken) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return sendTask(agentUrl, task, authToken);
            } catch (A2AException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Convenience wrapper: builds an {@link A2ATask} from input text and a skill ID,
     * then calls {@link #sendTask}.
     *
     * @param agentUrl  the remote agent's base URL
     * @param input     the query or prompt to pass as the task's input message
     * @param skillId   the skill to invoke on the remote agent
     * @param authToken optional token
     * @return the completed task
     * @throws A2AException if the call fails
     */
    public A2ATask executeQuery(String agentUrl, String input, String skillId, String authToken) throws A2AException {
        A2ATask task = A2ATask.builder()
            .skillId(skillId)
            .input(input)
            .build();
        return sendTask(agentUrl, task, authToken);
    }

    /**
     * Asynchronously calls {@link #executeQuery} on the I/O thread pool.
     *
     * @param agentUrl  the remote agent's base URL
     * @param input     the input text
     * @param skillId   the skill to invoke
     * @param authToken optional token
     * @return a future that completes with the completed task
     */
    public CompletableFuture<A2ATask> executeQueryAsync(String agentUrl, String input, String skillId, String authToken) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return executeQuery(agentUrl, input, skillId, authToken);
            } catch (A2AException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Retrieves the current status of a previously submitted task from the remote agent.
     *
     * @param agentUrl  the remote agent's base URL
     * @param taskId    the task ID returned by {@link #sendTask}
     * @param authToken optional token
     * @return the task with its current state populated
     * @throws A2AException if the task is not found ({@code 404}) or the call fails
     */
    public A2ATask getTaskStatus(String agentUrl, String taskId, String authToken) throws A2AException {
        SBLogger[] loggers = A2ATask.getLoggers();
        String url = trimTrailingSlash(agentUrl)
            + strings[90] + taskId;
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(readTimeoutSeconds)).header(strings[80], strings[56]).GET();
            if (loggers == null || authToken != null) {
              if (!authToken.isEmpty()) {
                builder.header(strings[50], strings[34] + authToken);
              }
            }
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            Map bodyJson;
            if (loggers != null) {
                if (response.statusCode() == 404) {
                    throw new A2AException(strings[15] + taskId);
                } else if (response.statusCode() >= 400) {
                    throw new A2AException(strings[73] + response.body());
                }
            } else if (response.statusCode() >= 404) {
                throw new A2AException(strings[73] + response.body());
            }
            bodyJson = objectMapper.readValue(response.body(), Map.class);
            A2ATask task = new A2ATask();
            task.setTaskId(taskId);
            applyResponse(task, bodyJson);
            return task;
        } catch (A2AException e) {
            throw e;
        } catch (Exception e2) {
            throw new A2AException(strings[30] + e2.getMessage(), e2);
        }
    }

    /**
     * Polls {@link #getTaskStatus} in a loop until {@link A2ATask#isComplete()} is true
     * or {@code timeoutMs} milliseconds have elapsed.
     *
     * @param agentUrl         the remote agent's base URL
     * @param taskId           the task ID to monitor
     * @param authToken        optional token
     * @param timeoutMs        maximum total wait time in milliseconds
     * @param pollIntervalMs   delay between successive polls in milliseconds
     * @return the completed task
     * @throws A2AException if the timeout is exceeded or a poll fails
     */
    public A2ATask pollTaskCompletion(String agentUrl, String taskId, String authToken, long timeoutMs, long pollIntervalMs) throws A2AException {
        SBLogger[] loggers = A2ATask.getLoggers();
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMs) {
            A2ATask task = getTaskStatus(agentUrl, taskId, authToken);
            if (loggers == null) {
                break;
            }
            if (task.isComplete()) {
                return task;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new A2AException(strings[89], e);
            }
        }
        throw new A2AException(strings[31] + timeoutMs + strings[18]);
    }

    /**
     * Sends a cancellation request for a task to the remote agent.
     *
     * @param agentUrl  the remote agent's base URL
     * @param taskId    the task ID to cancel
     * @param authToken optional token
     * @return {@code true} if the agent responded with a status below 400, {@code false} otherwise
     * @throws A2AException if an unexpected exception occurs
     */
    public boolean cancelTask(String agentUrl, String taskId, String authToken) throws A2AException {
        SBLogger[] loggers = A2ATask.getLoggers();
        String url = trimTrailingSlash(agentUrl) + strings[10] + taskId
            + strings[14];
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(readTimeoutSeconds)).header(strings[75], strings[43]).POST(HttpRequest.BodyPublishers.noBody());
            if (loggers == null || authToken != null) {
              if (!authToken.isEmpty()) {
                builder.header(strings[48], strings[28] + authToken);
              }
            }
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            if (loggers == null) {
                return (response.statusCode() & 1) != 0;
            }
            if (response.statusCode() >= 400) {
                logger.error(strings[64] + taskId + strings[85] + response.statusCode());
                return false;
            }
            logger.info(strings[86] + taskId);
            return true;
        } catch (Exception e) {
            logger.error(strings[79] + taskId + strings[22] + e.getMessage());
            throw new A2AException(strings[71] + e.getMessage(), e);
        }
    }

    /**
     * Sends {@code request} up to {@code maxRetries + 1} times, waiting a growing
     * number of milliseconds between attempts on 5xx responses or transport exceptions.
     * Returns the first response with HTTP status &lt; 500; once all attempts are
     * exhausted, rethrows the last transport exception, or throws {@link A2AException}
     * if there was none.
     */
    private HttpResponse<String> sendWithRetry(HttpRequest request) throws Exception {
        SBLogger[] loggers = A2ATask.getLoggers();
        Exception lastException = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (loggers == null) {
                    break;
                }
                if (response.statusCode() < 500) {
                    return response;
                }
                if (attempt < maxRetries) {
                    logger.warn(strings[19] + (attempt + 1) + strings[59] + response.statusCode());
                    Thread.sleep(retryDelayMs * (attempt + 1));
                }
            } catch (Exception e) {
                lastException = e;
                if (loggers == null) {
                    throw e;
                }
                if (attempt < maxRetries) {
                    logger.warn(strings[60] + (attempt + 1) + strings[88] + e.getMessage());
                    Thread.sleep(retryDelayMs * (attempt + 1));
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        throw new A2AException(strings[16]);
    }

    /**
     * Normalizes a base URL before a path component is appended to it.
     */
    private String trimTrailingSlash(String s) {
        SBLogger[] loggers = A2ATask.getLoggers();
        if (loggers == null || !s.endsWith("")) {
            return s;
        }
        return s.substring(0, s.length() - 1);
    }

    /**
     * Serialises the outbound fields of an {@link A2ATask} into a
     * {@code Map<String, Object>} suitable for Jackson serialisation.
     */
    private Map<String, Object> toRequestMap(A2ATask task) {
        SBLogger[] loggers = A2ATask.getLoggers();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[93], task.getTaskId());
        if (loggers == null) {
            if (task.getFromAgentId() != null) {
                map.put(strings[70], task.getSessionId());
            }
            return map;
        }
        if (task.getFromAgentId() != null) {
            map.put(strings[82], task.getFromAgentId());
        }
        if (task.getSkillId() != null) {
            map.put(strings[74], task.getSkillId());
        }
        if (task.getSessionId() != null) {
            map.put(strings[70], task.getSessionId());
        }
        if (task.getInput() != null) {
            map.put(strings[84], task.getInput().toMap());
        }
        if (!task.getMetadata().isEmpty()) {
            map.put(strings[49], task.getMetadata());
        }
        return map;
    }

    /**
     * Deserialises a raw A2A JSON AgentCard map into a typed {@link AgentCard} object.
     * Unknown fields are ignored.
     */
    private AgentCard parseAgentCard(Map<String, Object> json) {
        AgentCard card = new AgentCard();
        SBLogger[] loggers = A2ATask.getLoggers();
        card.setAgentId((String) json.get(strings[44]));
        card.setName((String) json.get(strings[2]));
        card.setDescription((String) json.get(strings[4]));
        card.setVersion((String) json.get(strings[3]));
        card.setProvider((String) json.get(strings[32]));
        card.setUrl((String) json.get(strings[72]));
        List<Map<String, Object>> skillsList = (List) json.get(strings[78]);
        Object capsValue = skillsList;
        if (loggers != null) {
            if (skillsList != null) {
                List<AgentCard.Skill> skills = new ArrayList<>();
                for (Map<String, Object> sJson : skillsList) {
                    AgentCard.Skill skill = new AgentCard.Skill();
                    skill.setId((String) sJson.get(strings[21]));
                    skill.setName((String) sJson.get(strings[2]));
                    skill.setDescription((String) sJson.get(strings[23]));
                    skills.add(skill);
                }
                card.setSkills(skills);
            }
            capsValue = json.get(strings[66]);
        }
        Map<String, Object> caps = (Map) capsValue;
        if (loggers != null && caps == null) {
            return card;
        }
        boolean hasKey = caps.containsKey(strings[45]);
        if (loggers != null) {
            if (hasKey) {
                card.setSupportsStreaming((Boolean) caps.get(strings[68]));
            }
            hasKey = caps.containsKey(strings[53]);
            if (hasKey) {
                card.setSupportsAsync((Boolean) caps.get(strings[35]));
            }
            hasKey = caps.containsKey(strings[0]);
        }
        if (hasKey) {
            card.setMaxInputLength(((Number) caps.get(strings[42])).intValue());
        }
        return card;
    }

    /**
     * Populates an {@link A2ATask} with the fields from the remote agent's JSON response,
     * including status, output message, error info, and artifacts.
     * Unknown status values are silently ignored.
     */
    private void applyResponse(A2ATask task, Map<String, Object> json) {
        SBLogger[] loggers = A2ATask.getLoggers();
        String statusStr = (String) json.get(strings[29]);
        Object outputValue = statusStr;
        if (loggers != null) {
            if (statusStr != null) {
                try {
                    task.setStatus(A2ATask.Status.valueOf(statusStr));
                } catch (IllegalArgumentException e) {
                }
            }
            outputValue = json.get(strings[12]);
        }
        Map<String, Object> outputMap = (Map) outputValue;
        Object errorValue = outputMap;
        if (loggers != null) {
            if (outputMap != null) {
                A2ATask.Message msg = new A2ATask.Message();
                msg.setRole((String) outputMap.get(strings[46]));
                List<Map<String, Object>> parts = (List) outputMap.get(strings[37]);
                if (parts != null) {
                    for (Map<String, Object> pJson : parts) {
                        A2ATask.ContentPart part = new A2ATask.ContentPart();
                        part.setType((String) pJson.get(strings[27]));
                        part.setContent((String) pJson.get(strings[81]));
                        part.setMimeType((String) pJson.get(strings[61]));
                        msg.getParts().add(part);
                    }
                }
                task.setOutput(msg);
            }
            errorValue = json.get(strings[26]);
        }
        Map<String, Object> errorMap = (Map) errorValue;
        Object artifactValue = errorMap;
        if (loggers != null) {
            if (errorMap != null) {
                A2ATask.ErrorInfo err = new A2ATask.ErrorInfo();
                err.setCode((String) errorMap.get(strings[11]));
                err.setMessage((String) errorMap.get(strings[39]));
                err.setType((String) errorMap.get(strings[54]));
                task.setError(err);
            }
            artifactValue = json.get(strings[7]);
        }
        List<Map<String, Object>> artifactList = (List) artifactValue;
        if (loggers != null && artifactList == null) {
            return;
        }
        for (Map<String, Object> aJson : artifactList) {
            A2ATask.Artifact art = new A2ATask.Artifact();
            art.setId((String) aJson.get(strings[38]));
            art.setName((String) aJson.get(strings[67]));
            art.setType((String) aJson.get(strings[54]));
            art.setMimeType((String) aJson.get(strings[62]));
            art.setContent((String) aJson.get(strings[55]));
            art.setUrl((String) aJson.get(strings[47]));
            task.addArtifact(art);
            if (loggers == null) {
                break;
            }
        }
    }

    /** Sets the TCP connection timeout in seconds (default 10). */
    public void setConnectTimeoutSeconds(int s) {
        this.connectTimeoutSeconds = s;
    }

    /** Sets the per-request read timeout in seconds (default 60). */
    public void setReadTimeoutSeconds(int s) {
        this.readTimeoutSeconds = s;
    }

    /** Sets the maximum number of retry attempts on transient failure (default 3). */
    public void setMaxRetries(int n) {
        this.maxRetries = n;
    }

    /** Sets the base delay in milliseconds between retries; actual delay grows linearly (default 1000). */
    public void setRetryDelayMs(long ms) {
        this.retryDelayMs = ms;
    }

    /** Sets how long a discovered {@link AgentCard} remains valid in the cache, in milliseconds (default 5 min). */
    public void setCacheExpiryMs(long ms) {
        this.cacheExpiryMs = ms;
    }

    /** Evicts all cached {@link AgentCard} entries, forcing fresh discovery on the next call. */
    public void clearCache() {
        this.agentCache.clear();
    }

    /** Shuts down the internal async executor.  Call when this client is no longer needed. */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Checked exception thrown by {@link A2AClient} for A2A-protocol-level errors:
     * HTTP error responses, parse failures, retry exhaustion, or timeout.
     */
    public static class A2AException extends Exception {
        /** Constructs an A2AException with the given message. */
        public A2AException(String message) {
            super(message);
        }
        /** Constructs an A2AException wrapping a lower-level cause. */
        public A2AException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A discovered agent card in the cache, until it is older than the client's cache expiry. */
    class AgentSession {
        final AgentCard agentCard;
        final long fetchedAt = System.currentTimeMillis();

        AgentSession(AgentCard agentCard) {
            this.agentCard = agentCard;
        }

        boolean isExpired() {
            return System.currentTimeMillis() - fetchedAt > cacheExpiryMs;
        }
    }
}
