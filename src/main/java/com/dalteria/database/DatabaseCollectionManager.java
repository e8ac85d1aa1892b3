/*
 * Tests a database collection's JDBC access, dumps a one-row preview query to a file, and runs and
 * stops a Storm topology for the collection. The constructor takes the shared local cluster and
 * Storm settings from the CollectionManager singleton and fixes a topology name once. start
 * submits that name and stop kills it by the same name, so stop only acts after a successful
 * start. Both test methods borrow a pooled connection, apply a limit of 0 and 1 through
 * DatabaseUtils, and report through an ErrorUtils result rather than by throwing. Log and message
 * text is read by index from a string table filled in the static initializer.
 */
package com.dalteria.database;

import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.thrift.TException;
import org.apache.storm.topology.TopologyBuilder;

/**
 * Holds one collection's topology lifecycle; the cluster instance is shared, so each topology is
 * told apart only by topologyName.
 */
public class DatabaseCollectionManager {

	private LocalCluster cluster = null;
	/**
	 * Set only by start, and nothing here sets it back.
	 */
	private boolean started = false;
	private Collection collection = null;
	private StormConfiguration stormConfiguration = null;
	private final SBLogger logger;
	private final SBLogger secondaryLogger;
	/**
	 * Built once per instance so that start and stop address the same topology.
	 */
	private final String topologyName;
	private static final String[] strings;

	public DatabaseCollectionManager(Collection collection) {
		this.logger = LogManager.getLogger(strings[38]);
		this.secondaryLogger = LogManager.getLogger(strings[33]);
		this.cluster = CollectionManager.getInstance().getStormCluster();
		this.collection = collection;
		this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
		// Names come from epoch seconds, so two managers for one collection built in the same
		// second get the same topology name.
		long instant = Instant.now().getEpochSecond();
		this.topologyName = strings[12] + instant + "" + this.collection.getName();
	}

	/**
	 * Succeeds only if the limited query executes; query errors go into the result message, while
	 * SQL errors from getting the connection or metadata are logged and reported by the outer
	 * catch.
	 */
	public ErrorUtils testConnection(Collection col) {
		ErrorUtils results = new ErrorUtils();
		Connection conn = null;
		try {
			conn = PooledDatabaseConnection.getInstance().getJDBCConnection(col, true);
			if (conn == null) {
				results.setSuccess(false);
				results.setMsg(strings[5]);
				logger.error(strings[0]);
				return results;
			}
			DatabaseMetaData dbmd = conn.getMetaData();
			// This early return sets a message but leaves success at its default.
			if (dbmd.getDatabaseProductName() == null) {
				results.setMsg(strings[31]);
				return results;
			}
			logger.info(strings[35] + dbmd.getDatabaseProductName()
					+ strings[20] + dbmd.getDatabaseProductVersion());
			try (Statement stmt = conn.createStatement()) {												
				String sql = DatabaseUtils.getSQL(col.getRootURLs());
				// The table name is taken from the same SQL, and the server's major version is
				// passed in.
				sql = DatabaseUtils.getSQLWithLimit(
						sql,
						col.getScannerSettings().getProperty(strings[15]),
						0,
						1, 
						DatabaseUtils.getTableName(sql), 
						dbmd.getDatabaseMajorVersion());	
				try {
					// The result set is never read; reaching the next line only shows the
					// statement ran.
					stmt.executeQuery(sql);
					results.setSuccess(true);
					results.setMsg(strings[34]);
				} catch (Exception ex) {					
					results.setSuccess(false);
					String msg = ex.getLocalizedMessage();
					results.setMsg(strings[11] + msg);
				}
			}
			PooledDatabaseConnection.getInstance().close(col);
		} catch (SQLException ex) {
			logger.error(strings[30] + ex.getMessage(), ex);
			results.setSuccess(false);
			String msg = ex.getLocalizedMessage();
			results.setMsg(strings[16] + msg);
		}
		return results;
	}

