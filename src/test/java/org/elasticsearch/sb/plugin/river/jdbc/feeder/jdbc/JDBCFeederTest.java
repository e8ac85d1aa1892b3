package org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.junit.jupiter.api.Test;

class JDBCFeederTest {

	@Test
	void aSourceThatCannotBeReachedIndexesNothingAndEndsTheRunWithoutInterval() {
		JDBCFeeder feeder = new JDBCFeeder().setName("orders").setType("jdbc").setSettings(ImmutableSettings
				.settingsBuilder().put("url", "jdbc:unknown:orders").put("sql", "select * from orders").build());
		assertEquals(0, feeder.fetch());
		feeder.run();
	}
}
