/*
 * Lifecycle contract with a start and a stop operation for collections.
 */
package com.dalteria.scanner.storm;

public interface StormCollection {

	public void start();

	public void stop();
}