	/**
	 * Runs the query held in the scanner settings, limited the same way, and writes a header line
	 * of column names followed by one line per row to a file under the base path.
	 */
	public ErrorUtils testConnectionInPD(Collection col) {
		ErrorUtils results = new ErrorUtils();
		Connection conn = null;
		// The file name is the collection name followed by two table entries, placed in a
		// subdirectory of CollectionManager.getRealBasePath().
		String filePathName = col.getName() + "" + strings[32]
				+ strings[10];
		String rawCrawlPath = CollectionManager.getRealBasePath()
				+ File.separator + strings[18] + File.separator
				+ filePathName;
		BufferedWriter br = null;
		try {
			conn = PooledDatabaseConnection.getInstance().getJDBCConnectionInPD(col, true);
			if (conn == null) {
				results.setSuccess(false);
				results.setMsg(strings[28]);
				logger.error(strings[9]);
				return results;
			}
			DatabaseMetaData dbmd = conn.getMetaData();
			if (dbmd.getDatabaseProductName() == null) {
				results.setMsg(strings[21]);
				return results;
			}
			logger.info(strings[24] + dbmd.getDatabaseProductName()
					+ strings[4] + dbmd.getDatabaseProductVersion());
			try (Statement stmt = conn.createStatement()) {
				String sql = col.getScannerSettings().getProperty(strings[1]);
				sql = DatabaseUtils.getSQLWithLimit(sql,
						col.getScannerSettings().getProperty(strings[36]), 0,
						1, DatabaseUtils.getTableName(sql),  dbmd.getDatabaseMajorVersion());		
				ResultSet rs;
				try {
					// The file is opened before the query runs, so it is created even if the query
					// then fails.
					br = new BufferedWriter(new FileWriter(rawCrawlPath));				
					rs = stmt.executeQuery(sql);
					ResultSetMetaData mdata = rs.getMetaData();
					int size = mdata.getColumnCount();
					// JDBC columns are 1-based, and the separator is written only between columns:
					// three columns get two separators.
					for (int i = 1; i <= size; i++) {
						br.write(mdata.getColumnName(i));
						if (i < size) {
							br.write("");
						}
					}
					br.newLine();
					while (rs.next()) {
						for (int i = 1; i <= size; i++) {
							String tempColValue = rs.getString(i);
							if (tempColValue != null) {
								tempColValue = tempColValue.replace("", strings[23]);
								if (tempColValue.contains("") || tempColValue.contains("") || tempColValue.contains("\n")) {
									tempColValue = "" + tempColValue + "";
								}
							}						
							// SQL NULL values are written as empty text, so a null cell and an
							// empty string look the same in the file.
							String colValue = tempColValue != null ? tempColValue : "";												
							br.write(colValue);						
							if (i < size) {
								br.write("");
							}
						}
						br.newLine();
					}
					logger.info(strings[17] + rawCrawlPath);
					results.setSuccess(true);
					results.setMsg(strings[14] + rawCrawlPath);
				} catch (IOException | SQLException ex) {
					results.setSuccess(false);
					String msg = ex.getLocalizedMessage();
					results.setMsg(strings[6] + msg);									
				}
			}
		} catch (SQLException ex) {
			logger.error(strings[19] + ex.getMessage(), ex);
			results.setSuccess(false);
			String msg = ex.getLocalizedMessage();
			results.setMsg(strings[22] + msg);
		} finally {
			PooledDatabaseConnection.getInstance().close(col);
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
					// A failure to close replaces an earlier success with a failure result.
					results.setSuccess(false);
					String msg = ex.getLocalizedMessage();
					results.setMsg(strings[22] + msg);
				}
			}
		}
		return results;
	}
	
	/**
	 * Opens a connection from the pool first, then builds a config that caps pending spout tuples
	 * at 10000 and uses a 300-second message timeout, and wires a DatabaseSpout to a
	 * shuffle-grouped DatabaseBolt.
	 */
	public void start() {
		Connection conn = PooledDatabaseConnection.getInstance().getJDBCConnection(collection, false);
		try {
			conn.createStatement();	
			conn.close();
		} catch (SQLException ex) {
			this.logger.error(ex.getMessage(), ex);
		}		
		TopologyBuilder builder = new TopologyBuilder();
		Config conf = new Config();
		conf.setMessageTimeoutSecs(300);
		conf.setMaxSpoutPending(10000);
		// Config is a HashMap, so replace changes only keys that are already present; an absent
		// key is left unset.
		conf.replace(strings[25], 30000);
		conf.replace(strings[13], 40000);
		conf.replace(strings[26], 120);
		conf.setDebug(false);
		conf.setNumWorkers(this.stormConfiguration.getNumWorkers(STORM_COLLECTION.DATABASE));
		conf.setMaxTaskParallelism(this.stormConfiguration.getMaxParallelism(STORM_COLLECTION.DATABASE));
		// put is used here because the collection ID key must be added even when absent.
		conf.put(strings[8], this.collection.getCollectionID());
		conf.replace(strings[37], strings[27]);	
		builder.setSpout(strings[7], new DatabaseSpout(),
				this.stormConfiguration.getSpoutParallelism(StormConfiguration.STORM_COLLECTION.DATABASE));
		
		builder.setBolt(strings[39], new DatabaseBolt(),
				this.stormConfiguration.getBoltParallelism(StormConfiguration.STORM_COLLECTION.DATABASE))
				.shuffleGrouping(strings[29]);
		try {
			cluster.submitTopology(topologyName, conf, builder.createTopology());
		} catch (TException ex) {						
			this.logger.info(strings[40], ex);
		}
		// Set even when submission threw, because the TException above is only logged.
		this.started = true;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Asks CollectionManager whether the topology is alive before killing it; a wait of 0 seconds
	 * removes it with no drain delay, and failures are logged, not thrown.
	 */
	public void stop() {
		boolean topologyAvailable = CollectionManager.getInstance().isTopologyAlive(this.topologyName);
		if (topologyAvailable) {
			try {
				KillOptions options = new KillOptions();
				options.set_wait_secs(0);
				cluster.killTopologyWithOpts(topologyName, options);
			} catch (Exception ex) {
				this.logger.errorWithClassInfo(strings[2], ex, false,
						DatabaseCollectionManager.class);
			}
		}
	}
	
	static {
		// Decodes the string table from length-prefixed chunks, each XOR-masked with a per-block key.
		String[] decoded = new String[41];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 'L';
		// The index starts at -1 because the loop increments it before reading, so the first chunk
		// begins at index 0.
		int position = -1;
		int key = 103;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0 :
						mask = 100;
						break;
					case 1 :
						mask = 85;
						break;
					case 2 :
						mask = 122;
						break;
					case 3 :
						mask = 60;
						break;
					case 4 :
						mask = 59;
						break;
					case 5 :
						mask = 16;
						break;
					default :
						mask = 62;
						break;
				}
				// Each character is XORed with the block key combined with a mask that cycles
				// every seven positions within the chunk.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				// The character after each chunk gives the next chunk's length.
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				strings = decoded;
				break;
			}
			// When the first block runs out, a second block is decoded with its own key and
			// starting length, and the table is published only after that block ends.
			data = "";
			dataLength = data.length();
			chunkLength = 6;
			position = -1;
			key = 44;
			lastBlock = true;
		}
	}
}
