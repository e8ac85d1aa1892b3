package com.dalteria.mcp.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the JSON configuration file for external MCP servers.
 */
public class ExternalMcpConfigManager {

    private static final SBLogger logger;
    
    private static final ObjectMapper mapper;
    
    private static final String CONFIG_FILENAME;
    
    private final Path configPath;
    private final ConcurrentHashMap<String, ExternalMcpServer> servers = new ConcurrentHashMap<>();

    private static final String[] STRINGS;

    static {
        // The string table is packed into two sources of length-prefixed, XOR-masked chunks
        String[] decoded = new String[28];
        int count = 0;
        count = decodeChunks("", '\u0002', 77, decoded, count);
        decodeChunks("", '\u0006', 109, decoded, count);
        STRINGS = decoded;
        CONFIG_FILENAME = STRINGS[19];
        logger = LogManager.getLogger(STRINGS[6]);
        mapper = new ObjectMapper()
                .enable(SerializationFeature.INDENT_OUTPUT);
    }

    private static int decodeChunks(String packed, int firstLength, int key, String[] out, int count) {
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length()) {
                return count;
            }
            // Each following chunk is preceded by its length
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 115;
            case 1:
                return 18;
            case 2:
                return 106;
            case 3:
                return 90;
            case 4:
                return 90;
            case 5:
                return 42;
            default:
                return 27;
        }
    }

    public ExternalMcpConfigManager() {
        this.configPath = resolveConfigPath();
        ensureParentDirectory();
        loadFromFile();
    }
    
    /**
     * Resolves the config file path from system properties, in order:
     * an explicit config directory, then an existing data directory under a base
     * directory, then a default location under a fallback directory.
     */
    private Path resolveConfigPath() {
        String configPathProp = System.getProperty(STRINGS[11]);
        if (configPathProp != null && !configPathProp.isEmpty()) {
            return Paths.get(configPathProp, STRINGS[7], STRINGS[14]);
        }
        
        String homeDir = System.getProperty(STRINGS[25]);
        if (homeDir != null && !homeDir.isEmpty()) {
            Path serverDataPath = Paths.get(homeDir, STRINGS[18]);
            if (Files.exists(serverDataPath)) {
                return serverDataPath.resolve(STRINGS[19]);
            }
        }
        
        String fallbackDir = System.getProperty(STRINGS[17]);
        return Paths.get(fallbackDir, STRINGS[27], STRINGS[9], STRINGS[19]);
    }
    
    /**
     * Creates a config manager with a custom path.
     * 
     * @param customPath Custom path for the config file
     */
    public ExternalMcpConfigManager(Path customPath) {
        this.configPath = customPath;
        ensureParentDirectory();
        loadFromFile();
    }
    
    /**
     * Ensures the parent directory of the config file exists.
     */
    private void ensureParentDirectory() {
        try {
            Path parentDir = configPath.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
        } catch (IOException e) {
            logger.error(STRINGS[15] + configPath.getParent() + STRINGS[10] + e.getMessage());
        }
    }
    
    /**
     * Loads servers from the config file.
     */
    private void loadFromFile() {
        try {
            if (!Files.exists(configPath)) {
                logger.info(STRINGS[13] + configPath + STRINGS[22]);
                return;
            }
            
            String content = Files.readString(configPath);
            if (content == null || content.isBlank()) {
                return;
            }
            
            List<ExternalMcpServer> loadedServers = mapper.readValue(content, 
                    new com.fasterxml.jackson.core.type.TypeReference<List<ExternalMcpServer>>() {});
            
            servers.clear();
            for (ExternalMcpServer server : loadedServers) {
                // Reset runtime state
                server.setStatus(ExternalMcpServer.ConnectionStatus.UNKNOWN);
                server.setToolCount(0);
                servers.put(server.getId(), server);
            }
            
            logger.info(STRINGS[5] + loadedServers.size() + 
                       STRINGS[26] + configPath);
            
        } catch (Exception e) {
            logger.error(STRINGS[4] + configPath + STRINGS[3] + e.getMessage(), e);
        }
    }
    
    /**
     * Saves all servers to the config file.
     */
    private synchronized void saveToFile() {
        try {
            List<ExternalMcpServer> serverList = new ArrayList<>();
            for (ExternalMcpServer server : servers.values()) {
                // Create a copy without runtime state
                ExternalMcpServer copy = copyServer(server);
                serverList.add(copy);
            }
            
            String json = mapper.writeValueAsString(serverList);
            Files.writeString(configPath, json);
            
            logger.debug(STRINGS[20] + serverList.size() + STRINGS[26] + configPath);
            
        } catch (Exception e) {
            logger.error(STRINGS[8] + configPath + STRINGS[3] + e.getMessage(), e);
        }
    }
    
    private ExternalMcpServer copyServer(ExternalMcpServer server) {
        ExternalMcpServer copy = new ExternalMcpServer();
        copy.setId(server.getId());
        copy.setName(server.getName());
        copy.setDescription(server.getDescription());
        copy.setType(server.getType());
        copy.setUrl(server.getUrl());
        copy.setHeaders(new HashMap<>(server.getHeaders()));
        copy.setEnabled(server.isEnabled());
        copy.setConnectTimeoutMs(server.getConnectTimeoutMs());
        copy.setRequestTimeoutMs(server.getRequestTimeoutMs());
        copy.setAllowedTools(new ArrayList<>(server.getAllowedTools()));
        copy.setBlockedTools(new ArrayList<>(server.getBlockedTools()));
        copy.setToolPrefix(server.getToolPrefix());
        copy.setTags(new ArrayList<>(server.getTags()));
        copy.setCreatedAt(server.getCreatedAt());
        copy.setUpdatedAt(server.getUpdatedAt());
        return copy;
    }
    
    /**
     * Returns all configured MCP servers.
     * 
     * @return List of servers
     */
    public List<ExternalMcpServer> loadServers() {
        return new ArrayList<>(servers.values());
    }
    
    /**
     * Saves a server configuration.
     * 
     * @param server Server to save
     */
    public void saveServer(ExternalMcpServer server) {
        servers.put(server.getId(), server);
        saveToFile();
        logger.info(STRINGS[1] + server.getId() + STRINGS[12] + server.getName());
    }
    
    /**
     * Deletes a server by ID.
     * 
     * @param serverId Server ID to delete
     */
    public void deleteServer(String serverId) {
        servers.remove(serverId);
        saveToFile();
        logger.info(STRINGS[21] + serverId);
    }
    
    /**
     * Gets a server by ID.
     * 
     * @param serverId Server ID
     * @return Server or null if not found
     */
    public ExternalMcpServer getServer(String serverId) {
        return servers.get(serverId);
    }
    
    /**
     * Checks if a server exists.
     * 
     * @param serverId Server ID
     * @return true if server exists
     */
    public boolean serverExists(String serverId) {
        return servers.containsKey(serverId);
    }
    
    /**
     * Returns the number of configured servers.
     * 
     * @return Server count
     */
    public int getServerCount() {
        return servers.size();
    }
    
    /**
     * Gets the config file path.
     * 
     * @return Config file path
     */
    public Path getConfigPath() {
        return configPath;
    }
    
    /**
     * Reloads servers from the config file.
     */
    public void reload() {
        loadFromFile();
    }
    
    /**
     * Exports servers to a file, masking header values.
     * 
     * @param exportPath Path to export to
     * @throws IOException If write fails
     */
    public void exportTo(Path exportPath) throws IOException {
        List<ExternalMcpServer> serverList = new ArrayList<>();
        for (ExternalMcpServer server : servers.values()) {
            ExternalMcpServer copy = copyServer(server);
            // Mask sensitive headers in export
            Map<String, String> maskedHeaders = new HashMap<>();
            for (var entry : copy.getHeaders().entrySet()) {
                String value = entry.getValue();
                if (value != null && value.contains(STRINGS[0])) {
                    maskedHeaders.put(entry.getKey(), entry.getValue()); // Keep placeholders as-is
                } else {
                    maskedHeaders.put(entry.getKey(), STRINGS[24]); // Mask actual values
                }
            }
            copy.setHeaders(maskedHeaders);
            serverList.add(copy);
        }
        
        String json = mapper.writeValueAsString(serverList);
        Files.writeString(exportPath, json);
        
        logger.info(STRINGS[23] + serverList.size() + STRINGS[26] + exportPath);
    }
    
    /**
     * Imports servers from a file.
     * 
     * @param importPath Path to import from
     * @param overwriteExisting Whether to overwrite existing servers
     * @return Number of servers imported
     * @throws IOException If read fails
     */
    public int importFrom(Path importPath, boolean overwriteExisting) throws IOException {
        String content = Files.readString(importPath);
        List<ExternalMcpServer> importedServers = mapper.readValue(content,
                new com.fasterxml.jackson.core.type.TypeReference<List<ExternalMcpServer>>() {});
        
        int imported = 0;
        for (ExternalMcpServer server : importedServers) {
            if (!overwriteExisting) {
                // Skip servers whose ID is already configured
                if (servers.containsKey(server.getId())) {
                    continue;
                }
                // Check if server with same name exists
                boolean exists = servers.values().stream()
                        .anyMatch(s -> s.getName().equals(server.getName()));
                if (exists) {
                    // Generate new ID to avoid conflict
                    server.setId(UUID.randomUUID().toString());
                }
            }
            
            // Reset runtime state
            server.setStatus(ExternalMcpServer.ConnectionStatus.UNKNOWN);
            server.setToolCount(0);
            servers.put(server.getId(), server);
            imported++;
        }
        
        if (imported > 0) {
            saveToFile();
        }
        
        logger.info(STRINGS[2] + imported + STRINGS[16] + importPath);
        return imported;
    }
}
