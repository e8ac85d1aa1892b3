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
 * Drupal-specific permission adapter.
 *
 * <p>Maps Drupal source permissions to the {@link PermissionDocument} model.
 */
public class DrupalPermissionAdapter implements PermissionAdapter {

    private static final Logger log = LoggerFactory.getLogger(DrupalPermissionAdapter.class);
    private static final String sourceSystem;
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;

        outer:
        while (true) {
            int key = 51;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;

            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;

                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                sourceSystem = strings[1];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0003';
                                pos = -1;
                                break;
                        }
                        key = 109;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }

                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 5;
                            break;
                        case 2:
                            mask = 121;
                            break;
                        case 3:
                            mask = 116;
                            break;
                        case 4:
                            mask = 61;
                            break;
                        case 5:
                            mask = 107;
                            break;
                        default:
                            mask = 94;
                            break;
                    }

                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Source system identifier
     */

    @Override
    public String getSourceSystem() {
        return sourceSystem;
    }


    @Override
    public int getCollectionType() {
        return 241;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Accepts a Jackson {@link JsonNode} or a {@code Map<String,Object>}; a {@code null}
     * input yields a placeholder document, any other type is logged and yields {@code null}.
     */
    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return this.placeholderDocument(documentId, collectionId, true);
        } else if (sourcePermission instanceof JsonNode) {
            return this.fromJsonNode((JsonNode) sourcePermission, documentId, collectionId);
        } else if (sourcePermission instanceof Map) {
            return this.fromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
        } else {
            log.warn(strings[7], sourcePermission.getClass().getName());
            return null;
        }
    }


    /**
     * Maps a Jackson {@link JsonNode} to {@link PermissionDocument}.
     */
    private PermissionDocument fromJsonNode(JsonNode node, String documentUid, int collectionId) {
        Set<String> allowedUsers = new HashSet<String>();
        Set<String> allowedRoles = new HashSet<String>();
        Set<String> allowedGroups = new HashSet<String>();
        JsonNode usersNode = node.path(strings[8]);
        if (usersNode.isArray()) {
            for (JsonNode u : usersNode) {
                String val = u.asText("");
                if (!val.isEmpty()) {
                    allowedUsers.add(val);
                }
            }
        }
        JsonNode rolesNode = node.path(strings[9]);
        if (rolesNode.isArray()) {
            for (JsonNode r : rolesNode) {
                String val = r.asText("");
                if (!val.isEmpty()) {
                    allowedRoles.add(val);
                }
            }
        }
        JsonNode groupsNode = node.path(strings[0]);
        if (groupsNode.isArray()) {
            for (JsonNode g : groupsNode) {
                String val = g.asText("");
                if (!val.isEmpty()) {
                    allowedGroups.add(val);
                }
            }
        }
        boolean hasAnyAllowed = !allowedUsers.isEmpty() || !allowedGroups.isEmpty() || !allowedRoles.isEmpty();
        if (!hasAnyAllowed) {
            return this.placeholderDocument(documentUid, collectionId, true);
        } else {
            if (allowedUsers.isEmpty()) {
                allowedUsers.add(strings[10]);
            }

            if (allowedRoles.isEmpty()) {
                allowedRoles.add(strings[10]);
            }

            if (allowedGroups.isEmpty()) {
                allowedGroups.add(strings[10]);
            }

            return PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId)).userAccess(new ArrayList(allowedUsers)).roleAccess(new ArrayList(allowedRoles)).groupAccess(new ArrayList(allowedGroups)).collectionId(collectionId).collectionType(241).sourceSystem(sourceSystem).documentUid(documentUid).inherited(false).build();
        }
    }

    /**
     * Maps a {@code Map<String,Object>} to {@link PermissionDocument}.
     */
    private PermissionDocument fromMap(Map<String, Object> perm, String documentUid, int collectionId) {
        Set<String> allowedUsers = new HashSet<String>();
        Set<String> allowedRoles = new HashSet<String>();
        Set<String> allowedGroups = new HashSet<String>();
        if (perm.containsKey(strings[6])) {
            List<String> users = (List) perm.get(strings[8]);
            if (users != null) {
                allowedUsers.addAll(users);
            }
        }

        if (perm.containsKey(strings[4])) {
            List<String> groups = (List) perm.get(strings[0]);
            if (groups != null) {
                allowedGroups.addAll(groups);
            }
        }

        if (perm.containsKey(strings[3])) {
            List<String> roles = (List) perm.get(strings[9]);
            if (roles != null) {
                allowedRoles.addAll(roles);
            }
        }

        boolean hasAnyAllowed = !allowedUsers.isEmpty() || !allowedGroups.isEmpty() || !allowedRoles.isEmpty();

        if (allowedUsers.isEmpty()) {
            allowedUsers.add(strings[5]);
        }

        if (allowedRoles.isEmpty()) {
            allowedRoles.add(strings[10]);
        }

        if (allowedGroups.isEmpty()) {
            allowedGroups.add(strings[10]);
        }

        return PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId)).userAccess(new ArrayList(allowedUsers)).roleAccess(new ArrayList(allowedRoles)).groupAccess(new ArrayList(allowedGroups)).collectionId(collectionId).collectionType(241).sourceSystem(strings[11]).documentUid(documentUid).inherited(!hasAnyAllowed).build();
    }

    /**
     * Builds a document that fills users, roles and groups with the same default entry.
     */
    private PermissionDocument placeholderDocument(String documentUid, int collectionId, boolean inherited) {
        return PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId)).userAccess(List.of(strings[10])).roleAccess(List.of(strings[10])).groupAccess(List.of(strings[10])).collectionId(collectionId).collectionType(241).sourceSystem(sourceSystem).documentUid(documentUid).inherited(inherited).build();
    }

    /**
     * Remote fetching is not implemented; these return no results.
     */

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        log.debug(strings[2], documentId);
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
    public PermissionAdapter.SyncStrategy getRecommendedSyncStrategy() {
        return PermissionAdapter.SyncStrategy.DELTA_POLLING;
    }
}
