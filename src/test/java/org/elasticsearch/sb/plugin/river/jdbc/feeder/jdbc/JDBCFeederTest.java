/*
 * Checks JDBCFeeder against a source that cannot be reached. fetch indexes nothing, and run
 * returns after one pass without an interval but loops with one until shutdown.
 */
package org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.junit.jupiter.api.Test;

class JDBCFeederTest {

	private static JDBCFeeder feeder(String interval) {
		ImmutableSettings.Builder settings = ImmutableSettings.settingsBuilder().put("url", "jdbc:unknown:orders")
				.put("sql", "select * from orders");
		if (interval != null) {
			settings.put("interval", interval);
		}
		return new JDBCFeeder().setName("orders").setType("jdbc").setSettings(settings.build());
	}

	@Test
	void aSourceThatCannotBeReachedIndexesNothing() {
		assertEquals(0, feeder(null).fetch());
	}

	@Test
	void runEndsAfterOnePassWithoutIntervalAndRepeatsWithOneUntilShutdown() throws Exception {
		// Without an interval, run must return; the preemptive timeout fails the test if it hangs
		// for 10 s.
		assertTimeoutPreemptively(Duration.ofSeconds(10), feeder(null)::run);
		JDBCFeeder feeder = feeder("10ms");
		Thread thread = new Thread(feeder);
		thread.start();
		thread.join(200);
		// After 200 ms the 10 ms loop is still running, and shutdown must end it within 10 s.
		assertTrue(thread.isAlive());
		feeder.shutdown();
		thread.join(10_000);
		assertFalse(thread.isAlive());
	}
}
