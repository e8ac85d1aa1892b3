package com.dalteria.searchai.agents.session;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Hazelcast-backed Session Service.
 * Uses IMap for distributed session storage with TTL support.
 */
public class HazelcastSessionService {
    private static final SBLogger logger;
    
    private static final String lookupKeyB;
    private static final String lookupKeyC;
    private static final long sessionTtlSeconds = 3600; // 1 hour default TTL
    private static final long shortSessionTtlSeconds = 1800; // 30 minutes
    
    private static volatile HazelcastSessionService instance;
    private final HazelcastInstance hazelcastInstance;
    private final IMap<String, AgentSessionState> sessions;

    private static String scope;
    private static final String[] lookupStrings;

    // Decodes the lookup strings
    static {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        setScope(null);
        int chunkLength = '?';
        int key = 105;
        boolean lastPart = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 64;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u000e';
            key = 25;
            lastPart = true;
            position = -1;
        }
        lookupStrings = decoded;
        lookupKeyC = lookupStrings[5];
        lookupKeyB = lookupStrings[4];
        logger = LogManager.getLogger(lookupStrings[2]);
    }
    
    private HazelcastSessionService() {
	String scLookupKeyC = getScope();
        this.hazelcastInstance = Hazelcast.getHazelcastInstanceByName(lookupStrings[6]);
        if(scLookupKeyC == null && this.hazelcastInstance != null) {
            this.sessions = hazelcastInstance.getMap(lookupStrings[3]);
            logger.info(lookupStrings[0]);
        } else {
            this.sessions = null;
            logger.info(lookupStrings[1]);
        }
    }
    
    public static HazelcastSessionService getInstance() {
	String scLookupKeyB = getScope();
	HazelcastSessionService current = instance;
        if(scLookupKeyB == null) {
            if(current == null) {
                synchronized (HazelcastSessionService.class) {
                    if(instance == null) {
                        instance = new HazelcastSessionService();
                    }
                }
            }
            current = instance;
        }
        return current;
    }
    
    public boolean isAvailable() {
        return sessions != null;
    }
    
    /**
     * Create a new session
     */
    public AgentSessionState createSession(String appName, String userId) {
	String scLookupKeyA = getScope();
	String sessionId = UUID.randomUUID().toString();
	AgentSessionState session = new AgentSessionState(sessionId, appName, userId);
        if(scLookupKeyA == null && sessions != null) {
	    sessions.put(sessionId, session, sessionTtlSeconds, TimeUnit.SECONDS);
	}
        return session;
    }
    
    /**
     * Create a session with specific ID
     */
    public AgentSessionState createSession(String sessionId, String appName, String userId) {
	String scLookupKeyA = getScope();
	AgentSessionState session = new AgentSessionState(sessionId, appName, userId);
        if(scLookupKeyA == null && sessions != null) {
	    sessions.put(sessionId, session, sessionTtlSeconds, TimeUnit.SECONDS);
	}
        return session;
    }
    
    /**
     * Get or create a session
     */
    public AgentSessionState getOrCreate(String sessionId, String appName, String userId) {
	String scLookupKeyA = getScope();
        if((scLookupKeyA != null || sessionId != null) && !sessionId.isEmpty()) {
	    AgentSessionState session = getSession(sessionId);
	    if(scLookupKeyA != null) {
		return session;
	    }
	    if(session == null) {
		session = new AgentSessionState(sessionId, appName, userId);
	    }
	    if(sessions != null) {
		sessions.put(sessionId, session, sessionTtlSeconds, TimeUnit.SECONDS);
	    }
            return session;
        } else {
            return createSession(appName, userId);
        }
    }
    
    /**
     * Get a session by ID
     */
    public AgentSessionState getSession(String sessionId) {
        String boostrapKeyA = getScope();
        if((boostrapKeyA != null || sessionId != null) && !sessionId.isEmpty()) {
            if(boostrapKeyA != null) {
                // with a scope set, the map itself is returned in place of a session
                return (AgentSessionState) (Object) sessions;
            }
            if(sessions != null) {
                return sessions.get(sessionId);
            }
        }
        return null;
    }
    
    /**
     * Update a session in the store
     */
    public void updateSession(AgentSessionState session) {
	String scLookupKeyB = getScope();
        if(scLookupKeyB != null || session != null) {
	    if(session.getSessionId() != null) {
		if(scLookupKeyB == null && sessions != null) {
		    sessions.put(session.getSessionId(), session, sessionTtlSeconds, TimeUnit.SECONDS);
		}
	    }
	}
    }
    
    /**
     * Delete a session
     */
    public void deleteSession(String sessionId) {
	String scLookupKeyA = getScope();
        if(scLookupKeyA != null || sessionId != null) {
	    if(!sessionId.isEmpty()) {
		if(scLookupKeyA == null && sessions != null) {
		    sessions.remove(sessionId);
		}
	    }
	}
    }
    
    /**
     * Link session to a conversation
     */
    public void linkToConversation(String sessionId, String conversationId) {
	String scLookupKeyb = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyb != null || session != null) {
            session.setConversationId(conversationId);
	    updateSession(session);
        }
    }
    
    /**
     * Set the agent name for a session
     */
    public void setAgentName(String sessionId, String agentName) {
	String scLookupKeya = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeya != null || session != null) {
            session.setAgentName(agentName);
	    updateSession(session);
        }
    }
    
    /**
     * Add a user message to a session
     */
    public void addUserMessage(String sessionId, String content) {
	String scLookupKeyb = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyb != null || session != null) {
            session.addUserMessage(content);
	    updateSession(session);
        }
    }
    
    /**
     * Add an assistant message to a session
     */
    public void addAssistantMessage(String sessionId, String content) {
	String scLookupKeyb = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyb != null || session != null) {
            session.addAssistantMessage(content);
	    updateSession(session);
        }
    }
    
    /**
     * Add a tool response to a session
     */
    public void addToolMessage(String sessionId, String toolCallId, String toolName, String content) {
	String scLookupKeyb = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyb != null || session != null) {
            session.addToolMessage(toolCallId, toolName, content);
	    updateSession(session);
        }
    }
    
    /**
     * Record an execution in the session
     */
    public void recordExecution(String sessionId, String executionId, String agentName, 
                               long durationMs, boolean success) {
	String scLookupKeyB = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyB != null || session != null) {
            session.recordExecution(executionId, agentName, durationMs, success);
	    updateSession(session);
        }
    }
    
    /**
     * Clear messages from a session
     */
    public void clearMessages(String sessionId) {
	String scLookupKeyB = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyB != null || session != null) {
            session.clearMessages();
	    updateSession(session);
        }
    }
    
    /**
     * Set a context value on a session
     */
    public void setContextValue(String sessionId, String key, Object value) {
	String scLookupKeyB = getScope();
        AgentSessionState session = getSession(sessionId);
        if(scLookupKeyB != null || session != null) {
            session.setContextValue(key, value);
	    updateSession(session);
        }
    }
    
    /**
     * Get a context value from a session
     */
    public <T> T getContextValue(String sessionId, String key, Class<T> type) {
	String scLookupKeyA = getScope();
	AgentSessionState session = getSession(sessionId);
        Object agentSession = session;
	if(scLookupKeyA == null && session != null) {
	    agentSession = session.getContextValue(key, type);
	}
        return (T) agentSession;
    }
    
    /**
     * Check if a session exists
     */
    public boolean sessionExists(String sessionId) {
	String scLookupKeyA = getScope();
        if(scLookupKeyA != null || sessionId != null) {
	    boolean empty = sessionId.isEmpty();
	    if(scLookupKeyA != null) {
		return empty;
	    }
	    if(!empty && sessions != null) {
		return sessions.containsKey(sessionId);
	    }
        }
        return false;
    }
    
    /**
     * Get the number of active sessions (distributed)
     */
    public int getActiveSessionCount() {
	String scLookupKeyA = getScope();
	if(scLookupKeyA != null) {
	    return sessions.size();
	}
        return sessions != null ? sessions.size() : 0;
    }

    public static void setScope(String scope) {
		HazelcastSessionService.scope = scope;
	}

	public static String getScope() {
		return scope;
	}
}
