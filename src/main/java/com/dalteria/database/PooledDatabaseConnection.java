package com.dalteria.database;

import com.dalteria.database.connector.ConnectorRegistry;
import com.dalteria.database.connector.JdbcConnector;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PooledDatabaseConnection {

	/**
	 * 
	 * This class is used to obtain pooled JDBC connections for collections
	 *
	 */

	// Singleton instance of PooledDatabaseConnection
	private static PooledDatabaseConnection instance = null;
	
	// Logger for logging information
	protected SBLogger iLogger = LogManager.getLogger(cst[32]);

	// Logger for logging information
	protected SBLogger sLogger = LogManager.getLogger(cst[12]);

	// Map to store database configuration settings
	private Map<String, String> databaselistMap = null;

	// Map to maintain database connections for collections
	private final ConcurrentHashMap<String, HikariDataSource> dataSources = new ConcurrentHashMap<>();

	private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

	

	/**
	 * Retrieve the path to the database configuration file.
	 * 
	 * @return The path to the database configuration file.
	 */
	private static String getConfigPath() {
		// Build the path by combining various base paths and the configuration file name
		return CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + cst[36];
	}
	
	private Object getLock(String key) {
	    return locks.computeIfAbsent(key, k -> new Object());
	}

	/**
	 * Apply conservative pool defaults.
	 * Operators can override pool size and idle timeout via JVM system properties.
	 */
	private static HikariConfig applyPoolDefaults(HikariConfig config) {
		int poolSize      = Math.max(1, Integer.getInteger(cst[7], 4));
		long idleTimeout  = Math.max(10000L, Long.getLong(cst[1], 60000L));
		config.setMaximumPoolSize(poolSize);
		config.setMinimumIdle(0);
		config.setIdleTimeout(idleTimeout);
		config.setKeepaliveTime(0L);
		return config;
	}

	public static synchronized PooledDatabaseConnection getInstance() {
		if (instance != null) return instance;
		instance = new PooledDatabaseConnection();
		return instance;
	}
	
	
	private PooledDatabaseConnection() {

		// Load database configuration settings from the configuration file using SnakeYAML
		File configFile = new File(getConfigPath());
		if (configFile.exists()) {
			// Open an input stream to read the configuration file
			try (InputStream inputStream = new FileInputStream(getConfigPath())) {
				// Use SnakeYAML to read the database configuration from the YAML file
				databaselistMap = new Yaml(new SafeConstructor(new LoaderOptions())).load(inputStream);
			} catch (FileNotFoundException ex) {
				iLogger.error(cst[2], ex);
			} catch (IOException ex) {
				iLogger.error(cst[21], ex);
			}
		}
	}

	
	
	/**
	 * Close all managed database connections.
	 * 
	 * @return true once all data sources have been closed and removed.
	 */
	public boolean closeAll() {
	    for (var entry : dataSources.entrySet()) {
	        try {
	            entry.getValue().close();
	        } catch (Exception e) {
	            sLogger.error(cst[10] + entry.getKey() + cst[8] + e.getMessage(), e);
	        }
	    }
	    dataSources.clear();
	    return true;
	}

	/**
	 * Create a JDBC connection for a collection.
	 * 
	 * @param collection The collection for which the connection is
	 * 					 created.
	 * @return The JDBC connection if successful; null otherwise.
	 */
	private Connection createConnection(Collection collection) {

		Connection conn = null;

		try {

			// Get properties from the collection's scanner settings
			Properties properties = collection.getScannerSettings();
			String dbType   = properties.getProperty(cst[35]);
			String connector = properties.getProperty(cst[15]);

			// Look up connector in registry — use it if found
			JdbcConnector dbConnector = ConnectorRegistry.getInstance().find(dbType);
			if (dbConnector != null) {
				HikariConfig hc = new HikariConfig();
				String username = properties.getProperty(cst[11]);
				String pwd = "";
				try {
					 pwd = CollectionManager.getInstance().getAESAlgorithm().decrypt2(properties.getProperty(cst[5]),cst[39]);
				} catch(Exception e) {
					sLogger.error(e);
				}
				Class.forName(dbConnector.driverClass());
				hc.setJdbcUrl(dbConnector.buildJdbcUrl(properties));
				if(username != null && !username.isEmpty())
					hc.setUsername(username);
				hc.setPassword(pwd);
				dbConnector.configure(hc, properties);
				HikariDataSource ds = new HikariDataSource(applyPoolDefaults(hc));
				dataSources.put(collection.getCollectionID() + "", ds);
				conn = ds.getConnection();
				if (dbConnector.supportsTransactions()) {
					conn.setAutoCommit(false);
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
				return conn;
			}

			// A non-empty connection string is used directly as the JDBC URL
			if (connector != null) {
				if (!connector.isEmpty()) {
					HikariConfig hc = new HikariConfig();
					String className = getDatabaseClassName(dbType);
					if (className != null && !className.isEmpty()) {
						Class.forName(className);
					} else {
						sLogger.error(cst[28]);
						return conn;
					}
					hc.setJdbcUrl(connector + cst[23]);
					HikariDataSource ds = new HikariDataSource(applyPoolDefaults(hc));
					dataSources.put(collection.getCollectionID() + "", ds);
					return ds.getConnection();
				}
			}

			// Otherwise build the JDBC URL from the individual connection settings
			HikariConfig hc = new HikariConfig();
			String className = getDatabaseClassName(dbType);
			String username = properties.getProperty(cst[30]);
			String pwd = "";
			try {
				 pwd = CollectionManager.getInstance().getAESAlgorithm().decrypt2(properties.getProperty(cst[3]),cst[9]);
			} catch(Exception e) {
				sLogger.error(e);
			}
			String jdbcUrl  = DatabaseUtils.getConnectionString(properties);
			Class.forName(className);
			hc.setJdbcUrl(jdbcUrl);
			hc.setUsername(username);
			hc.setPassword(pwd);
			hc.addDataSourceProperty(cst[13], cst[22]);
			hc.addDataSourceProperty(cst[18], cst[24]);
			hc.addDataSourceProperty(cst[20], cst[38]);
			hc.addDataSourceProperty(cst[19], cst[4]);
			HikariDataSource ds = new HikariDataSource(applyPoolDefaults(hc));
			dataSources.put(collection.getCollectionID() + "", ds);
			conn = ds.getConnection();
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		} catch (ClassNotFoundException ex) {
			sLogger.error(cst[14] + ex.getMessage(), ex);
		} catch (SQLException ex) {
			sLogger.error(cst[6] + ex.getMessage(), ex);
		} catch (Exception e) {
			sLogger.error(cst[26] + e.getMessage(), e);
		}

		return conn;
	}
	
	private Connection createDefaultConnection(Collection collection) {

		Connection conn = null;

		try {

			// Get properties from the collection's scanner settings
			Properties properties = collection.getScannerSettings();
			String dbType   = properties.getProperty(cst[34]);
			String connector = properties.getProperty(cst[25]);

			if (connector != null) {
				if (!connector.isEmpty()) {
					HikariConfig hc = new HikariConfig();
					String className = getDatabaseClassName(dbType);
					if (className != null && !className.isEmpty()) {
						Class.forName(className);
					} else {
						sLogger.error(cst[33]);
						return conn;
					}
					hc.setJdbcUrl(connector + cst[29]);
					HikariDataSource ds = new HikariDataSource(applyPoolDefaults(hc));
					dataSources.put(collection.getCollectionID() + "", ds);
					conn = ds.getConnection();
				}
			}
		} catch (ClassNotFoundException ex) {
			sLogger.error(cst[0] + ex.getMessage(), ex);
		} catch (SQLException ex) {
			sLogger.error(cst[16] + ex.getMessage(), ex);
		} catch (Exception e) {
			sLogger.error(cst[37] + e.getMessage(), e);
		}

		return conn;
	}

	/**
	 * Close the JDBC connection pool for a collection.
	 * 
	 * @param collection The collection for which the connection is 
	 * 					 closed.
	 */
	public void close(Collection collection) {
	    HikariDataSource ds = dataSources.remove(collection.getCollectionID() + "");
	    if(ds == null) {
	    	return;
	    }
	    try {
	        ds.close();
	    } catch (Exception e) {
	        sLogger.error(cst[40] + collection.getCollectionID() + cst[27] + e.getMessage(), e);
	    }
	}
	
	/**
	 * Retrieve a JDBC connection for a collection.
	 * 
	 * @param collection The collection for which the connection is retrieved.
	 * @param isTest     Not used by this method.
	 * @return The JDBC connection if available, or null if the connection failed.
	 */
	public Connection getJDBCConnection(Collection collection, boolean isTest) {
	    Connection conn = null;
	    HikariDataSource ds = dataSources.get(collection.getCollectionID() + "");

	    if (ds == null) {
	        synchronized (getLock(collection.getCollectionID() + "")) {
	            ds = dataSources.get(collection.getCollectionID() + "");
	            if (ds == null) { 
	                return createConnection(collection);
	            }
	        }
	    }
	    try {
	        conn = ds.getConnection();
	    } catch (SQLException e) {
	        sLogger.error(cst[17]);
	        sLogger.error(e);
	    }
	    return conn;
	}

	
	/**
	 * Retrieve a JDBC connection for a collection, created from the
	 * collection's alternative connection settings when none is pooled yet.
	 * @param collection The collection for which the connection is retrieved.
	 * @param isTest     Not used by this method.
	 * @return The JDBC connection if available, or null if the connection failed.
	 */
	public Connection getJDBCConnectionInPD(Collection collection, boolean isTest) {
	    HikariDataSource ds = dataSources.get(collection.getCollectionID() + "");

	    if (ds == null) {
	        synchronized (getLock(collection.getCollectionID() + "")) {
	            ds = dataSources.get(collection.getCollectionID() + "");
	            if (ds == null) {
	                return createDefaultConnection(collection);
	            }
	        }
	    }

	    try {
	        return ds.getConnection();
	    } catch (SQLException e) {
	        sLogger.error(cst[31]);
	        sLogger.error(e.getMessage());
	    }

	    return null;
	}


	/**
	 * Get the database class name based on the specified database type.
	 * 
	 * @param dbType The type of the database.
	 * @return The class name associated with the specified database type,
	 *         or null if not found.
	 */
	public String getDatabaseClassName(String dbType) {
		return databaselistMap.get(dbType);
	}

	/**
	 * Retrieve the map of database configurations loaded from the configuration file.
	 * 
	 * @return A map containing database configurations where the keys are strings
	 *         representing database types and the values are strings representing
	 *         database class names.
	 */
	public Map<String, String> getDatabaselistMap() {
		return databaselistMap;
	}

	/**
	 * Set the map of database configurations.
	 * 
	 * @param databaselistMap The map containing database configurations to be set.
	 */
	public void setDatabaselistMap(Map<String, String> databaselistMap) {
		this.databaselistMap = databaselistMap;
	}

    // ── Encoded string table ──────────────────────────────────────────────
    private static SBLogger[] loggers = null;
    private static final String[] cst;
    static {
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        setLoggers(null);
        char chunkLength = '\u0018';
        int index = -1;
        int seed = 48;
        boolean secondPart = false;
        // Each chunk is prefixed by its length; the table is stored in two parts with different seeds
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= seed ^ (j % 7 == 0 ? 'x' : j % 7 == 1 ? '\u001d' : j % 7 == 2 ? 'e' : j % 7 == 3 ? ':' : j % 7 == 4 ? '\u000b' : j % 7 == 5 ? 'C' : 'v');
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0014';
            index = -1;
            seed = 96;
            secondPart = true;
        }
        cst = decoded;
    }

    public static void setLoggers(SBLogger[] loggers) {
        PooledDatabaseConnection.loggers = loggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }


}
