package com.dalteria.database.connector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectorRegistryTest {

	/** Listed in the test's META-INF/services, so the registry loads it. */
	public static class TestConnector implements JdbcConnector {
		public String type() { return "testdb"; }
		public String driverClass() { return "org.example.Driver"; }
		public String buildJdbcUrl(Properties settings) { return "jdbc:testdb:x"; }
		public String paginate(String sql, int offset, int fetchSize, String tableName, int dbVersion) { return sql; }
	}

	@Test
	void findsLoadedConnectorByTypeIgnoringCase() {
		assertInstanceOf(TestConnector.class, ConnectorRegistry.getInstance().find(" TestDB "));
		assertNull(ConnectorRegistry.getInstance().find("otherdb"));
		assertNull(ConnectorRegistry.getInstance().find(null));
	}
}
