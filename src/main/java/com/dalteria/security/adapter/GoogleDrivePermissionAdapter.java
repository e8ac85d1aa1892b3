package com.dalteria.security.adapter;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.dalteria.security.model.PermissionDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Drive permission adapter.
 */
public class GoogleDrivePermissionAdapter implements PermissionAdapter {

    private static final Logger log = LoggerFactory.getLogger(GoogleDrivePermissionAdapter.class);

    private static final int COLLECTION_TYPE = 224;

    private static final String[] strings;
    private static final String SOURCE_SYSTEM;
    private static final String TEXT_0;
    private static final String TEXT_6;
    private static final String TEXT_9;
    private static final String TEXT_19;
    private static final String TEXT_20;
    private static final String MAPPED_ROLE;

    // Decodes the string table used by this adapter.
    static {
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 23;
        boolean lastSegment = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 20;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            key = 85;
            lastSegment = true;
        }
        strings = decoded;
        SOURCE_SYSTEM = strings[23];
        TEXT_0 = strings[0];
        TEXT_6 = strings[6];
        TEXT_9 = strings[9];
        TEXT_19 = strings[19];
        TEXT_20 = strings[20];
        MAPPED_ROLE = strings[14];
    }

    @Override
    public String getSourceSystem() {
        return strings[10];
    }

    @Override
    public int getCollectionType() {
        return COLLECTION_TYPE;
    }

    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return PermissionDocument.builder()
                    .spid(generateSpid(documentId, collectionId))
                    .userAccess(List.of())
                    .roleAccess(List.of(strings[21]))
                    .groupAccess(List.of(strings[21]))
                    .collectionId(collectionId)
                    .collectionType(COLLECTION_TYPE)
                    .sourceSystem(strings[23])
                    .documentUid(documentId)
                    .build();
        }

        if (sourcePermission instanceof Permission) {
            return buildDocumentFromPermission((Permission) sourcePermission, documentId, collectionId);
        }

        if (sourcePermission instanceof PermissionList) {
            return buildDocumentFromPermissionList((PermissionList) sourcePermission, documentId, collectionId);
        }

        if (sourcePermission instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Permission> permissions = (List<Permission>) sourcePermission;
            return buildDocumentFromList(permissions, documentId, collectionId);
        }

        log.warn(strings[4], sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument buildDocumentFromList(List<Permission> permissions, String documentId, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();
        String sourcePermissionId = null;

        for (Permission perm : permissions) {
            if (sourcePermissionId == null) {
                sourcePermissionId = perm.getId();
            }

            String type = perm.getType();
            String role = normalizeRole(perm.getRole());

            if (type.equals(strings[7])) {
                String email = perm.getEmailAddress();
                if (email != null) {
                    userAccess.add(email.toLowerCase());
                }
                roleAccess.add(role);
            } else if (type.equals(strings[34])) {
                String groupEmail = perm.getEmailAddress();
                if (groupEmail != null) {
                    groupAccess.add(groupEmail.toLowerCase());
                }
            } else if (type.equals(strings[30])) {
                String domain = perm.getDomain();
                if (domain != null) {
                    groupAccess.add(domain.toLowerCase());
                }
            } else if (type.equals(strings[8])) {
                userAccess.add(strings[27]);
                roleAccess.add(strings[21]);
                groupAccess.add(strings[21]);
            } else {
                log.debug(strings[26], type);
            }
        }

        if (userAccess.isEmpty()) {
            userAccess.add(strings[21]);
        }
        if (roleAccess.isEmpty()) {
            roleAccess.add(strings[21]);
        }
        if (groupAccess.isEmpty()) {
            groupAccess.add(strings[21]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(COLLECTION_TYPE)
                .sourceSystem(strings[23])
                .sourcePermissionId(sourcePermissionId)
                .documentUid(documentId)
                .build();
    }

    private PermissionDocument buildDocumentFromPermission(Permission permission, String documentId, int collectionId) {
        return buildDocumentFromList(List.of(permission), documentId, collectionId);
    }

    private PermissionDocument buildDocumentFromPermissionList(PermissionList permissionList, String documentId, int collectionId) {
        List<Permission> permissions = permissionList.getPermissions();
        if (permissions == null || permissions.isEmpty()) {
            return PermissionDocument.builder()
                    .spid(generateSpid(documentId, collectionId))
                    .userAccess(List.of())
                    .roleAccess(List.of(strings[21]))
                    .groupAccess(List.of(strings[21]))
                    .collectionId(collectionId)
                    .collectionType(COLLECTION_TYPE)
                    .sourceSystem(strings[23])
                    .documentUid(documentId)
                    .build();
        }
        return buildDocumentFromList(permissions, documentId, collectionId);
    }

    private String normalizeRole(String role) {
        if (role == null) {
            return strings[33];
        }

        String lowerRole = role.toLowerCase();
        if (lowerRole.equals(strings[1])) {
            return strings[11];
        } else if (lowerRole.equals(strings[18])) {
            return strings[29];
        } else if (lowerRole.equals(strings[28])) {
            return strings[17];
        } else if (lowerRole.equals(strings[3])) {
            return strings[31];
        } else if (lowerRole.equals(strings[5])) {
            return strings[15];
        } else if (lowerRole.equals(strings[24])) {
            return strings[14];
        } else {
            return role.toUpperCase();
        }
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        if (!(credentials instanceof Drive)) {
            log.error(strings[16], credentials != null ? credentials.getClass().getName() : strings[2]);
            return Optional.empty();
        }

        Drive driveService = (Drive) credentials;

        try {
            PermissionList permissionList = driveService.permissions().list(documentId)
                    .setSupportsAllDrives(true)
                    .setFields(strings[22])
                    .execute();

            PermissionDocument doc = mapPermission(permissionList, documentId, collectionId);
            return Optional.ofNullable(doc);

        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains(strings[12])) {
                log.debug(strings[32], documentId, e.getMessage());
            } else {
                log.error(strings[25], documentId, e.getMessage());
            }
            return Optional.empty();
        }
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        if (!(credentials instanceof Drive)) {
            return Collections.emptyList();
        }

        Drive driveService = (Drive) credentials;
        List<PermissionDocument> results = new ArrayList<>();

        for (String documentId : documentIds) {
            try {
                Optional<PermissionDocument> doc = fetchPermission(documentId, collectionId, driveService);
                doc.ifPresent(results::add);
            } catch (Exception e) {
                log.warn(strings[13], documentId, e.getMessage());
            }
        }

        return results;
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof Permission) {
            return ((Permission) sourcePermission).getId();
        }
        if (sourcePermission instanceof PermissionList) {
            List<Permission> perms = ((PermissionList) sourcePermission).getPermissions();
            if (perms != null && !perms.isEmpty()) {
                return perms.get(0).getId();
            }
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
