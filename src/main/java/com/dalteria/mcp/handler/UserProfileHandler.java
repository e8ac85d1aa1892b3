package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.analytics.userprofile.UserProfile;
import com.dalteria.analytics.userprofile.UserProfileService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MCP tool handler for querying user profiles.
 */
public class UserProfileHandler extends BaseToolHandler {

    public UserProfileHandler() {
        super(strings[82]);
        registerToolSchema();
    }

    private void registerToolSchema() {
        ObjectNode schema = McpTool.createSchema(new String[]{strings[41], strings[75]});

        McpTool.addStringProperty(schema, strings[10], strings[87]);
        McpTool.addStringProperty(schema, strings[75], strings[48]);
        McpTool.addStringProperty(schema, strings[76], strings[55]);
        McpTool.addStringProperty(schema, strings[9], strings[22]);
        McpTool.addStringProperty(schema, strings[1], strings[78]);
        McpTool.addIntegerProperty(schema, strings[67], strings[58]);

        registerTool(strings[72], strings[25], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws McpToolRegistry.McpException {
        if (!toolName.equals(strings[18])) {
            throw new McpToolRegistry.McpException(-32601, strings[23] + toolName);
        }
        try {
            return dispatchAction(arguments);
        } catch (McpToolRegistry.McpException e) {
            throw e;
        }
    }

    private JsonNode dispatchAction(JsonNode arguments) throws McpToolRegistry.McpException {
        String action = getRequiredString(arguments, strings[10]);

        if (action.equals(strings[28])) {
            return lookupByEmail(arguments);
        } else if (action.equals(strings[59])) {
            return listBySegment(arguments);
        } else if (action.equals(strings[32])) {
            return listByTopic(arguments);
        } else if (action.equals(strings[86])) {
            return getProfileDetails(arguments);
        }
        return errorResult(strings[53] + action);
    }

    private JsonNode lookupByEmail(JsonNode arguments) throws McpToolRegistry.McpException {
        String email = getRequiredString(arguments, strings[76]);
        String collectionInput = getRequiredString(arguments, strings[75]);

        int collectionId = resolveCollectionId(collectionInput);
        checkCollectionAccess(collectionId, collectionInput);

        UserProfileService service = UserProfileService.getInstance();
        UserProfile profile = service.getByEmail(email, collectionId);

        ObjectNode result;
        if (profile == null) {
            result = createResult();
            result.put(strings[8], false);
            result.put(strings[20], strings[50] + email);
            return result;
        }

        return profileToJson(profile);
    }

    private JsonNode listBySegment(JsonNode arguments) throws McpToolRegistry.McpException {
        String segment = getRequiredString(arguments, strings[9]);
        String collectionInput = getRequiredString(arguments, strings[75]);
        int limit = getInt(arguments, strings[34], 50);

        int collectionId = resolveCollectionId(collectionInput);
        checkCollectionAccess(collectionId, collectionInput);

        UserProfileService service = UserProfileService.getInstance();
        List<UserProfile> profiles = service.getBySegment(segment, collectionId, limit);

        ObjectNode result = createResult();
        result.put(strings[9], segment);
        result.put(strings[37], profiles.size());

        ArrayNode profilesArray = result.putArray(strings[69]);
        for (UserProfile profile : profiles) {
            profilesArray.add(summarizeProfile(profile));
        }

        return result;
    }

    private JsonNode listByTopic(JsonNode arguments) throws McpToolRegistry.McpException {
        String topic = getRequiredString(arguments, strings[54]);
        String collectionInput = getRequiredString(arguments, strings[75]);
        int limit = getInt(arguments, strings[34], 50);

        int collectionId = resolveCollectionId(collectionInput);
        checkCollectionAccess(collectionId, collectionInput);

        UserProfileService service = UserProfileService.getInstance();
        List<UserProfile> profiles = service.getByTopic(topic, collectionId, limit);

        ObjectNode result = createResult();
        result.put(strings[54], topic);
        result.put(strings[35], profiles.size());

        ArrayNode profilesArray = result.putArray(strings[13]);
        for (UserProfile profile : profiles) {
            profilesArray.add(summarizeProfile(profile));
        }

        return result;
    }

    private JsonNode getProfileDetails(JsonNode arguments) throws McpToolRegistry.McpException {
        String email = getRequiredString(arguments, strings[76]);
        String collectionInput = getRequiredString(arguments, strings[85]);

        int collectionId = resolveCollectionId(collectionInput);
        checkCollectionAccess(collectionId, collectionInput);

        UserProfileService service = UserProfileService.getInstance();
        UserProfile profile = service.getByEmail(email, collectionId);

        ObjectNode result;
        if (profile == null) {
            result = createResult();
            result.put(strings[15], false);
            result.put(strings[74], strings[14] + email);
            return result;
        }

        result = createResult();
        result.put(strings[8], true);
        result.put(strings[76], profile.getEmail());
        result.put(strings[60], profile.getDisplayNameOrEmail());

        // Profile stats
        ObjectNode statsNode = result.putObject(strings[65]);
        statsNode.put(strings[9], profile.getSegment());
        statsNode.put(strings[3], profile.isActive());
        statsNode.put(strings[29], profile.isPowerUser());
        statsNode.put(strings[51], profile.isInactive());
        statsNode.put(strings[66], profile.getEngagementScore());

        // Activity metrics
        ObjectNode activityNode = result.putObject(strings[36]);
        activityNode.put(strings[79], profile.getTotalSearches());
        activityNode.put(strings[12], profile.getTotalClicks());
        activityNode.put(strings[61], profile.getTotalDownloads());
        activityNode.put(strings[43], profile.getTotalPageViews());
        activityNode.put(strings[77], profile.getAverageSessionDurationMs());

        // Topics and interests
        if (!profile.getPreferredTopics().isEmpty()) {
            putStringSet(result, strings[47], profile.getPreferredTopics());
        }

        if (!profile.getTopicInterests().isEmpty()) {
            ObjectNode interestsNode = result.putObject(strings[62]);
            for (Map.Entry<String, Double> entry : profile.getTopicInterests().entrySet()) {
                interestsNode.put(entry.getKey(), entry.getValue());
            }
        }

        // Recent search queries (last 10)
        if (!profile.getSearchQueries().isEmpty()) {
            ArrayNode queriesArray = result.putArray(strings[80]);
            int start = Math.max(0, profile.getSearchQueries().size() - 10);
            for (int i = start; i < profile.getSearchQueries().size(); i++) {
                queriesArray.add(profile.getSearchQueries().get(i));
            }
        }

        // Tags
        putStringSet(result, strings[40], profile.getTags());

        // User insights
        ArrayNode insightsArray = result.putArray(strings[64]);
        if (profile.isPowerUser()) {
            insightsArray.add(strings[38]);
        }
        if (profile.isInactive()) {
            if (!profile.getPreferredTopics().isEmpty()) {
                String topTopics = String.join(strings[33], profile.getPreferredTopics());
                insightsArray.add(strings[44] + topTopics);
            } else {
                insightsArray.add(strings[52]);
            }
        }
        if (strings[45].equals(profile.getSegment())) {
            insightsArray.add(strings[16]);
        }
        if (!profile.getPreferredTopics().isEmpty()) {
            String recentTopicsStr = String.join(strings[46], profile.getPreferredTopics());
            insightsArray.add(strings[4] + recentTopicsStr);
        }

        // Recent queries
        if (!profile.getSearchQueries().isEmpty()) {
            int start = Math.min(5, profile.getSearchQueries().size());
            List<String> recentQueries = profile.getSearchQueries().subList(
                    profile.getSearchQueries().size() - start,
                    profile.getSearchQueries().size());
            String recentQueriesStr = String.join(strings[46], recentQueries);
            insightsArray.add(strings[68] + recentQueriesStr);
        }

        return result;
    }

    private int resolveCollectionId(String collection) throws McpToolRegistry.McpException {
        CollectionManager cm = CollectionManager.getInstance();
        try {
			int id = Integer.parseInt(collection);
			if (cm.isCollectionExist(id)) {
				Collection collec = cm.getCollection(id);
				int collectionType = collec.getCollectionType();
				// Collections of type 226 are rejected
				if (collectionType == 226) {
					throw new McpToolRegistry.McpException(-32602,
                                strings[26] + collection + strings[56]);
				}
				return id;
			}
		} catch (NumberFormatException nfe) {
			logger.warn(strings[0] + collection + strings[83] + nfe.getMessage());
		}

        List<Collection> collectionList = cm.getCollectionListOnly();
        for (Collection col : collectionList) {
            if (col.getName().equalsIgnoreCase(collection)) {
                // Collections of type 226 are rejected
                int type = col.getCollectionType();
                if (type == 226) {
                    throw new McpToolRegistry.McpException(-32602,
                            strings[2] + collection + strings[73]);
                }
                return col.getCollectionID();
            }
        }
        throw new McpToolRegistry.McpException(-32602,
                strings[30] + collection);
    }

    private ObjectNode profileToJson(UserProfile profile) {
        ObjectNode result = createResult();
        result.put(strings[8], true);
        result.put(strings[27], profile.getProfileId());
        result.put(strings[76], profile.getEmail());
        result.put(strings[5], profile.getDisplayName());
        result.put(strings[6], profile.getCollectionId());
        result.put(strings[7], profile.getPlatform());
        result.put(strings[63], profile.getRole());
        result.put(strings[11], profile.getDepartment());
        result.put(strings[9], profile.getSegment());
        result.put(strings[66], profile.getEngagementScore());
        result.put(strings[79], profile.getTotalSearches());
        result.put(strings[31], profile.getTotalClicks());
        result.put(strings[17], profile.getTotalDownloads());
        result.put(strings[43], profile.getTotalPageViews());

        putStringSet(result, strings[70], profile.getTags());
        putStringSet(result, strings[84], profile.getPreferredTopics());

        if (!profile.getTopicInterests().isEmpty()) {
            ObjectNode interestsNode = result.putObject(strings[39]);
            for (Map.Entry<String, Double> entry : profile.getTopicInterests().entrySet()) {
                interestsNode.put(entry.getKey(), entry.getValue());
            }
        }

        if (profile.getLastActiveAt() != null) {
            result.put(strings[21], profile.getLastActiveAt().toString());
        }
        if (profile.getCreatedAt() != null) {
            result.put(strings[81], profile.getCreatedAt().toString());
        }

        return result;
    }

    private ObjectNode summarizeProfile(UserProfile profile) {
        ObjectNode node = createResult();
        node.put(strings[42], profile.getEmail());
        node.put(strings[57], profile.getDisplayNameOrEmail());
        node.put(strings[49], profile.getSegment());
        node.put(strings[24], profile.getEngagementScore());
        node.put(strings[71], profile.getTotalSearches());
        node.put(strings[19], profile.getTotalPageViews());
        return node;
    }

    private void putStringSet(ObjectNode node, String fieldName, Set<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        ArrayNode array = node.putArray(fieldName);
        for (String val : values) {
            array.add(val);
        }
    }
    private static final String[] strings;
    // Decodes the string table used by this handler
    static {
        String[] decoded = new String[88];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001f';
        int pos = -1;
        outer:
        while (true) {
            int seed = 81;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0007';
                                pos = -1;
                                break;
                        }
                        seed = 56;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 126;
                            break;
                        case 1:
                            key = 62;
                            break;
                        case 2:
                            key = 55;
                            break;
                        case 3:
                            key = 68;
                            break;
                        case 4:
                            key = 25;
                            break;
                        case 5:
                            key = 4;
                            break;
                        default:
                            key = 88;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }


}
