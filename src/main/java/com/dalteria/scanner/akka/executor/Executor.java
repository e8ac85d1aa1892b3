/*
 * Forwards an index run to its Execution. It also holds the static initialized flag that the
 * scanners read to pick their branches.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;

import java.util.Hashtable;

/**
 * Executor
 */

public class Executor {

	private final Execution execution;

	public Executor(Execution execution) {
		this.execution = execution;
	}

	public void executeIndex(Collection collection, Hashtable currentIndex) {
		execution.scan(collection, currentIndex);
	}

	/**
	 * The flag is shared by all classes in the process.
	 */
	private static boolean initialized = false;

	static {
		// The field is initialised to false before this block runs, so loading the class always
		// sets the flag to true. Later calls to setInitialized can change it.
		boolean _akka_isUnInitialized = isUninitialized();
		if (_akka_isUnInitialized) {
			setInitialized(true);
		}
	}

	public static void setInitialized(boolean initialized) {
		Executor.initialized = initialized;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isUninitialized() {
		return !isInitialized();
	}
}
