/*
 * Turns a native S3 permission value (a map with an owner, a grants list and two string lists, or
 * a bare list of grant maps) into a PermissionDocument that holds user, role and group access
 * lists. The work funnels through collectMapPermissions, which fills three shared hash sets, and
 * the collectNamedPermission helper. Any set left empty then gets a fallback entry. All literal
 * strings come from a table filled once by the static block, which XORs each chunk of a packed
 * string, and are then read by fixed index. A null input yields a fixed document, and any other
 * type yields null.
 */
package com.dalteria.security.adapter;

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
 * Permission adapter for Amazon S3.
 *
 * Maps S3 permission data to PermissionDocument.
 */
public class S3PermissionAdapter implements PermissionAdapter {

    private static final Logger LOG;
    private static final String SOURCE_SYSTEM;
    private static final String DEFAULT_ROLE;
    private static final String ACL_KEY;
    private static final String ROLE_PREFIX;
    private static final String OWNER_KEY;
    // String table decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // Holds 53 entries. The second call starts at the index the first call returns, so call
        // order and chunk order fix the index every entry lands at; changing the packed data
        // shifts every STRINGS index used below.
        String[] table = new String[53];
        int count = decodeStrings("", 8, 126, table, 0);
        decodeStrings("", '.', 82, table, count);
        STRINGS = table;
        // These named constants are plain reads of fixed table slots, so they depend on the table
        // having been filled first in this block.
        SOURCE_SYSTEM = table[40];
        DEFAULT_ROLE = table[18];
        ACL_KEY = table[1];
        ROLE_PREFIX = table[21];
        OWNER_KEY = table[25];
        LOG = LoggerFactory.getLogger(S3PermissionAdapter.class);
    }

    public S3PermissionAdapter() {
    }

    /**
     * Decodes the chunks of a packed string into the table, starting at the given index.
     * The first chunk has the given length; each following chunk is preceded by a char holding its length.
     * Returns the next free index of the table.
     */
    private static int decodeStrings(String packed, int firstLength, int key, String[] table, int index) {
        // position starts at -1 because the loop increments it before each read: the first chunk
        // covers 0..firstLength-1, then position lands on the length char, and the next increment
        // steps past it.
        int length = packed.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles with period 7 over the offset inside a chunk and restarts at
                // each chunk; for example, with key 126 offset 8 uses mask 108, so that char is
                // XORed with 126^108 = 18.
                switch (k % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning lets identical entries share one instance; index is post-incremented so it
            // always points at the next free slot.
            table[index++] = new String(chars).intern();
            position += chunkLength;
            // Stops once the chunk just read reaches or passes the end, returning the next free
            // index for the caller to continue from.
            if (position >= length) {
                return index;
            }
            // The char after a chunk is read as a number and gives the length of the next chunk.
            chunkLength = packed.charAt(position);
        }
    }

    @Override
    public String getSourceSystem() {
        return SOURCE_SYSTEM;
    }

    @Override
    public int getCollectionType() {
        // The same 110 is written into every document built below, so change these together.
        return 110;
    }

    @Override
    public PermissionDocument mapPermission(Object nativePermission, String documentId, int collectionId) {
        // A null input still gets a document, with empty user and group lists, a single role from
        // STRINGS[39], and a source system from STRINGS[19] rather than SOURCE_SYSTEM.
        if (nativePermission == null) {
            return PermissionDocument.builder()
                    .spid(generateSpid(documentId, collectionId))
                    .userAccess(List.of())
                    .roleAccess(List.of(STRINGS[39]))
                    .groupAccess(List.of())
                    .collectionId(collectionId)
                    .collectionType(110)
                    .sourceSystem(STRINGS[19])
                    .documentUid(documentId)
                    .build();
        }

        if (nativePermission instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> perm = (Map<String, Object>) nativePermission;
            return buildDocumentFromMap(perm, documentId, collectionId);
        }

        if (nativePermission instanceof List) {
            @SuppressWarnings("unchecked")
            List<?> grants = (List<?>) nativePermission;
            return buildDocumentFromList(grants, documentId, collectionId);
        }

        // Any type other than Map or List is logged with its class name and gives null, so callers
        // must handle a null result.
        LOG.warn(STRINGS[3], nativePermission.getClass().getName());
        return null;
    }

    /**
     * Build PermissionDocument from a permission map holding an owner, a grants list and two string lists.
     */
    private PermissionDocument buildDocumentFromMap(Map<String, Object> permMap, String documentId, int collectionId) {
        // Hash sets drop duplicates coming from different sources, so the order of the resulting
        // lists is not defined.
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        // Extract owner
        @SuppressWarnings("unchecked")
        Map<String, String> owner = (Map<String, String>) permMap.get(OWNER_KEY);
        // When an owner map is present, DEFAULT_ROLE is added even if both the id and the display
        // name are missing or empty.
        if (owner != null) {
            String ownerId = owner.get(STRINGS[6]);
            String ownerDisplayName = owner.get(STRINGS[20]);
            if (ownerId != null && !ownerId.isEmpty()) {
                userAccess.add(STRINGS[33] + ownerId);
            }
            if (ownerDisplayName != null && !ownerDisplayName.isEmpty()) {
                userAccess.add(ownerDisplayName.toLowerCase());
            }
            roleAccess.add(DEFAULT_ROLE);
        }

        // Extract grants list
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> grants = (List<Map<String, Object>>) permMap.get(ACL_KEY);
        // Grants share the three sets with the owner step, so entries merge across both.
        if (grants != null) {
            for (Map<String, Object> grant : grants) {
                collectMapPermissions(grant, userAccess, roleAccess, groupAccess);
            }
        }

        // Each entry becomes a prefixed group
        @SuppressWarnings("unchecked")
        List<String> groupEntries = (List<String>) permMap.get(STRINGS[13]);
        // Each entry is prefixed with STRINGS[24]; repeated entries collapse into one group.
        if (groupEntries != null) {
            for (String entry : groupEntries) {
                groupAccess.add(STRINGS[24] + entry);
            }
        }

        @SuppressWarnings("unchecked")
        List<String> iamActions = (List<String>) permMap.get(STRINGS[26]);
        // Actions are sorted into three cases. One that starts with STRINGS[15] becomes a group
        // with ROLE_PREFIX in front and keeps its original prefix. The exact literal adds
        // STRINGS[49] to users and STRINGS[28] to roles and groups. Anything else is taken as a
        // user as is.
        if (iamActions != null) {
            for (String action : iamActions) {
                if (action.startsWith(STRINGS[15])) {
                    groupAccess.add(ROLE_PREFIX + action);
                } else if (action.equals("")) {
                    userAccess.add(STRINGS[49]);
                    roleAccess.add(STRINGS[28]);
                    groupAccess.add(STRINGS[28]);
                } else {
                    userAccess.add(action);
                }
            }
        }

        // Fallbacks apply only after every source has run, so a set gets its default only when
        // nothing at all contributed to it.
        if (userAccess.isEmpty()) userAccess.add(STRINGS[12]);
        if (roleAccess.isEmpty()) roleAccess.add(DEFAULT_ROLE);
        if (groupAccess.isEmpty()) groupAccess.add(STRINGS[7]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(110)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentId)
                .build();
    }

    /**
     * The grantee is required: without it nothing is added, not even the role. With it, the
     * normalized permission goes into roles before the type is checked, so even a grant of an
     * unknown type contributes a role.
     */
    @SuppressWarnings("unchecked")
    private void collectMapPermissions(Map<String, Object> grant, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        Map<String, String> grantee = (Map<String, String>) grant.get(STRINGS[45]);
        String permission = (String) grant.get(STRINGS[42]);
        if (grantee == null) return;

        String type = grantee.get(STRINGS[29]);
        roleAccess.add(normalizeName(permission));
        if (type.equals(STRINGS[50])) {
            String canonicalId = grantee.get(STRINGS[2]);
            String displayName = grantee.get(STRINGS[48]);
            if (canonicalId != null) {
                // The canonical id is stored with the STRINGS[17] prefix, and the display name is
                // lowercased, so user entries compare case-insensitively.
                userAccess.add(STRINGS[17] + canonicalId);
            }
            if (displayName != null) {
                userAccess.add(displayName.toLowerCase());
            }
        } else if (type.equals(STRINGS[22])) {
            String email = grantee.get(STRINGS[14]);
            // A missing email ends the grant early, but its role has already been recorded.
            if (email == null) return;
            userAccess.add(email.toLowerCase());
        } else if (type.equals(STRINGS[43])) {
            collectNamedPermission(grantee.get(STRINGS[47]), userAccess, roleAccess, groupAccess);
        } else {
            // An unrecognized grantee type is logged and adds nothing beyond the role added above.
            LOG.warn(STRINGS[30], type);
        }
    }

    private void collectNamedPermission(String uri, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        // Three exact URIs get fixed treatment: STRINGS[35] adds STRINGS[28] to all three sets,
        // and the other two each map to a fixed group. Any other URI is kept as a group behind the
        // STRINGS[10] prefix.
        if (uri == null) return;
        if (uri.equals(STRINGS[35])) {
            userAccess.add(STRINGS[28]);
            roleAccess.add(STRINGS[28]);
            groupAccess.add(STRINGS[28]);
            LOG.debug(STRINGS[34]);
        } else if (uri.equals(STRINGS[41])) {
            groupAccess.add(STRINGS[9]);
        } else if (uri.equals(STRINGS[51])) {
            groupAccess.add(STRINGS[37]);
        } else {
            groupAccess.add(STRINGS[10] + uri);
        }
    }

    private PermissionDocument buildDocumentFromList(List<?> grants, String documentId, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        // Elements that are not maps are skipped without a log entry.
        for (Object g : grants) {
            if (g instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> grant = (Map<String, Object>) g;
                collectMapPermissions(grant, userAccess, roleAccess, groupAccess);
            }
        }

        // These user and group fallbacks (STRINGS[31], STRINGS[44]) differ from the map path's
        // STRINGS[12] and STRINGS[7], while the role fallback is the same DEFAULT_ROLE.
        if (userAccess.isEmpty()) userAccess.add(STRINGS[31]);
        if (roleAccess.isEmpty()) roleAccess.add(DEFAULT_ROLE);
        if (groupAccess.isEmpty()) groupAccess.add(STRINGS[44]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(110)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentId)
                .build();
    }

    private String normalizeName(String s3Name) {
        // A null permission maps to STRINGS[5]; otherwise the name is uppercased, so grants that
        // differ only in case merge into one role.
        if (s3Name == null) return STRINGS[5];
        return s3Name.toUpperCase().replace("", "");
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        // No lookup is made: every call logs the document id and returns an empty Optional.
        LOG.debug(STRINGS[27], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        // Returns an empty list for any input, whatever the ids or credentials.
        LOG.debug(STRINGS[46]);
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object nativePermission) {
        // Gives null for every input, including maps that carry a grant id.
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

    /**
     * Fixed capability answers: webhooks and delta sync are both reported as supported, and HYBRID
     * is recommended whatever the configuration.
     */
    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.HYBRID;
    }
}
