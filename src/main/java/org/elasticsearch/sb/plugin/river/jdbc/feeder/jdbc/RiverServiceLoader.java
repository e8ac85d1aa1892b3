/*
 * Chooses a river flow by strategy name. It returns the first RiverFlow provider on the class path
 * whose name matches, or else an inline flow that reports the requested name and hands out plain
 * JDBC feeders.
 */
package org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc;

import java.util.ServiceLoader;

import org.elasticsearch.sb.river.jdbc.RiverFlow;

/**
 * Finds the river flow of a strategy among the {@link RiverFlow} services on the class path; without one, the
 * plain JDBC flow serves.
 */
public final class RiverServiceLoader {

	private RiverServiceLoader() {
	}

	public static RiverFlow findRiverFlow(String strategy) {
		// Providers are looked up anew on each call, in the order ServiceLoader finds them.
		for (RiverFlow flow : ServiceLoader.load(RiverFlow.class)) {
			if (flow.strategy().equals(strategy)) {
				return flow;
			}
		}
		return new RiverFlow() {
			@Override
			public String strategy() {
				return strategy;
			}

			@Override
			public JDBCFeeder getFeeder() {
				// Each call makes a new feeder.
				return new JDBCFeeder();
			}
		};
	}
}
