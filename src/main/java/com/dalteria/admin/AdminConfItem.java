/*
 * Holds one setting, the number of collections per page, with no check on its range.
 */
package com.dalteria.admin;

public class AdminConfItem {
    private int collectionsPerPage;

    public int getCollectionsPerPage() {
        return collectionsPerPage;
    }

    public void setCollectionsPerPage(int colletionsPerPage) {
        this.collectionsPerPage = colletionsPerPage;
    }
}
