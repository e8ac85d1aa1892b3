/*
 * Keeps the external MCP servers in memory, saves each added, changed or removed configuration
 * through the config manager when one is set, and holds one live client per connected server.
 * Connecting a server initializes a client, discovers its tools and records which server owns each
 * tool name. Tool calls then go from that owner map to the matching client. All callers share the
 * three maps of the single instance; only setConfigManager is synchronized, and the other methods
 * rely on the concurrent maps alone.
 */
package com.dalteria.mcp.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the external MCP servers: keeps their configurations (persisted through the
 * {@link ExternalMcpConfigManager}), one {@link ExternalMcpClient} per connected server and the tools they expose.
 */
public class ExternalMcpRegistry {

    private static final SBLogger logger = LogManager.getLogger(ExternalMcpRegistry.class.getName());
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final ExternalMcpRegistry instance = new ExternalMcpRegistry();

    /**
     * Holds every known server by id, connected or not, while clients holds only those whose
     * connection succeeded.
     */
    private final Map<String, ExternalMcpServer> servers = new ConcurrentHashMap<>();
    private final Map<String, ExternalMcpClient> clients = new ConcurrentHashMap<>();
    /** Prefixed tool name to the id of the server that exposes it. */
    private final Map<String, String> toolOwners = new ConcurrentHashMap<>();
    /**
     * Null until setConfigManager runs; while it is null, changes stay in memory and nothing is
     * saved or deleted.
     */
    private volatile ExternalMcpConfigManager configManager;

    private ExternalMcpRegistry() {
    }

    public static ExternalMcpRegistry getInstance() {
        return instance;
    }

    /** Sets the store of server configurations and loads the servers it holds. */
    public synchronized void setConfigManager(ExternalMcpConfigManager configManager) {
        this.configManager = configManager;
        if (configManager != null) {
            for (ExternalMcpServer server : configManager.loadServers()) {
                // putIfAbsent keeps a server already registered in memory, so a reload never
                // overwrites one added or changed earlier with its stored copy.
                servers.putIfAbsent(server.getId(), server);
            }
        }
    }

    public List<ExternalMcpServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    public ExternalMcpServer getServer(String serverId) {
        return serverId == null ? null : servers.get(serverId);
    }

    /** Adds (and persists) a server; returns its id. Enabled servers are connected at once. */
    public String addServer(ExternalMcpServer server) {
        // The server is stored and saved before connecting, so a server whose connection fails
        // stays registered with status FAILED.
        servers.put(server.getId(), server);
        persist(server);
        if (server.isEnabled()) {
            connectServer(server.getId());
        }
        return server.getId();
    }

    /** Replaces a server's configuration; a connected server is reconnected with it. */
    public void updateServer(ExternalMcpServer server) {
        server.setUpdatedAt(System.currentTimeMillis());
        // Read before the disconnect below, which removes the client; read afterwards it would
        // always be false.
        boolean wasConnected = clients.containsKey(server.getId());
        disconnectServer(server.getId());
        servers.put(server.getId(), server);
        persist(server);
        // Only a server that was connected is reconnected; an enabled server that was idle stays
        // idle until connectServer is called.
        if (wasConnected && server.isEnabled()) {
            connectServer(server.getId());
        }
    }

    public void removeServer(String serverId) {
        disconnectServer(serverId);
        servers.remove(serverId);
        if (configManager != null) {
            configManager.deleteServer(serverId);
        }
    }

