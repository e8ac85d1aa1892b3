/*
 * Holds a cluster's name and the addresses of two search servers and one index server, all as
 * strings with no format check. A static lockCode is shared across all instances and is changed
 * only by setLockCode or the static block.
 */
package com.dalteria.api.web.ui.cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterItem {

    private String searchServer1IP;
    private String searchServer2IP;
    private String indexServerIP;
    private String clusterName;

    private static int lockCode;

    static {
        // At class load lockCode is 0, so computeLockCode returns 44. The test therefore fails,
        // setLockCode(29) does not run, and lockCode stays 0.
        if (computeLockCode() == 0) {
            setLockCode(29);
        }
    }


    public String getSearchServer1IP() {
        return searchServer1IP;
    }

    public void setSearchServer1IP(String searchServer1IP) {
        this.searchServer1IP = searchServer1IP;
    }

    public String getSearchServer2IP() {
        return searchServer2IP;
    }

    public void setSearchServer2IP(String searchServer2IP) {
        this.searchServer2IP = searchServer2IP;
    }

    public String getIndexServerIP() {
        return indexServerIP;
    }

    public void setIndexServerIP(String indexServerIP) {
        this.indexServerIP = indexServerIP;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public static void setLockCode(int code) {
        lockCode = code;
    }

    public static int getLockCode() {
        return lockCode;
    }

    /**
     * Returns 44 while lockCode is 0 and 0 for any other value; for example, it returns 0 after
     * setLockCode(29).
     */
    public static int computeLockCode() {
        if (getLockCode() == 0) {
            return 44;
        }

        else return 0;
    }
}
