package com.dalteria.security.adapter;

import com.dalteria.security.model.PermissionDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission adapter for the File System source.
 *
 * <p>Reads the file owner, POSIX owner/group/mode bits and ACL entries of a
 * file, or maps a permission map supplied by the caller.</p>
 */
public class FileSystemPermissionAdapter implements PermissionAdapter {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemPermissionAdapter.class);

    private static final String[] STRINGS;

    // Decodes the string table
    static {
        String[] table = new String[54];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 109;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            pos = -1;
            key = 47;
            lastPart = true;
        }
        STRINGS = table;
    }

    private static final String ACL_GROUP_TYPE = STRINGS[0];
    private static final String GROUP_PREFIX = STRINGS[1];
    private static final String DEFAULT_USER = STRINGS[2];
    private static final String DELETE_ROLE = STRINGS[3];
    private static final String FILE_OWNER_ROLE = STRINGS[5];
    private static final String EXECUTE_ROLE = STRINGS[7];
    private static final String FILE_SOURCE_SYSTEM = STRINGS[8];
    private static final String POSIX_EVERYONE_MESSAGE = STRINGS[9];
    private static final String ACL_EXECUTE_ROLE = STRINGS[11];
    private static final String READER_ID_KEY = STRINGS[12];
    private static final String SOURCE_SYSTEM = STRINGS[13];
    private static final String READ_ROLE = STRINGS[14];
    private static final String BUILTIN_GROUP_1 = STRINGS[17];
    private static final String ACL_UNSUPPORTED_MESSAGE = STRINGS[18];
    private static final String READERS_KEY = STRINGS[19];
    private static final String EVERYONE_PRINCIPAL = STRINGS[21];
    private static final String FILE_DEFAULT_USER = STRINGS[22];
    private static final String ACL_GROUP_PREFIX = STRINGS[23];
    private static final String GROUP_KEY = STRINGS[24];
    private static final String POSIX_UNSUPPORTED_MESSAGE = STRINGS[25];
    private static final String MODE_KEY = STRINGS[26];
    private static final String DEFAULT_GROUP = STRINGS[27];
    private static final String FULL_CONTROL_ROLE = STRINGS[30];
    private static final String PUBLIC_KEY = STRINGS[31];
    private static final String GROUP_ID_PREFIX = STRINGS[32];
    private static final String EVERYONE = STRINGS[33];
    private static final String READER_ROLES_KEY = STRINGS[35];
    private static final String BUILTIN_GROUP_3 = STRINGS[36];
    private static final String FILE_DEFAULT_GROUP = STRINGS[37];
    private static final String ROLE_ACCESS_KEY = STRINGS[39];
    private static final String GROUP_ACCESS_KEY = STRINGS[40];
    private static final String OWNER_KEY = STRINGS[41];
    private static final String BUILTIN_GROUP_2 = STRINGS[42];
    private static final String UNSUPPORTED_TYPE_MESSAGE = STRINGS[43];
    private static final String ACL_WRITE_ROLE = STRINGS[44];
    private static final String ACL_READ_ROLE = STRINGS[45];
    private static final String OWNER_ROLE = STRINGS[46];
    private static final String MISSING_FILE_MESSAGE = STRINGS[47];
    private static final String EVERYONE_USER = STRINGS[48];
    private static final String WRITE_ROLE = STRINGS[49];
    private static final String READ_FAILED_MESSAGE = STRINGS[50];
    private static final String USER_ID_PREFIX = STRINGS[51];
    private static final String USER_ACCESS_KEY = STRINGS[52];
    private static final String ACL_NAME_SEPARATOR = STRINGS[53];

    @Override
    public String getSourceSystem() {
        return SOURCE_SYSTEM;
    }

    @Override
    public int getCollectionType() {
        return 100;
    }

    /**
     * Map a source permission object to DalteRia ACL entries.
     *
     * @param sourcePermission a {@link String} file path, {@link Path}, or {@link Map}
     * @param documentId       document UID
     * @param collectionId     collection ID
     * @return populated PermissionDocument, or null for an unsupported type
     */
    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return buildFromFile(documentId, collectionId);
        }
        if (sourcePermission instanceof Map) {
            return buildFromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof Path) {
            return buildFromFile(sourcePermission.toString(), collectionId);
        }
        if (sourcePermission instanceof String) {
            return buildFromFile((String) sourcePermission, collectionId);
        }
        logger.warn(UNSUPPORTED_TYPE_MESSAGE, sourcePermission.getClass().getName());
        return null;
    }

    // ── File-path based ──────────────────────────────────────────────────

    private PermissionDocument buildFromFile(String filePath, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        try {
            Path path = Paths.get(filePath);
            if (!Files.exists(path)) {
                logger.warn(MISSING_FILE_MESSAGE, filePath);
                return buildFallbackDocument(filePath, collectionId);
            }

            // Owner
            FileOwnerAttributeView ownerView = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
            if (ownerView != null) {
                UserPrincipal owner = ownerView.getOwner();
                if (owner != null) {
                    users.add(owner.getName().toLowerCase());
                    roles.add(FILE_OWNER_ROLE);
                }
            }

            // POSIX attributes
            try {
                PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
                if (posixView != null) {
                    addPosixPermissions(posixView.readAttributes(), users, roles, groups);
                }
            } catch (UnsupportedOperationException e) {
                logger.debug(POSIX_UNSUPPORTED_MESSAGE, filePath);
            }

            // ACL attributes
            try {
                AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
                if (aclView != null) {
                    addAclEntries(aclView.getAcl(), users, roles, groups);
                }
            } catch (UnsupportedOperationException e) {
                logger.debug(ACL_UNSUPPORTED_MESSAGE, filePath);
            }

        } catch (IOException e) {
            logger.error(READ_FAILED_MESSAGE, filePath, e.getMessage());
            return buildFallbackDocument(filePath, collectionId);
        }

        if (users.isEmpty()) users.add(FILE_DEFAULT_USER);
        if (roles.isEmpty()) roles.add(READ_ROLE);
        if (groups.isEmpty()) groups.add(FILE_DEFAULT_GROUP);

        return PermissionDocument.builder()
                               .spid(generateSpid(filePath, collectionId))
                               .userAccess(new ArrayList<>(users))
                               .roleAccess(new ArrayList<>(roles))
                               .groupAccess(new ArrayList<>(groups))
                               .collectionId(collectionId)
                               .collectionType(100)
                               .sourceSystem(FILE_SOURCE_SYSTEM)
                               .documentUid(filePath)
                               .build();
    }

    private void addPosixPermissions(PosixFileAttributes attrs, Set<String> users, Set<String> roles, Set<String> groups) {
        UserPrincipal owner = attrs.owner();
        GroupPrincipal group = attrs.group();

        if (owner != null) {
            users.add(owner.getName().toLowerCase());
        }
        if (group != null && attrs.permissions().contains(PosixFilePermission.GROUP_READ)) {
            groups.add(group.getName().toLowerCase());
        }

        Set<PosixFilePermission> perms = attrs.permissions();

        // Owner
        if (perms.contains(PosixFilePermission.OWNER_READ)) roles.add(READ_ROLE);
        if (perms.contains(PosixFilePermission.OWNER_WRITE)) roles.add(WRITE_ROLE);
        if (perms.contains(PosixFilePermission.OWNER_EXECUTE)) roles.add(EXECUTE_ROLE);

        // Group
        if (perms.contains(PosixFilePermission.GROUP_READ) && group != null) {
            String gName = group.getName();
            groups.add(GROUP_PREFIX + gName);
        }

        // Others
        if (perms.contains(PosixFilePermission.OTHERS_READ)) {
            users.add(EVERYONE);
            roles.add(EVERYONE);
            groups.add(EVERYONE);
            logger.debug(POSIX_EVERYONE_MESSAGE);
        }
    }

    private void addAclEntries(List<AclEntry> entries, Set<String> users, Set<String> roles, Set<String> groups) {
        for (AclEntry entry : entries) {
            if (entry.type() != AclEntryType.ALLOW) continue;

            String principalName = entry.principal().getName().toLowerCase();
            Set<AclEntryPermission> perms = entry.permissions();

            if (principalName.contains("")) {
                String[] parts = principalName.split(ACL_NAME_SEPARATOR);
                String type = parts[0];
                String name = parts.length > 1 ? parts[1] : principalName;

                if (type.equalsIgnoreCase(ACL_GROUP_TYPE) || name.equalsIgnoreCase(BUILTIN_GROUP_1)
                            || name.equalsIgnoreCase(BUILTIN_GROUP_2) || name.equalsIgnoreCase(BUILTIN_GROUP_3)) {
                    if (name.equalsIgnoreCase(EVERYONE_PRINCIPAL)) {
                        users.add(EVERYONE_USER);
                        roles.add(EVERYONE);
                        groups.add(EVERYONE);
                    } else {
                        groups.add(ACL_GROUP_PREFIX + name);
                    }
                } else {
                    users.add(name);
                }
            } else {
                users.add(principalName);
            }

            if (perms.contains(AclEntryPermission.READ_DATA)) roles.add(ACL_READ_ROLE);
            if (perms.contains(AclEntryPermission.WRITE_DATA) || perms.contains(AclEntryPermission.APPEND_DATA))
                roles.add(ACL_WRITE_ROLE);
            if (perms.contains(AclEntryPermission.EXECUTE)) roles.add(ACL_EXECUTE_ROLE);
            if (perms.contains(AclEntryPermission.DELETE)) roles.add(DELETE_ROLE);
            if (perms.size() >= 10) roles.add(FULL_CONTROL_ROLE);
        }
    }

    // ── Map-based ────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private PermissionDocument buildFromMap(Map<String, Object> permMap, String documentId, int collectionId) {
        Set<String> users = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();

        // Owner
        String fileOwner = (String) permMap.get(OWNER_KEY);
        if (fileOwner != null && !fileOwner.isEmpty()) {
            users.add(fileOwner.toLowerCase());
            roles.add(OWNER_ROLE);
        }

        // Group
        String fileGroup = (String) permMap.get(GROUP_KEY);
        if (fileGroup != null && !fileGroup.isEmpty()) {
            groups.add(fileGroup.toLowerCase());
        }

        // Mode string (e.g. "rw-r--r--")
        String mode = (String) permMap.get(MODE_KEY);
        if (mode != null && mode.length() >= 9) {
            addModePermissions(mode, users, roles, groups);
        }

        // Reader entries: an id plus an optional role list
        List<Map<String, Object>> readersField = (List<Map<String, Object>>) permMap.get(READERS_KEY);
        if (readersField != null) {
            for (Map<String, Object> entry : readersField) {
                String userId = (String) entry.get(READER_ID_KEY);
                List<String> roleList = (List<String>) entry.get(READER_ROLES_KEY);
                if (userId != null) {
                    if (userId.startsWith(USER_ID_PREFIX)) {
                        users.add(userId.substring(5).toLowerCase());
                    } else if (userId.startsWith(GROUP_ID_PREFIX)) {
                        groups.add(userId.substring(6).toLowerCase());
                    } else {
                        users.add(userId.toLowerCase());
                    }
                }
                if (roleList != null) roles.addAll(roleList);
            }
        }

        List<String> userAccess = (List<String>) permMap.get(USER_ACCESS_KEY);
        if (userAccess != null) users.addAll(userAccess);

        List<String> roleAccess = (List<String>) permMap.get(ROLE_ACCESS_KEY);
        if (roleAccess != null) roles.addAll(roleAccess);

        List<String> groupAccess = (List<String>) permMap.get(GROUP_ACCESS_KEY);
        if (groupAccess != null) groups.addAll(groupAccess);

        // Flag granting access to everyone
        Boolean isPublic = (Boolean) permMap.get(PUBLIC_KEY);
        if (Boolean.TRUE.equals(isPublic)) {
            users.add(EVERYONE);
            roles.add(EVERYONE);
            groups.add(EVERYONE);
        }

        if (users.isEmpty()) users.add(DEFAULT_USER);
        if (roles.isEmpty()) roles.add(READ_ROLE);
        if (groups.isEmpty()) groups.add(DEFAULT_GROUP);

        return PermissionDocument.builder()
                               .spid(generateSpid(documentId, collectionId))
                               .userAccess(new ArrayList<>(users))
                               .roleAccess(new ArrayList<>(roles))
                               .groupAccess(new ArrayList<>(groups))
                               .collectionId(collectionId)
                               .collectionType(100)
                               .sourceSystem(SOURCE_SYSTEM)
                               .documentUid(documentId)
                               .build();
    }

    private void addModePermissions(String mode, Set<String> users, Set<String> roles, Set<String> groups) {
        // mode string: "rwxrwxrwx" or "rw-r--r--"
        if (mode.charAt(0) == 'r') roles.add(READ_ROLE);
        if (mode.charAt(1) == 'w') roles.add(WRITE_ROLE);
        if (mode.charAt(2) == 'x' || mode.charAt(2) == 's') roles.add(EXECUTE_ROLE);
        // Group bits grant no role here
        if (mode.charAt(3) == 'r' || mode.charAt(4) == 'w' || mode.charAt(5) == 'x') {
        }
        if (mode.charAt(6) == 'r') {
            users.add(EVERYONE);
            roles.add(EVERYONE);
            groups.add(EVERYONE);
        }
    }

    /** Fallback when the file cannot be read. */
    private PermissionDocument buildFallbackDocument(String filePath, int collectionId) {
        return PermissionDocument.builder()
                               .spid(generateSpid(filePath, collectionId))
                               .userAccess(List.of(DEFAULT_USER))
                               .roleAccess(List.of(READ_ROLE))
                               .groupAccess(List.of(DEFAULT_GROUP))
                               .collectionId(collectionId)
                               .collectionType(100)
                               .sourceSystem(SOURCE_SYSTEM)
                               .documentUid(filePath)
                               .build();
    }

    // ── SPI methods ───────────────────────────────────────────────────────

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        PermissionDocument doc = buildFromFile(documentId, collectionId);
        return Optional.ofNullable(doc);
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        List<PermissionDocument> results = new ArrayList<>();
        for (String uid : documentIds) {
            PermissionDocument doc = buildFromFile(uid, collectionId);
            if (doc != null) results.add(doc);
        }
        return results;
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
