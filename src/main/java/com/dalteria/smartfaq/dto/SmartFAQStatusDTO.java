/*
 * Carries a status change for one Smart FAQ: the uid of the entry and the new status as a plain
 * string.
 */
package com.dalteria.smartfaq.dto;

/**
 * New status of a Smart FAQ.
 */
public class SmartFAQStatusDTO {
    private String uid;
    private String status;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
