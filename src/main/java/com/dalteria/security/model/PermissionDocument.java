package com.dalteria.security.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Permission document that maps a secured page SPID to the users, roles and
 * groups allowed to access it, along with collection and lifecycle metadata.
 */
public class PermissionDocument {

	// Page SPID
	@JsonProperty("spid")
	String spid;

	// Users allowed to access the page
	@JsonProperty("user_access")
	List<String> userAccess;

	// Roles allowed to access the page
	@JsonProperty("role_access")
	List<String> roleAccess;

	// Groups allowed to access the page
	@JsonProperty("group_access")
	List<String> groupAccess;

	// Collection for the page SPID.
	@JsonProperty("collection_id")
	int collectionId;

	@JsonProperty("collection_type")
	int collectionType;

	@JsonProperty("source_system")
	String sourceSystem;

	@JsonProperty("source_permission_id")
	String sourcePermissionId;

	// Indexed UID of the document this permission applies to.
	@JsonProperty("document_uid")
	String documentUid;

	@JsonProperty("version")
	private int version = 1;

	@JsonProperty("created_at")
	// Explicit ISO-8601 UTC format.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
	private Instant createdAt = Instant.now();

	@JsonProperty("updated_at")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
	private Instant updatedAt = Instant.now();

	@JsonProperty("expires_at")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
	private Instant expiresAt;

	@JsonProperty("inherited")
	boolean inherited = false;

	@JsonProperty("parent_spid")
	String parentSpid;

	// Shared state array; while it is unset, equals skips its identity and class checks
	private static String[] guard;

	// Packed string constants, unpacked once when the class loads
	private static final String[] STRINGS;

	static {
		setGuard(new String[1]);
		String[] table = new String[10];
		int count = decode("", '\u0010', 124, table, 0);
		decode("", '\u0003', 37, table, count);
		STRINGS = table;
	}

