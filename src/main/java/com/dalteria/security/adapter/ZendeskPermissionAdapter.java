package com.dalteria.security.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.security.model.PermissionDocument;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zendesk Permission Adapter.
 *
 * Maps Zendesk users, tickets, organizations and generic permission maps to permission documents.
 * Remote lookups are made directly via Apache HttpClient 5 using the credentials
 * passed in the crawl credentials map.
 */
public class ZendeskPermissionAdapter implements PermissionAdapter {

    private static final Logger log;

    private static final String SOURCE_SYSTEM;
    private static final int    COLLECTION_TYPE     = 231;
    private static final String DEFAULT_ROLE;

    private static final String ENTITY_TYPE;
    private static final String TICKET_KEY;
    private static final String USER_KEY;
    private static final String ORG_KEY;
    private static final String TICKET_FIELD_KEY;
    private static final String AGENT_ROLE;

    private static final String ASSIGNEE_ROLE;
    private static final String REQUESTER_ROLE;
    private static final String PARTICIPANT_ROLE;
    private static final String ADMIN_ROLE;
    private static final String MEMBER_ROLE;
    private static final String AGENTS_SCOPE;

    private static final String[] STRINGS;

    // Decodes the string table used throughout this adapter.
    static {
        String[] decoded = new String[143];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0004';
        int position = -1;
        int key = 54;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 9;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\t';
            position = -1;
            key = 24;
            secondBlock = true;
        }
        STRINGS = decoded;
        REQUESTER_ROLE = STRINGS[78];
        TICKET_FIELD_KEY = STRINGS[127];
        MEMBER_ROLE = STRINGS[46];
        TICKET_KEY = STRINGS[3];
        ORG_KEY = STRINGS[81];
        AGENT_ROLE = STRINGS[115];
        ADMIN_ROLE = STRINGS[102];
        ENTITY_TYPE = STRINGS[9];
        ASSIGNEE_ROLE = STRINGS[92];
        SOURCE_SYSTEM = STRINGS[44];
        DEFAULT_ROLE = STRINGS[125];
        USER_KEY = STRINGS[138];
        AGENTS_SCOPE = STRINGS[75];
        PARTICIPANT_ROLE = STRINGS[68];
        log = LoggerFactory.getLogger(ZendeskPermissionAdapter.class);
    }

    @Override
    public String getSourceSystem() {
        return SOURCE_SYSTEM;
    }

    @Override
    public int getCollectionType() {
        return COLLECTION_TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return buildDefaultPermission(documentId, collectionId);
        }

        if (sourcePermission instanceof JsonNode) {
            return mapNodePermission((JsonNode) sourcePermission, documentId, collectionId);
        }

        if (sourcePermission instanceof Map) {
            return mapMapPermission((Map<String, Object>) sourcePermission, documentId, collectionId);
        }

        log.warn(STRINGS[13], sourcePermission.getClass().getName());
        return null;
    }

    private PermissionDocument mapNodePermission(JsonNode node, String documentUid, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        String entityType = resolveNodeType(node);

        if (entityType.equals(STRINGS[48])) {
            collectUserAccess(node, userAccess, roleAccess, groupAccess);
        } else if (entityType.equals(TICKET_KEY)) {
            collectTicketAccess(node, userAccess, roleAccess, groupAccess);
        } else if (entityType.equals(STRINGS[8])) {
            collectOrganizationAccess(node, userAccess, roleAccess, groupAccess);
        } else {
            collectVisibilityAccess(node, userAccess, roleAccess, groupAccess);
        }

        if (userAccess.isEmpty()) {
            userAccess.add(STRINGS[28]);
        }

        if (roleAccess.isEmpty()) {
            roleAccess.add(DEFAULT_ROLE);
        }

        if (groupAccess.isEmpty()) {
            groupAccess.add(STRINGS[109]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(COLLECTION_TYPE)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .build();
    }

    private String resolveNodeType(JsonNode node) {
        if (node.has(USER_KEY) || node.has(STRINGS[84])) {
            return USER_KEY;
        }

        if (node.has(TICKET_KEY) || node.has(STRINGS[111])) {
            return TICKET_KEY;
        }

        if (node.has(ORG_KEY) || node.has(STRINGS[121])) {
            return ORG_KEY;
        }

        String value = node.path(STRINGS[36]).asText(node.path(STRINGS[15]).asText(""));
        if (!value.isEmpty()) {
            return value.toLowerCase();
        }

        return STRINGS[66];
    }

    private void collectUserAccess(JsonNode node, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        JsonNode user = node.has(USER_KEY) ? node.get(USER_KEY) : node;

        boolean agent = user.path(STRINGS[22]).asBoolean(false);
        if (agent) {
            roleAccess.add(AGENT_ROLE);
            groupAccess.add(STRINGS[30]);
            return;
        }

        JsonNode groups = node.path(STRINGS[129]);
        if (!groups.isMissingNode()) {
            collectGroupAccess(groups, userAccess, roleAccess, groupAccess);
        } else {
            long organizationId = user.path(STRINGS[65]).asLong(0L);
            String role = user.path(STRINGS[38]).asText("");

            if (organizationId == 0 && role.isEmpty()) {
                userAccess.add(STRINGS[109]);
                roleAccess.add(STRINGS[109]);
                groupAccess.add(STRINGS[109]);
            } else if (!role.isEmpty()) {
                collectRoleAccess(role, userAccess, roleAccess, groupAccess);
            } else {
                roleAccess.add(DEFAULT_ROLE);
                groupAccess.add(STRINGS[73] + organizationId);
            }
        }

        long ticketFieldId = user.path(STRINGS[110]).asLong(0L);
        if (ticketFieldId > 0) {
            groupAccess.add(STRINGS[103] + ticketFieldId);
        }
    }

    private void collectGroupAccess(JsonNode groups, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        String role = groups.path(STRINGS[38]).asText("");
        String groupName = groups.path(STRINGS[70]).asText("");

        collectRoleAccess(role, userAccess, roleAccess, groupAccess);

        if (!groupName.isEmpty()) {
            groupAccess.add(STRINGS[73] + groupName.toLowerCase().replace(" ", ""));
        }

        JsonNode membership = groups.path(STRINGS[20]);
        if (membership.isArray()) {
            for (JsonNode member : membership) {
                groupAccess.add(STRINGS[95] + member.asText().toLowerCase());
            }
        }

        JsonNode groupIds = groups.path(STRINGS[123]);
        if (groupIds.isArray()) {
            for (JsonNode groupId : groupIds) {
                groupAccess.add(STRINGS[0] + groupId.asLong());
            }
        }

        JsonNode organizations = groups.path(STRINGS[49]);
        if (organizations.isArray()) {
            for (JsonNode organization : organizations) {
                long organizationId = organization.asLong();
                groupAccess.add(STRINGS[137] + organizationId);
            }
        }
    }

    private void collectRoleAccess(String role, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        String normalizedRole = role.toLowerCase();

        if (normalizedRole.equals(ADMIN_ROLE)) {
            userAccess.add(STRINGS[109]);
            roleAccess.add(STRINGS[109]);
            groupAccess.add(STRINGS[109]);
        } else if (normalizedRole.equals(MEMBER_ROLE) || normalizedRole.equals(STRINGS[45])) {
            roleAccess.add(DEFAULT_ROLE);
            groupAccess.add(DEFAULT_ROLE);
        } else if (normalizedRole.equals(AGENTS_SCOPE)) {
            roleAccess.add(AGENT_ROLE);
            groupAccess.add(STRINGS[30]);
        } else {
            roleAccess.add(DEFAULT_ROLE);
            groupAccess.add(STRINGS[63] + role.toUpperCase());
        }
    }

    private void collectTicketAccess(JsonNode node, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        JsonNode ticket = node.has(STRINGS[56]) ? node.get(TICKET_KEY) : node;

        collectScopedAccess(ticket, STRINGS[23], STRINGS[101], ASSIGNEE_ROLE, userAccess, roleAccess);
        collectScopedAccess(ticket, STRINGS[86], STRINGS[27], REQUESTER_ROLE, userAccess, roleAccess);

        JsonNode participants = ticket.path(STRINGS[128]);
        if (participants.isArray()) {
            for (JsonNode participant : participants) {
                long participantId = participant.asLong();
                userAccess.add(STRINGS[34] + participantId);
                roleAccess.add(PARTICIPANT_ROLE);
            }
        }

        participants = ticket.path(STRINGS[39]);
        if (participants.isArray()) {
            for (JsonNode participant : participants) {
                long participantId = participant.asLong();
                userAccess.add(STRINGS[34] + participantId);
                roleAccess.add(PARTICIPANT_ROLE);
            }
        }

        JsonNode agents = ticket.path(STRINGS[32]);
        if (agents.isArray()) {
            for (JsonNode agent : agents) {
                long agentId = agent.asLong();
                userAccess.add(STRINGS[34] + agentId);
                roleAccess.add(AGENT_ROLE);
            }
        }

        long groupId = ticket.path(STRINGS[40]).asLong(0L);
        if (groupId > 0) {
            groupAccess.add(STRINGS[0] + groupId);
        }

        long teamId = ticket.path(STRINGS[120]).asLong(0L);
        if (teamId > 0) {
            groupAccess.add(STRINGS[96] + teamId);
        }

        long scopeId = ticket.path(STRINGS[135]).asLong(0L);
        if (scopeId > 0) {
            groupAccess.add(STRINGS[17] + scopeId);
        }

        roleAccess.add(AGENT_ROLE);
    }

    private void collectScopedAccess(JsonNode ticket, String idKey, String actorKey, String role, Set<String> userAccess, Set<String> roleAccess) {
        JsonNode actor = ticket.path(actorKey);
        if (!actor.isMissingNode()) {
            String email = actor.path(STRINGS[7]).asText("");
            if (!email.isEmpty()) {
                userAccess.add(email.toLowerCase());
            } else {
                long actorId = actor.path(STRINGS[107]).asLong(0L);
                if (actorId > 0) {
                    userAccess.add(STRINGS[6] + actorId);
                }
            }
            roleAccess.add(role);
            return;
        }

        long value = ticket.path(idKey).asLong(0L);
        if (value > 0) {
            userAccess.add(STRINGS[34] + value);
        }
        roleAccess.add(role);
    }

    private void collectOrganizationAccess(JsonNode node, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        JsonNode organization = node.has(ORG_KEY) ? node.get(ORG_KEY) : node;

        long organizationId = organization.path(STRINGS[19]).asLong(0L);
        if (organizationId > 0) {
            userAccess.add(STRINGS[34] + organizationId);
            roleAccess.add(STRINGS[124]);
        }

        boolean orgRestriction = organization.path(STRINGS[82]).asBoolean(false);
        if (orgRestriction) {
            roleAccess.add(AGENT_ROLE);
        }

        roleAccess.add(DEFAULT_ROLE);
        groupAccess.add(STRINGS[24]);
    }

    private void collectVisibilityAccess(JsonNode node, Set<String> userAccess, Set<String> roleAccess, Set<String> groupAccess) {
        String visibility = node.path(STRINGS[29]).asText(node.path(STRINGS[33]).asText("")).toLowerCase();

        if (visibility.equals(STRINGS[93])) {
            userAccess.add(STRINGS[109]);
            roleAccess.add(STRINGS[109]);
            groupAccess.add(STRINGS[109]);
        } else if (visibility.equals(STRINGS[133]) || visibility.equals(AGENTS_SCOPE) || visibility.equals(STRINGS[55])) {
            roleAccess.add(AGENT_ROLE);
            groupAccess.add(STRINGS[30]);
        } else if (visibility.equals(STRINGS[119]) || visibility.equals(STRINGS[130])) {
            roleAccess.add(DEFAULT_ROLE);
        } else {
            roleAccess.add(DEFAULT_ROLE);
        }

        String creator = node.path(STRINGS[4]).asText(node.path(STRINGS[134]).asText(""));
        if (!creator.isEmpty()) {
            userAccess.add(creator.toLowerCase());
        }
    }

    @SuppressWarnings("unchecked")
    private PermissionDocument mapMapPermission(Map<String, Object> permission, String documentUid, int collectionId) {
        Set<String> userAccess = new HashSet<>();
        Set<String> roleAccess = new HashSet<>();
        Set<String> groupAccess = new HashSet<>();

        String type = firstNonBlank(permission, STRINGS[11], STRINGS[10], STRINGS[51]);
        if (type != null) {
            String normalizedType = type.toLowerCase();
            if (normalizedType.equals(STRINGS[132]) || normalizedType.equals(STRINGS[131])) {
                userAccess.add(STRINGS[90]);
                roleAccess.add(STRINGS[109]);
                groupAccess.add(STRINGS[109]);
            } else if (normalizedType.equals(STRINGS[98]) || normalizedType.equals(STRINGS[69])
                    || normalizedType.equals(STRINGS[108])) {
                roleAccess.add(STRINGS[52]);
            } else if (normalizedType.equals(STRINGS[1]) || normalizedType.equals(STRINGS[37])) {
                roleAccess.add(STRINGS[88]);
                groupAccess.add(STRINGS[54]);
            }
        }

        String viewer = firstNonBlank(permission, STRINGS[141], STRINGS[85]);
        if (viewer != null) {
            userAccess.add(viewer.toLowerCase());
            roleAccess.add(STRINGS[117]);
        }

        String assignedTo = firstNonBlank(permission, STRINGS[113], STRINGS[5]);
        if (assignedTo != null) {
            userAccess.add(assignedTo.toLowerCase());
            roleAccess.add(STRINGS[14]);
        }

        List<String> groups = (List<String>) permission.get(STRINGS[57]);
        if (groups != null) {
            groups.forEach(group -> userAccess.add(group.toLowerCase()));
            roleAccess.add(STRINGS[2]);
        }

        Object group = permission.get(STRINGS[80]);
        if (group != null) {
            groupAccess.add(STRINGS[59] + String.valueOf(group));
        }

        String region = firstNonBlank(permission, STRINGS[83], STRINGS[118], STRINGS[42]);
        if (region != null) {
            String normalizedRegion = region.toLowerCase().replace(" ", "");
            groupAccess.add(STRINGS[43] + normalizedRegion);
        }

        List<String> tags = (List<String>) permission.get(STRINGS[61]);
        if (tags != null) {
            tags.forEach(tag -> groupAccess.add(STRINGS[25] + tag.toLowerCase()));
        }

        List<String> users = (List<String>) permission.get(STRINGS[26]);
        if (users != null) {
            users.forEach(user -> userAccess.add(user.toLowerCase()));
        }

        List<String> groupNames = (List<String>) permission.get(STRINGS[79]);
        if (groupNames != null) {
            groupNames.forEach(groupName -> groupAccess.add(groupName.toLowerCase()));
        }

        Boolean visible = (Boolean) permission.get(STRINGS[105]);
        if (Boolean.TRUE.equals(visible)) {
            userAccess.add(STRINGS[109]);
            roleAccess.add(STRINGS[109]);
            groupAccess.add(STRINGS[109]);
        }

        if (userAccess.isEmpty()) {
            userAccess.add(STRINGS[142]);
        }
        if (roleAccess.isEmpty()) {
            roleAccess.add(DEFAULT_ROLE);
        }
        if (groupAccess.isEmpty()) {
            groupAccess.add(STRINGS[109]);
        }

        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(new ArrayList<>(userAccess))
                .roleAccess(new ArrayList<>(roleAccess))
                .groupAccess(new ArrayList<>(groupAccess))
                .collectionId(collectionId)
                .collectionType(COLLECTION_TYPE)
                .sourceSystem(STRINGS[112])
                .documentUid(documentUid)
                .build();
    }

    private String firstNonBlank(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                String text = value.toString().trim();
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return null;
    }

    private PermissionDocument buildDefaultPermission(String documentUid, int collectionId) {
        return PermissionDocument.builder()
                .spid(generateSpid(documentUid, collectionId))
                .userAccess(List.of(STRINGS[28]))
                .roleAccess(List.of(DEFAULT_ROLE))
                .groupAccess(List.of(STRINGS[109]))
                .collectionId(collectionId)
                .collectionType(COLLECTION_TYPE)
                .sourceSystem(SOURCE_SYSTEM)
                .documentUid(documentUid)
                .inherited(false)
                .build();
    }

    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        if (credentials == null) {
            log.warn(STRINGS[64]);
            return Optional.empty();
        }

        Map<String, String> creds = extractCredentials(credentials);
        if (creds == null || creds.get(STRINGS[94]) == null) {
            log.warn(STRINGS[99]);
            return Optional.empty();
        }

        try {
            Map<String, Object> ticketData = fetchRemoteUser(creds, documentId);
            if (ticketData == null || ticketData.isEmpty()) {
                return Optional.empty();
            }
            return Optional.ofNullable(mapPermission(ticketData, documentId, collectionId));
        } catch (Exception e) {
            log.error(STRINGS[21], documentId, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
        if (credentials == null || documentIds == null || documentIds.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, String> creds = extractCredentials(credentials);
        if (creds == null) {
            return Collections.emptyList();
        }

        List<PermissionDocument> results = new ArrayList<>();
        for (String uid : documentIds) {
            try {
                Optional<PermissionDocument> permission = fetchPermission(uid, collectionId, credentials);
                permission.ifPresent(results::add);
            } catch (Exception e) {
                log.debug(STRINGS[140], uid, e.getMessage());
            }
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> extractCredentials(Object credentialsObj) {
        if (!(credentialsObj instanceof Map)) return null;

        Map<String, Object> raw = (Map<String, Object>) credentialsObj;
        Map<String, String> credentials = new HashMap<>();

        Object subdomain = raw.get(STRINGS[72]);
        if (subdomain == null) {
            subdomain = raw.get(STRINGS[50]);
        }
        credentials.put(STRINGS[94], subdomain == null ? null : subdomain.toString());

        Object username = raw.get(STRINGS[126]);
        if (username == null) {
            username = raw.get(STRINGS[97]);
        }
        credentials.put(STRINGS[126], username == null ? null : username.toString());

        Object token = raw.get(STRINGS[60]);
        if (token == null) {
            token = raw.get(STRINGS[74]);
        }
        if (token == null) {
            token = raw.get(STRINGS[104]);
        }
        credentials.put(STRINGS[47], token == null ? null : token.toString());

        return credentials;
    }

    /**
     * Fetches the user or ticket referenced by the document UID and returns its
     * permission-relevant fields, or null when the lookup is not possible or fails.
     */
    private Map<String, Object> fetchRemoteUser(Map<String, String> credentials, String documentUid) {
        String subdomain = credentials.get(STRINGS[94]);
        String username  = credentials.get(STRINGS[126]);
        String token     = credentials.get(STRINGS[47]);
        if (subdomain == null || username == null || token == null) return null;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // Choose the API endpoint from the form of the document UID
            String url;
            if (documentUid.startsWith(STRINGS[136]) || documentUid.matches(STRINGS[62])) {
                String ticketId = documentUid.replace(STRINGS[136], "");
                url = STRINGS[31] + subdomain + STRINGS[53] + ticketId + STRINGS[18];
            } else if (documentUid.startsWith(STRINGS[77])) {
                String userId = documentUid.replace(STRINGS[77], "");
                url = STRINGS[76] + subdomain + STRINGS[87] + userId + STRINGS[122];
            } else {
                url = STRINGS[76] + subdomain + STRINGS[91] + documentUid + STRINGS[122];
            }

            HttpGet get = new HttpGet(url);
            String auth = username + STRINGS[12] + token;
            String b64 = Base64.getEncoder().encodeToString(auth.getBytes());
            get.setHeader(STRINGS[106], STRINGS[139] + b64);
            get.setHeader(STRINGS[100], STRINGS[16]);
            CloseableHttpResponse response = client.execute(get);
            if (response.getCode() != 200) {
                response.close();
                return null;
            }
            String json = EntityUtils.toString(response.getEntity());
            JSONObject object = new JSONObject(json);

            Map<String, Object> result = new HashMap<>();
            if (object.has(USER_KEY)) {
                JSONObject user = object.getJSONObject(USER_KEY);
                result.put(STRINGS[84], user.optLong(STRINGS[84], 0L));
                result.put(STRINGS[114], user.optLong(STRINGS[114], 0L));
                result.put(STRINGS[67], user.optBoolean(STRINGS[67], false));
                result.put(STRINGS[89], USER_KEY);
            } else if (object.has(TICKET_KEY)) {
                JSONObject ticket = object.getJSONObject(TICKET_KEY);
                result.put(STRINGS[111], ticket.optLong(STRINGS[111], 0L));
                result.put(STRINGS[58], ticket.optLong(STRINGS[58], 0L));
                result.put(STRINGS[40], ticket.optLong(STRINGS[40], 0L));
                result.put(STRINGS[89], TICKET_KEY);
            }
            return result;
        } catch (Exception e) {
            log.debug(STRINGS[35], e.getMessage());
            return null;
        }
    }

    @Override
    public String extractSourcePermissionId(Object sourcePermission) {
        if (sourcePermission instanceof JsonNode node) {
            if (node.has(STRINGS[41])) {
                return node.get(STRINGS[41]).asText();
            }
            if (node.has(USER_KEY)) {
                String entityId = node.get(USER_KEY).path(STRINGS[41]).asText();
                return STRINGS[71] + entityId;
            }
            if (node.has(TICKET_KEY)) {
                String entityId = node.get(TICKET_KEY).path(STRINGS[41]).asText();
                return STRINGS[116] + entityId;
            }
            return null;
        }

        if (sourcePermission instanceof Map<?, ?> map) {
            Object id = map.get(STRINGS[41]);
            if (id == null) {
                return null;
            }
            return id.toString();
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
