package com.dalteria.security.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission adapter for Dropbox connector.
 */
public class DropboxPermissionAdapter implements PermissionAdapter {

	private static final Logger LOG;

	/**
	 * Logical source system identifier reported by this adapter.
	 */
	private static final String SOURCE_SYSTEM;

	/**
	 * Collection type handled by this adapter.
	 */
	public static final int DROPBOX_COLLECTION_TYPE = 229;

	/**
	 * Role granted when no source permission is available.
	 */
	private static final String DEFAULT_ROLE;

	private static final String RESERVED_VALUE;

	private static final String NORMALIZED_ROLE;

	private static final String RESERVED_TEXT;

	/**
	 * Decoded string table.
	 */
	private static final String[] STRINGS;

	static {
		String[] table = new String[57];
		int count = decodeBlock("", 12, 96, table, 0);
		decodeBlock("", 7, 103, table, count);
		STRINGS = table;
		DEFAULT_ROLE = STRINGS[22];
		SOURCE_SYSTEM = STRINGS[43];
		RESERVED_TEXT = STRINGS[26];
		RESERVED_VALUE = STRINGS[49];
		NORMALIZED_ROLE = STRINGS[29];
		LOG = LoggerFactory.getLogger(DropboxPermissionAdapter.class);
	}

	/**
	 * Decodes one encoded block into the string table, starting at the given index.
	 * Each entry is preceded by its length (the first length is passed in) and
	 * XOR-masked with the block key combined with a rotating mask.
	 *
	 * @return the next free index in the table
	 */
	private static int decodeBlock(String block, int firstLength, int key, String[] target, int index) {
		int[] mask = {55, 71, 118, 62, 13, 11, 44};
		int length = block.length();
		int segmentLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			char[] chars = block.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
			}
			target[index++] = new String(chars).intern();
			position += segmentLength;
			if (position >= length) {
				return index;
			}
			segmentLength = block.charAt(position);
		}
	}

	@Override
	public String getSourceSystem() {
		return SOURCE_SYSTEM;
	}

	@Override
	public int getCollectionType() {
		return DROPBOX_COLLECTION_TYPE;
	}

	/**
	 * Map Dropbox sharing permissions to the generic
	 * {@link PermissionDocument} model.
	 *
	 * @param sourcePermission raw permission object (JsonNode, List or Map)
	 * @param documentId unique identifier for the document
	 * @param collectionId DalteRia collection ID
	 * @return PermissionDocument or null if permission cannot be mapped
	 */
	@Override
	public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
		if (sourcePermission == null) {
			// No source permission returned - apply default role
			return PermissionDocument.builder()
					.spid(generateSpid(documentId, collectionId))
					.userAccess(List.of())
					.roleAccess(List.of(DEFAULT_ROLE))
					.groupAccess(List.of())
					.collectionId(collectionId)
					.collectionType(DROPBOX_COLLECTION_TYPE)
					.sourceSystem(SOURCE_SYSTEM)
					.documentUid(documentId)
					.build();
		}

		// Handle different permission object types
		if (sourcePermission instanceof JsonNode) {
			return buildFromJsonNode((JsonNode) sourcePermission, documentId, collectionId);
		} else if (sourcePermission instanceof List) {
			return buildFromList((List<?>) sourcePermission, documentId, collectionId);
		} else if (sourcePermission instanceof Map) {
			return buildFromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
		}

		// Fallback for unexpected permission format
		LOG.warn(STRINGS[31], sourcePermission.getClass().getName());
		return null;
	}

	/**
	 * Build permission document from JsonNode.
	 */
	private PermissionDocument buildFromJsonNode(JsonNode permissionNode, String documentId, int collectionId) {
		Set<String> userAccessSet = new HashSet<>();
		Set<String> roleAccessSet = new HashSet<>();
		Set<String> groupAccessSet = new HashSet<>();

		// User entries: identifier into user access, access level into roles
		JsonNode usersNode = permissionNode.get(STRINGS[42]);
		if (usersNode != null && usersNode.isArray()) {
			for (JsonNode userNode : usersNode) {
				JsonNode userInfo = userNode.get(STRINGS[35]);
				if (userInfo != null) {
					String userIdentifier = userInfo.has(STRINGS[54]) ? userInfo.get(STRINGS[11]).asText() : null;
					if (userIdentifier != null && !userIdentifier.isEmpty()) {
						userAccessSet.add(userIdentifier.toLowerCase());
					}
				}
				String accessLevelStr = getAccessLevelString(userNode.get(STRINGS[56]));
				String normalizedRole = normalizeRole(accessLevelStr);
				roleAccessSet.add(normalizedRole);
			}
		}

		// Group entries: label and prefixed secondary id both go into group access
		JsonNode groupsNode = permissionNode.get(STRINGS[32]);
		if (groupsNode != null && groupsNode.isArray()) {
			for (JsonNode groupNode : groupsNode) {
				JsonNode groupInfo = groupNode.get(STRINGS[2]);
				if (groupInfo != null) {
					String groupLabel = groupInfo.has(STRINGS[16]) ? groupInfo.get(STRINGS[46]).asText() : null;
					String secondaryId = groupInfo.has(STRINGS[47]) ? groupInfo.get(STRINGS[5]).asText() : null;
					if (groupLabel != null && !groupLabel.isEmpty()) {
						groupAccessSet.add(groupLabel);
					}
					if (secondaryId != null && !secondaryId.isEmpty()) {
						groupAccessSet.add(STRINGS[39] + secondaryId);
					}
				}
			}
		}

		// These entries are only reported, not mapped
		JsonNode countedNode = permissionNode.get(STRINGS[17]);
		if (countedNode != null && countedNode.isArray() && countedNode.size() > 0) {
			LOG.debug(STRINGS[28], documentId, countedNode.size());
		}

		if (userAccessSet.isEmpty()) {
			userAccessSet.add(STRINGS[3]);
		}
		if (roleAccessSet.isEmpty()) {
			roleAccessSet.add(STRINGS[23]);
		}
		if (groupAccessSet.isEmpty()) {
			groupAccessSet.add(STRINGS[23]);
		}

		return PermissionDocument.builder()
				.spid(generateSpid(documentId, collectionId))
				.userAccess(new ArrayList<>(userAccessSet))
				.roleAccess(new ArrayList<>(roleAccessSet))
				.groupAccess(new ArrayList<>(groupAccessSet))
				.collectionId(collectionId)
				.collectionType(DROPBOX_COLLECTION_TYPE)
				.sourceSystem(STRINGS[55])
				.documentUid(documentId)
				.build();
	}

	/**
	 * Extract access level string from an access node (structured object or plain text).
	 *
	 * @param accessNode the access JsonNode
	 * @return the access level string, or a default when none can be read
	 */
	private String getAccessLevelString(JsonNode accessNode) {
		if (accessNode == null) {
			return STRINGS[38];
		}

		if (accessNode.has(STRINGS[36])) {
			return accessNode.get(STRINGS[37]).asText();
		}

		if (accessNode.isTextual()) {
			return accessNode.asText();
		}

		return STRINGS[19];
	}

	/**
	 * Build permission document from List.
	 * Handles a list of JsonNode or Map permission entries.
	 */
	private PermissionDocument buildFromList(List<?> permissionList, String documentId, int collectionId) {
		Set<String> userAccessSet = new HashSet<>();
		Set<String> roleAccessSet = new HashSet<>();
		Set<String> groupAccessSet = new HashSet<>();

		for (Object item : permissionList) {
			if (item instanceof JsonNode) {
				JsonNode node = (JsonNode) item;

				// User entry
				if (node.has(STRINGS[13])) {
					JsonNode userNode = node.get(STRINGS[13]);
					String userIdentifier = userNode.has(STRINGS[11]) ? userNode.get(STRINGS[11]).asText() : null;
					if (userIdentifier != null) {
						userAccessSet.add(userIdentifier.toLowerCase());
					}
					JsonNode accessNode = node.get(STRINGS[9]);
					String accessLevel = getAccessLevelString(accessNode);
					roleAccessSet.add(normalizeRole(accessLevel));
				}
				// Group entry
				else if (node.has(STRINGS[48])) {
					JsonNode groupNode = node.get(STRINGS[48]);
					String groupLabel = groupNode.has(STRINGS[46]) ? groupNode.get(STRINGS[46]).asText() : null;
					if (groupLabel != null) {
						groupAccessSet.add(groupLabel);
					}
				}
			} else if (item instanceof Map) {
				Map<?, ?> permMap = (Map<?, ?>) item;

				if (permMap.containsKey(STRINGS[11])) {
					String userIdentifier = (String) permMap.get(STRINGS[11]);
					if (userIdentifier != null) {
						userAccessSet.add(userIdentifier.toLowerCase());
					}
				}

				if (permMap.containsKey(STRINGS[0])) {
					String accessLevel = (String) permMap.get(STRINGS[45]);
					roleAccessSet.add(normalizeRole(accessLevel));
				}

				if (permMap.containsKey(STRINGS[46])) {
					String groupLabel = (String) permMap.get(STRINGS[46]);
					if (groupLabel != null) {
						groupAccessSet.add(groupLabel);
					}
				}
			}
		}

		if (userAccessSet.isEmpty()) {
			userAccessSet.add(STRINGS[23]);
		}
		if (roleAccessSet.isEmpty()) {
			roleAccessSet.add(STRINGS[23]);
		}
		if (groupAccessSet.isEmpty()) {
			groupAccessSet.add(STRINGS[23]);
		}

		return PermissionDocument.builder()
				.spid(generateSpid(documentId, collectionId))
				.userAccess(new ArrayList<>(userAccessSet))
				.roleAccess(new ArrayList<>(roleAccessSet))
				.groupAccess(new ArrayList<>(groupAccessSet))
				.collectionId(collectionId)
				.collectionType(DROPBOX_COLLECTION_TYPE)
				.sourceSystem(SOURCE_SYSTEM)
				.documentUid(documentId)
				.build();
	}

	/**
	 * Build permission document from Map.
	 */
	private PermissionDocument buildFromMap(Map<String, Object> permissionMap, String documentId, int collectionId) {
		Set<String> userAccessSet = new HashSet<>();
		Set<String> roleAccessSet = new HashSet<>();
		Set<String> groupAccessSet = new HashSet<>();

		// User entries: plain strings or nested objects
		if (permissionMap.containsKey(STRINGS[15])) {
			Object usersObj = permissionMap.get(STRINGS[15]);
			if (usersObj instanceof List) {
				for (Object userItem : (List<?>) usersObj) {
					if (userItem instanceof String) {
						userAccessSet.add(((String) userItem).toLowerCase());
					} else if (userItem instanceof Map) {
						Map<?, ?> userMap = (Map<?, ?>) userItem;
						Object user = userMap.get(STRINGS[13]);
						if (user instanceof Map) {
							Object userIdentifier = ((Map<?, ?>) user).get(STRINGS[11]);
							if (userIdentifier != null) {
								userAccessSet.add(userIdentifier.toString().toLowerCase());
							}
						}
						Object access = userMap.get(STRINGS[9]);
						if (access instanceof Map) {
							Object accessLevel = ((Map<?, ?>) access).get(STRINGS[37]);
							if (accessLevel != null) {
								roleAccessSet.add(normalizeRole(accessLevel.toString()));
							}
						}
					}
				}
			}
		}

		if (permissionMap.containsKey(STRINGS[53])) {
			Object rolesObj = permissionMap.get(STRINGS[25]);
			if (rolesObj instanceof List) {
				for (Object role : (List<?>) rolesObj) {
					if (role instanceof String) {
						roleAccessSet.add((String) role);
					}
				}
			}
		}

		// Group entries: plain strings or nested objects
		if (permissionMap.containsKey(STRINGS[52])) {
			Object groupsObj = permissionMap.get(STRINGS[52]);
			if (groupsObj instanceof List) {
				for (Object groupItem : (List<?>) groupsObj) {
					if (groupItem instanceof String) {
						groupAccessSet.add((String) groupItem);
					} else if (groupItem instanceof Map) {
						Map<?, ?> groupMap = (Map<?, ?>) groupItem;
						Object group = groupMap.get(STRINGS[48]);
						if (group instanceof Map) {
							Object groupLabel = ((Map<?, ?>) group).get(STRINGS[46]);
							if (groupLabel != null) {
								groupAccessSet.add(groupLabel.toString());
							}
						}
					}
				}
			}
		}

		if (userAccessSet.isEmpty()) {
			userAccessSet.add(STRINGS[23]);
		}
		if (roleAccessSet.isEmpty()) {
			roleAccessSet.add(STRINGS[23]);
		}
		if (groupAccessSet.isEmpty()) {
			groupAccessSet.add(STRINGS[23]);
		}

		return PermissionDocument.builder()
				.spid(generateSpid(documentId, collectionId))
				.userAccess(new ArrayList<>(userAccessSet))
				.roleAccess(new ArrayList<>(roleAccessSet))
				.groupAccess(new ArrayList<>(groupAccessSet))
				.collectionId(collectionId)
				.collectionType(DROPBOX_COLLECTION_TYPE)
				.sourceSystem(SOURCE_SYSTEM)
				.documentUid(documentId)
				.build();
	}

	/**
	 * Normalize role names to be consistent.
	 * Known access levels map to fixed role names; anything else is upper-cased
	 * with spaces removed.
	 */
	private String normalizeRole(String role) {
		if (role == null) {
			return STRINGS[51];
		}
		String normalized = role.toLowerCase();

		if (normalized.equals(STRINGS[20])) {
			return STRINGS[40];
		} else if (normalized.equals(STRINGS[12])) {
			return STRINGS[14];
		} else if (normalized.equals(STRINGS[19])) {
			return STRINGS[29];
		} else if (normalized.equals(STRINGS[27])) {
			return STRINGS[41];
		}
		return role.toUpperCase().replace(" ", "");
	}

	@Override
	public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId,
	                                                     Object credentials) {
		if (credentials == null) {
			LOG.warn(STRINGS[1]);
			return Optional.empty();
		}

		// Extract access token from credentials
		String accessToken = extractIdValue(credentials);
		if (accessToken == null || accessToken.isEmpty()) {
			LOG.warn(STRINGS[18]);
			return Optional.empty();
		}

		try {
			Map<String, Object> permissionData = queryPermissionData(accessToken, documentId);

			if (permissionData != null && !permissionData.isEmpty()) {
				return Optional.ofNullable(mapPermission(permissionData, documentId, collectionId));
			}
		} catch (Exception e) {
			LOG.error(STRINGS[44], documentId, e.getMessage());
		}

		return Optional.empty();
	}

	@Override
	public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId,
	                                                       Object credentials) {
		if (credentials == null || documentIds == null || documentIds.isEmpty()) {
			return Collections.emptyList();
		}

		String accessToken = extractIdValue(credentials);
		if (accessToken == null || accessToken.isEmpty()) {
			return Collections.emptyList();
		}

		List<PermissionDocument> permissions = new ArrayList<>();

		// For each document, fetch permissions
		for (String documentId : documentIds) {
			try {
				fetchPermission(documentId, collectionId, credentials)
						.ifPresent(permissions::add);
			} catch (Exception e) {
				LOG.debug(STRINGS[8], documentId, e.getMessage());
			}
		}

		return permissions;
	}

	/**
	 * Extract the access token from credentials, either a plain string or a map.
	 */
	private String extractIdValue(Object idObject) {
		if (idObject instanceof String) {
			return (String) idObject;
		}

		if (idObject instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) idObject;
			Object value = map.get(STRINGS[4]);
			if (value == null) {
				value = map.get(STRINGS[34]);
			}
			if (value == null) {
				value = map.get(STRINGS[24]);
			}
			if (value != null) {
				return value.toString();
			}
		}

		return null;
	}

	/**
	 * Query the Dropbox API for permission data of a document.
	 *
	 * @param accessToken the OAuth access token
	 * @param documentPath the document identifier sent in the request body
	 * @return map containing permission information, or null on failure or non-200 status
	 */
	private Map<String, Object> queryPermissionData(String accessToken, String documentPath) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(STRINGS[50]);

			// Set authorization header
			httpPost.setHeader(STRINGS[7], STRINGS[30] + accessToken);
			httpPost.setHeader(STRINGS[10], STRINGS[6]);

			// Build request body
			JSONObject requestBody = new JSONObject();
			requestBody.put(STRINGS[21], documentPath);
			httpPost.setEntity(new StringEntity(requestBody.toString()));

			// Execute request
			CloseableHttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String responseBody = EntityUtils.toString(response.getEntity());
				JSONObject jsonResponse = new JSONObject(responseBody);

				Map<String, Object> result = new HashMap<>();

				if (jsonResponse.has(STRINGS[15])) {
					result.put(STRINGS[15], convertToMapList(jsonResponse.getJSONArray(STRINGS[15])));
				}

				if (jsonResponse.has(STRINGS[52])) {
					result.put(STRINGS[52], convertToMapList(jsonResponse.getJSONArray(STRINGS[52])));
				}

				return result;
			}
			response.close();
		} catch (Exception e) {
			LOG.debug(STRINGS[33], e.getMessage());
		}

		return null;
	}

	/**
	 * Helper method to convert JSONArray to List of Maps.
	 */
	private List<Map<String, Object>> convertToMapList(JSONArray jsonArray) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<>();

			for (String key : obj.keySet()) {
				map.put(key, obj.get(key));
			}

			result.add(map);
		}
		return result;
	}

	@Override
	public boolean supportsWebhooks() {
		return true;
	}

	@Override
	public boolean supportsDeltaSync() {
		return true;
	}

	@Override
	public SyncStrategy getRecommendedSyncStrategy() {
		// Both webhooks and delta sync are supported, so hybrid is used
		return SyncStrategy.HYBRID;
	}

	@Override
	public String extractSourcePermissionId(Object permission) {
		return null;
	}
}
