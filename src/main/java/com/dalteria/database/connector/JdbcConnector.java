/*
 * Contract each supported database implements so that connections and paged queries can be built
 * without database-specific code elsewhere. Only type, driverClass, buildJdbcUrl and paginate must
 * be written. configure, singleFetch and supportsTransactions have defaults: no extra pool
 * settings, paged reads and transactions on.
 */
package com.dalteria.database.connector;

import com.zaxxer.hikari.HikariConfig;

import java.util.Properties;

/**
 * Support for one database type: its driver, JDBC URL, pool settings and pagination syntax.
 * Implementations are found by {@link ConnectorRegistry}.
 */
public interface JdbcConnector {

	/** The database type, as set in a collection's scanner settings, that this connector serves. */
	String type();

	/**
	 * Fully qualified class name of the JDBC driver for this database.
	 */
	String driverClass();

	/** Builds the JDBC URL from a collection's scanner settings. */
	String buildJdbcUrl(Properties settings);

	/** Applies database-specific settings to the connection pool. */
	default void configure(HikariConfig config, Properties settings) {
	}

	/** Rewrites the query to return fetchSize rows starting at row offset. */
	String paginate(String sql, int offset, int fetchSize, String tableName, int dbVersion);

	/** Whether all rows are read in a single fetch instead of page by page. */
	default boolean singleFetch() {
		// By default rows are read page by page through paginate.
		return false;
	}

	default boolean supportsTransactions() {
		// True unless a connector overrides it.
		return true;
	}
}
