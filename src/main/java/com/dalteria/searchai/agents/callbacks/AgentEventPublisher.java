package com.dalteria.searchai.agents.callbacks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.MessageListener;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.notification.AgentNotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Consumer;

/**
 * Centralized event publishing service for the agent system.
 *
 * <p>The AgentEventPublisher provides:
 * <ul>
 *   <li>Hazelcast topic integration for distributed event publishing</li>
 *   <li>Local event subscription for running agents</li>
 *   <li>Event filtering by type, agent, or user</li>
 *   <li>Webhook dispatch for external integrations</li>
 *   <li>Event history for debugging and monitoring</li>
 * </ul>
 *
 * <p>Events are published to a Hazelcast topic for cluster-wide
 * consumption. {@link #publish} notifies local listeners on a background
 * executor; {@link #publishSync} notifies them on the calling thread.
 * </p>
 *
 * @see AgentEvent
 * @see AgentEventType
 */
public class AgentEventPublisher {

    private static final String[] STRINGS;

    // Decodes the string table used for log messages, thread names and map keys
    static {
        String[] decoded = new String[44];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u000f';
        int position = -1;
        decoding:
        while (true) {
            int seed = 32;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 48;
                            break;
                        case 1:
                            mask = 22;
                            break;
                        case 2:
                            mask = 122;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 67;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 32;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    if (stage != 0) {
                        continue decoding;
                    }
                } else if (stage == 0) {
                    break decoding;
                } else {
                    data = "";
                    dataLength = data.length();
                    chunkLength = '&';
                    position = -1;
                }
                seed = 2;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    private static final String moduleName = AgentEventPublisher.STRINGS[15];
    private static final SBLogger LOGGER =
        LogManager.getLogger(AgentEventPublisher.STRINGS[2]);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static volatile AgentEventPublisher instance;

    // Hazelcast integration
    private HazelcastInstance hazelcast;
    private ITopic<AgentEvent> topic;

    // Local subscribers
    private final Map<String, EventSubscription> subscriptions;
    private final Map<String, WebhookConfig> webhooks;

    // Execution
    private final ExecutorService executor;
    private final LinkedBlockingDeque<AgentEvent> recentEvents;
    private static final int MAX_RECENT_EVENTS = 1000;

    // Configuration
    private boolean publishingEnabled = true;
    private Set<AgentEventType> enabledEventTypes;
    private AgentEventType.Severity minSeverity = AgentEventType.Severity.DEBUG;

    /**
     * Private constructor for singleton pattern.
     */
    private AgentEventPublisher() {
        this.subscriptions = new ConcurrentHashMap<>();
        this.webhooks = new ConcurrentHashMap<>();
        this.recentEvents = new LinkedBlockingDeque<>(MAX_RECENT_EVENTS);
        this.enabledEventTypes = null; // null means all enabled
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, AgentEventPublisher.STRINGS[24]);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Gets the singleton instance.
     *
     * @return the AgentEventPublisher instance
     */
    public static AgentEventPublisher getInstance() {
        if (instance == null) {
            synchronized (AgentEventPublisher.class) {
                if (instance == null) {
                    instance = new AgentEventPublisher();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the publisher with a Hazelcast instance.
     *
     * @param hazelcast the Hazelcast instance
     */
    public void initialize(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        if (hazelcast == null) {
            LOGGER.info(AgentEventPublisher.STRINGS[33]);
            return;
        }
        this.topic = hazelcast.getTopic(AgentEventPublisher.STRINGS[21]);
        LOGGER.info(AgentEventPublisher.STRINGS[9]);
    }

    /**
     * Initializes from the current Hazelcast instance.
     */
    public void initializeFromHazelcast() {
        try {
            HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(
                AgentEventPublisher.STRINGS[3]
            );
            initialize(hz);
        } catch (Exception e) {
            LOGGER.error(AgentEventPublisher.STRINGS[28] + e.getMessage());
            initialize(null);
        }
    }

    /**
     * Checks if Hazelcast topic is initialized.
     *
     * @return true if topic is available
     */
    public boolean isHazelcastInitialized() {
        return topic != null;
    }

    /**
     * Publishes an event to all channels.
     *
     * @param event the event to publish
     */
    public void publish(AgentEvent event) {
        if (!publishingEnabled) {
            return;
        }
        if (event == null || event.getType() == null) {
            return;
        }
        if (enabledEventTypes != null && !enabledEventTypes.contains(event.getType())) {
            return;
        }
        if (!isSeverityEnabled(event.getType().getSeverity())) {
            return;
        }

        // Add to recent events
        addRecentEvent(event);

        // Publish to Hazelcast topic (if initialized)
        if (topic != null) {
            executor.submit(() -> {
                try {
                    topic.publish(event);
                } catch (Exception e) {
                    LOGGER.error(AgentEventPublisher.STRINGS[40]
                        + event.getEventId() + AgentEventPublisher.STRINGS[11] + e.getMessage());
                }
            });
        }

        // Notify local subscribers
        executor.submit(() -> notifySubscribers(event));

        // Send webhooks
        executor.submit(() -> sendToWebhooks(event));

        // Log event
        logEvent(event);
    }

    /**
     * Publishes an event synchronously to local subscribers.
     *
     * @param event the event to publish
     */
    public void publishSync(AgentEvent event) {
        if (!publishingEnabled) {
            return;
        }
        if (event == null || event.getType() == null) {
            return;
        }

        addRecentEvent(event);
        notifySubscribers(event);

        if (topic != null) {
            topic.publish(event);
        }
        sendToWebhooks(event);

        logEvent(event);
    }

    /**
     * Checks if a severity level is enabled.
     *
     * @param severity the severity to check
     * @return true if the severity is enabled
     */
    private boolean isSeverityEnabled(AgentEventType.Severity severity) {
        if (minSeverity == AgentEventType.Severity.DEBUG) {
            return true;
        }
        return severity.ordinal() >= minSeverity.ordinal();
    }

    /**
     * Adds an event to the recent events buffer.
     *
     * @param event the event to add
     */
    private void addRecentEvent(AgentEvent event) {
        while (!recentEvents.offerFirst(event)) {
            recentEvents.pollLast();
        }
    }

    /**
     * Logs the event with appropriate level.
     *
     * @param event the event to log
     */
    private void logEvent(AgentEvent event) {
        String message = AgentEventPublisher.STRINGS[23]
            + event.getType().getCode()
            + AgentEventPublisher.STRINGS[8] + event.getExecutionId() +
            AgentEventPublisher.STRINGS[39] + event.getAgentName();

        if (event.getMessage() != null) {
            message += AgentEventPublisher.STRINGS[17] + event.getMessage() +
                "";
        }

        if (event.isError()) {
            LOGGER.error(message);
        } else if (event.isWarning()) {
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
    }

    // ==================== Local Subscription Management ====================

    /**
     * Subscribes to events with a custom listener.
     *
     * @param id the subscription ID
     * @param listener the event listener
     * @return the subscription
     */
    public EventSubscription subscribe(String id, Consumer<AgentEvent> listener) {
        EventSubscription sub = new EventSubscription(id, listener);
        subscriptions.put(id, sub);
        LOGGER.info(AgentEventPublisher.STRINGS[42] + id);
        return sub;
    }

    /**
     * Subscribes to events of specific types.
     *
     * @param id the subscription ID
     * @param listener the event listener
     * @param types the event types to subscribe to
     * @return the subscription
     */
    public EventSubscription subscribe(String id, Consumer<AgentEvent> listener,
                                        Set<AgentEventType> types) {
        EventSubscription sub = new EventSubscription(id, listener);
        sub.setEventTypeFilter(types);
        subscriptions.put(id, sub);
        LOGGER.info(AgentEventPublisher.STRINGS[16] + id + AgentEventPublisher.STRINGS[25]
            + types.size());
        return sub;
    }

    /**
     * Unsubscribes from events.
     *
     * @param id the subscription ID
     */
    public void unsubscribe(String id) {
        subscriptions.remove(id);
        LOGGER.info(AgentEventPublisher.STRINGS[1] + id);
    }

    /**
     * Notifies all local subscribers of an event.
     *
     * @param event the event
     */
    private void notifySubscribers(AgentEvent event) {
        for (EventSubscription sub : subscriptions.values()) {
            if (!sub.accepts(event)) {
                continue;
            }
            try {
                sub.getListener().accept(event);
            } catch (Exception e) {
                LOGGER.error(AgentEventPublisher.STRINGS[31] + sub.getListenerId() +
                    AgentEventPublisher.STRINGS[22] + e.getMessage());
            }
        }
    }

    // ==================== Hazelcast Topic Management ====================

    /**
     * Subscribes to the Hazelcast topic for external events.
     *
     * @param listener the message listener
     * @return registration ID, or null if topic not initialized
     */
    public UUID subscribeHazelcast(MessageListener<AgentEvent> listener) {
        if (topic == null) {
            LOGGER.warn(AgentEventPublisher.STRINGS[5]);
            return null;
        }
        return topic.addMessageListener(listener);
    }

    /**
     * Unsubscribes from the Hazelcast topic.
     *
     * @param registrationId the registration ID from subscribeHazelcast
     */
    public boolean unsubscribeHazelcast(UUID registrationId) {
        if (topic != null && registrationId != null) {
            return topic.removeMessageListener(registrationId);
        }
        return false;
    }

    // ==================== Webhook Management ====================

    /**
     * Registers a webhook endpoint.
     *
     * @param id the webhook ID
     * @param config the webhook configuration
     */
    public void registerWebhook(String id, WebhookConfig config) {
        webhooks.put(id, config);
        LOGGER.info(AgentEventPublisher.STRINGS[26] + id
            + AgentEventPublisher.STRINGS[29] + sanitizeUrl(config.getUrl()));
    }

    /**
     * Unregisters a webhook.
     *
     * @param id the webhook ID
     */
    public void unregisterWebhook(String id) {
        webhooks.remove(id);
        LOGGER.info(AgentEventPublisher.STRINGS[10] + id);
    }

    /**
     * Gets registered webhook IDs.
     *
     * @return set of webhook IDs
     */
    public Set<String> getWebhookIds() {
        return Collections.unmodifiableSet(webhooks.keySet());
    }

    /**
     * Sends event to all registered webhooks.
     *
     * @param event the event
     */
    private void sendToWebhooks(AgentEvent event) {
        for (Map.Entry<String, WebhookConfig> entry : webhooks.entrySet()) {
            WebhookConfig config = entry.getValue();
            if (!config.accepts(event)) {
                continue;
            }
            try {
                AgentNotificationService.getInstance().sendWebhook(
                    config.getUrl(),
                    config.getHeaders(),
                    event.toMap()
                );
            } catch (Exception e) {
                LOGGER.error(AgentEventPublisher.STRINGS[37]
                    + entry.getKey() + AgentEventPublisher.STRINGS[11] + e.getMessage());
            }
        }
    }

    /**
     * Shortens a URL for logging by dropping its query string and truncating it.
     */
    private String sanitizeUrl(String url) {
        if (url == null) return AgentEventPublisher.STRINGS[7];
        int queryIndex = url.indexOf('?');
        if (queryIndex > 0) {
            url = url.substring(0, queryIndex);
        }
        if (url.length() > 50) {
            url = url.substring(0, 50) + AgentEventPublisher.STRINGS[43];
        }
        return url;
    }

    // ==================== Configuration ====================

    /**
     * Enables or disables event publishing.
     *
     * @param enabled true to enable
     */
    public void setPublishingEnabled(boolean enabled) {
        this.publishingEnabled = enabled;
        LOGGER.info(AgentEventPublisher.STRINGS[36]
            + (enabled ? AgentEventPublisher.STRINGS[20] : AgentEventPublisher.STRINGS[38]));
    }

    /**
     * Sets the minimum severity to publish.
     *
     * @param minSeverity the minimum severity
     */
    public void setMinSeverity(AgentEventType.Severity minSeverity) {
        this.minSeverity = minSeverity;
        LOGGER.info(AgentEventPublisher.STRINGS[41] + minSeverity);
    }

    /**
     * Sets the event types to publish.
     *
     * @param types the event types (null for all)
     */
    public void setEnabledEventTypes(Set<AgentEventType> types) {
        this.enabledEventTypes = types;
        LOGGER.info(AgentEventPublisher.STRINGS[32]
            + (types == null ? AgentEventPublisher.STRINGS[14] : types.size()));
    }

    /**
     * Enables a specific event type.
     *
     * @param type the event type
     */
    public void enableEventType(AgentEventType type) {
        if (enabledEventTypes == null) {
            enabledEventTypes = EnumSet.allOf(AgentEventType.class);
        }
        enabledEventTypes.add(type);
    }

    /**
     * Disables a specific event type.
     *
     * @param type the event type
     */
    public void disableEventType(AgentEventType type) {
        if (enabledEventTypes == null) {
            enabledEventTypes = EnumSet.allOf(AgentEventType.class);
        }
        enabledEventTypes.remove(type);
    }

    // ==================== Event History ====================

    /**
     * Gets recent events.
     *
     * @param limit maximum number of events
     * @return list of recent events
     */
    public List<AgentEvent> getRecentEvents(int limit) {
        List<AgentEvent> result = new ArrayList<>();
        for (AgentEvent event : recentEvents) {
            if (result.size() >= limit) {
                break;
            }
            result.add(event);
        }
        return result;
    }

    /**
     * Gets recent events of a specific type.
     *
     * @param limit maximum number of events
     * @param type the event type
     * @return list of matching events
     */
    public List<AgentEvent> getRecentEvents(int limit, AgentEventType type) {
        List<AgentEvent> result = new ArrayList<>();
        for (AgentEvent event : recentEvents) {
            if (event.getType() == type) {
                result.add(event);
                if (result.size() >= limit) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets recent events for a specific agent.
     *
     * @param limit maximum number of events
     * @param agent the agent name
     * @return list of matching events
     */
    public List<AgentEvent> getRecentEventsByAgent(int limit, String agent) {
        List<AgentEvent> result = new ArrayList<>();
        for (AgentEvent event : recentEvents) {
            if (agent.equals(event.getAgentName())) {
                result.add(event);
                if (result.size() >= limit) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets recent events for a specific execution.
     *
     * @param executionId the execution ID
     * @return list of matching events
     */
    public List<AgentEvent> getRecentEventsByExecution(String executionId) {
        List<AgentEvent> result = new ArrayList<>();
        for (AgentEvent event : recentEvents) {
            if (executionId.equals(event.getExecutionId())) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Clears the recent events buffer.
     */
    public void clearRecentEvents() {
        recentEvents.clear();
    }

    // ==================== Statistics ====================

    /**
     * Gets publisher statistics.
     *
     * @return statistics map
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(AgentEventPublisher.STRINGS[18], publishingEnabled);
        stats.put(AgentEventPublisher.STRINGS[4], isHazelcastInitialized());
        stats.put(AgentEventPublisher.STRINGS[19], minSeverity.name());
        stats.put(AgentEventPublisher.STRINGS[35], subscriptions.size());
        stats.put(AgentEventPublisher.STRINGS[27], webhooks.size());
        stats.put(AgentEventPublisher.STRINGS[12], recentEvents.size());
        stats.put(AgentEventPublisher.STRINGS[0], MAX_RECENT_EVENTS);

        if (enabledEventTypes != null) {
            stats.put(AgentEventPublisher.STRINGS[13], enabledEventTypes.size());
        } else {
            stats.put(AgentEventPublisher.STRINGS[30], AgentEventPublisher.STRINGS[6]);
        }

        return stats;
    }

    // ==================== Lifecycle ====================

    /**
     * Shuts down the publisher.
     */
    public void shutdown() {
        executor.shutdown();
        LOGGER.info(AgentEventPublisher.STRINGS[34]);
    }

    /**
     * Inner class for local subscriptions.
     */
    public static class EventSubscription {
        private final String listenerId;
        private final Consumer<AgentEvent> listener;
        private Set<AgentEventType> eventTypeFilter;
        private String agentNameFilter;
        private String userIdFilter;
        private AgentEventType.Severity minSeverityFilter;

        public EventSubscription(String listenerId, Consumer<AgentEvent> listener) {
            this.listenerId = listenerId;
            this.listener = listener;
        }

        public boolean accepts(AgentEvent event) {
            // Check event type filter
            if (eventTypeFilter != null && !eventTypeFilter.contains(event.getType())) {
                return false;
            }

            // Check agent name filter
            if (agentNameFilter != null &&
                !agentNameFilter.equals(event.getAgentName())) {
                return false;
            }

            // Check user ID filter
            if (userIdFilter != null && !userIdFilter.equals(event.getUserId())) {
                return false;
            }

            // Check severity filter
            if (minSeverityFilter != null &&
                event.getType().getSeverity().ordinal() < minSeverityFilter.ordinal()) {
                return false;
            }

            return true;
        }

        // Getters and setters
        public String getListenerId() { return listenerId; }
        public Consumer<AgentEvent> getListener() { return listener; }

        public void setEventTypeFilter(Set<AgentEventType> eventTypeFilter) {
            this.eventTypeFilter = eventTypeFilter;
        }

        public void setAgentNameFilter(String agentNameFilter) {
            this.agentNameFilter = agentNameFilter;
        }

        public void setUserIdFilter(String userIdFilter) {
            this.userIdFilter = userIdFilter;
        }

        public void setMinSeverityFilter(AgentEventType.Severity minSeverityFilter) {
            this.minSeverityFilter = minSeverityFilter;
        }
    }
}
