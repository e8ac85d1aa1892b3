/*
 * Turns a source permission given as null, a JSON node, a map or a list into a PermissionDocument
 * holding user, role and group access lists. mapPermission picks the path by runtime type, and
 * every path uses parseAccessValue to sort a principal into users or groups and
 * normalizeAccessType to turn a right into a role. Each path collects into local sets and then
 * adds fallback entries to any set left empty. Lookup keys and values come from the STRINGS table,
 * which the static initializer fills before any method runs. The fetch methods do no lookup and
 * return empty results.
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
 * Adapter for AEM (Adobe Experience Manager) permissions.
 */
public class AEMPermissionAdapter implements PermissionAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AEMPermissionAdapter.class);
    private static final String SOURCE_SYSTEM;
    /**
     * Set from table entry 14, which is also what normalizeAccessType returns for entries 32 and
     * 34. The map, list and inherited paths use it as the fallback role.
     */
    private static final String DEFAULT_ROLE;
    // Further entries of the decoded string table
    private static final String STRING_46;
    private static final String STRING_31;
    private static final String STRING_49;
    private static final String STRING_26;
    private static final String STRING_9;
    private static final String STRING_17;
    private static final String STRING_41;
    private static final String STRING_92;
    private static final String STRING_88;
    private static final String STRING_15;
    private static final String STRING_65;
    private static final String STRING_56;
    private static final String STRING_22;
    private static final String STRING_79;
    private static final String STRING_44;
    private static final String STRING_35;
    private static final String STRING_83;
    private static final String STRING_13;
    private static final String STRING_100;
    private static final String STRING_18;
    private static final String STRING_10;
    private static final String STRING_72;
    private static final String STRING_78;
    private static final String STRING_48;
    private static final String STRING_84;
    /**
     * Holds 105 entries filled by the static initializer. Methods index it directly, so every
     * index used must stay below 105.
     */
    private static final String[] STRINGS;

    @Override
    public String getSourceSystem() {
        return SOURCE_SYSTEM;
    }

    @Override
    public int getCollectionType() {
        // The same 210 is written into every document built below, so changing it here alone would
        // leave documents and this getter out of step.
        return 210; // AEM collection type
    }

    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        // A missing permission means the document inherits access, and it gets the fallback
        // entries with the inherited flag set.
        if (sourcePermission == null) {
            return buildInheritedPermission(documentId, collectionId);
        } else if (sourcePermission instanceof JsonNode) {
            return mapJsonPermission((JsonNode) sourcePermission, documentId, collectionId);
        } else if (sourcePermission instanceof Map) {
            return mapMapPermission((Map<String, Object>) sourcePermission, documentId, collectionId);
        } else if (sourcePermission instanceof List) {
            return mapListPermission((List<Object>) sourcePermission, documentId, collectionId);
        } else {
            // Any other input type is only logged, and null is returned, so callers must handle a
            // null document.
            logger.warn(STRINGS[91], sourcePermission.getClass().getName());
            return null;
        }
    }

    /**
     * Parse JsonNode ACL entries.
     */
    private PermissionDocument mapJsonPermission(JsonNode json, String documentId, int collectionId) {
        // Sets drop duplicate principals gathered from several entries. They are copied into
        // ArrayLists at build time, so the order of the output lists is not defined.
        Set<String> users = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        Set<String> groups = new HashSet<String>();

        // Handle ACL array
        JsonNode aclNode = json.path(STRINGS[101]);

        // path() never returns null. A missing key gives a node that is not an array, so the loop
        // is skipped instead of failing.
        if (aclNode.isArray()) {
            for (JsonNode entry : aclNode) {
                collectJsonAccess(entry, users, roles, groups);
            }
        }

        // The document node itself may also hold a single entry
        if (json.has(STRINGS[3]) && !json.has(STRINGS[5])) {
            collectJsonAccess(json, users, roles, groups);
        }

        // When set, only the explicitly listed groups apply and no defaults are added
        boolean explicitOnly = json.path(STRINGS[42]).asBoolean(false);
        // Default entries are removed and the listed groups added only when the explicit list is
        // an array. Each listed name is lowercased and prefixed with entry 89, so "Editors"
        // becomes entry 89 followed by "editors".
        if (explicitOnly) {
            JsonNode explicitGroups = json.path(STRINGS[45]);
            if (explicitGroups.isArray()) {
                users.remove(STRINGS[8]);
                roles.remove(STRINGS[71]);
                groups.remove(STRINGS[71]);
                for (JsonNode entry : explicitGroups) {
                    String name = entry.asText().toLowerCase();
                    groups.add(STRINGS[89] + name);
                }
            }
        }

        // Ensure minimum access
        if (users.isEmpty()) {
            // In explicit mode an empty user or group set stays empty, while roles still get entry
            // 86.
            if (!explicitOnly) {
                users.add(STRINGS[71]);
            }
        }
        if (roles.isEmpty()) {
            roles.add(STRINGS[86]);
        }
        if (groups.isEmpty()) {
            if (!explicitOnly) {
                groups.add(STRINGS[71]);
            }
        }

        return PermissionDocument.builder()
            .spid(generateSpid(documentId, collectionId))
            .userAccess(new ArrayList<String>(users))
            .roleAccess(new ArrayList<String>(roles))
            .groupAccess(new ArrayList<String>(groups))
            .collectionId(collectionId)
            .collectionType(210)
            .sourceSystem(STRINGS[1])
            .documentUid(documentId)
            .build();
    }

    /**
     * Collect access entries from a single JSON node.
     */
    private void collectJsonAccess(JsonNode node, Set<String> users, Set<String> roles, Set<String> groups) {
        // Skip disabled entries
        boolean enabled = node.path(STRINGS[104]).asBoolean(true);
        // asBoolean(true) counts a missing or non-boolean flag as enabled, so only an explicit
        // false skips the entry.
        if (!enabled) {
            return;
        }

        // A missing or empty principal drops the whole entry, including its access types, because
        // the method returns before reading them.
        String principal = node.path(STRINGS[67]).asText("");
        if (principal.isEmpty()) {
            return;
        }

        // Access types may be an array or a single string. Objects, numbers and other node kinds
        // add no role.
        JsonNode accessTypes = node.path(STRINGS[77]);
        Set<String> allowedPermissions = new HashSet<String>();
        
        // Handle access types as either array or single value
        if (accessTypes.isArray()) {
            for (JsonNode accessType : accessTypes) {
                String permission = normalizeAccessType(accessType.asText());
                if (permission != null) {
                    allowedPermissions.add(permission);
                }
            }
            roles.addAll(allowedPermissions);
        } else if (accessTypes.isTextual()) {
            String permission = normalizeAccessType(accessTypes.asText());
            if (permission != null) {
                allowedPermissions.add(permission);
            }
            roles.addAll(allowedPermissions);
        }

        // Classify the principal as user or group
        parseAccessValue(principal, users, groups);
    }

    /**
     * Parse and classify an access value.
     */
    private void parseAccessValue(String value, Set<String> users, Set<String> groups) {
        // Lowercasing and trimming first makes every comparison below ignore case and surrounding
        // spaces.
        String lower = value.toLowerCase().trim();
        
        // Either of the two table values grants the default entry 71 as both a user and a group.
        if (lower.equals(STRINGS[73]) || lower.equals(STRINGS[52])) {
            users.add(STRINGS[71]);
            groups.add(STRINGS[71]);  // Always add to both for consistency
        } else if (lower.equals(STRINGS[102])) {
            groups.add(STRINGS[0]);
        } else if (lower.equals(STRINGS[21])) {
            groups.add(STRINGS[74]);
        } else if (lower.equals(STRINGS[80])) {
            groups.add(STRINGS[62]);
        } else if (lower.equals(STRINGS[25])) {
            groups.add(STRINGS[37]);
        } else if (lower.contains("")) {
            users.add(lower);
        } else if (lower.startsWith(STRINGS[58]) || lower.startsWith(STRINGS[70])) {
            // User ID prefix
            users.add(stripUserPrefix(lower));
        } else if (lower.startsWith(STRINGS[82]) || lower.startsWith(STRINGS[24])) {
            // Group ID prefix
            groups.add(stripGroupPrefix(lower));
        } else {
            // Anything else is treated as a prefixed group
            groups.add(STRINGS[68] + lower);
        }
    }

    /**
     * Strip a user ID prefix and return the plain user name.
     */
    private String stripUserPrefix(String value) {
        // When the value starts with entry 97, the first five characters are cut off, and the rest
        // is the user name.
        if (value.startsWith(STRINGS[97])) {
            return value.substring(5);
        } else if (value.startsWith(STRINGS[19])) {
            // Take the last part
            String[] parts = value.split("");
            return parts[parts.length - 1];
        }
        return value;
    }

    /**
     * Strip a group ID prefix and return the plain group name.
     */
    private String stripGroupPrefix(String value) {
        // When the value starts with entry 57, the first six characters are cut off, and the rest
        // is the group name.
        if (value.startsWith(STRINGS[57])) {
            return value.substring(6);
        } else if (value.startsWith(STRINGS[75])) {
            // Take the last part
            String[] parts = value.split("");
            return parts[parts.length - 1];
        }
        return value;
    }

    /**
     * Normalize AEM permission to standard access type.
     */
    private String normalizeAccessType(String permission) {
        // Returning null for a null or empty value tells every caller to skip the role, which they
        // all check before adding.
        if (permission == null || permission.isEmpty()) {
            return null;
        }
        
        // Several source names collapse onto one role. For example, entries 20 and 30 both give
        // entry 27, and entries 32 and 34 both give entry 14, the default role.
        String lower = permission.toLowerCase();
        if (lower.equals(STRINGS[32])) {
            return STRINGS[14];
        } else if (lower.equals(STRINGS[20]) || lower.equals(STRINGS[30])) {
            return STRINGS[27];
        } else if (lower.equals(STRINGS[66])) {
            return STRINGS[12];
        } else if (lower.equals(STRINGS[96])) {
            return STRINGS[59];
        } else if (lower.equals(STRINGS[16]) || lower.equals(STRINGS[64])) {
            return STRINGS[61];
        } else if (lower.equals(STRINGS[99]) || lower.equals(STRINGS[51])) {
            return STRINGS[60];
        } else if (lower.equals(STRINGS[98])) {
            return STRINGS[28];
        } else if (lower.equals(STRINGS[6])) {
            return STRINGS[46];
        } else if (lower.equals(STRINGS[34])) {
            return STRINGS[14];
        }
        // Unknown values are passed on in upper case
        logger.debug(STRINGS[69], permission);
        return permission.toUpperCase().replace("", "");
    }

    /**
     * Parse Map-based ACL entries (similar to JsonNode handling).
     */
    @SuppressWarnings("unchecked")
    private PermissionDocument mapMapPermission(Map<String, Object> map, String documentId, int collectionId) {
        Set<String> users = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        Set<String> groups = new HashSet<String>();

        // The principal comes from the first of three keys, in that order, whose value is not
        // blank after trimming.
        Object principal = firstNonEmptyValue(map, STRINGS[67], STRINGS[87], STRINGS[39]);
        if (principal != null) {
            parseAccessValue(principal.toString(), users, groups);
        }

        // The value is cast unchecked. A non-list value throws ClassCastException here, and a
        // non-string element throws during the loop.
        List<String> accessTypes = (List<String>) map.get(STRINGS[4]);
        if (accessTypes != null) {
            for (String accessType : accessTypes) {
                String permission = normalizeAccessType(accessType);
                if (permission != null) {
                    roles.add(permission);
                }
            }
        }
        // A single access type, taken from the first non-blank of three more keys, is added next
        // to any list.
        Object accessType = firstNonEmptyValue(map, STRINGS[103], STRINGS[50], STRINGS[53]);
        if (accessType != null) {
            String permission = normalizeAccessType(accessType.toString());
            if (permission != null) {
                roles.add(permission);
            }
        }

        // A non-Boolean value under this key throws ClassCastException. Explicit groups only
        // replace defaults when the group list is also present.
        Boolean explicitOnly = (Boolean) map.get(STRINGS[38]);
        List<String> listedGroups = (List<String>) map.get(STRINGS[7]);
        if (Boolean.TRUE.equals(explicitOnly)) {
            if (listedGroups != null) {
                users.remove(STRINGS[71]);
                groups.remove(STRINGS[71]);
                for (String member : listedGroups) {
                    String normalizedMember = member.toLowerCase();
                    groups.add(STRINGS[81] + normalizedMember);
                }
            }
        }

        // Extra users and groups are added after the explicit cleanup, so they survive it,
        // lowercased.
        List<String> extraUsers = (List<String>) map.get(STRINGS[36]);
        if (extraUsers != null) {
            extraUsers.forEach(user -> users.add(user.toLowerCase()));
        }
        List<String> extraGroups = (List<String>) map.get(STRINGS[54]);
        if (extraGroups != null) {
            extraGroups.forEach(group -> groups.add(group.toLowerCase()));
        }

        // This flag adds entry 71 to all three sets, roles included, even after the explicit
        // cleanup removed it.
        Boolean grantDefault = (Boolean) map.get(STRINGS[23]);
        if (Boolean.TRUE.equals(grantDefault)) {
            users.add(STRINGS[71]);
            roles.add(STRINGS[71]);
            groups.add(STRINGS[71]);
        }
        Boolean allow = (Boolean) map.get(STRINGS[29]);
        // Only an explicit false denies. The method then ignores everything gathered above and
        // returns fixed single-entry lists, while a missing key or true carries on.
        if (Boolean.FALSE.equals(allow)) {
            return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(List.of(STRINGS[76]))
                .roleAccess(List.of(STRINGS[55]))
                .groupAccess(List.of(STRINGS[33]))
                .collectionId(collectionId)
                .collectionType(210)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentId)
                .build();
        }

        // Empty sets get fallbacks here with no explicit-mode exception, unlike the JSON path.
        if (users.isEmpty()) users.add(STRINGS[71]);
        if (roles.isEmpty()) roles.add(DEFAULT_ROLE);
        if (groups.isEmpty()) groups.add(STRINGS[71]);

        return PermissionDocument.builder()
            .spid(generateSpid(documentId, collectionId))
            .userAccess(new ArrayList<String>(users))
            .roleAccess(new ArrayList<String>(roles))
            .groupAccess(new ArrayList<String>(groups))
            .collectionId(collectionId)
            .collectionType(210)
            .sourceSystem(SOURCE_SYSTEM)
            .documentUid(documentId)
            .build();
    }

    /**
     * Handle List-based ACL entries.
     */
    @SuppressWarnings("unchecked")
    private PermissionDocument mapListPermission(List<Object> list, String documentId, int collectionId) {
        Set<String> users = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        Set<String> groups = new HashSet<String>();

        // All items add into the same three sets, so the document holds the union of every entry.
        // Items that are neither Map nor JsonNode are skipped silently.
        for (Object item : list) {
            if (item instanceof Map) {
                collectMapAccess((Map<String, Object>) item, users, roles, groups);
            } else if (item instanceof JsonNode) {
                collectJsonAccess((JsonNode) item, users, roles, groups);
            }
        }

        // An empty list yields the same access as the inherited document, but without the
        // inherited flag.
        if (users.isEmpty()) users.add(STRINGS[71]);
        if (roles.isEmpty()) roles.add(DEFAULT_ROLE);
        if (groups.isEmpty()) groups.add(STRINGS[71]);

        return PermissionDocument.builder()
            .spid(generateSpid(documentId, collectionId))
            .userAccess(new ArrayList<String>(users))
            .roleAccess(new ArrayList<String>(roles))
            .groupAccess(new ArrayList<String>(groups))
            .collectionId(collectionId)
            .collectionType(210)
            .sourceSystem(SOURCE_SYSTEM)
            .documentUid(documentId)
            .build();
    }

    /**
     * Reads one map entry into the shared sets: a principal from the first non-blank of three
     * keys, a list of rights under key 77, and one more right from key 40 or 47.
     */
    @SuppressWarnings("unchecked")
    private void collectMapAccess(Map<String, Object> map, Set<String> users,
        Set<String> roles, Set<String> groups) {
        // Only Boolean.FALSE skips the entry. A missing key counts as enabled, and a non-Boolean
        // value throws ClassCastException.
        Boolean enabled = (Boolean) map.get(STRINGS[104]);
        if (Boolean.FALSE.equals(enabled)) {
            return;
        }
        // Unlike the JSON path, a missing principal does not stop the rights below from being
        // added as roles.
        Object entity = firstNonEmptyValue(map, STRINGS[67], STRINGS[90], STRINGS[11]);
        if (entity != null) {
            parseAccessValue(entity.toString(), users, groups);
        }

        List<String> perms = (List<String>) map.get(STRINGS[77]);
        if (perms != null) {
            for (String perm : perms) {
                String permission = normalizeAccessType(perm);
                if (permission != null) {
                    roles.add(permission);
                }
            }
        }
        Object right = firstNonEmptyValue(map, STRINGS[40], STRINGS[47]);
        if (right != null) {
            String permission = normalizeAccessType(right.toString());
            if (permission != null) {
                roles.add(permission);
            }
        }
    }

    /**
     * Extract first non-empty value from a Map for the given keys.
     * Returns the value as a string, or null if not found.
     */
    private String firstNonEmptyValue(Map<String, Object> map, String... keys) {
        // Keys are tried in order, and blank or whitespace-only values are skipped. For example,
        // with a="  " and b=" x ", keys (a, b) give "x". The result is trimmed, and null means no
        // key held text.
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                String str = value.toString().trim();
                if (!str.isEmpty()) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Build the inherited permission document used when no source permission is given.
     */
    private PermissionDocument buildInheritedPermission(String documentId, int collectionId) {
        // Only this path sets the inherited flag. The lists come from List.of, so they cannot be
        // changed.
        return PermissionDocument.builder()
            .spid(generateSpid(documentId, collectionId))
            .userAccess(List.of(STRINGS[71]))
            .roleAccess(List.of(DEFAULT_ROLE))
            .groupAccess(List.of(STRINGS[71]))
            .collectionId(collectionId)
            .collectionType(210)
            .sourceSystem(SOURCE_SYSTEM)
            .documentUid(documentId)
            .inherited(true)
            .build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        // No remote lookup is made, and the credentials are ignored, so callers always get an
        // empty Optional.
        logger.debug(STRINGS[94], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        // Returns an empty immutable list whatever ids are passed.
        logger.debug(STRINGS[93]);
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        // JSON nodes are checked for key 95 and then key 2, and the matching id field is returned
        // as text. Maps try key 85 and then key 43, and any other type gives null.
        if (sourcePermission instanceof JsonNode) {
            JsonNode json = (JsonNode) sourcePermission;

            if (json.has(STRINGS[95])) {
                return json.get(STRINGS[85]).asText();
            }
            if (json.has(STRINGS[2])) {
                return json.get(STRINGS[43]).asText();
            }
            return null;
        } else if (sourcePermission instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) sourcePermission;
            Object id = map.get(STRINGS[85]);
            if (id == null) id = map.get(STRINGS[43]);
            return id != null ? id.toString() : null;
        }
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
        // The adapter takes no pushes and fetches nothing, so it reports delta sync support but
        // recommends a full resync on reindex.
        return SyncStrategy.FULL_ON_REINDEX;
    }

    static {
        // Decode the string table: length-prefixed segments, each xored with a block key
        final String[] strings = new String[105];
        // Each block is read as segments. The character before each segment gives its length, and
        // every character is XORed with the block key combined with a mask that cycles with
        // position. Table entries follow segment order, first block then second.
        int si = 0;
        String s = "";
        int kLen = "".length();
        char partLength = '\u0012';
        int pos = -1;
        int key = 125;
        boolean lastBlock = false;
        while (true) {
            pos++;
            // The pre-increment moves past the length character, so the substring starts on the
            // segment's first data character.
            char[] chars = s.substring(pos, pos + partLength).toCharArray();
            for (int strIndex = 0; strIndex < chars.length; strIndex++) {
                int mask;
                // The mask cycles through seven values by index within the segment and restarts at
                // index 0 for each new segment.
                switch (strIndex % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                // For example, index 8 gives 8 % 7 = 1 and mask 122. In the first block 125 ^ 122
                // = 7, so that character is XORed with 7. In the second block 79 ^ 122 = 53.
                chars[strIndex] = (char) (chars[strIndex] ^ (key ^ mask));
            }
            // Interning makes equal decoded values share one instance. Lookups still compare with
            // equals, so correctness does not depend on this.
            String part = new String(chars).intern();
            strings[si++] = part;
            // If data remains after the segment, the next character is the following segment's
            // length, and the loop's pos++ then steps past it.
            if ((pos += partLength) < kLen) {
                partLength = s.charAt(pos);
                continue;
            }
            // The loop ends only after the second block is used up, so the first block's entries
            // come first in the table.
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own key, 79, and a first segment length of 9,
            // and sets the flag so that this block ends the loop.
            s = "";
            kLen = "".length();
            partLength = '\t';
            pos = -1;
            key = 79;
            lastBlock = true;
        }
        // Fields are assigned only after all 105 entries exist, so every final field reads a
        // filled table.
        STRINGS = strings;
        SOURCE_SYSTEM = strings[63];
        DEFAULT_ROLE = strings[14];
        STRING_46 = strings[46];
        STRING_31 = strings[31];
        STRING_49 = strings[49];
        STRING_26 = strings[26];
        STRING_9 = strings[9];
        STRING_17 = strings[17];
        STRING_41 = strings[41];
        STRING_92 = strings[92];
        STRING_88 = strings[88];
        STRING_15 = strings[15];
        STRING_65 = strings[65];
        STRING_56 = strings[56];
        STRING_22 = strings[22];
        STRING_79 = strings[79];
        STRING_44 = strings[44];
        STRING_35 = strings[35];
        STRING_83 = strings[83];
        STRING_13 = strings[13];
        STRING_100 = strings[100];
        STRING_18 = strings[18];
        STRING_10 = strings[10];
        STRING_72 = strings[72];
        STRING_78 = strings[78];
        STRING_48 = strings[48];
        STRING_84 = strings[84];
    }
}
