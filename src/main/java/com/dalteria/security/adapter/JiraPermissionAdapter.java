/*
 * Turns a permission record handed over by a connector into a PermissionDocument that lists user,
 * role and group access. mapPermission picks a builder by the record's runtime type: null gives a
 * default document, a Jackson JsonNode goes to buildFromJsonNode, a Map goes to buildFromMap, and
 * any other type is logged and returns null. Both builders gather names into sets and fill an
 * empty set with a placeholder from the static string table. They share generateSpid and the
 * collection type 0xEF with buildDefaultPermission. The fetch methods look nothing up, so
 * permissions enter this class only through mapPermission.
 */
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
 * Permission Adapter for JIRA.
 * Maps JIRA permission data (JSON nodes or permission maps from the connector)
 * to user, role, and group access.
 */
public class JiraPermissionAdapter implements PermissionAdapter {

    private static final Logger logger;

    /**
     * Holds the 23 decoded strings used as field names, id prefixes, log messages and
     * placeholders; every lookup below indexes into it, so entries must keep their positions.
     */
    private static final String[] stringTable;
    /**
     * Taken from entry 7 at class load and returned by getSourceSystem; buildFromMap and
     * buildDefaultPermission stamp the same entry, while buildFromJsonNode stamps entry 13.
     */
    private static final String sourceSystem;

