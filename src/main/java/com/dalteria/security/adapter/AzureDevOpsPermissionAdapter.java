package com.dalteria.security.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AzureDevOpsPermissionAdapter - Permission adapter for Azure DevOps.
 *
 * Collection type: 227
 *
 * Maps Azure DevOps access control data (JsonNode, Map or List payloads) to the
 * Permission Service document model.
 */
public class AzureDevOpsPermissionAdapter implements PermissionAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AzureDevOpsPermissionAdapter.class);

    private static final String SOURCE_SYSTEM;

    // === Canonical role labels ===
    private static final String PERMISSION_ADMIN;
    private static final String PERMISSION_CONTRIBUTE;
    private static final String PERMISSION_READ;
    private static final String DEFAULT_ROLE;
    private static final String PERMISSION_WRITE;
    private static final String PERMISSION_MANAGE;

    // === Permission Bit Constants ===
    private static final int FLAG_VIEW               = 1;
    private static final int FLAG_CONTRIBUTE         = 4;
    private static final int FLAG_READ               = 2;
    private static final int FLAG_FORCE_PUSH         = 8;
    private static final int FLAG_LEGACY_READ        = 2;
    private static final int FLAG_LEGACY_CONTRIBUTE  = 4;
    private static final int FLAG_INHERIT_DENY       = 0x00004000;
    private static final int FLAG_LEGACY             = 1;

    private static final String EMPTY_MARKER;
    private static final String SENTINEL_INHERIT;

    private static final String[] stringTable;

    static {
        // Decodes the string table from length-prefixed, XOR-masked chunks
        String[] table = new String[93];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 74;
        boolean lastBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = "".length();
            chunkLength = '\f';
            position = -1;
            key = 32;
        }
        stringTable = table;
        PERMISSION_CONTRIBUTE = stringTable[51];
        DEFAULT_ROLE = stringTable[78];
        SENTINEL_INHERIT = stringTable[41];
        SOURCE_SYSTEM = stringTable[91];
        PERMISSION_MANAGE = stringTable[27];
        PERMISSION_ADMIN = stringTable[85];
        PERMISSION_READ = stringTable[39];
        EMPTY_MARKER = stringTable[68];
        PERMISSION_WRITE = stringTable[23];
    }

    @Override
    public String getSourceSystem() {
        return stringTable[64];
    }

    @Override
    public int getCollectionType() {
        return 227;
    }

    // ============================================================
    // Main mapping entry point
    // ============================================================

    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            // No permission info - treat as inherited
            return buildInherited(documentId, collectionId);
        }

        if (sourcePermission instanceof JsonNode) {
            return buildFromJson((JsonNode) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof Map) {
            return buildFromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof List) {
            return buildFromList((List<Object>) sourcePermission, documentId, collectionId);
        }

        logger.warn(stringTable[6], sourcePermission.getClass().getName());
        return null;
    }

    // ============================================================
    // JSON-based parsing (primary path)
    // ============================================================

    private PermissionDocument buildFromJson(JsonNode node, String documentUid, int collectionId) {
        Set<String> users  = new HashSet<>();
        Set<String> roles  = new HashSet<>();
        Set<String> groups = new HashSet<>();

        JsonNode valueArray = node.has(stringTable[10]) ? node.get(stringTable[87]) : node;

        if (valueArray.isArray()) {
            for (JsonNode ace : valueArray) {
                collectFromJsonNode(ace, users, roles, groups);
            }
        } else {
            // Single ACE object
            collectFromJsonNode(valueArray, users, roles, groups);
        }

        if (users.isEmpty())  users.add(stringTable[86]);
        if (roles.isEmpty())  roles.add(DEFAULT_ROLE);
        if (groups.isEmpty()) groups.add(stringTable[49]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(227)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .build();
    }

    /**
     * Collects permission data from a single ACE JsonNode by walking its
     * nested descriptor-to-entry object.
     */
    private void collectFromJsonNode(JsonNode aceNode,
                                     Set<String> users,
                                     Set<String> roles,
                                     Set<String> groups) {

        boolean flagged = aceNode.path(stringTable[14]).asBoolean(true);
        if (flagged) {
            groups.add(stringTable[28]);
        }

        JsonNode aceEntries = aceNode.path(stringTable[59]);
        if (aceEntries.isMissingNode()) {
            return;
        }
        if (!aceEntries.isObject()) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> it = aceEntries.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            JsonNode ace = entry.getValue();
            collectJsonField(key, ace, users, roles, groups);
        }
    }

    /**
     * Assigns a descriptor + ACE entry to the appropriate access list.
     */
    private void collectJsonField(String descriptor,
                                  JsonNode aceEntry,
                                  Set<String> users,
                                  Set<String> roles,
                                  Set<String> groups) {
        int allow = aceEntry.path(stringTable[26]).path(stringTable[89]).asInt(
                   aceEntry.path(stringTable[42]).asInt(0));
        int otherBits = aceEntry.path(stringTable[11]).path(stringTable[7]).asInt(
                       aceEntry.path(stringTable[16]).asInt(0));

        if (allow == 0) {
            return;
        }

        AdapterRecord identity = parsePrincipal(descriptor);

        // Determine role from bitmask
        String role = describeAccessBits(allow);
        roles.add(role);

        // Classify by the ordinal of the principal kind
        switch (identity.source.ordinal()) {
            case 0 -> users.add(identity.name.toLowerCase());
            case 1, 2 -> groups.add(identity.name.toLowerCase());
            case 3 -> {
                String authority = identity.name.toLowerCase();
                groups.add(stringTable[34] + authority);
            }
            case 4 -> users.add(stringTable[20] + identity.name);
            case 5 -> {
                users.add(stringTable[38]);
                roles.add(stringTable[38]);
                groups.add(stringTable[38]);
            }
            default -> { return; }
        }
    }


    // ============================================================
    // Shared principal parser
    // ============================================================

    /**
     * Parses a raw Azure DevOps principal descriptor into an AdapterRecord.
     */
    private AdapterRecord parsePrincipal(String rawPrincipal) {
        AdapterRecord rec = new AdapterRecord();

        if (rawPrincipal == null || rawPrincipal.isEmpty()) {
            rec.source = PermissionSource.UNKNOWN;
            rec.name   = rawPrincipal;
            return rec;
        }

        if (rawPrincipal.startsWith(stringTable[70])) {
            String suffix = rawPrincipal.substring(stringTable[46].length());
            if (suffix.contains(stringTable[36]) || suffix.contains(stringTable[25])) {
                rec.source = PermissionSource.EVERYONE;
                rec.name   = stringTable[30];
            } else if (suffix.contains("")) {
                rec.source = PermissionSource.TEAM;
                String[] parts = suffix.split(stringTable[24]);
                rec.name = parts.length > 1 ? parts[1] : parts[0];
            } else {
                rec.source = PermissionSource.USER;
                rec.name   = suffix;
            }
            return rec;
        }

        if (rawPrincipal.startsWith(stringTable[52])) {
            String body = rawPrincipal.substring(stringTable[73].length());
            if (body.contains("")) {
                rec.source = PermissionSource.USER;
                rec.name   = body;
            } else {
                rec.source = PermissionSource.AAD_GROUP;
                rec.name   = body;
            }
            return rec;
        }

        if (rawPrincipal.startsWith(stringTable[2])) {
            rec.source = PermissionSource.SERVICE_PRINCIPAL;
            rec.name   = rawPrincipal.substring(stringTable[4].length());
            return rec;
        }

        rec.source = PermissionSource.UNKNOWN;
        rec.name   = rawPrincipal;
        return rec;
    }

    /**
     * Maps a bitmask value to a role label.
     */
    private String describeAccessBits(int effectiveAllow) {
        if ((effectiveAllow & FLAG_FORCE_PUSH) != 0) return stringTable[54];
        if ((effectiveAllow & FLAG_VIEW) != 0) return stringTable[54];
        if ((effectiveAllow & FLAG_CONTRIBUTE) != 0) return stringTable[3];
        if ((effectiveAllow & FLAG_LEGACY_CONTRIBUTE) != 0) return stringTable[3];
        if ((effectiveAllow & FLAG_INHERIT_DENY) != 0) return stringTable[3];
        if ((effectiveAllow & FLAG_READ) != 0) return PERMISSION_READ;
        if ((effectiveAllow & FLAG_LEGACY) != 0) return stringTable[1];
        if ((effectiveAllow & FLAG_LEGACY_READ) != 0) return stringTable[1];
        return stringTable[22];
    }

    // ============================================================
    // Map-based parsing
    // ============================================================

    /**
     * Parses permission data from a Map format: a role, a principal, two kinds of
     * group, three lists and a flag granting access to everyone.
     */
    @SuppressWarnings("unchecked")
    private PermissionDocument buildFromMap(Map<String, Object> map,
                                            String documentUid,
                                            int collectionId) {
        Set<String> users  = new HashSet<>();
        Set<String> roles  = new HashSet<>();
        Set<String> groups = new HashSet<>();

        // Role-based
        String roleStr = getFirstValue(map, stringTable[82], stringTable[37], stringTable[35]);
        if (roleStr != null) {
            roles.add(normalizeRoleName(roleStr));
        }

        // Principal
        String principal = getFirstValue(map,
                stringTable[61], stringTable[58], stringTable[47], stringTable[71]);
        if (principal != null) users.add(principal.toLowerCase());

        // Group
        String group = getFirstValue(map, stringTable[33], stringTable[5], stringTable[83]);
        if (group != null) groups.add(stringTable[48] + group.toLowerCase());

        String otherGroup = getFirstValue(map, stringTable[29], stringTable[60], stringTable[15]);
        if (otherGroup != null) groups.add(stringTable[56] + otherGroup.toLowerCase());

        // User list
        List<String> userList = (List<String>) map.get(stringTable[92]);
        if (userList != null) {
            userList.forEach(u -> users.add(u.toLowerCase()));
        }

        // Group list
        List<String> groupList = (List<String>) map.get(stringTable[55]);
        if (groupList != null) {
            groupList.forEach(g -> groups.add(g.toLowerCase()));
        }

        List<String> prefixedGroupList = (List<String>) map.get(stringTable[40]);
        if (prefixedGroupList != null) {
            prefixedGroupList.forEach(g -> groups.add(stringTable[75] + g.toLowerCase()));
        }

        Boolean grantAll = (Boolean) map.get(stringTable[76]);
        if (Boolean.TRUE.equals(grantAll)) {
            users.add(stringTable[38]);
            roles.add(stringTable[38]);
            groups.add(stringTable[38]);
        }

        if (users.isEmpty())  users.add(stringTable[86]);
        if (roles.isEmpty())  roles.add(DEFAULT_ROLE);
        if (groups.isEmpty()) groups.add(stringTable[49]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(227)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .build();
    }

    // ============================================================
    // List-based parsing
    // ============================================================

    /**
     * Parses multiple ACE entries from a List.
     * Builds a single aggregate PermissionDocument.
     */
    @SuppressWarnings("unchecked")
    private PermissionDocument buildFromList(List<Object> list,
                                             String documentUid,
                                             int collectionId) {
        Set<String> users  = new HashSet<>();
        Set<String> roles  = new HashSet<>();
        Set<String> groups = new HashSet<>();

        for (Object entry : list) {
            if (entry instanceof Map) {
                collectFromMap((Map<String, Object>) entry, users, roles, groups);
            } else if (entry instanceof JsonNode) {
                collectFromJsonNode((JsonNode) entry, users, roles, groups);
            }
        }

        // Ensure non-empty
        if (users.isEmpty())  users.add(stringTable[80]);
        if (roles.isEmpty())  roles.add(DEFAULT_ROLE);
        if (groups.isEmpty()) groups.add(stringTable[0]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(users))
                .roleAccess(new ArrayList<>(roles))
                .groupAccess(new ArrayList<>(groups))
                .collectionId(collectionId)
                .collectionType(227)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .build();
    }

    /**
     * Collects ACL data from a single Map entry within a list.
     */
    private void collectFromMap(Map<String, Object> entry,
                                Set<String> users,
                                Set<String> roles,
                                Set<String> groups) {
        String type       = getFirstValue(entry, stringTable[53], stringTable[57]);
        String identity   = getFirstValue(entry, stringTable[79], stringTable[31], stringTable[12]);
        String roleName   = getFirstValue(entry, stringTable[45], stringTable[90], stringTable[65]);

        if (identity == null) return;

        if (stringTable[50].equalsIgnoreCase(type)) {
            users.add(identity.toLowerCase());
        } else if (stringTable[63].equalsIgnoreCase(type) || stringTable[74].equalsIgnoreCase(type)) {
            groups.add(identity.toLowerCase());
        } else if (stringTable[43].equalsIgnoreCase(type)) {
            groups.add(stringTable[56] + identity.toLowerCase());
        } else {
            users.add(identity.toLowerCase());
        }

        if (roleName != null) {
            roles.add(normalizeRoleName(roleName));
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    /**
     * Maps a free-form role/permission name to the canonical format.
     */
    private String normalizeRoleName(String role) {
        if (role == null) return DEFAULT_ROLE;
        String normalized = role.toUpperCase().trim()
                .replace(" ", "")
                .replace("", "");
        if (normalized.equals(stringTable[17]) || normalized.equals(stringTable[85])
                || normalized.equals(stringTable[21])) {
            return PERMISSION_ADMIN;
        }
        if (normalized.equals(stringTable[9]) || normalized.equals(stringTable[88])) {
            return PERMISSION_CONTRIBUTE;
        }
        if (normalized.equals(stringTable[39]) || normalized.equals(stringTable[69])
                || normalized.equals(stringTable[18]) || normalized.equals(stringTable[84])) {
            return PERMISSION_READ;
        }
        if (normalized.equals(stringTable[78]) || normalized.equals(stringTable[13])
                || normalized.equals(stringTable[19]) || normalized.equals(stringTable[8])) {
            return DEFAULT_ROLE;
        }
        if (normalized.equals(stringTable[67]) || normalized.equals(stringTable[77])) {
            return PERMISSION_WRITE;
        }
        if (normalized.equals(stringTable[27]) || normalized.equals(stringTable[44])) {
            return PERMISSION_MANAGE;
        }
        return normalized;
    }

    /**
     * Returns the first non-null, non-blank value from the map for the given keys.
     */
    private String getFirstValue(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object val = map.get(key);
            if (val != null) {
                String s = val.toString().trim();
                if (!s.isEmpty()) return s;
            }
        }
        return null;
    }

    private PermissionDocument buildInherited(String documentUid, int collectionId) {
        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(List.of(stringTable[86]))
                .roleAccess(List.of(DEFAULT_ROLE))
                .groupAccess(List.of(stringTable[32]))
                .collectionId(collectionId)
                .collectionType(227)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .inherited(true)
                .build();
    }

    // ============================================================
    // fetchPermission / webhook / delta sync
    // ============================================================

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId,
                                                        int collectionId,
                                                        Object credentials) {
        logger.debug(stringTable[66], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds,
                                                          int collectionId,
                                                          Object credentials) {
        logger.debug(stringTable[72]);
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof JsonNode) {
            JsonNode n = (JsonNode) sourcePermission;
            if (n.has(stringTable[81])) return n.get(stringTable[62]).asText();
            return null;
        }
        if (sourcePermission instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) sourcePermission;
            Object id = m.get(stringTable[62]);
            return id != null ? id.toString() : null;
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
}
