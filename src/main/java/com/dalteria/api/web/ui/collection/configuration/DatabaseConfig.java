/*
 * Jackson-bound bean for database connection settings. Its constructor seeds three string fields
 * from defaultValues, which a static initializer builds once per class load from chunks of a
 * packed string. Class initialization finishes before any instance is made, so defaultValues is
 * always filled when the constructor reads it. JSON values then replace the seeds through the
 * setters.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class DatabaseConfig {
    private String serverName;
    /**
     * No seed is given here, so the port stays 0 unless the JSON supplies one.
     */
    private int serverPort;
    private String databaseType;
    private String userName;
    private String password;
    private String databaseName;
    private String url;

    DatabaseConfig() {
        // Slot 0 goes to serverName, slot 2 to databaseType and slot 1 to userName, so reordering
        // the chunks changes which field gets which default.
        this.serverName = defaultValues[0];
        this.databaseType = defaultValues[2];
        this.userName = defaultValues[1];
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    static {
        String[] d = new String[3];
        int ci = 0;
        String s = "";
        final int n = s.length();
        char c = '\t';
        int i = -1;
        // XOR-decodes each chunk; the char following a chunk holds the next chunk's length
        while (true) {
            i++;
            // Position trace with c = 9: i goes from -1 to 0 and the chunk is s[0..8]. Then i
            // becomes 9 and the char at index 9 sets the next length, so the next chunk starts at
            // index 10.
            char[] ca = s.substring(i, i + c).toCharArray();
            int l = ca.length;
            for (int i0 = 0; l > i0; i0++) {
                int cn;
                // The mask depends only on the position inside the chunk and cycles every seven
                // characters, so position 7 reuses the value of position 0.
                switch (i0 % 7) {
                case 0:
                    cn = 118;
                    break;
                case 1:
                    cn = 101;
                    break;
                case 2:
                    cn = 104;
                    break;
                case 3:
                    cn = 45;
                    break;
                case 4:
                    cn = 49;
                    break;
                case 5:
                    cn = 120;
                    break;
                default:
                    cn = 72;
                    break;
                }
                ca[i0] = (char) (ca[i0] ^ (118 ^ cn));
            }
            String S = (new String(ca)).intern();
            d[ci++] = S;
            if ((i += c) >= n)
                break;
            c = s.charAt(i);
        }
        defaultValues = d;
    }
    private static final String[] defaultValues;
}