    static {
        // Decodes the packed string table: two blocks of length-prefixed chunks,
        // each character XORed with a per-block key and a position mask.
        String[] table = new String[23];
        // Seven masks cycle by character position through j % 7, so the eighth character of a
        // chunk reuses the first mask.
        int[] masks = { 15, 26, 56, 103, 67, 35, 125 };
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        // Sets only the first chunk's length; each later length is read from the character that
        // follows the previous chunk.
        int chunkLength = 6;
        int pos = -1;
        int key = 8;
        boolean secondBlock = false;
        while (true) {
            // pos starts at -1, so the first increment points at index 0; on later passes it steps
            // over the length character.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
            }
            table[index++] = new String(chars).intern();
            pos += chunkLength;
            // If data remains, the character at pos gives the next chunk's length; otherwise the
            // current block is done.
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // Resets the cursor, first-chunk length and key for the second block; the secondBlock
            // flag ends the loop after that block.
            packed = "";
            packedLength = "".length();
            chunkLength = 5;
            pos = -1;
            key = 3;
            secondBlock = true;
        }
        stringTable = table;
        sourceSystem = stringTable[7];
        logger = LoggerFactory.getLogger(JiraPermissionAdapter.class);
    }

    @Override
    public String getSourceSystem() {
        return sourceSystem;
    }

    @Override
    public int getCollectionType() {
        // Every built document is stamped with the same 0xEF value, so this method and the
        // builders must change together.
        return 0xEF;
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        // A null record maps to the placeholder document marked inherited, not to null.
        if (sourcePermission == null) {
            return buildDefaultPermission(documentId, collectionId, true);
        }

        if (sourcePermission instanceof JsonNode) {
            return buildFromJsonNode((JsonNode) sourcePermission, documentId, collectionId);
        }

        if (sourcePermission instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> permMap = (Map<String, Object>) sourcePermission;
            return buildFromMap(permMap, documentId, collectionId);
        }

        // An unsupported type is logged with its class name and yields null, so callers must
        // handle a null result.
        logger.warn(stringTable[9],
                sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument buildFromJsonNode(JsonNode node, String documentId, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        // Extract users
        JsonNode usersNode = node.path(stringTable[4]);
        // path() returns a missing node instead of null for an absent field, so isArray() rejects
        // both absent fields and fields of the wrong type.
        if (usersNode.isArray() && usersNode.size() > 0) {
            for (JsonNode user : usersNode) {
                String displayName = user.has(stringTable[22]) ? user.get(stringTable[2]).asText() : null;
                String accountId = user.has(stringTable[19]) ? user.get(stringTable[11]).asText() : null;
                // A display name takes priority and is lowercased. Only when there is none is the
                // account id added with the entry 14 prefix. A user with both contributes just the
                // lowercased name.
                if (displayName != null) {
                    users.add(displayName.toLowerCase());
                    continue;
                }
                if (accountId != null) {
                    users.add(stringTable[14] + accountId);
                }
            }
        }

        // Extract groups
        JsonNode groupsNode = node.path(stringTable[5]);
        if (groupsNode.isArray() && groupsNode.size() > 0) {
            for (JsonNode group : groupsNode) {
                String name = group.has(stringTable[10]) ? group.get(stringTable[3]).asText() : null;
                String groupId = group.has(stringTable[8]) ? group.get(stringTable[16]).asText() : null;
                // Unlike users, one group can add two entries: its name and its id with the entry
                // 17 prefix.
                if (name != null) {
                    groups.add(name);
                }
                if (groupId != null) {
                    groups.add(stringTable[17] + groupId);
                }
            }
        }

        // Extract roles
        JsonNode rolesNode = node.path(stringTable[20]);
        if (rolesNode.isArray() && rolesNode.size() > 0) {
            for (JsonNode role : rolesNode) {
                String roleName = role.has(stringTable[3]) ? role.get(stringTable[3]).asText() : null;
                if (roleName != null) {
                    roles.add(roleName);
                }
            }
        }

        // Only a node with no users, groups or roles counts as inherited, and it is replaced by
        // the default document.
        boolean inherited = users.isEmpty() && groups.isEmpty() && roles.isEmpty();

        if (inherited) {
            return buildDefaultPermission(documentId, collectionId, true);
        }

        // An empty user set gets entry 6, while empty role and group sets get entry 12.
        // buildFromMap uses entry 12 for all three.
        if (users.isEmpty())
            users.add(stringTable[6]);
        if (roles.isEmpty())
            roles.add(stringTable[12]);
        if (groups.isEmpty())
            groups.add(stringTable[12]);

        // inherited is false here because the all-empty case returned earlier.
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(0xEF)
                .sourceSystem(stringTable[13])
                .documentUid(documentId)
                .inherited(false)
                .build();
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument buildFromMap(Map<String, Object> permMap, String documentId, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        // A key that is present but maps to null adds nothing; the lists are cast to List<String>
        // without checking their elements.
        if (permMap.containsKey(stringTable[21])) {
            List<String> permUsers = (List<String>) permMap.get(stringTable[21]);
            if (permUsers != null)
                users.addAll(permUsers);
        }

        if (permMap.containsKey(stringTable[0])) {
            List<String> permGroups = (List<String>) permMap.get(stringTable[0]);
            if (permGroups != null)
                groups.addAll(permGroups);
        }

        if (permMap.containsKey(stringTable[18])) {
            List<String> permRoles = (List<String>) permMap.get(stringTable[1]);
            if (permRoles != null)
                roles.addAll(permRoles);
        }

        // inherited is computed before the placeholders are added. An empty map therefore gives
        // entry 12 in every list with inherited true, the same result as buildDefaultPermission.
        boolean inherited = users.isEmpty() && groups.isEmpty() && roles.isEmpty();

        if (users.isEmpty())
            users.add(stringTable[12]);
        if (roles.isEmpty())
            roles.add(stringTable[12]);
        if (groups.isEmpty())
            groups.add(stringTable[12]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(0xEF)
                .sourceSystem(stringTable[7])
                .documentUid(documentId)
                .inherited(inherited)
                .build();
    }

    /**
     * Each access list holds only entry 12, built with List.of, so the lists cannot be modified.
     */
    private PermissionDocument buildDefaultPermission(String documentId, int collectionId, boolean inherited) {
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(List.of(stringTable[12]))
                .roleAccess(List.of(stringTable[12]))
                .groupAccess(List.of(stringTable[12]))
                .collectionId(collectionId)
                .collectionType(0xEF)
                .sourceSystem(stringTable[7])
                .documentUid(documentId)
                .inherited(inherited)
                .build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        // Logs the id at debug level and returns empty without any lookup.
        logger.debug(stringTable[15],
                documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId,
            Object credentials) {
        // Ignores its arguments and always returns an immutable empty list.
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        // Always returns null, whatever record is passed.
        return null;
    }

    @Override
    public boolean supportsWebhooks() {
        // The capability flags and the sync strategy below are constants that do not depend on any
        // state.
        return true;
    }

    @Override
    public boolean supportsDeltaSync() {
        return true;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.DELTA_POLLING;
    }
}