    /** Connects to a server and discovers its tools; false when the server is unknown, disabled or unreachable. */
    public boolean connectServer(String serverId) {
        ExternalMcpServer server = getServer(serverId);
        if (server == null || !server.isEnabled()) {
            return false;
        }
        // Drops any previous client and its tool owners first, so a reconnect never leaves stale
        // tool entries behind.
        disconnectServer(serverId);
        server.setStatus(ExternalMcpServer.ConnectionStatus.CONNECTING);
        ExternalMcpClient client = new ExternalMcpClient(server);
        try {
            client.initialize();
            List<McpTool> tools = client.discoverTools(true);
            // The client is registered only after initialize and discovery both succeed; on
            // failure nothing is added and the catch marks the server FAILED with the exception
            // message.
            clients.put(serverId, client);
            // Keys are tool names, so when two servers expose the same name, the one connected
            // last owns it.
            tools.forEach(tool -> toolOwners.put(tool.getName(), serverId));
            server.setStatus(ExternalMcpServer.ConnectionStatus.CONNECTED);
            server.setLastConnectedAt(System.currentTimeMillis());
            server.setLastError(null);
            return true;
        } catch (Exception e) {
            server.setStatus(ExternalMcpServer.ConnectionStatus.FAILED);
            server.setLastError(e.getMessage());
            logger.error("Cannot connect to external MCP server " + server.getName() + ": " + e.getMessage());
            return false;
        }
    }

    public void disconnectServer(String serverId) {
        if (serverId == null) {
            return;
        }
        ExternalMcpClient client = clients.remove(serverId);
        // Runs whether or not a client existed; for a server that never connected there is simply
        // nothing to remove.
        toolOwners.values().removeIf(serverId::equals);
        ExternalMcpServer server = servers.get(serverId);
        // Status becomes DISCONNECTED only when a client was removed, so a FAILED or
        // never-connected server keeps its status.
        if (client != null && server != null) {
            server.setStatus(ExternalMcpServer.ConnectionStatus.DISCONNECTED);
        }
    }

    /** Tests a server (known or not) without registering it. */
    public boolean testServerConnection(ExternalMcpServer server) {
        // Uses a separate client that is never registered, so no map or status changes; a null
        // server gives false.
        return server != null && new ExternalMcpClient(server).testConnection();
    }

    /** The tools of a connected server (empty when not connected). */
    public List<McpTool> getToolsFromServer(String serverId) {
        ExternalMcpClient client = serverId == null ? null : clients.get(serverId);
        // Returns a copy, so callers can change the list without touching the client's cache.
        return client == null ? new ArrayList<>() : new ArrayList<>(client.getCachedTools());
    }

    public List<McpTool> getAllExternalTools() {
        List<McpTool> tools = new ArrayList<>();
        for (ExternalMcpClient client : clients.values()) {
            tools.addAll(client.getCachedTools());
        }
        return tools;
    }

    public boolean isExternalTool(String toolName) {
        return toolName != null && toolOwners.containsKey(toolName);
    }

    /** Calls a tool on the server that exposes it. */
    public JsonNode executeExternalTool(String toolName, JsonNode arguments) throws Exception {
        // Resolution goes from tool name to owner id to client; a name with no owner, or whose
        // owner has no client, fails with IllegalArgumentException.
        String serverId = toolName == null ? null : toolOwners.get(toolName);
        ExternalMcpClient client = serverId == null ? null : clients.get(serverId);
        if (client == null) {
            throw new IllegalArgumentException("Unknown external tool: " + toolName);
        }
        return client.executeTool(toolName, arguments);
    }

    /** Rediscovers the tools of every connected server. */
    public void refreshAllTools() {
        // Iterates over a snapshot, so connects and disconnects during the loop do not change what
        // it walks.
        Map<String, ExternalMcpClient> connected = new LinkedHashMap<>(clients);
        for (Map.Entry<String, ExternalMcpClient> entry : connected.entrySet()) {
            String serverId = entry.getKey();
            try {
                List<McpTool> tools = entry.getValue().discoverTools(true);
                // Owners are replaced only after discovery succeeded; when discovery throws, the
                // server keeps its previous tool entries and the loop moves on.
                toolOwners.values().removeIf(serverId::equals);
                tools.forEach(tool -> toolOwners.put(tool.getName(), serverId));
            } catch (Exception e) {
                logger.error("Cannot refresh the tools of external MCP server " + serverId + ": " + e.getMessage());
            }
        }
    }

    public int getConnectedServerCount() {
        return clients.size();
    }

    public int getExternalToolCount() {
        // Counts distinct tool names in the owner map, which is lower than
        // getAllExternalTools().size() when names repeat across servers.
        return toolOwners.size();
    }

    private void persist(ExternalMcpServer server) {
        if (configManager != null) {
            configManager.saveServer(server);
        }
    }
}
