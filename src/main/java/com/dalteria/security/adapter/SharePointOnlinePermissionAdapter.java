package com.dalteria.security.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission adapter for SharePoint Online.
 * <p>
 * Permissions are resolved at the document level by normalizing:
 * <ul>
 * <li>Roles → roleAccess[]</li>
 * <li>Principals → userAccess[] and groupAccess[]</li>
 * </ul>
 */
public class SharePointOnlinePermissionAdapter implements PermissionAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SharePointOnlinePermissionAdapter.class);
    private static final String[] strings;

    // Decodes the two encoded string tables used by this class
    static {
        String[] decoded = new String[51];
        int count = decodeInto(decoded, 0, "", '\u000b', 76);
        decodeInto(decoded, count, "", '\t', 120);
        strings = decoded;
    }

    private static final String userAccessKey = strings[17];
    private static final String roleAccessKey = strings[23];
    private static final String groupAccessKey = strings[41];
    private static final String sourceSystem = strings[44];
    private static final String documentIdKey = strings[16];
    private static final String typeKey = strings[7];
    private static final String emailKey = strings[8];
    private static final String loginNameKey = strings[34];

    @Override
    public String getSourceSystem() {
        return strings[44];
    }

    @Override
    public int getCollectionType() {
        return 221;
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        // If no source permission, assign public (no permission constraint)
        if (sourcePermission == null) {
            return PermissionDocument.builder()
                    .spid(generateSpid(documentId, collectionId))
                    .userAccess(List.of(strings[20]))
                    .roleAccess(List.of(strings[40]))
                    .groupAccess(List.of(strings[40]))
                    .collectionId(collectionId)
                    .collectionType(221)
                    .sourceSystem(strings[4])
                    .documentUid(documentId)
                    .inherited(true)
                    .build();
        }

        // Handle JsonNode
        if (sourcePermission instanceof JsonNode) {
            return buildFromNode((JsonNode) sourcePermission, documentId, collectionId);
        }

        // Handle List of JsonNodes and build grouped permission document
        if (sourcePermission instanceof List<?>) {
            List<?> rawList = (List<?>) sourcePermission;
            @SuppressWarnings("unchecked")
            List<JsonNode> nodes = (List<JsonNode>) rawList;
            return buildFromNodes(nodes, documentId, collectionId);
        }

        // Handle Map representation
        if (sourcePermission instanceof Map<?, ?>) {
            Map<?, ?> rawMap = (Map<?, ?>) sourcePermission;
            @SuppressWarnings("unchecked")
            Map<String, Object> perm = (Map<String, Object>) rawMap;
            return buildFromMap(perm, documentId, collectionId);
        }

        logger.warn(strings[3], sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument buildFromNode(JsonNode permNode, String documentId, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        String sourcePermissionId = permNode.has(strings[36]) ? permNode.get(strings[36]).asText() : null;
        JsonNode roleNamesNode = permNode.get(strings[24]);

        if (roleNamesNode != null && roleNamesNode.isArray()) {
            for (JsonNode roleName : roleNamesNode) {
                roleAccess.add(normalizeAccessName(roleName.asText()));
            }
        }

        // Extract principal information
        JsonNode grantNode = permNode.get(strings[9]);
        if (grantNode != null) {
            JsonNode user = grantNode.get(strings[13]);
            if (user != null) {
                String userName = user.has(strings[12]) ? user.get(strings[18]).asText() : null;
                if (userName != null) {
                    userAccess.add(userName.toLowerCase());
                }
            }

            JsonNode identityNode = grantNode.get(strings[50]);
            if (identityNode != null) {
                String identityName = identityNode.has(strings[5]) ? identityNode.get(strings[0]).asText() : null;
                String identityId = identityNode.has(strings[36]) ? identityNode.get(strings[36]).asText() : null;
                if (identityName != null) {
                    groupAccess.add(identityName);
                }
                if (identityId != null) {
                    groupAccess.add(strings[35] + identityId);
                }
            }

            JsonNode memberNode = grantNode.get(strings[30]);
            if (memberNode != null) {
                String memberName = memberNode.has(strings[47]) ? memberNode.get(strings[32]).asText() : null;
                if (memberName != null) {
                    userAccess.add(memberName.toLowerCase());
                }
            }

            JsonNode otherPrincipalNode = grantNode.get(strings[43]);
            if (otherPrincipalNode != null) {
                String otherPrincipalName = otherPrincipalNode.has(strings[0]) ? otherPrincipalNode.get(strings[0]).asText() : null;
                if (otherPrincipalName != null) {
                    groupAccess.add(otherPrincipalName);
                }
            }
        }

        // Second principal container, only user entries are read
        JsonNode altGrantNode = permNode.get(strings[49]);
        if (altGrantNode != null) {
            JsonNode altUser = altGrantNode.get(strings[10]);
            if (altUser != null) {
                String userName = altUser.has(strings[18]) ? altUser.get(strings[18]).asText() : null;
                if (userName != null) {
                    userAccess.add(userName.toLowerCase());
                }
            }
        }

        // A sharing scope may widen access
        JsonNode scopeNode = permNode.get(strings[42]);
        if (scopeNode != null) {
            String scope = scopeNode.has(strings[26]) ? scopeNode.get(strings[21]).asText() : strings[28];
            if (scope.equals(strings[27])) {
                userAccess.add(strings[40]);
                roleAccess.add(strings[40]);
                groupAccess.add(strings[40]);
            } else if (scope.equals(strings[33])) {
                groupAccess.add(strings[40]);
            } else if (scope.equals(strings[6])) {
                // This scope adds no access of its own
            }
        }

        // Default to public if no access specified
        if (userAccess.isEmpty()) userAccess.add(strings[40]);
        if (roleAccess.isEmpty()) roleAccess.add(strings[40]);
        if (groupAccess.isEmpty()) groupAccess.add(strings[40]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(221)
                .sourceSystem(strings[44])
                .sourcePermissionId(sourcePermissionId)
                .documentUid(documentId)
                .build();
    }

    /**
     * Build a permission document from a collection of SharePoint permission nodes,
     * aggregating them into a single document.
     */
    private PermissionDocument buildFromNodes(List<JsonNode> permNodes, String documentId, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();
        String sourcePermissionId = null;
        boolean publicNode = false;

        for (JsonNode permNode : permNodes) {
            PermissionDocument permissionDocument = buildFromNode(permNode, documentId, collectionId);
            if (permissionDocument != null) {
                publicNode |= permissionDocument.getUserAccess().contains(strings[40])
                        && permissionDocument.getRoleAccess().contains(strings[40])
                        && permissionDocument.getGroupAccess().contains(strings[40]);
                userAccess.addAll(permissionDocument.getUserAccess());
                roleAccess.addAll(permissionDocument.getRoleAccess());
                groupAccess.addAll(permissionDocument.getGroupAccess());
                
                // Keep track of first ID as primary source permission ID
                if (sourcePermissionId == null) {
                    sourcePermissionId = permissionDocument.getSourcePermissionId();
                }
            }
        }

        // Unless one node is public everywhere, the public marker stays only where no node names anyone:
        // a node's public default there means only that this node names nobody there
        if (!publicNode) for (Set<String> access : List.of(userAccess, roleAccess, groupAccess)) {
            if (access.size() > 1) access.remove(strings[40]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(221)
                .sourceSystem(strings[44])
                .sourcePermissionId(sourcePermissionId)
                .documentUid(documentId)
                .build();
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument buildFromMap(Map<String, Object> perm, String documentId, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        if (perm.containsKey(strings[46])) {
            userAccess.addAll((List<String>) perm.get(strings[46]));
        }
        if (perm.containsKey(strings[48])) {
            roleAccess.addAll((List<String>) perm.get(strings[48]));
        }
        if (perm.containsKey(strings[22])) {
            groupAccess.addAll((List<String>) perm.get(strings[19]));
        }

        // Default to public if no access specified
        if (userAccess.isEmpty()) userAccess.add(strings[40]);
        if (roleAccess.isEmpty()) roleAccess.add(strings[40]);
        if (groupAccess.isEmpty()) groupAccess.add(strings[40]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(221)
                .sourceSystem(strings[44])
                .documentUid(documentId)
                .build();
    }

    /**
     * Normalize SharePoint role/level values to our standard format.
     */
    private String normalizeAccessName(String sharePointAccess) {
        if (sharePointAccess == null) return strings[31];

        String access = sharePointAccess.toLowerCase();
        if (access.equals(strings[15])) return strings[38];
        if (access.equals(strings[2])) return strings[45];
        if (access.equals(strings[1])) return strings[34];
        if (access.equals(strings[37])) return strings[29];
        if (access.equals(strings[14])) return strings[8];
        if (access.equals(strings[25])) return strings[34];
        return sharePointAccess.toUpperCase().replace(" ", "");
    }

    /**
     * Decodes a packed table of length-prefixed entries into {@code target}, starting at {@code count}.
     * Returns the number of entries filled so far.
     */
    private static int decodeInto(String[] target, int count, String packed, int firstLength, int key) {
        int[] masks = {34, 90, 108, 65, 76, 82, 32};
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
            }
            target[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        logger.debug(strings[39], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        // Not implemented
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (!(sourcePermission instanceof JsonNode)) {
            return null;
        }
        JsonNode permNode = (JsonNode) sourcePermission;
        return permNode.has(strings[11]) ? permNode.get(strings[36]).asText() : null;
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
        return SyncStrategy.HYBRID;
    }
}
