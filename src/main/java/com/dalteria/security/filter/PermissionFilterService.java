/*
 * Keeps each signed-in session's security context under its token and turns a request's
 * authorization header back into that context. With a Hazelcast instance all nodes read and write
 * the same named map; without one, a static map in this JVM serves every instance. storeContext
 * must run before validateAndGetContext can succeed for a token. Removal or an expired context
 * evicts the entry.
 */
package com.dalteria.security.filter;

import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.service.PermissionService;
import com.hazelcast.core.HazelcastInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Session store of signed-in users' security contexts, keyed by session token: in a Hazelcast map
 * shared by the cluster (entries expire after their TTL), or in memory when no Hazelcast instance runs.
 * Resolves the {@code Authorization: Bearer <token>} header of secured requests to the user's context.
 */
public class PermissionFilterService {

    static final String CONTEXT_MAP = "userSecurityContexts";
    private static final String BEARER = "Bearer ";
    /**
     * Static, so every service created without Hazelcast shares these sessions; entries here have
     * no TTL and leave only through removeContext or the expiry check.
     */
    private static final Map<String, UserSecurityContext> LOCAL = new ConcurrentHashMap<>();

    private final HazelcastInstance hazelcast;

    /** {@code permissionService} holds the documents' permissions the contexts are checked against by the callers. */
    public PermissionFilterService(HazelcastInstance hazelcast, PermissionService permissionService) {
        this.hazelcast = hazelcast;
    }

    private Map<String, UserSecurityContext> contexts() {
        return hazelcast != null ? hazelcast.getMap(CONTEXT_MAP) : LOCAL;
    }

    public void storeContext(String token, UserSecurityContext context, int ttlMinutes) {
        if (hazelcast != null) {
            // The TTL applies only to the Hazelcast map. The key is stored exactly as given, so
            // callers must pass the bare token that token() would extract.
            hazelcast.<String, UserSecurityContext>getMap(CONTEXT_MAP).put(token, context, ttlMinutes, TimeUnit.MINUTES);
        } else {
            LOCAL.put(token, context);
        }
    }

    public void removeContext(String token) {
        if (token != null) {
            // The argument may be a bare token or a full header; both resolve to the same key.
            contexts().remove(token(token));
        }
    }

    private static String token(String header) {
        String value = header.trim();
        // The prefix is matched case-insensitively, so "bearer abc" and "Bearer abc" both yield
        // "abc"; a value without the prefix is used whole as the token.
        return value.regionMatches(true, 0, BEARER, 0, BEARER.length()) ? value.substring(BEARER.length()).trim() : value;
    }

    /**
     * The context of the header's session token.
     *
     * @throws SecurityException when the header is missing, the session unknown or expired
     */
    public UserSecurityContext validateAndGetContext(String authHeader) {
        if (authHeader == null || authHeader.isBlank()) {
            throw new SecurityException("Missing authorization header");
        }
        String token = token(authHeader);
        UserSecurityContext context = token.isEmpty() ? null : contexts().get(token);
        if (context == null) {
            throw new SecurityException("Unknown or expired session");
        }
        // The context's own expiry is checked besides the map TTL, because the in-memory map never
        // expires entries; removing it first makes later calls report an unknown session.
        if (context.isExpired()) {
            contexts().remove(token);
            throw new SecurityException("Session expired");
        }
        return context;
    }
}