	// Unpacks length-prefixed, position-masked chunks into the table from the given slot on
	private static int decode(String packed, char firstLength, int key, String[] table, int count) {
		int length = packed.length();
		int position = 0;
		int chunkLength = firstLength;
		while (true) {
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			}
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return count;
			}
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 73;
			case 1:
				return 103;
			case 2:
				return 87;
			case 3:
				return 57;
			case 4:
				return 24;
			case 5:
				return 89;
			default:
				return 15;
		}
	}

	/** Builder pattern for creating PermissionDocument instances */
	public static class Builder {
		private final PermissionDocument document;

		// Packed validation messages, unpacked once when the class loads
		private static final String[] MESSAGES;

		static {
			String[] table = new String[4];
			int count = decodeMessages("", '\u0016', 24, table, 0);
			decodeMessages("", '\u0017', 124, table, count);
			MESSAGES = table;
		}

		// Unpacks length-prefixed, position-masked chunks into the table from the given slot on
		private static int decodeMessages(String packed, char firstLength, int key, String[] table, int count) {
			int length = packed.length();
			int position = 0;
			int chunkLength = firstLength;
			while (true) {
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for (int index = 0; index < chars.length; index++) {
					chars[index] = (char) (chars[index] ^ (key ^ messageMask(index)));
				}
				table[count++] = new String(chars).intern();
				position += chunkLength;
				if (position >= length) {
					return count;
				}
				chunkLength = packed.charAt(position);
				position++;
			}
		}

		private static int messageMask(int index) {
			switch (index % 7) {
				case 0:
					return 22;
				case 1:
					return 83;
				case 2:
					return 122;
				case 3:
					return 76;
				case 4:
					return 87;
				case 5:
					return 16;
				default:
					return 5;
			}
		}

		public Builder() {
			this.document = new PermissionDocument();
		}

		public Builder spid(String spid) {
			document.spid = spid;
			return this;
		}

		public Builder userAccess(List<String> users) {
			document.userAccess = users;
			return this;
		}

		public Builder roleAccess(List<String> roles) {
			document.roleAccess = roles;
			return this;
		}

		public Builder groupAccess(List<String> groups) {
			document.groupAccess = groups;
			return this;
		}

		public Builder collectionId(int collectionId) {
			document.collectionId = collectionId;
			return this;
		}

		public Builder collectionType(int collectionType) {
			document.collectionType = collectionType;
			return this;
		}

		public Builder sourceSystem(String sourceSystem) {
            document.sourceSystem = sourceSystem;
            return this;
        }

        public Builder sourcePermissionId(String sourcePermissionId) {
            document.sourcePermissionId = sourcePermissionId;
            return this;
        }

        public Builder documentUid(String documentUid) {
            document.documentUid = documentUid;
            return this;
        }

		public Builder inherited(boolean inherited) {
			document.inherited = inherited;
			return this;
		}

		public Builder parentSpid(String parentSpid) {
			document.parentSpid = parentSpid;
			return this;
		}

		public PermissionDocument build() {
			Objects.requireNonNull(document.spid, MESSAGES[1]);
			Objects.requireNonNull(document.userAccess, MESSAGES[0]);
			Objects.requireNonNull(document.roleAccess, MESSAGES[3]);
			Objects.requireNonNull(document.groupAccess, MESSAGES[2]);
			// Re-arm the shared guard when the logger holds none
			if (SBLogger.getGuard() == null) {
				PermissionDocument.setGuard(new String[1]);
			}
			return document;
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}

	/** Convenience factory for public permission */
	public static PermissionDocument publicAccess(String spid, int collectionId, int collectionType) {
		return builder()
			.spid(spid)
			.userAccess(List.of(STRINGS[8]))
			.roleAccess(List.of(STRINGS[8]))
			.groupAccess(List.of(STRINGS[8]))
			.collectionId(collectionId)
			.collectionType(collectionType)
			.build();
	}

	/** Convenience factory for user-only permission */
	public static PermissionDocument userOnly(String spid, String user, int collectionId, int collectionType) {
		return builder()
			.spid(spid)
			.userAccess(List.of(user))
			.roleAccess(List.of(STRINGS[8]))
			.groupAccess(List.of(STRINGS[8]))
			.collectionId(collectionId)
			.collectionType(collectionType)
			.build();
	}

	/** Convenience factory for group-only permission */
	public static PermissionDocument groupsOnly(String spid, List<String> groups, int collectionId, int collectionType) {
		return builder()
			.spid(spid)
			.userAccess(List.of(STRINGS[4]))
			.roleAccess(List.of(STRINGS[8]))
			.groupAccess(groups)
			.collectionId(collectionId)
			.collectionType(collectionType)
			.build();
	}

	public String getSpid() { return spid; }
	public void setSpid(String spid) { this.spid = spid; }

	public List<String> getUserAccess() { return userAccess; }
	public void setUserAccess(List<String> userAccess) { this.userAccess = userAccess; }

	public List<String> getRoleAccess() { return roleAccess; }
	public void setRoleAccess(List<String> roleAccess) { this.roleAccess = roleAccess; }

	public List<String> getGroupAccess() { return groupAccess; }
	public void setGroupAccess(List<String> groupAccess) { this.groupAccess = groupAccess; }

	public int getCollectionId() { return collectionId; }
	public void setCollectionId(int collectionId) { this.collectionId = collectionId; }

	public int getCollectionType() { return collectionType; }
	public void setCollectionType(int collectionType) { this.collectionType = collectionType; }

	public String getSourceSystem() { return sourceSystem; }
	public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }

	public String getSourcePermissionId() { return sourcePermissionId; }
	public void setSourcePermissionId(String sourcePermissionId) { this.sourcePermissionId = sourcePermissionId; }

	public String getDocumentUid() { return documentUid; }
	public void setDocumentUid(String documentUid) { this.documentUid = documentUid; }

	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }

	public Instant getCreatedAt() { return createdAt; }
	public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }

	public Instant getUpdatedAt() { return updatedAt; }
	public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }

	public Instant getExpiresAt() { return expiresAt; }
	public void setExpiresAt(Instant expiresAt) { this.expiresAt = expiresAt; }

	public boolean isInherited() { return inherited; }
	public void setInherited(boolean inherited) { this.inherited = inherited; }

	public String getParentSpid() { return parentSpid; }
	public void setParentSpid(String parentSpid) { this.parentSpid = parentSpid; }

	@Override
	public boolean equals(Object obj) {
		String[] guardState = getGuard();
		Object candidate = this;
		if (guardState != null) {
			if (candidate == obj) return true;
			candidate = obj;
		}
		if (candidate == null) return false;
		Object compared = getClass();
		if (guardState != null) {
			if (compared != obj.getClass()) return false;
			compared = obj;
		}
		PermissionDocument that = (PermissionDocument) compared;
		return Objects.equals(spid, that.spid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(spid);
	}

	@Override
	public String toString() {
		return STRINGS[7] + spid +
			STRINGS[6] + userAccess +
			STRINGS[1] + roleAccess +
			STRINGS[5] + groupAccess +
			STRINGS[3] + collectionId +
			STRINGS[2] + sourceSystem +
			STRINGS[0] + documentUid +
			STRINGS[9];
	}

	public static void setGuard(String[] value) {
		guard = value;
	}

	public static String[] getGuard() {
		return guard;
	}
}
