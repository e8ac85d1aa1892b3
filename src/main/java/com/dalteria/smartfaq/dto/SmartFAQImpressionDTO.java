/*
 * Lists the uids of the Smart FAQs shown on one page. The list starts empty rather than null, so
 * callers can iterate over it at once.
 */
package com.dalteria.smartfaq.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The Smart FAQs shown to a user on one result page.
 */
public class SmartFAQImpressionDTO {
    private List<String> uids = new ArrayList<>();

    public List<String> getUids() { return uids; }
    public void setUids(List<String> uids) { this.uids = uids; }
}
