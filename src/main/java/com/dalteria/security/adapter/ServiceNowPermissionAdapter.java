/*
 * Turns a source permission map into a PermissionDocument with user, role and group access lists.
 * Entries from the STRINGS table fill in when the map grants nothing or a list would be empty.
 * mapPermission is the entry point and hands a Map to buildDocumentFromMap. Both build paths stamp
 * collection type 238, getSourceSystem and an spid from generateSpid. Each mapping step runs only
 * when PermissionAdapterFactory.flags() returns null, and the fetch methods always return empty
 * results.
 */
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

/**
 * Maps ServiceNow permission records to PermissionDocument.
 */
public class ServiceNowPermissionAdapter implements PermissionAdapter {

    /**
     * An instance field, so it is set after the static block below has filled STRINGS, which it
     * indexes.
     */
    private SBLogger logger = LogManager.getLogger(ServiceNowPermissionAdapter.STRINGS[7]);
    /**
     * Filled once by the static block; every log message, map key, default entry and source system
     * name in the class is read from it by index.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table at class load.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Each chunk is preceded by a char giving its length; the first length is the char value
        // 10, read from pos 0 after the increment below.
        char chunkLength = '\n';
        int pos = -1;
        outer: while (true) {
            int key = 52;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    // Once every char of the chunk is transformed, the result is interned and
                    // stored in the next slot of decoded.
                    if (length <= index) {
                        String value = new String(chars).intern();
                        // The first pass runs with pass -1 and key 52; when its data ends it
                        // reloads packed and restarts with key 71 and pass 0. The pass-0 case
                        // publishes the array to STRINGS and leaves all loops when its data ends.
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\t';
                                pos = -1;
                                break;
                        }
                        key = 71;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        pass = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    // The mask cycles through seven values by char position, so position 8 reuses
                    // the mask of position 1.
                    switch (index % 7) {
                        case 0:
                            mask = 28;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 35;
                            break;
                        case 3:
                            mask = 24;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    // Each char is XORed with key XOR mask; for key 52 at index 0 that is 52 ^ 28
                    // = 40.
                    chars[index] = (char) (current ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Returns a default document, a document built from a Map, or null after logging an error with
     * the class name for any other input type.
     */
    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        int[] flags = PermissionAdapterFactory.flags();
        Object permission = sourcePermission;
        if (flags == null) {
            // With flags null, a null permission logs a warning and yields a document whose three
            // access lists each hold only STRINGS[4], with no source permission id.
            if (permission == null) {
                this.logger.warn(STRINGS[6] + documentId + STRINGS[11]);
                return PermissionDocument.builder().spid(this.generateSpid(documentId, collectionId)).userAccess(new ArrayList<String>(List.of(STRINGS[4]))).roleAccess(new ArrayList<String>(List.of(STRINGS[4]))).groupAccess(new ArrayList<String>(List.of(STRINGS[4]))).collectionId(collectionId).collectionType(238).sourceSystem(this.getSourceSystem()).documentUid(documentId).build();
            }
            permission = sourcePermission;
        }
        if (permission instanceof Map) {
            return this.buildDocumentFromMap((Map) sourcePermission, documentId, collectionId);
        }
        this.logger.error(STRINGS[1] + sourcePermission.getClass().getName());
        return null;
    }

    /**
     * Collects at most one user, one group and one role into sets, then fills the gaps. If all
     * three sets are empty, users gets STRINGS[9] and the others get STRINGS[4]; otherwise each
     * empty set on its own gets STRINGS[4].
     */
    private PermissionDocument buildDocumentFromMap(Map<String, Object> map, String documentId, int collectionId) {
        Set<String> users = new HashSet<String>();
        Set<String> roles = new HashSet<String>();
        int[] flags = PermissionAdapterFactory.flags();
        Set<String> groups = new HashSet<String>();
        // Each value is cast to String, so a non-String entry throws ClassCastException; a null or
        // empty string adds nothing.
        String permissionId = (String) map.get(STRINGS[2]);
        String user = (String) map.get(STRINGS[0]);
        String group = (String) map.get(STRINGS[3]);
        String role = (String) map.get(STRINGS[10]);
        // current carries the next value to test: after each check it moves on to group and then
        // role, so the role check sees role whether or not the earlier values were null.
        String current = user;
        if (flags == null) {
            if (current != null) {
                current = user;
                if (flags == null) {
                    if (!current.isEmpty()) {
                        users.add(user);
                    }
                    current = group;
                }
            } else {
                current = group;
            }
        }
        if (flags == null) {
            if (current != null) {
                current = group;
                if (flags == null) {
                    if (!current.isEmpty()) {
                        groups.add(group);
                    }
                    current = role;
                }
            } else {
                current = role;
            }
        }
        boolean empty;
        roleCheck: {
            if (flags == null) {
                if (current == null) {
                    empty = users.isEmpty();
                    break roleCheck;
                }
                current = role;
            }
            empty = current.isEmpty();
            if (flags == null) {
                if (!empty) {
                    roles.add(role);
                }
                empty = users.isEmpty();
            }
        }
        // Nothing granted at all: fall back to the default entries.
        if (flags == null) {
            if (empty) {
                empty = roles.isEmpty();
                if (flags == null) {
                    if (empty) {
                        empty = groups.isEmpty();
                        if (flags == null) {
                            if (empty) {
                                // Reached only when all three sets are empty. For example, a map
                                // with none of the keys yields users [STRINGS[9]] and roles and
                                // groups [STRINGS[4]].
                                users.add(STRINGS[9]);
                                roles.add(STRINGS[4]);
                                groups.add(STRINGS[4]);
                            }
                            empty = users.isEmpty();
                        }
                    } else {
                        empty = users.isEmpty();
                    }
                }
            } else {
                empty = users.isEmpty();
            }
        }
        // Each set still empty gets STRINGS[4]. For example, user "u" alone gives users [u] and
        // roles and groups [STRINGS[4]].
        if (flags == null) {
            if (empty) {
                users.add(STRINGS[4]);
            }
            empty = roles.isEmpty();
        }
        if (flags == null) {
            if (empty) {
                roles.add(STRINGS[4]);
            }
            empty = groups.isEmpty();
        }
        if (flags == null && empty) {
            groups.add(STRINGS[4]);
        }
        // The HashSets drop duplicates, and the list order they produce is not fixed.
        String spid = generateSpid(documentId, collectionId);
        // Unlike the null-input path, this document records the source permission id and is marked
        // not inherited.
        return PermissionDocument.builder().spid(spid).userAccess(new ArrayList<>(users)).roleAccess(new ArrayList<>(roles)).groupAccess(new ArrayList<>(groups)).collectionId(collectionId).collectionType(238).sourceSystem(getSourceSystem()).sourcePermissionId(permissionId).documentUid(documentId).inherited(false).build();
    }

    /**
     * Returns nothing regardless of its arguments, as does the batch variant below.
     */
    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        return Collections.emptyList();
    }

    @Override
    public String getSourceSystem() {
        return STRINGS[5];
    }

    @Override
    public int getCollectionType() {
        return 238;
    }

    /**
     * Reads the id under STRINGS[8]; with flags null, non-Map input gives null, and so does an
     * absent key.
     */
    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        int[] flags = PermissionAdapterFactory.flags();
        Object value = sourcePermission;
        if (flags == null) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map) sourcePermission).get(STRINGS[8]);
        }
        return (String) value;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.FULL_ON_REINDEX;
    }
}
