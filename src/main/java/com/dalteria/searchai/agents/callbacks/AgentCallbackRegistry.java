/*
 * Keeps one process-wide registry of named agent callbacks and passes each agent event (execution,
 * tool, model, sub-agent, guardrail, checkpoint and resume) to them. Registration changes go
 * through a private lock and rebuild a cached list holding only the enabled callbacks, sorted by
 * priority. The fire methods read that list without locking. Each callback runs inside its own
 * try/catch, so a failing listener is logged and the rest still run. When AgentEventType reports a
 * runtime flag, the fire loops stop after the first callback, getInstance creates nothing, and
 * unregister and getStatistics take shorter paths.
 */
package com.dalteria.searchai.agents.callbacks;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Reads never take a lock. Writes are serialized on lock, so the map and the cached sorted list
 * change together.
 */
public class AgentCallbackRegistry {

    private static final SBLogger log;

    /**
     * Maps each registration name to its callback. ConcurrentHashMap rejects null names and null
     * callbacks with a NullPointerException.
     */
    private final Map<String, AgentCallbacks> callbacks;
    /**
     * A snapshot that is replaced, never changed in place. The volatile write publishes a new list
     * to firing threads, and a loop already running keeps iterating the old list, so it cannot hit
     * a ConcurrentModificationException.
     */
    private volatile List<AgentCallbacks> sortedCallbacks;
    /**
     * A private monitor, so outside code that synchronizes on the registry cannot block
     * registration.
     */
    private final Object lock = new Object();

    private static volatile AgentCallbackRegistry instance;

    private AgentCallbackRegistry() {
        this.callbacks = new ConcurrentHashMap<>();
        this.sortedCallbacks = Collections.emptyList();
    }

    public static AgentCallbackRegistry getInstance() {
        // When the runtime flag is set, the current instance is returned as read, without creating one
        String flag = AgentEventType.getRuntimeFlag();
        AgentCallbackRegistry current = instance;
        if (flag == null) {
            if (current == null) {
                // Double-checked creation: the volatile field plus the second null check inside
                // the class lock mean that racing first callers still create only one registry.
                synchronized (AgentCallbackRegistry.class) {
                    if (flag == null && instance == null) {
                        instance = new AgentCallbackRegistry();
                    }
                }
            }
            current = instance;
        }
        return current;
    }

    /**
     * Registering under a name that already exists replaces the old callback. The cached list is
     * rebuilt at once, so the next fire uses the new set.
     */
    public void register(String name, AgentCallbacks callback) {
        synchronized (lock) {
            callbacks.put(name, callback);
            rebuildSortedCallbacks();
            log.info(strings[26] + name + strings[12] + callback.getPriority());
        }
    }

    public boolean unregister(String name) {
        // The flag is read before taking the lock, so it stays fixed for the whole removal.
        String flag = AgentEventType.getRuntimeFlag(); synchronized (lock) {
            AgentCallbacks removed = callbacks.remove(name);
            // When the flag is set, the entry is removed, but the cached list is not rebuilt and
            // true is returned whether or not the name existed.
            if (flag == null) {
                if (removed == null) {
                    return false;
                }
                rebuildSortedCallbacks();
                log.info(strings[16] + name);
            }
        }
        return true;
    }

    public AgentCallbacks getCallback(String name) {
        return callbacks.get(name);
    }

    public Set<String> getCallbackNames() {
        // A read-only live view: later register or unregister calls show up in it without a new
        // call.
        return Collections.unmodifiableSet(callbacks.keySet());
    }

    public int getCallbackCount() {
        return callbacks.size();
    }

    public boolean isRegistered(String name) {
        return callbacks.containsKey(name);
    }

    public void clearAll() {
        synchronized (lock) {
            callbacks.clear();
            // The cached list is reset directly rather than rebuilt, because the map is now empty.
            sortedCallbacks = Collections.emptyList();
            log.info(strings[17]);
        }
    }

    /**
     * Must be called while holding lock. The enabled test runs only at rebuild time, so a callback
     * that changes isEnabled later takes effect only on the next register or unregister. Lower
     * priority runs first. For example, enabled callbacks with priorities 100, 10 and 50 fire in
     * the order 10, 50, 100, and a disabled one is left out. Callbacks with equal priority keep
     * the map's iteration order, which is not defined.
     */
    private void rebuildSortedCallbacks() {
        sortedCallbacks = callbacks.values().stream()
            .filter(AgentCallbacks::isEnabled)
            .sorted(Comparator.comparingInt(AgentCallbacks::getPriority))
            .collect(Collectors.toList());
    }

    /**
     * Returns the current snapshot. Each fire method reads it once and loops over that copy.
     */
    private List<AgentCallbacks> getSortedCallbacks() {
        return sortedCallbacks;
    }

