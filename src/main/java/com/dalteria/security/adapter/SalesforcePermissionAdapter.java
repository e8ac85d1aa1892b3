package com.dalteria.security.adapter;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PermissionAdapter for Salesforce documents.
 *
 * Maps Salesforce share records to PermissionDocument. Permissions are
 * supplied by the caller; this adapter only transforms them.
 */
public class SalesforcePermissionAdapter implements PermissionAdapter {

    private SBLogger logger = LogManager.getLogger(SalesforcePermissionAdapter.MESSAGES[9]);

    // Per-position XOR values used to decode the message table
    private static final int[] MESSAGE_KEY = {46, 54, 56, 89, 39, 7, 89};

    // Decoded map keys, id prefixes and log messages
    private static final String[] MESSAGES;

    static {
        String[] decoded = new String[17];
        int count = 0;
        count = decodeSegment(decoded, count, "", '\b', 58);
        decodeSegment(decoded, count, " 8A\bbme\bk].t", '\u0003', 62);
        MESSAGES = decoded;
    }

    /**
     * Decodes length-prefixed chunks of {@code data} into {@code target}, starting at {@code index}.
     *
     * @return the next free index in {@code target}
     */
    private static int decodeSegment(String[] target, int index, String data, char firstLength, int key) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ MESSAGE_KEY[j % 7]));
            }
            target[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId,
            Object credentials) {
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds,
            int collectionId, Object credentials) {
        return Collections.emptyList();
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId,
            int collectionId) {
        if (sourcePermission == null) {
            logger.warn(MESSAGES[10] + documentId + MESSAGES[4]);
            return PermissionDocument.builder().spid(generateSpid(documentId, collectionId)).userAccess(new ArrayList<>(List.of(MESSAGES[11])))
                    .roleAccess(new ArrayList<>(List.of(MESSAGES[11]))).groupAccess(new ArrayList<>(List.of(MESSAGES[11])))
                    .collectionId(collectionId)
                    .collectionType(237)
                    .sourceSystem(getSourceSystem()).documentUid(documentId).build();
        }

        if (!(sourcePermission instanceof Map)) {
            logger.error(MESSAGES[7] + sourcePermission.getClass().getName());
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> permMap = (Map<String, Object>) sourcePermission;
        return buildPermissionDocument(permMap, documentId, collectionId);
    }

    private PermissionDocument buildPermissionDocument(Map<String, Object> permMap,
            String documentId, int collectionId) {
        Set<String> usersSet = new HashSet<>();
        Set<String> rolesSet = new HashSet<>();
        Set<String> groupsSet = new HashSet<>();

        String permissionId = (String) permMap.get(MESSAGES[0]);
        String ownerId = (String) permMap.get(MESSAGES[3]);

        if (ownerId != null && !ownerId.isEmpty()) {
            usersSet.add(ownerId);
        }

        // Shares are read only from a JSONObject holding an array of records
        Object shares = permMap.get(MESSAGES[5]);
        JSONArray sharesRecords = null;

        if (shares instanceof JSONObject) {
            sharesRecords = ((JSONObject) shares).optJSONArray(MESSAGES[13]);
        }

        if (sharesRecords != null) {
            for (int i = 0; i < sharesRecords.length(); i++) {
                JSONObject share = sharesRecords.optJSONObject(i);
                if (share == null) continue;

                String userId = share.optString(MESSAGES[8], "");
                share.optString(MESSAGES[12], "");

                if (userId.isEmpty()) continue;

                // The id prefix decides whether the principal is a user, group or role
                if (userId.startsWith(MESSAGES[1])) {
                    usersSet.add(userId);
                } else if (userId.startsWith(MESSAGES[15])) {
                    groupsSet.add(userId);
                } else if (userId.startsWith(MESSAGES[6])) {
                    rolesSet.add(userId);
                } else {
                    groupsSet.add(userId);
                }
            }
        }

        if (usersSet.isEmpty() && rolesSet.isEmpty() && groupsSet.isEmpty()) {
            if (ownerId != null && !ownerId.isEmpty()) {
                usersSet.add(ownerId);
            } else {
                usersSet.add(MESSAGES[2]);
                rolesSet.add(MESSAGES[11]);
                groupsSet.add(MESSAGES[11]);
            }
        }

        // Role and group lists are never left empty
        if (rolesSet.isEmpty()) rolesSet.add(MESSAGES[11]);
        if (groupsSet.isEmpty()) groupsSet.add(MESSAGES[11]);

        String spid = generateSpid(documentId, collectionId);

        return PermissionDocument.builder().spid(spid).userAccess(new ArrayList<>(usersSet))
                .roleAccess(new ArrayList<>(rolesSet)).groupAccess(new ArrayList<>(groupsSet))
                .collectionId(collectionId).collectionType(237).sourceSystem(getSourceSystem())
                .sourcePermissionId(permissionId).documentUid(documentId).inherited(false).build();
    }

    @Override
    public String getSourceSystem() {
        return MESSAGES[14];
    }

    @Override
    public int getCollectionType() {
        return 237;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.FULL_ON_REINDEX;
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> permMap = (Map<String, Object>) sourcePermission;
            return (String) permMap.get(MESSAGES[16]);
        }
        return null;
    }
}
