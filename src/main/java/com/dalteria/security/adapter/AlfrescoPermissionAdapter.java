/*
 * Converts a source permission object, either a Jackson JsonNode or a Map, into a
 * PermissionDocument for one document in one collection. mapPermission picks the builder by input
 * type. Each builder gathers users, groups and roles into hash sets, fills empty sets with
 * placeholder table entries, and stamps collection type 240 and the generated spid. All literal
 * strings come from the string table built in the static initializer, which also sets the logger
 * and sourceSystem. The fetch methods return empty results, and delta polling is the reported sync
 * strategy.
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
 * Alfresco Permission Adapter
 *
 * Maps Alfresco permission data to permission documents.
 */
public class AlfrescoPermissionAdapter implements PermissionAdapter {

    /**
     * Both constants are assigned at the end of the static initializer, after the string table
     * exists, because sourceSystem is read from that table.
     */
    private static final Logger log;
    private static final String sourceSystem;

    @Override

	public String getSourceSystem() {
        return sourceSystem;
    }

    @Override
    public int getCollectionType() {
        return 240;
    }

    /**
     * A null input yields an inherited placeholder document. Any type other than JsonNode or Map
     * is logged and returns null, so callers must handle a null result.
     */
    @Override
    public PermissionDocument mapPermission(Object sourcePermission, String documentId, int collectionId) {
        if (sourcePermission == null) {
            return buildEmptyPermission(documentId, collectionId, true);
        }

        if (sourcePermission instanceof JsonNode node) {
            return buildFromJsonNode(node, documentId, collectionId);
        } else if (sourcePermission instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) sourcePermission;
            return buildFromMap(map, documentId, collectionId);
        } else {
            log.warn(strings[19], sourcePermission.getClass().getName());
            return null;
        }
    }

    /**
     * Scans two array fields named by table entries. path() gives a missing node for absent
     * fields, so isArray() skips them without error. Entries are kept only when their authority
     * text matches strings[10], ignoring case.
     */
    private PermissionDocument buildFromJsonNode(JsonNode node, String documentId, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();

        boolean inherits = false;

        for (String field : new String[]{strings[15], strings[1]}) {
            JsonNode fieldNode = node.path(field);
            if (!fieldNode.isArray()) continue;
            for (JsonNode ace : fieldNode) {
                String authority = ace.path(strings[4]).asText("");
                if (!strings[10].equalsIgnoreCase(authority)) {
                    continue;
                }
                String type = ace.path(strings[9]).asText("");
                if (type.isEmpty()) continue;
                // A type equal to strings[6] marks inheritance. A type starting with strings[13]
                // is added as a group, after removing as many leading characters as strings[0] is
                // long. Any other type is added as a user.
                if (type.equals(strings[6])) {
                    inherits = true;
                } else if (type.startsWith(strings[13])) {
                    groupSet.add(type.substring(strings[0].length()));
                } else {
                    userSet.add(type);
                }
            }
        }

        // For example, if every entry has a non-matching authority, both sets stay empty and the
        // result is the inherited placeholder document.
        boolean isInherited = inherits || (userSet.isEmpty() && groupSet.isEmpty());
        if (isInherited) {
            return buildEmptyPermission(documentId, collectionId, true);
        }

        // This branch is reached only when groups were found, so the user list gets strings[5] and
        // is never empty. Roles are never read from JSON, so the role list holds only strings[12].
        if (userSet.isEmpty()) userSet.add(strings[5]);

        Set<String> roleSet = new HashSet<>();
        roleSet.add(strings[12]);

        if (groupSet.isEmpty()) groupSet.add(strings[12]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userSet))
                .roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(groupSet))
                .collectionId(collectionId)
                .collectionType(240)
                .sourceSystem(strings[3])
                .documentUid(documentId)
                .inherited(false)
                .build();
    }



    /**
     * Each list is read only when a key is present, but the key that is checked and the key that
     * is read are different table entries. A null value is ignored. A value that is not a List
     * throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
	private PermissionDocument buildFromMap(Map<String, Object> map, String documentId, int collectionId) {
        Set<String> userSet = new HashSet<>();
        Set<String> roleSet = new HashSet<>();
        Set<String> groupSet = new HashSet<>();

        if (map.containsKey(strings[18])) {
            List<String> users = (List<String>) map.get(strings[7]);
            if (users != null) userSet.addAll(users);
        }
        if (map.containsKey(strings[2])) {
            List<String> groups = (List<String>) map.get(strings[16]);
            if (groups != null) groupSet.addAll(groups);
        }
        if (map.containsKey(strings[8])) {
            List<String> roles = (List<String>) map.get(strings[14]);
            if (roles != null) roleSet.addAll(roles);
        }

        // Inheritance is decided before placeholders are added. Otherwise the placeholders would
        // make every map look explicit.
        boolean hasExplicitEntries = !userSet.isEmpty() || !groupSet.isEmpty() || !roleSet.isEmpty();
        boolean isInherited = !hasExplicitEntries;
        if (userSet.isEmpty()) userSet.add(strings[12]);
        if (roleSet.isEmpty()) roleSet.add(strings[12]);
        if (groupSet.isEmpty()) groupSet.add(strings[12]);

        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(new ArrayList<>(userSet))
                .roleAccess(new ArrayList<>(roleSet))
                .groupAccess(new ArrayList<>(groupSet))
                .collectionId(collectionId)
                .collectionType(240)
                .sourceSystem(strings[11])
                .documentUid(documentId)
                .inherited(isInherited)
                .build();
    }


    /**
     * Builds single-element immutable lists of strings[12]. The inherit flag is passed through,
     * and every shown caller passes true.
     */
    private PermissionDocument buildEmptyPermission(String documentId, int collectionId, boolean inherit) {
        return PermissionDocument.builder()
                .spid(generateSpid(documentId, collectionId))
                .userAccess(List.of(strings[12]))
                .roleAccess(List.of(strings[12]))
                .groupAccess(List.of(strings[12]))
                .collectionId(collectionId)
                .collectionType(240)
                .sourceSystem(strings[11])
                .documentUid(documentId)
                .inherited(inherit)
                .build();
    }

    /**
     * Logs the id at debug level and performs no lookup.
     */
    @Override
    public Optional<PermissionDocument> fetchPermission(String documentId, int collectionId, Object credentials) {
        log.debug(strings[17], documentId);
        return Optional.empty();
    }

    /**
     * Returns an immutable empty list whatever ids are given.
     */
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

    /**
     * Delta sync support matches the DELTA_POLLING strategy below. Webhooks are reported as
     * unsupported.
     */
    @Override
    public boolean supportsDeltaSync() {
        return true;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.DELTA_POLLING;
    }

	/**
	 * Holds 20 entries, indexed 0 to 19. It is filled once by the static initializer.
	 */
	private static final String[] strings;

	// Decodes the string table from two packed, length-prefixed blocks.
	static {
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int segmentLength = 6;
		int position = -1;
		int key = 17;
		boolean secondBlock = false;
		// Each pass reads segmentLength characters starting at position. It then moves position
		// past them, and the character found there gives the next segment's length. The increment
		// at the top of the loop skips that length character.
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// The mask cycles every seven characters. For example, k = 8 gives 8 % 7 = 1, so
				// 'b' is used, XORed together with the block key.
				char mask = switch (k % 7) {
				case 0 -> 'D';
				case 1 -> 'b';
				case 2 -> 'I';
				case 3 -> '^';
				case 4 -> 'K';
				case 5 -> 'k';
				default -> 'p';
				};
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			// When the first block is used up, the state is reset for the second block, with key
			// 68 and an initial length of 5. The loop stops after the second block ends.
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = 5;
			position = -1;
			key = 68;
			secondBlock = true;
		}
		// The table must be assigned before sourceSystem, because sourceSystem reads entry 11.
		strings = decoded;
		sourceSystem = strings[11];
		log = LoggerFactory.getLogger(AlfrescoPermissionAdapter.class);
	}
}
