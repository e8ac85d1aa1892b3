/*
 * Holds the identity fields shared by collections, with Lombok-generated getters and setters, plus
 * static state for the whole application. Equality and the hash code use only collectionID, so two
 * collections with the same id match in sets and maps whatever their other fields hold, and
 * toString shows just the name.
 */
package com.dalteria.index;

import java.util.Hashtable;

import com.dalteria.scheduler.Schedule;

import jakarta.servlet.ServletContext;
import lombok.Getter;
import lombok.Setter;

/**
 * Identity of a search collection: id, name, type, the name of its index and its schedules.
 * Two collections are equal when they have the same id.
 */
@Getter
@Setter
public class BaseCollection {

	/** Context of the web application, set when it starts. */
	public static ServletContext context;

	// switches read and flipped by the callers
	public static boolean flag, toggleFlag, stateFlag, controlFlag, toggleState, guardFlag, d;

	protected int collectionID;
	protected String name;
	/** Name of the index that holds the documents of the collection. */
	protected String fileName;
	protected int collectionType;
	protected int indexType;
	/** Schedules of the collection by their key. */
	protected Hashtable<String, Schedule> schedules = new Hashtable<>();

	@Override
	public boolean equals(Object other) {
		return other instanceof BaseCollection && ((BaseCollection) other).collectionID == collectionID;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(collectionID);
	}

	@Override
	public String toString() {
		// Null when no name has been set.
		return name;
	}
}
