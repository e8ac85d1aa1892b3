package com.dalteria.database.connector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectorRegistryTest {

	@Test
	void findsRegisteredConnectorByTypeIgnoringCase() {
		JdbcConnector connector = new JdbcConnector() {
			public String type() { return "testdb"; }
			public String driverClass() { return "org.example.Driver"; }
			public String buildJdbcUrl(Properties settings) { return "jdbc:testdb:x"; }
			public String paginate(String sql, int offset, int fetchSize, String tableName, int dbVersion) { return sql; }
		};
		ConnectorRegistry.getInstance().register(connector);
		assertSame(connector, ConnectorRegistry.getInstance().find(" TestDB "));
		assertNull(ConnectorRegistry.getInstance().find("otherdb"));
		assertNull(ConnectorRegistry.getInstance().find(null));
	}
}
