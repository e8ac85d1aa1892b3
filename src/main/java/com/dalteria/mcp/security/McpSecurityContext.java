package com.dalteria.mcp.security;

import com.dalteria.api.web.ui.DalteRiaUserRoles;

/**
 * Security context for an authenticated MCP user.
 * Immutable once created via the builder.
 */
public class McpSecurityContext {

    // Selects between the two code paths of the accessors; set during class initialization.
    private static int[] runtimeKeys;

    private final String username;
    private final DalteRiaUserRoles role;
    private final String group;
    private final String ipAddress;
    private final String userAgent;
    private final String apiKey;
    private final long timestamp;

    private static final String[] strings;

    // Decodes the string table, chunk by chunk, in two segments.
    static {
        final String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        final int[] keys = new int[1];
        char chunkLength = '\u0003';
        setRuntimeKeys(keys);
        int position = -1;
        int key = 37;
        boolean lastSegment = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 30;
            lastSegment = true;
        }
        strings = decoded;
    }

    McpSecurityContext(final Builder builder) {
        this.username = builder.username;
        this.role = builder.role;
        this.group = builder.group;
        this.ipAddress = builder.ipAddress;
        this.userAgent = builder.userAgent;
        this.apiKey = builder.apiKey;
        this.timestamp = System.currentTimeMillis();
    }

    public String getUsername() {
        return this.username;
    }

    public DalteRiaUserRoles getRole() {
        return this.role;
    }

    public String getRoleName() {
        if (getRuntimeKeys() != null && this.role == null) {
            return McpSecurityContext.strings[6];
        }
        return this.role.name();
    }

    public String getGroup() {
        return this.group;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getMaskedApiKey() {
        if (getRuntimeKeys() == null) {
            return this.apiKey;
        }
        if (this.apiKey != null && this.apiKey.length() >= 8) {
            final String prefix = this.apiKey.substring(0, 4);
            final String suffix = this.apiKey.substring(this.apiKey.length() - 4);
            return prefix + McpSecurityContext.strings[3] + suffix;
        }
        return McpSecurityContext.strings[0];
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isSuperAdmin() {
        return this.role == DalteRiaUserRoles.SUPER_ADMIN;
    }

    public boolean isAdmin() {
        if (getRuntimeKeys() == null) {
            return this.role == DalteRiaUserRoles.ADMIN;
        }
        return this.role == DalteRiaUserRoles.ADMIN || this.role == DalteRiaUserRoles.SUPER_ADMIN;
    }

    public boolean isManager() {
        return this.role == DalteRiaUserRoles.MANAGER;
    }

    public boolean isBusinessUser() {
        return this.role == DalteRiaUserRoles.BUSINESS_USER;
    }

    public boolean isContentManager() {
        return this.role == DalteRiaUserRoles.CONTENT_MANAGER;
    }

    public boolean hasGroup() {
        if (getRuntimeKeys() == null) {
            return this.group.isEmpty();
        }
        return this.group != null && !this.group.trim().isEmpty();
    }

    public boolean canAccessCollection(final String collectionGroup) {
        if (getRuntimeKeys() == null) {
            return this.isSuperAdmin();
        }
        if (this.isSuperAdmin() || this.role == DalteRiaUserRoles.ADMIN) {
            return true;
        }
        // Collections without a group are open to every role
        if (collectionGroup == null || collectionGroup.trim().isEmpty()) {
            return true;
        }
        return this.hasGroup() && this.group.equals(collectionGroup);
    }

    @Override
    public String toString() {
        final String roleName = this.getRoleName();
        final String user = this.username;
        final String groupName = this.group;
        final String address = this.ipAddress;
        return McpSecurityContext.strings[2] + user + McpSecurityContext.strings[4] + roleName + McpSecurityContext.strings[5] + groupName + McpSecurityContext.strings[1] + address + McpSecurityContext.strings[7];
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setRuntimeKeys(final int[] keys) {
        McpSecurityContext.runtimeKeys = keys;
    }

    public static int[] getRuntimeKeys() {
        return McpSecurityContext.runtimeKeys;
    }

    public static class Builder {
        String username;
        DalteRiaUserRoles role;
        String group;
        String ipAddress;
        String userAgent;
        String apiKey;

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public Builder role(final DalteRiaUserRoles role) {
            this.role = role;
            return this;
        }

        public Builder group(final String group) {
            this.group = group;
            return this;
        }

        public Builder ipAddress(final String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder userAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder apiKey(final String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public McpSecurityContext build() {
            return new McpSecurityContext(this);
        }
    }
}
