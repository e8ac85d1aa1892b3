/*
 * Holds a column index and a key name for a primary side and a secondary side of a join, each set
 * through plain setters.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class JoinConfig {
    /**
     * Both column fields are ints, so an omitted key leaves 0 rather than null. That value cannot
     * be told apart from an explicit 0.
     */
    private int primaryCol;
    private int secondaryCol;
    private String primaryKey;
    private String secondaryKey;

    public int getPrimaryCol() {
        return primaryCol;
    }

    public void setPrimaryCol(int primaryCol) {
        this.primaryCol = primaryCol;
    }

    public int getSecondaryCol() {
        return secondaryCol;
    }

    public void setSecondaryCol(int secondaryCol) {
        this.secondaryCol = secondaryCol;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }
}
