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
 * Permission adapter for SharePoint On-Prem (Server).
 */
public class SharePointOnPremPermissionAdapter implements PermissionAdapter {

    private static final Logger log = LoggerFactory.getLogger(SharePointOnPremPermissionAdapter.class);

    private static final String sourceSystem;

    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_EIGHT = 8;

    private static final String MANAGE_ROLE;
    private static final String RESERVED_LABEL_1;
    private static final String EDIT_ROLE;
    private static final String ADD_ROLE;
    private static final String DEFAULT_ROLE;
    private static final String RESERVED_LABEL_2;
    private static final String RESERVED_LABEL_3;
    private static final String RESERVED_LABEL_4;

    // SharePoint permission mask bits
    private static final long BIT_1 = 0x1;
    private static final long BIT_2 = 0x2;
    private static final long BIT_4 = 0x4;
    private static final long BIT_8 = 0x8;
    private static final long BIT_16 = 0x10;
    private static final long BIT_32 = 0x20;
    private static final long BIT_64 = 0x40;
    private static final long BIT_128 = 0x80;
    private static final long BIT_2048 = 0x800;

    // Decoded string table, filled by the static initializer
    private static final String[] STRINGS;

    @Override
    public String getSourceSystem() {
        return STRINGS[69];
    }

    @Override
    public int getCollectionType() {
        return 225;
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission,
                                             String documentId,
                                             int collectionId) {
        if (sourcePermission == null) {
            return PermissionDocument.builder()
                    .spid(generateSpid(documentId, collectionId))
                    .userAccess(Collections.emptyList())
                    .roleAccess(List.of(STRINGS[20]))
                    .groupAccess(Collections.emptyList())
                    .collectionId(collectionId)
                    .collectionType(225)
                    .sourceSystem(STRINGS[48])
                    .documentUid(documentId)
                    .build();
        }

        // Method 1: JSON node
        if (sourcePermission instanceof JsonNode node) {
            return fromJsonNode(node, documentId, collectionId);
        }

        // Method 2: Map structure
        if (sourcePermission instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedMap = (Map<String, Object>) map;
            return fromMap(typedMap, documentId, collectionId);
        }

        // Method 3: List of entries
        if (sourcePermission instanceof List<?> list) {
            return fromList(list, documentId, collectionId);
        }

        log.warn(STRINGS[9], sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument fromJsonNode(JsonNode node,
                                             String documentId,
                                             int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        JsonNode value = node.get(STRINGS[30]);
        if (value == null) {
            value = node.get(STRINGS[76]);
        }

        if (value != null && value.isArray()) {
            for (JsonNode entry : value) {
                collectEntries(entry, users, roles, groups);
            }
        }
        value = node.get(STRINGS[34]);

        boolean inheritance = value == null || value.asBoolean();

        if (!inheritance) {
            JsonNode notes = node.get(STRINGS[16]);
            if (notes != null) {
                log.debug(STRINGS[64], documentId, notes.asText());
            }
        }

        // Fallback
        if (users.isEmpty()) {
            users.add(STRINGS[77]);
        }
        if (roles.isEmpty()) {
            roles.add(STRINGS[18]);
        }
        if (groups.isEmpty()) {
            groups.add(STRINGS[42]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(225)
                .sourceSystem(STRINGS[69])
                .documentUid(documentId)
                .build();
    }

    private void collectEntries(JsonNode entry, Set<String> users, Set<String> roles, Set<String> groups) {
        // User or Group
        JsonNode principal = entry.get(STRINGS[50]);
        if (principal == null) {
            principal = entry.get(STRINGS[17]);
        }
        if (principal != null) {
            collectAccess(principal, users, groups);
        }

        // Role definitions
        JsonNode roleDefs = entry.get(STRINGS[67]);
        if (roleDefs == null) {
            roleDefs = entry.get(STRINGS[24]);
        }
        if (roleDefs != null && roleDefs.isArray()) {
            for (JsonNode roleDef : roleDefs) {
                String roleName = roleDef.has(STRINGS[4]) ? roleDef.get(STRINGS[7]).asText() :
                        roleDef.has(STRINGS[74]) ? roleDef.get(STRINGS[44]).asText() : null;
                if (roleName != null) {
                    roles.add(mapRole(roleName));
                }

                // Permission mask bits
                JsonNode baseRights = roleDef.get(STRINGS[31]);
                if (baseRights == null) {
                    baseRights = roleDef.get(STRINGS[2]);
                }
                if (baseRights != null) {
                    addFlagAccess(baseRights, roles);
                }
            }
        }
    }

    private void collectAccess(JsonNode node, Set<String> users, Set<String> groups) {
        String loginName = node.has(STRINGS[8]) ? node.get(STRINGS[8]).asText() :
                node.has(STRINGS[58]) ? node.get(STRINGS[59]).asText() : null;

        int principalType = node.has(STRINGS[60]) ? node.get(STRINGS[60]).asInt() :
                node.has(STRINGS[53]) ? node.get(STRINGS[40]).asInt() : 0;

        String title = node.has(STRINGS[27]) ? node.get(STRINGS[10]).asText() :
                node.has(STRINGS[54]) ? node.get(STRINGS[0]).asText() : null;

        if (loginName != null) {
            String name = normalizeName(loginName);
            switch (principalType) {
                case 1 -> users.add(name);
                case 2 -> groups.add(STRINGS[61] + name);
                case 4 -> groups.add(STRINGS[62] + name);
                case 8 -> groups.add(STRINGS[32] + name);
                default -> {
                    users.add(name);
                    if (title != null) {
                        groups.add(title.toLowerCase());
                    }
                }
            }
        }

        if (title != null && principalType == 8) {
            groups.add(title.toLowerCase().replace(" ", ""));
        }
    }

    private String normalizeName(String name) {
        if (name == null) return "";
        // Keep the last segment after the separator
        if (name.contains("")) {
            String[] parts = name.split(STRINGS[19]);
            name = parts[parts.length - 1];
        }
        if (name.contains("")) {
            return name.toLowerCase();
        }
        return name.toLowerCase();
    }

    private void addFlagAccess(JsonNode baseRights, Set<String> roles) {
        long low = 0L;

        if (baseRights.has(STRINGS[65])) {
            low = Long.parseLong(baseRights.get(STRINGS[63]).asText());
        } else if (baseRights.has(STRINGS[36])) {
            low = Long.parseLong(baseRights.get(STRINGS[37]).asText());
        }

        if (baseRights.has(STRINGS[45])) {
            Long.parseLong(baseRights.get(STRINGS[57]).asText());
        } else if (baseRights.has(STRINGS[11])) {
            Long.parseLong(baseRights.get(STRINGS[43]).asText());
        }

        if ((low & BIT_1) != 0) {
            roles.add(STRINGS[18]);
        }
        if ((low & BIT_4) != 0) {
            roles.add(STRINGS[78]);
        }
        if ((low & BIT_2) != 0) {
            roles.add(STRINGS[71]);
        }
        if ((low & BIT_2048) != 0) {
            roles.add(STRINGS[52]);
        }
    }

    private String mapRole(String roleName) {
        if (roleName == null) return STRINGS[18];

        String normalized = roleName.toLowerCase().replace(" ", "");

        if (normalized.equals(STRINGS[14])) {
            return STRINGS[1];
        }
        if (normalized.equals(STRINGS[72])) {
            return STRINGS[3];
        }
        if (normalized.equals(STRINGS[13])) {
            return STRINGS[23];
        }
        if (normalized.equals(STRINGS[21])) {
            return STRINGS[15];
        }
        if (normalized.equals(STRINGS[73])) {
            return STRINGS[18];
        }
        if (normalized.equals(STRINGS[55])) {
            return STRINGS[41];
        }
        if (normalized.equals(STRINGS[22])) {
            return STRINGS[38];
        }
        return roleName.toUpperCase().replace(" ", "");
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument fromMap(Map<String, Object> map, String documentId, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        // Process ACL structure
        List<Map<String, Object>> acl = (List<Map<String, Object>>) map.get(STRINGS[33]);
        List<?> acl2;
        if (acl != null) {
            for (Map<String, Object> entry : acl) {
                Map<String, Object> permission = (Map<String, Object>) entry.get(STRINGS[28]);
                if (permission != null) {
                    String name = (String) permission.get(STRINGS[46]);
                    Integer type = (Integer) permission.get(STRINGS[25]);
                    if (name != null) {
                        name = normalizeName(name);
                        if (type == null || type == 1) {
                            users.add(name);
                        } else if (type == 4 || type == 8) {
                            groups.add(name);
                        } else {
                            users.add(name);
                        }
                    }
                }

                // Process roles
                List<Map<String, Object>> roleDefs = (List<Map<String, Object>>) entry.get(STRINGS[51]);
                if (roleDefs != null) {
                    for (Map<String, Object> role : roleDefs) {
                        String roleName = (String) role.get(STRINGS[7]);
                        if (roleName != null) {
                            roles.add(mapRole(roleName));
                        }
                    }
                }
            }
        }

        // Alternative structures
        acl2 = (List<?>) map.get(STRINGS[26]);
        if (acl2 != null) {
            users.addAll((List<String>) acl2);
        }
        acl2 = (List<?>) map.get(STRINGS[6]);
        if (acl2 != null) {
            roles.addAll((List<String>) acl2);
        }
        acl2 = (List<?>) map.get(STRINGS[70]);
        if (acl2 != null) {
            groups.addAll((List<String>) acl2);
        }

        if (users.isEmpty()) {
            users.add(STRINGS[42]);
        }
        if (roles.isEmpty()) {
            roles.add(STRINGS[18]);
        }
        if (groups.isEmpty()) {
            groups.add(STRINGS[42]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(225)
                .sourceSystem(STRINGS[69])
                .documentUid(documentId)
                .build();
    }

    private PermissionDocument fromList(List<?> list, String documentId, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        for (Object item : list) {
            if (item instanceof JsonNode node) {
                collectEntries(node, users, roles, groups);
            } else if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) item;

                String userName = (String) map.get(STRINGS[12]);
                String roleName = (String) map.get(STRINGS[56]);
                String groupName = (String) map.get(STRINGS[75]);

                if (userName != null) {
                    users.add(normalizeName(userName));
                }
                if (roleName != null) {
                    roles.add(mapRole(roleName));
                }
                if (groupName != null) {
                    groups.add(groupName.toLowerCase());
                }
            }
        }

        if (users.isEmpty()) {
            users.add(STRINGS[42]);
        }
        if (roles.isEmpty()) {
            roles.add(STRINGS[18]);
        }
        if (groups.isEmpty()) {
            groups.add(STRINGS[42]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(225)
                .sourceSystem(STRINGS[69])
                .documentUid(documentId)
                .build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId,
                                                         int collectionId,
                                                         Object credentials) {
        log.debug(STRINGS[35], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds,
                                                           int collectionId,
                                                           Object credentials) {
        log.debug(STRINGS[29]);
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof JsonNode node) {
            return node.has(STRINGS[39])
                    ? node.get(STRINGS[47]).asText() : null;
        }
        return null;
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

    static {
        String[] strings = new String[79];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        decode:
        while (true) {
            int salt = 51;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int segment = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 96;
                            break;
                        case 1:
                            mask = 111;
                            break;
                        case 2:
                            mask = 108;
                            break;
                        case 3:
                            mask = 22;
                            break;
                        case 4:
                            mask = 22;
                            break;
                        case 5:
                            mask = 24;
                            break;
                        default:
                            mask = 15;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (salt ^ mask));
                }
                String decoded = new String(chars).intern();
                strings[count++] = decoded;
                pos += chunkLength;
                if (segment == 0) {
                    if (pos < dataLength) {
                        chunkLength = data.charAt(pos);
                    } else {
                        break decode;
                    }
                } else {
                    if (pos < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue decode;
                    }
                    // First segment done, switch to the second one
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\f';
                    pos = -1;
                }
                salt = 110;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                segment = 0;
            }
        }
        STRINGS = strings;
        RESERVED_LABEL_1 = STRINGS[66];
        RESERVED_LABEL_4 = STRINGS[68];
        DEFAULT_ROLE = STRINGS[18];
        RESERVED_LABEL_3 = STRINGS[5];
        ADD_ROLE = STRINGS[71];
        sourceSystem = STRINGS[69];
        MANAGE_ROLE = STRINGS[52];
        RESERVED_LABEL_2 = STRINGS[49];
        EDIT_ROLE = STRINGS[78];
    }
}
