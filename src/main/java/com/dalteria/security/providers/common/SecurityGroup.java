/*
 * A serializable record of one group from an external security provider: its provider-side id,
 * display name, role, a text list of collection ids, a document filter with an on/off flag,
 * priority, binding flag, provider type and search base. The role checks, the collection checks
 * and toString compare against or print strings from a static table that is built once when the
 * class loads. A null or blank collections value means access to every collection; otherwise the
 * text is parsed into integer ids on each call. Equality and hashing use only name, provider group
 * id and provider type. The nested Builder fills one instance and requires name and provider group
 * id before returning it.
 */
package com.dalteria.security.providers.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SecurityGroup implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * These fields are package-private so the nested Builder writes them directly rather than
     * through the setters.
     */
    String name;
    String providerGroupId;
    String collections;
    String role;
    String documentFilter;
    boolean documentFilterEnabled;
    /**
     * A default of 1 applies to every instance, including those made by the Builder, unless
     * priority is set.
     */
    int priority = 1;
    boolean dynamicBinding = false;
    SecurityProviderType providerType;
    String searchBase;
    /**
     * Private and absent from the Builder, so it can only be set through its setter.
     */
    private String additionalAttributes;

    // Obfuscated string table, decoded once when the class is loaded
    private static final String[] texts;

    static {
        // The first call fills entries from index 0 and returns the next free index, so the second
        // call appends after it; the ten slots must hold every chunk from both calls.
        String[] decoded = new String[10];
        int count = decodeInto(decoded, 0, "", (char) 5, 33);
        decodeInto(decoded, count, "", (char) 16, 77);
        texts = decoded;
    }

    // Reads length-prefixed chunks from data and XOR-decodes each one into target
    private static int decodeInto(String[] target, int index, String data, char firstLength, int key) {
        // Each chunk after the first is preceded by one char giving its length; the first length
        // is passed in. The loop stops when the position reaches the end of data and returns the
        // index after the last entry written. Data must hold at least firstLength chars.
        int length = data.length();
        char chunkLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                // The effective key for each char is key XOR mask(n), where n is the char's offset
                // within its chunk, so it restarts at zero for each chunk.
                chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
            }
            // Interning makes equal table entries share a single String instance.
            target[index++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = data.charAt(position);
                position++;
            } else {
                return index;
            }
        }
    }

    private static int mask(int n) {
        // The mask repeats every seven offsets, so offset 9 uses the same value as offset 2.
        switch (n % 7) {
            case 0:
                return 67;
            case 1:
                return 114;
            case 2:
                return 51;
            case 3:
                return 69;
            case 4:
                return 85;
            case 5:
                return 120;
            default:
                return 87;
        }
    }
    
    public SecurityGroup() {
        super();
        this.documentFilterEnabled = false;
        // Sets the default role from the table; priority and dynamicBinding keep their field
        // initialisers.
        this.role = texts[3];
    }

    public SecurityGroup(String name, String providerGroupId, String collections, String role) {
        // Runs the no-arg constructor first, then overwrites the default role, even with null.
        this();
        this.name = name;
        this.providerGroupId = providerGroupId;
        this.collections = collections;
        this.role = role;
    }

    public static Builder builder(){
        return new Builder();
    }

    public List<Integer> getCollectionIds() {
        // Null or blank text gives an immutable empty list. Callers must not read that as no
        // access, because hasAllCollectionsAccess treats the same condition as access to all.
        if (collections == null || collections.isBlank() || "".equals(collections.trim()))
            return Collections.emptyList();

        // Pieces are trimmed and empty ones dropped before parsing; any non-numeric piece throws
        // NumberFormatException. A new list is built on every call.
        return Arrays.stream(collections.split(""))
                .map(String::trim)
                .filter(c -> !c.isEmpty())
                .map(Integer::parseInt)
                .collect(Collectors.toList());
    }

    public boolean hasAllCollectionsAccess() {
        return collections == null || collections.isBlank() || "".equals(collections.trim());
    }

    public boolean hasCollectionAccess(int collectionId) {
        // Short-circuits, so with collections null, hasCollectionAccess(42) returns true without
        // parsing; otherwise the text is parsed again on each call.
        return hasAllCollectionsAccess() || getCollectionIds().contains(collectionId);
    }

    public boolean isAdminRole() {
        // equalsIgnoreCase returns false for a null role, so a group with no role is never admin.
        return texts[0].equalsIgnoreCase(role);
    }

    public boolean isManagerRole() {
        return texts[7].equalsIgnoreCase(role);
    }

    public boolean matches(String groupId) {
        // A null on either side never matches, even when both are null.
        if (this.providerGroupId == null || groupId == null) {
            return false;
        }
        // Case-insensitive, unlike equals, which compares providerGroupId exactly.
        return this.providerGroupId.equalsIgnoreCase(groupId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProviderGroupId() {
        return providerGroupId;
    }

    public void setProviderGroupId(String providerGroupId) {
        this.providerGroupId = providerGroupId;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDocumentFilter() {
        return documentFilter;
    }

    public void setDocumentFilter(String documentFilter) {
        this.documentFilter = documentFilter;
    }

    public boolean isDocumentFilterEnabled() {
        return documentFilterEnabled;
    }

    public void setDocumentFilterEnabled(boolean documentFilterEnabled) {
        this.documentFilterEnabled = documentFilterEnabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDynamicBinding() {
        return dynamicBinding;
    }

    public void setDynamicBinding(boolean dynamicBinding) {
        this.dynamicBinding = dynamicBinding;
    }

    public SecurityProviderType getProviderType() {
        return providerType;
    }

    public void setProviderType(SecurityProviderType providerType) {
        this.providerType = providerType;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public String getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void setAdditionalAttributes(String additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SecurityGroup that = (SecurityGroup) o;
        // Role, collections, priority and the filter fields do not affect equality, so two groups
        // that differ only in those are equal. Changing name, providerGroupId or providerType
        // after an instance is placed in a hash-based collection changes its hash.
        return Objects.equals(name, that.name)
                && Objects.equals(providerGroupId, that.providerGroupId)
                && providerType == that.providerType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, providerGroupId, providerType);
    }

    @Override
    public String toString() {
        // Labels come from the table. A null providerType prints a table placeholder instead of
        // calling getKey. Document filter, search base, binding and additional attributes are left
        // out.
        return texts[1] + name +
                texts[6] + providerGroupId +
                texts[8] + collections +
                texts[9] + role +
                texts[4] + priority +
                texts[5] + (providerType != null ? providerType.getKey() : texts[2]) +
                "";
    }

    public static class Builder {

        /**
         * One group per Builder, created through the no-arg constructor, so the default role and
         * priority apply unless overridden.
         */
        private final SecurityGroup group = new SecurityGroup();

        // Obfuscated string table, decoded once when the class is loaded
        private static final String[] texts;

        static {
            // Follows the same chunk layout as decodeInto, but inline with its own key and mask,
            // which hide the outer ones inside Builder.
            String[] decoded = new String[2];
            String data = "";
            int length = data.length();
            char chunkLength = '\u001d';
            int position = 0;
            int index = 0;
            while (true) {
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    chars[n] = (char) (chars[n] ^ (89 ^ mask(n)));
                }
                decoded[index++] = new String(chars).intern();
                position += chunkLength;
                if (position < length) {
                    chunkLength = data.charAt(position);
                    position++;
                } else {
                    break;
                }
            }
            texts = decoded;
        }

        private static int mask(int n) {
            switch (n % 7) {
                case 0:
                    return 113;
                case 1:
                    return 102;
                case 2:
                    return 18;
                case 3:
                    return 39;
                case 4:
                    return 53;
                case 5:
                    return 126;
                default:
                    return 109;
            }
        }

        public Builder name(String name) {
            this.group.name = name;
            return this;
        }

        public Builder providerGroupId(String providerGroupId) {
            this.group.providerGroupId = providerGroupId;
            return this;
        }

        public Builder collections(String collections) {
            this.group.collections = collections;
            return this;
        }

        public Builder role(String role) {
            this.group.role = role;
            return this;
        }

        public Builder documentFilter(String documentFilter) {
            this.group.documentFilter = documentFilter;
            return this;
        }

        public Builder documentFilterEnabled(boolean enabled) {
            this.group.documentFilterEnabled = enabled;
            return this;
        }

        public Builder priority(int priority) {
            this.group.priority = priority;
            return this;
        }

        public Builder dynamicBinding(boolean dynamicBinding) {
            this.group.dynamicBinding = dynamicBinding;
            return this;
        }

        public Builder providerType(SecurityProviderType providerType) {
            this.group.providerType = providerType;
            return this;
        }

        public Builder searchBase(String searchBase) {
            this.group.searchBase = searchBase;
            return this;
        }

        public SecurityGroup build() {
            // Throws NullPointerException, with a message from the Builder's table, if name or
            // providerGroupId was never set.
            Objects.requireNonNull(this.group.name, texts[1]);
            Objects.requireNonNull(this.group.providerGroupId, texts[0]);
            // Returns the builder's own instance rather than a copy, so setter calls on the
            // builder after build still change the returned group.
            return this.group;
        }

    }
}
