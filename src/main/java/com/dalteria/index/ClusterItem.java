/*
 * Holds one cluster node's IP address and whether that node is the master.
 */
package com.dalteria.index;

public class ClusterItem {

    private String ip;
    private boolean master;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }
}
