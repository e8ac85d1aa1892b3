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
 * Permission adapter for collection type 244.
 * Accepts a Map or JsonNode carrying user, role and group access lists.
 * Falls back to a default permission document when no permission data is given.
 */
public class EDSPermissionAdapter implements PermissionAdapter {
    private static final Logger logger = LoggerFactory.getLogger(EDSPermissionAdapter.class);
    private static final String sourceSystem;
    private static final String[] strings;

    // Decodes the class's string table
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int offset = -1;
        outer: while (true) {
            int key = 55;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                offset = -1;
                                break;
                        }
                        key = 47;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 50;
                            break;
                        case 1:
                            mask = 94;
                            break;
                        case 2:
                            mask = 69;
                            break;
                        case 3:
                            mask = 62;
                            break;
                        case 4:
                            mask = 65;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 34;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        strings = decoded;
        sourceSystem = strings[5];
    }

    @Override
    public int getCollectionType() {
        return 244;
    }

    @Override
    public String getSourceSystem() {
        return strings[11];
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return buildDefault(documentId, collectionId, true);
        }
        if (sourcePermission instanceof JsonNode) {
            return fromJsonNode((JsonNode) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof Map) {
            return fromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
        }
        logger.warn(strings[8], sourcePermission.getClass().getName());
        return null;
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument fromJsonNode(JsonNode node, String documentId, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> roleSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();

        JsonNode u = node.path(strings[7]);
        if (u.isArray()) {
            for (JsonNode v : u) {
                String val = v.asText("");
                if (!val.isEmpty()) userSet.add(val);
            }
        }
        JsonNode r = node.path(strings[10]);

        if (r.isArray()) {
            for (JsonNode v : r) {
                String val = v.asText("");
                if (!val.isEmpty()) roleSet.add(val);
            }
        }
        JsonNode g = node.path(strings[6]);
        if (g.isArray()) {
            for (JsonNode v : g) {
                String val = v.asText("");
                if (!val.isEmpty()) groupSet.add(val);
            }
        }
        boolean inherited = userSet.isEmpty() && roleSet.isEmpty() && groupSet.isEmpty();
        if (inherited) return buildDefault(documentId, collectionId, true);
        if (userSet.isEmpty()) userSet.add(strings[0]);
        if (roleSet.isEmpty()) roleSet.add(strings[3]);
        if (groupSet.isEmpty()) groupSet.add(strings[3]);
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userSet))
                .roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(groupSet))
                .collectionId(collectionId)
                .collectionType(244)
                .sourceSystem(sourceSystem)
                .documentUid(documentId)
                .inherited(false)
                .build();
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument fromMap(Map<String, Object> map, String documentId, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> roleSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();

        if (map.containsKey(strings[2])) {
            List<String> users = (List<String>) map.get(strings[2]);
            if (users != null) userSet.addAll(users);
        }
        if (map.containsKey(strings[4])) {
            List<String> groups = (List<String>) map.get(strings[4]);
            if (groups != null) groupSet.addAll(groups);
        }
        if (map.containsKey(strings[1])) {
            List<String> roles = (List<String>) map.get(strings[1]);
            if (roles != null) roleSet.addAll(roles);
        }
        boolean inherited = !( userSet.isEmpty() && roleSet.isEmpty() && groupSet.isEmpty());
        if (userSet.isEmpty()) userSet.add(strings[3]);
        if (roleSet.isEmpty()) roleSet.add(strings[3]);
        if (groupSet.isEmpty()) groupSet.add(strings[3]);
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userSet))
                .roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(groupSet))
                .collectionId(collectionId)
                .collectionType(244)
                .sourceSystem(sourceSystem)
                .documentUid(documentId)
                .inherited(!inherited)
                .build();
    }


    private PermissionDocument buildDefault(String documentId, int collectionId, boolean inherited) {
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(List.of(strings[3]))
                .roleAccess(List.of(strings[3]))
                .groupAccess(List.of(strings[3]))
                .collectionId(collectionId)
                .collectionType(244)
                .sourceSystem(sourceSystem)
                .documentUid(documentId)
                .inherited(inherited)
                .build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        // No remote fetch implementation for EDS
        logger.debug(strings[9], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        return null;
    }

    @Override
    public boolean supportsWebhooks() {
        return false;
    }

    @Override
    public boolean supportsDeltaSync() {
        return true;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.FULL_ON_REINDEX;
    }
}
