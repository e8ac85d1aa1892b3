package com.dalteria.security.providers.entra;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphClient for Microsoft Graph API
 */
public class EntraAuthentication$EntraGraphClient {
    
    private static final Logger logger;
    private final EntraConfig config;

    // Encoded string table, decoded once at class initialization
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[4];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '-';
        int position = -1;
        outer: while (true) {
            int key = 122;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= index) {
                        String text = new String(buffer).intern();
                        int lengthCopy = charCount;
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = text;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                logger = LoggerFactory.getLogger(EntraAuthentication$EntraGraphClient.class);
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = ""
                                        .length();
                                chunkLength = '*';
                                position = -1;
                                break;
                        }
                        key = 35;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char[] target = buffer;
                    int mixKey = currentKey;
                    int targetIndex = index;
                    char original = target[targetIndex];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 125;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 112;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 67;
                            break;
                        case 5:
                            mask = 94;
                            break;
                        default:
                            mask = 44;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (mixKey ^ mask));
                    index++;
                }
            }
        }
    }
    
    public EntraAuthentication$EntraGraphClient(EntraConfig config) {
        this.config = config;
    }
    
    /**
     * Get all groups a user belongs to
     */
    public List<String> getUserGroups(String userId, String accessToken) {
        logger.info(STRINGS[2], userId);
        
        // Graph lookup is not implemented: log a warning and return an empty list
        logger.warn(STRINGS[1]);
        
        return Collections.emptyList();
    }
    
    /**
     * Get group display name by ID
     */
    public String getGroupName(String groupId, String accessToken) {
        logger.warn(STRINGS[3]);
        return groupId; // Return ID as fallback
    }
    
    /**
     * Test Graph API connectivity
     */
    public boolean testConnection() {
        logger.warn(STRINGS[0]);
        return true;
    }
}
