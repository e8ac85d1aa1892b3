/*
 * Mutable pairing of a numeric collection ID with its name; the constructor sets both fields, and
 * setters allow either to change later.
 */
package com.dalteria.index;

public class CollectionItem {

    private int collectionID;
    private String collectionName;

    public CollectionItem(int collectionID, String collectionName) {
        this.collectionID = collectionID;
        this.collectionName = collectionName;
    }

    public int getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(int collectionID) {
        this.collectionID = collectionID;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
}
