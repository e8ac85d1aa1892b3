package com.dalteria.security.providers.common;

import java.util.Objects;

public class SecurityGroup$Builder {

    private final SecurityGroup group = new SecurityGroup();

    // Obfuscated string table, decoded once when the class is loaded
    private static final String[] texts;

    static {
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

    public SecurityGroup$Builder name(String name) {
        this.group.name = name;
        return this;
    }

    public SecurityGroup$Builder providerGroupId(String providerGroupId) {
        this.group.providerGroupId = providerGroupId;
        return this;
    }

    public SecurityGroup$Builder collections(String collections) {
        this.group.collections = collections;
        return this;
    }

    public SecurityGroup$Builder role(String role) {
        this.group.role = role;
        return this;
    }

    public SecurityGroup$Builder documentFilter(String documentFilter) {
        this.group.documentFilter = documentFilter;
        return this;
    }

    public SecurityGroup$Builder documentFilterEnabled(boolean enabled) {
        this.group.documentFilterEnabled = enabled;
        return this;
    }

    public SecurityGroup$Builder priority(int priority) {
        this.group.priority = priority;
        return this;
    }

    public SecurityGroup$Builder dynamicBinding(boolean dynamicBinding) {
        this.group.dynamicBinding = dynamicBinding;
        return this;
    }

    public SecurityGroup$Builder providerType(SecurityProviderType providerType) {
        this.group.providerType = providerType;
        return this;
    }

    public SecurityGroup$Builder searchBase(String searchBase) {
        this.group.searchBase = searchBase;
        return this;
    }

    public SecurityGroup build() {
        Objects.requireNonNull(this.group.name, texts[1]);
        Objects.requireNonNull(this.group.providerGroupId, texts[0]);
        return this.group;
    }

}
