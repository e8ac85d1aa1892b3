package org.xbib.elasticsearch.action.river.execute;

import org.elasticsearch.river.River;

/**
 * Stands in for the xbib JDBC river's RunnableRiver (not served by Maven Central): a river that can also be run
 * once on demand.
 */
public interface RunnableRiver extends River, Runnable {
}
