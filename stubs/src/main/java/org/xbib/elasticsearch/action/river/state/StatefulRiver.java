package org.xbib.elasticsearch.action.river.state;

import org.elasticsearch.river.River;

/**
 * Stands in for the xbib JDBC river's StatefulRiver (not served by Maven Central): a river that reports its state.
 */
public interface StatefulRiver extends River {

	RiverState getRiverState();
}
