/*
 * Mutable holder pairing a site identifier with a skip count, both kept as strings, so one paging
 * position can be passed around as a single object.
 */
package com.dalteria.scanner.akka.to.alfresco;

public class AlfrescoNextPage {

    private String siteId;
    private String skipCount;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(String skipCount) {
        this.skipCount = skipCount;
    }
}
