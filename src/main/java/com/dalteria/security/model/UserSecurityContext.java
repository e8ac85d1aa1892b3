package com.dalteria.security.model;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;

public class UserSecurityContext implements Serializable {
    
    private static final long serialVersionUID = 1L;
    String username;
    String role;
    Set<String> groups = Collections.emptySet();
    String displayName;
    String email;
    String userId;
    String authMethod;
    Instant expirationTime;
    private Instant createdAt = Instant.now();
    String ssoProvider;
    private String additionalClaims;
    boolean admin = false;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isExpired() {
        return expirationTime != null && Instant.now().isAfter(expirationTime);
    }

    public boolean hasGroup(String group) {
        return groups != null && groups.contains(group);
    }

    public boolean hasRole(String requiredRole) {
        return this.role != null && this.role.equalsIgnoreCase(requiredRole);
    }

    public boolean hasAccess(PermissionDocument permission) {
        boolean exception = permission.getUserAccess().contains(STRINGS[5])
                || permission.getUserAccess().contains(username)
                || permission.getUserAccess().contains(email);
        boolean group = permission.getRoleAccess().contains(STRINGS[1]) || permission.getRoleAccess().contains(role);
        boolean groupRole = permission.getGroupAccess().contains(STRINGS[1])
                || (groups != null && groups.stream().anyMatch(permission.getGroupAccess()::contains));
        return exception && group && groupRole;
    }

    // Getters and Setters
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups != null ? groups : Collections.emptySet();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public Instant getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Instant expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public String getSsoProvider() {
        return ssoProvider;
    }

    public void setSsoProvider(String ssoProvider) {
        this.ssoProvider = ssoProvider;
    }

    public String getAdditionalClaims() {
        return additionalClaims;
    }

    public void setAdditionalClaims(String additionalClaims) {
        this.additionalClaims = additionalClaims;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public String toString() {
        return STRINGS[6] + this.username + STRINGS[2] + this.role + STRINGS[0] + this.groups + STRINGS[3] + this.authMethod + STRINGS[4] + this.admin + "";
    }

    private static final String[] STRINGS;

    // Decodes the encoded string table used by this class.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\n';
        int pos = -1;
        outer:
        while (true) {
            int key = 1;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0003';
                                pos = -1;
                                break;
                        }
                        key = 107;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 16;
                            break;
                        case 2:
                            mask = 88;
                            break;
                        case 3:
                            mask = 82;
                            break;
                        case 4:
                            mask = 105;
                            break;
                        case 5:
                            mask = 35;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
    
    public static class Builder {
        private final UserSecurityContext context = new UserSecurityContext();

        public Builder username(String username) {
            this.context.username = username;
            return this;
        }

        public Builder role(String role) {
            this.context.role = role;
            return this;
        }

        public Builder groups(Set<String> groups) {
            this.context.groups = groups != null ? groups : Collections.emptySet();
            return this;
        }

        public Builder displayName(String displayName) {
            this.context.displayName = displayName;
            return this;
        }

        public Builder email(String email) {
            this.context.email = email;
            return this;
        }

        public Builder userId(String userId) {
            this.context.userId = userId;
            return this;
        }

        public Builder authMethod(String authMethod) {
            this.context.authMethod = authMethod;
            return this;
        }

        public Builder expirationTime(Instant expirationTime) {
            this.context.expirationTime = expirationTime;
            return this;
        }

        public Builder ssoProvider(String ssoProvider) {
            this.context.ssoProvider = ssoProvider;
            return this;
        }

        public Builder isAdmin(boolean isAdmin) {
            this.context.admin = isAdmin;
            return this;
        }

        public UserSecurityContext build() {
            return this.context;
        }
    }
}