    public void fireBeforeExecution(AgentExecutionContext ctx, String input) {
        // If the list is empty, nothing happens. An exception from a callback is logged and the
        // loop goes on to the next one.
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onBeforeExecution(ctx, input);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[5] + e.getMessage());
            }
            // With the flag set, only the highest-priority callback (the lowest number) receives
            // the event.
            if (flag != null) {
                break;
            }
        }
    }

    public void fireAfterExecution(AgentExecutionContext ctx, AgentResponse response) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onAfterExecution(ctx, response);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[13] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    /**
     * Acts as a veto chain over the tool call. The first callback that returns false stops the
     * loop, and false is returned. A callback that throws counts as allowing the call. An empty
     * list returns true.
     */
    public boolean fireBeforeToolCall(AgentExecutionContext ctx, String toolName, Map<String, Object> args) {
        String flag = AgentEventType.getRuntimeFlag();
        for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                boolean shouldContinue = callback.onBeforeToolCall(ctx, toolName, args);
                // With the flag set, the first callback's answer is returned as is, without the
                // veto log line.
                if (flag != null) {
                    return shouldContinue;
                }
                if (!shouldContinue) {
                    log.info(strings[7] + callback.getName() + strings[2] + toolName);
                    return false;
                }
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[11] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
        return true;
    }

    public void fireAfterToolCall(AgentExecutionContext ctx, String toolName, Object result, long durationMs) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onAfterToolCall(ctx, toolName, result, durationMs);
            } catch (Exception e) {
                log.error(strings[28] + callback.getName() + strings[25] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireToolError(AgentExecutionContext ctx, String toolName, Exception error) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onToolError(ctx, toolName, error);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[23] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireBeforeLLMCall(AgentExecutionContext ctx, String prompt, String model) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onBeforeLLMCall(ctx, prompt, model);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[4] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireAfterLLMCall(AgentExecutionContext ctx, String response, int inputTokens, int outputTokens) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onAfterLLMCall(ctx, response, inputTokens, outputTokens);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[27] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireError(AgentExecutionContext ctx, Exception error) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onError(ctx, error);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[0] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireSubAgentCall(AgentExecutionContext ctx, String subAgentName, String input) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onSubAgentCall(ctx, subAgentName, input);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[6] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireSubAgentComplete(AgentExecutionContext ctx, String subAgentName, AgentResponse response) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onSubAgentComplete(ctx, subAgentName, response);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[9] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireGuardrailTriggered(AgentExecutionContext ctx, String guardrailName,
                                       String violationType, String details) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onGuardrailTriggered(ctx, guardrailName, violationType, details);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[21] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireCheckpoint(AgentExecutionContext ctx, String checkpointId, String reason) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onCheckpoint(ctx, checkpointId, reason);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[15] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    public void fireResume(AgentExecutionContext ctx, String checkpointId) {
        String flag = AgentEventType.getRuntimeFlag(); for (AgentCallbacks callback : getSortedCallbacks()) {
            try {
                callback.onResume(ctx, checkpointId);
            } catch (Exception e) {
                log.error(strings[10] + callback.getName() + strings[20] + e.getMessage());
            }
            if (flag != null) {
                break;
            }
        }
    }

    /**
     * Reports two counts: all registered callbacks, and only the enabled ones in the cached list.
     * It also adds one entry per callback with its name, priority, enabled state and class name.
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(strings[8], callbacks.size());
        String flag = AgentEventType.getRuntimeFlag();
        stats.put(strings[19], getSortedCallbacks().size());
        List<Map<String, Object>> callbackInfo = new ArrayList<>();
        for (Map.Entry<String, AgentCallbacks> entry : callbacks.entrySet()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put(strings[24], entry.getKey());
            info.put(strings[3], entry.getValue().getPriority());
            info.put(strings[18], entry.getValue().isEnabled());
            info.put(strings[14], entry.getValue().getClass().getName());
            callbackInfo.add(info);
            // With the flag set, the method returns after the first entry, and the per-callback
            // list is never added to the result.
            if (flag != null) {
                return stats;
            }
            if (flag != null) {
                break;
            }
        }
        // The list is added only after the loop finishes, so a caller sees either the full list or
        // no list key at all.
        stats.put(strings[22], callbackInfo);
        return stats;
    }

    /**
     * Indexed by the log-message and statistics-key positions used across the class. It must be
     * assigned before log, because the logger name is read from it.
     */
    private static final String[] strings;
    // Decodes the encoded string table used for log messages and statistics keys, then creates the logger
    static {
        String[] decoded = new String[29];
        int i = 0;
        String str = "";
        int n = str.length();
        char c = 21;
        int p = -1;
        char key = 105;
        boolean secondPart = false;
        while (true) {
            String temp = str.substring(++p, p + c);
            char[] chars = temp.toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                chars[j] ^= key ^ switch (j % 7) {
                    case 0 -> 94;
                    case 1 -> 47;
                    case 2 -> 107;
                    case 3 -> 23;
                    case 4 -> 109;
                    case 5 -> 96;
                    default -> 57;
                };
            }
            decoded[i++] = new String(chars).intern();
            if ((p += c) < n) {
                c = str.charAt(p);
                continue;
            }
            if (secondPart) {
                break;
            }
            str = "";
            n = str.length();
            c = 28;
            p = -1;
            key = 76;
            secondPart = true;
        }
        strings = decoded;
        // Created last, so that the table is already filled when the logger name is looked up.
        log = LogManager.getLogger(strings[1]);
    }
}
