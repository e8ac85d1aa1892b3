/*
 * Holds cluster status for the dashboard: status text, node count, cluster name, an analytics
 * flag, and two URLs whose defaults come from a two-entry string table filled by the static
 * initializer. stateFlag is static, so every instance shares it, and class loading sets it to 0.
 */
package com.dalteria.api.web.ui.dashboard;

public class DashboardStatusItem {
    private String status;
    private int nodes;
    private String clusterName;
    private boolean analyticsStatus;
    /**
     * The URL field initializers index this table, and static initialization finishes before any
     * instance is constructed, so the table is assigned by then.
     */
    private static final String[] decodedStrings;
    private String elasticURL = decodedStrings[0];
    private String analyticsURL = decodedStrings[1];
    private static int stateFlag;

    // Decodes the class's string constants
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        setStateFlag(0);
        char chunkLength = '*';
        int position = -1;
        while (true) {
            position++;
            // Each pass takes the next chunk of chunkLength characters; the first chunk is 42 long
            // ('*'), covering indices 0 to 41.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                // Every character is XORed with 106 combined with a mask chosen by its index
                // modulo 7, so the key pattern repeats every seven characters.
                chars[k] = (char) (chars[k] ^ (106 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            // After a chunk, position points at the character that holds the next chunk's length.
            // For example, after the first chunk position is 42, charAt(42) gives the length, and
            // the loop's position++ starts the next chunk at 43.
            if ((position += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        decodedStrings = decoded;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNodes() {
        return nodes;
    }

    public void setNodes(int nodes) {
        this.nodes = nodes;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public boolean isAnalyticsStatus() {
        return analyticsStatus;
    }

    public void setAnalyticsStatus(boolean analyticsStatus) {
        this.analyticsStatus = analyticsStatus;
    }

    public String getElasticURL() {
        return elasticURL;
    }

    public void setElasticURL(String elasticURL) {
        this.elasticURL = elasticURL;
    }

    public String getAnalyticsURL() {
        return analyticsURL;
    }

    public void setAnalyticsURL(String analyticsURL) {
        this.analyticsURL = analyticsURL;
    }

    public static void setStateFlag(int num) {
        stateFlag = num;
    }

    public static int getStateFlag() {
        return stateFlag;
    }

    /**
     * Returns 1 when stateFlag is 0, and 0 for any other value, including negatives.
     */
    public static int stateFlagZero() {
        if(getStateFlag() == 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
