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

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBPermissionAdapter implements PermissionAdapter {

    private static final Logger logger;
    private static final String sourceSystem;
    public static final String DEFAULT_OWNER_FIELD;
    public static final String DEFAULT_ACCESS_LEVEL_FIELD;
    public static final String DEFAULT_DEPARTMENT_FIELD;
    public static final String DEFAULT_USERS_ARRAY_FIELD;
    public static final String DEFAULT_GROUPS_ARRAY_FIELD;
    public static final String DEFAULT_ACL_FIELD;
    public static final String DEFAULT_IS_PUBLIC_FIELD;
    private static final String publicAccessValue;
    private static final String adminRoleValue;
    private static final String roleFieldName;
    private static final String fallbackAccessValue;
    private static final String groupAccessValue;
    private static final String userAccessValue;
    private static final String departmentAccessValue;
    private static final String roleAccessValue;
    private static final String everyoneValue;
    private static final String userFieldName;
    private static final String[] strings;

    static {
        // Decodes the encoded string table used throughout this class
        String[] decoded = new String[101];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 58;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 123;
                            break;
                        case 2:
                            mask = 60;
                            break;
                        case 3:
                            mask = 99;
                            break;
                        case 4:
                            mask = 15;
                            break;
                        case 5:
                            mask = 94;
                            break;
                        default:
                            mask = 13;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }
                key = 56;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
        roleFieldName = strings[17];
        DEFAULT_USERS_ARRAY_FIELD = strings[46];
        userFieldName = strings[13];
        DEFAULT_IS_PUBLIC_FIELD = strings[75];
        everyoneValue = strings[65];
        DEFAULT_ACL_FIELD = strings[55];
        departmentAccessValue = strings[73];
        adminRoleValue = strings[93];
        sourceSystem = strings[20];
        groupAccessValue = strings[71];
        DEFAULT_GROUPS_ARRAY_FIELD = strings[61];
        DEFAULT_DEPARTMENT_FIELD = strings[40];
        fallbackAccessValue = strings[100];
        DEFAULT_OWNER_FIELD = strings[34];
        roleAccessValue = strings[91];
        DEFAULT_ACCESS_LEVEL_FIELD = strings[87];
        publicAccessValue = strings[37];
        userAccessValue = strings[33];
        logger = LoggerFactory.getLogger(MongoDBPermissionAdapter.class);
    }

    @Override
    public String getSourceSystem() {
        return strings[95];
    }

    @Override
    public int getCollectionType() {
        return 109;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return this.defaultPermission(documentId, collectionId);
        }
        if (sourcePermission instanceof Document) {
            return this.fromDocument((Document) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof Map) {
            return this.fromMap((Map<String, Object>) sourcePermission, documentId, collectionId);
        }
        if (sourcePermission instanceof JsonNode) {
            return this.fromJsonNode((JsonNode) sourcePermission, documentId, collectionId);
        }
        logger.warn(strings[60], sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument fromDocument(Document doc, String documentUid, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> roleSet = new HashSet<>();
        Set<String> deptSet = new HashSet<>();

        String owner = doc.getString(DEFAULT_OWNER_FIELD);
        if (owner == null) {
            owner = doc.getString(strings[27]);
        }
        if (owner == null) {
            owner = doc.getString(strings[82]);
        }
        if (owner != null && !owner.isEmpty()) {
            userSet.add(owner.toLowerCase());
            roleSet.add(groupAccessValue);
        }

        String accessLevel = doc.getString(DEFAULT_ACCESS_LEVEL_FIELD);
        if (accessLevel == null) {
            accessLevel = doc.getString(strings[86]);
        }
        if (accessLevel != null && !accessLevel.isEmpty()) {
            roleSet.add(this.mapAccessType(accessLevel));
            if (publicAccessValue.equalsIgnoreCase(accessLevel)) {
                userSet.add(strings[43]);
                roleSet.add(strings[43]);
                deptSet.add(strings[43]);
            } else if (strings[70].equalsIgnoreCase(accessLevel)) {
                deptSet.add(strings[31]);
            }
        }

        String department = doc.getString(DEFAULT_DEPARTMENT_FIELD);
        if (department == null) {
            department = doc.getString(strings[18]);
        }
        if (department == null) {
            department = doc.getString(strings[25]);
        }
        if (department != null && !department.isEmpty()) {
            deptSet.add(department.toLowerCase());
        }

        List<Object> userList = doc.getList(DEFAULT_USERS_ARRAY_FIELD, Object.class);
        if (userList == null) {
            userList = doc.getList(strings[26], Object.class);
        }
        if (userList == null) {
            userList = doc.getList(strings[41], Object.class);
        }
        if (userList != null) {
            for (Object user : userList) {
                if (user != null) {
                    userSet.add(user.toString().toLowerCase());
                }
            }
        }

        List<Object> groupList = doc.getList(DEFAULT_GROUPS_ARRAY_FIELD, Object.class);
        if (groupList == null) {
            groupList = doc.getList(strings[63], Object.class);
        }
        if (groupList == null) {
            groupList = doc.getList(strings[39], Object.class);
        }
        if (groupList != null) {
            for (Object group : groupList) {
                if (group != null) {
                    deptSet.add(group.toString().toLowerCase());
                }
            }
        }

        Document acl = doc.get(DEFAULT_ACL_FIELD, Document.class);
        if (acl == null) {
            acl = doc.get(strings[66], Document.class);
        }
        if (acl != null) {
            this.collectDocumentAcl(acl, userSet, roleSet, deptSet);
        }

        Boolean isPublic = doc.getBoolean(DEFAULT_IS_PUBLIC_FIELD);
        if (isPublic == null) {
            isPublic = doc.getBoolean(strings[88]);
        }
        if (Boolean.TRUE.equals(isPublic)) {
            userSet.add(strings[43]);
            roleSet.add(strings[43]);
            deptSet.add(strings[43]);
        }
        if (userSet.isEmpty()) {
            userSet.add(strings[49]);
        }
        if (roleSet.isEmpty()) {
            roleSet.add(everyoneValue);
        }
        if (deptSet.isEmpty()) {
            deptSet.add(strings[5]);
        }
        return PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(userSet)).roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(deptSet)).collectionId(collectionId).collectionType(109)
                .sourceSystem(sourceSystem).documentUid(documentUid).build();
    }

    private void collectDocumentAcl(Document acl, Set<String> userSet, Set<String> roleSet, Set<String> deptSet) {
        List<Object> list = acl.getList(strings[0], Object.class);
        if (list != null) {
            roleSet.add(everyoneValue);
            this.collectListEntries(list, userSet, deptSet);
        }
        list = acl.getList(strings[42], Object.class);
        if (list != null) {
            roleSet.add(userFieldName);
            this.collectListEntries(list, userSet, deptSet);
        }
        list = acl.getList(strings[99], Object.class);
        if (list != null) {
            roleSet.add(departmentAccessValue);
            this.collectListEntries(list, userSet, deptSet);
        }
        list = acl.getList(strings[74], Object.class);
        if (list != null) {
            roleSet.add(userAccessValue);
            this.collectListEntries(list, userSet, deptSet);
        }
        list = acl.getList(strings[9], Object.class);
        if (list != null) {
            roleSet.add(roleAccessValue);
            this.collectListEntries(list, userSet, deptSet);
        }
        list = acl.getList(strings[56], Object.class);
        if (list == null) {
            return;
        }
        roleSet.add(departmentAccessValue);
        this.collectListEntries(list, userSet, deptSet);
    }

    private void collectListEntries(List<?> entries, Set<String> userSet, Set<String> deptSet) {
        for (Object object : entries) {
            if (object == null) {
                continue;
            }
            String string = object.toString().toLowerCase();
            if (string.startsWith(strings[48])) {
                deptSet.add(string.substring(6));
            } else if (string.startsWith(strings[62])) {
                // entries with this prefix are ignored
            } else if (string.startsWith(strings[1])) {
                userSet.add(string.substring(5));
            } else if (string.contains("")) {
                userSet.add(string);
            } else {
                userSet.add(string);
            }
        }
    }

    private PermissionDocument fromMap(Map<String, Object> map, String documentUid, int collectionId) {
        return this.fromDocument(new Document(map), documentUid, collectionId);
    }

    private PermissionDocument fromJsonNode(JsonNode metadata, String documentUid, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> roleSet = new HashSet<>();
        Set<String> deptSet = new HashSet<>();

        String owner = this.firstNonBlankText(metadata, strings[67], strings[24], strings[11]);
        if (owner != null) {
            userSet.add(owner.toLowerCase());
            roleSet.add(strings[47]);
        }

        String accessLevel = this.firstNonBlankText(metadata, strings[19], strings[36]);
        if (accessLevel != null) {
            roleSet.add(this.mapAccessType(accessLevel));
            if (strings[68].equalsIgnoreCase(accessLevel)) {
                userSet.add(strings[80]);
                roleSet.add(strings[43]);
                deptSet.add(strings[43]);
            }
        }

        String department = this.firstNonBlankText(metadata, strings[54], strings[50], strings[59]);
        if (department != null) {
            deptSet.add(department.toLowerCase());
        }
        this.collectTextArray(metadata, strings[7], userSet);
        this.collectTextArray(metadata, strings[96], userSet);
        this.collectTextArray(metadata, strings[90], deptSet);
        this.collectTextArray(metadata, strings[16], deptSet);

        JsonNode acl = metadata.get(strings[92]);
        if (acl == null) {
            acl = metadata.get(strings[15]);
        }
        if (acl != null && acl.isObject()) {
            this.collectJsonAcl(acl, userSet, roleSet, deptSet);
        }

        JsonNode isPublic = metadata.get(strings[38]);
        if (isPublic == null) {
            isPublic = metadata.get(strings[78]);
        }
        if (isPublic != null && isPublic.asBoolean()) {
            userSet.add(strings[43]);
            roleSet.add(strings[43]);
            deptSet.add(strings[43]);
        }
        if (userSet.isEmpty()) {
            userSet.add(strings[58]);
        }
        if (roleSet.isEmpty()) {
            roleSet.add(everyoneValue);
        }
        if (deptSet.isEmpty()) {
            deptSet.add(strings[30]);
        }
        return PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(userSet)).roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(deptSet)).collectionId(collectionId).collectionType(109)
                .sourceSystem(sourceSystem).documentUid(documentUid).build();
    }

    private String firstNonBlankText(JsonNode metadata, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonNode node = metadata.get(fieldName);
            if (node == null || !node.isTextual()) {
                continue;
            }
            String text = node.asText().trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    private void collectTextArray(JsonNode metadata, String fieldName, Set<String> target) {
        JsonNode node = metadata.get(fieldName);
        if (node == null) {
            return;
        }
        if (!node.isArray()) {
            return;
        }
        for (JsonNode item : node) {
            if (!item.isTextual()) {
                continue;
            }
            String string = item.asText().trim().toLowerCase();
            if (!string.isEmpty()) {
                target.add(string);
            }
        }
    }

    private void collectJsonAcl(JsonNode acl, Set<String> userSet, Set<String> roleSet, Set<String> deptSet) {
        String[] fieldNames = new String[]{strings[45], strings[98], strings[32], strings[52], strings[28], strings[84]};
        // role granted for each field above, by position
        String[] roles = new String[]{strings[53], strings[94], strings[10], strings[72], strings[57], strings[73]};
        for (int n = 0; n < fieldNames.length; n++) {
            JsonNode entries = acl.get(fieldNames[n]);
            if (entries == null || !entries.isArray()) {
                continue;
            }
            roleSet.add(roles[n]);
            for (JsonNode entry : entries) {
                if (!entry.isTextual()) {
                    continue;
                }
                String string = entry.asText().toLowerCase();
                if (string.startsWith(strings[29])) {
                    deptSet.add(string.substring(6));
                } else if (string.startsWith(strings[64])) {
                    userSet.add(string.substring(5));
                } else {
                    userSet.add(string);
                }
            }
        }
    }

    private String mapAccessType(String level) {
        if (level == null) {
            return everyoneValue;
        }
        String string = level.toUpperCase().trim().replace(" ", "").replace("", "");
        int n = -1;
        switch (string.hashCode()) {
            case -1924094359:
                if (string.equals(publicAccessValue)) {
                    n = 16;
                }
                break;
            case -1881649981:
                if (string.equals(strings[23])) {
                    n = 14;
                }
                break;
            case -1852947792:
                if (string.equals(strings[89])) {
                    n = 24;
                }
                break;
            case -1830954323:
                if (string.equals(strings[81])) {
                    n = 1;
                }
                break;
            case -1763301870:
                if (string.equals(roleAccessValue)) {
                    n = 11;
                }
                break;
            case -812190629:
                if (string.equals(strings[8])) {
                    n = 21;
                }
                break;
            case 64897:
                if (string.equals(strings[43])) {
                    n = 18;
                }
                break;
            case 2123274:
                if (string.equals(strings[77])) {
                    n = 7;
                }
                break;
            case 2169487:
                if (string.equals(strings[3])) {
                    n = 3;
                }
                break;
            case 2511254:
                if (string.equals(everyoneValue)) {
                    n = 13;
                }
                break;
            case 2634405:
                if (string.equals(strings[97])) {
                    n = 12;
                }
                break;
            case 62130991:
                if (string.equals(userAccessValue)) {
                    n = 0;
                }
                break;
            case 75627155:
                if (string.equals(groupAccessValue)) {
                    n = 4;
                }
                break;
            case 78885773:
                if (string.equals(strings[83])) {
                    n = 2;
                }
                break;
            case 82862015:
                if (string.equals(userFieldName)) {
                    n = 8;
                }
                break;
            case 257684667:
                if (string.equals(strings[4])) {
                    n = 9;
                }
                break;
            case 364290440:
                if (string.equals(strings[35])) {
                    n = 23;
                }
                break;
            case 403485027:
                if (string.equals(strings[51])) {
                    n = 22;
                }
                break;
            case 677365742:
                if (string.equals(strings[79])) {
                    n = 20;
                }
                break;
            case 1064604011:
                if (string.equals(strings[85])) {
                    n = 17;
                }
                break;
            case 1116691053:
                if (string.equals(strings[69])) {
                    n = 10;
                }
                break;
            case 1242987782:
                if (string.equals(strings[14])) {
                    n = 15;
                }
                break;
            case 1353037501:
                if (string.equals(adminRoleValue)) {
                    n = 19;
                }
                break;
            case 1746537484:
                if (string.equals(strings[6])) {
                    n = 5;
                }
                break;
            case 2040468845:
                if (string.equals(departmentAccessValue)) {
                    n = 6;
                }
                break;
            default:
                break;
        }
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3: {
                return userAccessValue;
            }
            case 4:
            case 5: {
                return groupAccessValue;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                return departmentAccessValue;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                return roleAccessValue;
            }
            case 16:
            case 17:
            case 18: {
                return strings[43];
            }
            case 19:
            case 20: {
                return adminRoleValue;
            }
            case 21:
            case 22: {
                return roleFieldName;
            }
            case 23:
            case 24: {
                return fallbackAccessValue;
            }
            default: {
                return string;
            }
        }
    }

    private PermissionDocument defaultPermission(String documentUid, int collectionId) {
        PermissionDocument.Builder builder = PermissionDocument.builder().spid(this.generateSpid(documentUid, collectionId));
        return builder.userAccess(List.of(strings[49])).roleAccess(List.of(everyoneValue)).groupAccess(List.of(strings[5]))
                .collectionId(collectionId).collectionType(109).sourceSystem(sourceSystem).documentUid(documentUid).build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        logger.debug(strings[44], documentId);
        return Optional.empty();
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        logger.debug(strings[76]);
        return Collections.emptyList();
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof Document) {
            Object id = ((Document) sourcePermission).get(strings[21]);
            if (id == null) {
                return null;
            }
            return id.toString();
        }
        if (sourcePermission instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) sourcePermission;
            Object id = map.get(strings[2]);
            if (id == null) {
                id = map.get(strings[22]);
            }
            if (id == null) {
                return null;
            }
            return id.toString();
        }
        if (!(sourcePermission instanceof JsonNode)) {
            return null;
        }
        JsonNode node = (JsonNode) sourcePermission;
        JsonNode id = node.get(strings[2]);
        if (id == null) {
            id = node.get(strings[12]);
        }
        if (id == null) {
            return null;
        }
        return id.asText();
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
    public PermissionAdapter.SyncStrategy getRecommendedSyncStrategy() {
        return PermissionAdapter.SyncStrategy.HYBRID;
    }
}
