/*
 * Mutable holder for a site's identifier and title, both plain strings that are set and read
 * through accessors.
 */
package com.dalteria.scanner.akka.to.alfresco;

public class AlfrescoSite {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
