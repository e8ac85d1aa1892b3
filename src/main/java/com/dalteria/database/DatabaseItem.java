/*
 * Serializable carrier for one database record: its id, collection id and name, database name and
 * type, and a string field map. DatabaseBolt reads it from a tuple and uses its fields to build an
 * index document. Accessors store and return references directly, with fields defaulting to null
 * and 0 for the collection id.
 */
package com.dalteria.database;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable because it travels inside Storm tuples between components.
 */
public class DatabaseItem implements Serializable{

	private String id = null;
	private int collectionID = 0;
	private String collectionName = null;
	/**
	 * Shared by reference: DatabaseBolt removes one key and may add a looked-up value to this same
	 * map before indexing.
	 */
	private Map<String, String> fields = null;
	private String dbName = null;
	/**
	 * Compared case-insensitively by DatabaseBolt to decide whether to run the JDBC lookup.
	 */
	private String dbType = null;

	/**
	 * getter method
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * setter method
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * getter method
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * setter method
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * getter method
	 */
	public String getId() {
		return id;
	}

	/**
	 * setter method
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * getter method
	 */
	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * setter method
	 */
	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	/**
	 * getter method
	 */
	public int getCollectionID() {
		return collectionID;
	}

	/**
	 * setter method
	 */
	public void setCollectionID(int collectionID) {
		this.collectionID = collectionID;
	}

	/**
	 * getter method
	 */
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * setter method
	 */
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}


}
