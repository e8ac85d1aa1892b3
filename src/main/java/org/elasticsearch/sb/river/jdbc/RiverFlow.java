package org.elasticsearch.sb.river.jdbc;

import org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc.JDBCFeeder;

/**
 * A way a JDBC river moves rows into the index, chosen by name in the river settings; it hands out the feeder that
 * does the work.
 */
public interface RiverFlow {

	/** The name by which river settings choose this flow. */
	String strategy();

	/** A new feeder for a river of this flow. */
	JDBCFeeder getFeeder();
}
