package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class ConnectionSettings {

    private String baseUrl;
    private String username;
    private String password;
    private String apiKey;
    private String database;
    private String rootItemId;
    private String language;

    /** Decoded string table. */
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char key = '\u0003';
        int i = -1;

        while (true) {
            ++i;
            char[] chars = encoded.substring(i, i + key).toCharArray();

            for (int location = 0; chars.length > location; ++location) {
                int mask;
                switch (location % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 30;
                }

                chars[location] = (char) (chars[location] ^ (51 ^ mask));
            }

            decoded[count++] = new String(chars).intern();
            if ((i += key) < length) {
                key = encoded.charAt(i);
                continue;
            }
            strings = decoded;
            break;
        }
    }

    ConnectionSettings() {
        this.database = strings[0];
        this.language = strings[1];
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getRootItemId() {
        return rootItemId;
    }

    public void setRootItemId(String rootItemId) {
        this.rootItemId = rootItemId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
