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

public class ConfluencePermissionAdapter implements PermissionAdapter {
   private static final Logger log = LoggerFactory.getLogger(ConfluencePermissionAdapter.class);
   private static final String DOCUMENT_URL_FIELD;
   private static final String SPACE_KEY_FIELD;
   private static final String SOURCE_SYSTEM_NAME;
   private static final String LABEL_FIELD;
   private static final String[] STRINGS;

   // Decodes the string table: each piece is prefixed by its length and XOR-masked with a per-part key.
   static {
      String[] decoded = new String[31];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char pieceLength = '\u0004';
      int pos = -1;
      int key = 96;
      boolean secondPart = false;
      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + pieceLength).toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
               case 0:
                  mask = 47;
                  break;
               case 1:
                  mask = 87;
                  break;
               case 2:
                  mask = 63;
                  break;
               case 3:
                  mask = 100;
                  break;
               case 4:
                  mask = 108;
                  break;
               case 5:
                  mask = 6;
                  break;
               default:
                  mask = 55;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         if ((pos += pieceLength) < dataLength) {
            pieceLength = data.charAt(pos);
            continue;
         }
         if (secondPart) {
            break;
         }
         secondPart = true;
         data = "";
         dataLength = "".length();
         pieceLength = '\t';
         pos = -1;
         key = 102;
      }
      STRINGS = decoded;
      SOURCE_SYSTEM_NAME = STRINGS[30];
      SPACE_KEY_FIELD = STRINGS[14];
      DOCUMENT_URL_FIELD = STRINGS[25];
      LABEL_FIELD = STRINGS[12];
   }

   @Override
   public String getSourceSystem() {
      return STRINGS[2];
   }

   @Override
   public int getCollectionType() {
      return 223;
   }

   @Override
   public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
      if (sourcePermission == null) {
         return PermissionDocument.builder().spid(this.generateSpid(documentId, collectionId)).userAccess(List.of(STRINGS[9])).roleAccess(List.of(STRINGS[9])).groupAccess(List.of(STRINGS[9])).collectionId(collectionId).collectionType(223).sourceSystem(STRINGS[25]).documentUid(documentId).inherited(true).build();
      }
      if (sourcePermission instanceof JsonNode) {
         return this.mapJsonPermission((JsonNode)sourcePermission, documentId, collectionId);
      } else if (sourcePermission instanceof Map) {
         return this.mapMapPermission((Map)sourcePermission, documentId, collectionId);
      } else {
         log.warn(STRINGS[20], sourcePermission.getClass().getName());
         return null;
      }
   }

   private PermissionDocument mapJsonPermission(JsonNode node, String documentId, int collectionId) {
      Set<String> users = new HashSet<>();
      Set<String> roles = new HashSet<>();
      Set<String> groups = new HashSet<>();
      JsonNode restrictions = node.path(STRINGS[18]).path(STRINGS[28]);
      boolean hasRestrictions = false;
      JsonNode userNodes = restrictions.path(STRINGS[21]).path(STRINGS[7]);
      if (userNodes.isArray() && userNodes.size() > 0) {
         hasRestrictions = true;
         Iterator<JsonNode> userIterator = userNodes.iterator();

         while(userIterator.hasNext()) {
            JsonNode user = userIterator.next();
            String first = user.has(STRINGS[15]) ? user.get(STRINGS[16]).asText() : null;
            String second = user.has(STRINGS[19]) ? user.get(STRINGS[1]).asText() : null;
            String third = user.has(STRINGS[29]) ? user.get(STRINGS[13]).asText() : null;
            // Only the first available identifier of each user is taken
            if (first != null) {
               users.add(first.toLowerCase());
            } else if (second != null) {
               users.add(second.toLowerCase());
            } else if (third != null) {
               users.add(STRINGS[27] + third);
            }
         }
      }

      JsonNode groupNodes = restrictions.path(STRINGS[22]).path(STRINGS[26]);
      if (groupNodes.isArray() && groupNodes.size() > 0) {
         hasRestrictions = true;
         Iterator<JsonNode> groupIterator = groupNodes.iterator();

         while(groupIterator.hasNext()) {
            JsonNode group = groupIterator.next();
            String name = group.has(STRINGS[0]) ? group.get(STRINGS[3]).asText() : null;
            String groupId = group.has(STRINGS[4]) ? group.get(STRINGS[11]).asText() : null;
            if (name != null) {
               groups.add(name);
            }

            if (groupId != null) {
               groups.add(STRINGS[6] + groupId);
            }
         }
      }

      if (!hasRestrictions) {
         return PermissionDocument.builder().spid(this.generateSpid(documentId, collectionId)).userAccess(List.of(STRINGS[9])).roleAccess(List.of(STRINGS[9])).groupAccess(List.of(STRINGS[9])).collectionId(collectionId).collectionType(223).sourceSystem(STRINGS[25]).documentUid(documentId).inherited(true).build();
      } else {
         if (users.isEmpty()) {
            users.add(STRINGS[9]);
         }

         if (roles.isEmpty()) {
            roles.add(STRINGS[9]);
         }

         if (groups.isEmpty()) {
            groups.add(STRINGS[9]);
         }

         return PermissionDocument.builder().spid(this.generateSpid(documentId, collectionId)).userAccess(new ArrayList<>(users)).roleAccess(new ArrayList<>(roles)).groupAccess(new ArrayList<>(groups)).collectionId(collectionId).collectionType(223).sourceSystem(STRINGS[25]).documentUid(documentId).inherited(false).build();
      }
   }

   private PermissionDocument mapMapPermission(Map<String, Object> map, String documentId, int collectionId) {
      Set<String> users = new HashSet<>();
      Set<String> roles = new HashSet<>();
      Set<String> groups = new HashSet<>();

      if (map.containsKey(STRINGS[17])) {
         List<String> userList = (List<String>)map.get(STRINGS[5]);
         if (userList != null) {
            users.addAll(userList);
         }
      }

      if (map.containsKey(STRINGS[23])) {
         List<String> groupList = (List<String>)map.get(STRINGS[24]);
         if (groupList != null) {
            groups.addAll(groupList);
         }
      }

      boolean hasRestrictions = !users.isEmpty() || !groups.isEmpty();
      if (users.isEmpty()) {
         users.add(STRINGS[8]);
      }

      if (roles.isEmpty()) {
         roles.add(STRINGS[9]);
      }

      if (groups.isEmpty()) {
         groups.add(STRINGS[9]);
      }

      return PermissionDocument.builder().spid(this.generateSpid(documentId, collectionId)).userAccess(new ArrayList<>(users)).roleAccess(new ArrayList<>(roles)).groupAccess(new ArrayList<>(groups)).collectionId(collectionId).collectionType(223).sourceSystem(STRINGS[25]).documentUid(documentId).inherited(!hasRestrictions).build();
   }

   @Override
   public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
      log.debug(STRINGS[10], documentId);
      return Optional.empty();
   }

   @Override
   public String extractSourcePermissionId(Object sourcePermission) {
      return null;
   }

   @Override
   public List<PermissionDocument> fetchPermissionsBatch(List<String> documentIds, int collectionId, Object credentials) {
      return Collections.emptyList();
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
      return SyncStrategy.DELTA_POLLING;
   }
}
