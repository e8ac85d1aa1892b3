/*
 * Singleton that holds every JdbcConnector found by ServiceLoader when the class is first used,
 * and returns the one whose type matches a given name.
 */
package com.dalteria.database.connector;

import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the {@link JdbcConnector}s, loaded with {@link ServiceLoader}.
 */
public final class ConnectorRegistry {

	private static final ConnectorRegistry INSTANCE = new ConnectorRegistry();

	private final List<JdbcConnector> connectors = new CopyOnWriteArrayList<>();

	private ConnectorRegistry() {
		// Loaded once in the constructor; the list is not refreshed afterwards.
		ServiceLoader.load(JdbcConnector.class).forEach(connectors::add);
	}

	public static ConnectorRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the connector of the database type (case-insensitive), or null when none serves it. */
	public JdbcConnector find(String type) {
		if (type == null) {
			return null;
		}
		for (JdbcConnector connector : connectors) {
			// The input is trimmed but connector types are not; if two connectors share a type,
			// the first one loaded wins.
			if (type.trim().equalsIgnoreCase(connector.type())) {
				return connector;
			}
		}
		return null;
	}
}
