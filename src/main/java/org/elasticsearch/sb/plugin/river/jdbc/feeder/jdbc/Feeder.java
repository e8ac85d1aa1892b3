/*
 * Contract between a river and the task that loads its data: the river hands over a client and a
 * river state, starts the task on a thread and later stops it with shutdown.
 */
package org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc;

import java.io.IOException;

import org.elasticsearch.client.Client;
import org.xbib.elasticsearch.action.river.state.RiverState;

/**
 * The task of a river that pulls data in: it runs on the thread given to {@link #schedule} until {@link #shutdown}.
 */
public interface Feeder extends Runnable {

	void setClient(Client client);

	void setRiverState(RiverState riverState);

	/**
	 * Returns what setRiverState stored.
	 */
	RiverState getRiverState();

	/** Runs the feeder on the thread. */
	void schedule(Thread thread);

	void shutdown() throws IOException;
}
