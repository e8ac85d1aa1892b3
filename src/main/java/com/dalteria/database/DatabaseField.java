/*
 * Holds one string-to-string field map; the setter stores the given reference and the getter
 * returns that same reference, uncopied.
 */
package com.dalteria.database;

import java.util.Map;

public class DatabaseField {
	
	private Map<String, String> fields = null;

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

	


}
