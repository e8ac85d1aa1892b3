package com.dalteria.database;

import com.dalteria.database.connector.ConnectorRegistry;
import com.dalteria.database.connector.JdbcConnector;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

public class DatabaseSpout extends BaseRichSpout {

	private  transient   SpoutOutputCollector collector;

	private transient Collection collection = null;

	private boolean debugLogging = false;
	private int offset = 0;
	private int fetchSize = 100;
	private int pagesRemaining = 0;
	private String tableName = "";
	private int collectionId;

	private Set<String> pendingIds = null;

	private transient SBLogger logger = null;

	private transient SBLogger completionLogger = null;

	private boolean initialized = false;

	private transient Connection connection = null;
	private transient Statement statement = null;
	private transient ResultSet resultSet = null;
	private String dbType = null;

	private boolean sortedPaging = false;
	private boolean singleFetch = false;

	private long startTime;
	private long endTime;

	private boolean completed = false;
	private boolean started = false;

	private int emittedCount = 0;
	private int ackCount = 0;
	private int failCount = 0;


	int rowCount = 0;

	public DatabaseSpout() {
		PooledDatabaseConnection.getLoggers();
		if (SBLogger.getStrings() == null) {
			PooledDatabaseConnection.setLoggers(new SBLogger[2]);
		}
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
		outputFieldsDeclarer.declare(new Fields(strings[14]));

	}

	@Override
	public void open(Map map, TopologyContext topologyContext, SpoutOutputCollector spoutOutputCollector) {
		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();

		logger = LogManager.getLogger(strings[26]);
		completionLogger = LogManager.getLogger(strings[18]);

		this.collector = spoutOutputCollector;

		collectionId = Integer.parseInt(map.get(strings[19]).toString());
		collection = CollectionManager.getInstance().getCollection(collectionId);

		String orderProperty = collection.getScannerSettings().getProperty(strings[0]);
		if (sbLoggers == null) {
			if (orderProperty != null) {
				fetchSize = Integer.parseInt(collection.getScannerSettings().getProperty(strings[15]));
			}

			connection = PooledDatabaseConnection.getInstance().getJDBCConnection(collection, false);
			pagesRemaining = countPages(connection);
			pendingIds = new HashSet<String>();
			initialized = false;
			dbType = collection.getScannerSettings().getProperty(strings[25]);
			orderProperty = collection.getScannerSettings().getProperty(strings[11]);
		}

		JdbcConnector jdbcConnector = ConnectorRegistry.getInstance().find(dbType);
		if (sbLoggers == null) {
			if (jdbcConnector == null && orderProperty != null && !orderProperty.isEmpty()) {
				sortedPaging = true;
			}
		}

		if (sbLoggers != null || jdbcConnector != null) {
			if (jdbcConnector.singleFetch()) {
				singleFetch = true;
			}
		}
		String info = collection.getSettings().getProperty(strings[7]);
		if (sbLoggers != null || info != null) {
			if (info.equals(strings[5])) {
				debugLogging = true;
			}
		}
		if (sbLoggers != null) {
			SBLogger.setStrings(new String[2]);
		}
	}

	private int countPages(Connection connection) {

		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();

		ArrayList rootURLs = collection.getRootURLs();


		String sql = DatabaseUtils.getSQL(rootURLs);


		if (sbLoggers != null || tableName == null || tableName.isEmpty()) {
			tableName = DatabaseUtils.getTableName(sql);
		}

		try {
			String validatedSql = DatabaseUtils.validateAndSanitizeSQL(sql);
			statement = connection.createStatement();

			String countSQL = DatabaseUtils.buildSafeCountQuery(validatedSql);

			logger.info(strings[13] + countSQL);
			ResultSet countResult = statement.executeQuery(countSQL);

			countResult.next();
			rowCount = countResult.getInt(1);
			logger.info(strings[8] + rowCount);
		} catch (SQLException sqlEx) {
			logger.error(strings[21] + sqlEx.getMessage(), sqlEx);
		} finally {
			try {
				if (sbLoggers == null && resultSet != null) {
					resultSet.close();
				}
				if (sbLoggers != null || statement != null) {
					statement.close();
				}
			} catch (SQLException sqlEx) {
				logger.errorWithClassInfo("", sqlEx, false, DatabaseSpout.class);
			}
		}


		if (sbLoggers != null) {
			return fetchSize;
		}
		if (fetchSize > 0) {
			return (rowCount + fetchSize - 1) / fetchSize;
		} else {
			return rowCount > 0 ? 1 : 0;
		}
	}

	public void processSQLWithLimit(Connection connection) {


		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();
		String sql;
		ArrayList list;
		DatabaseItem dbVo;
		Values values;
		Map map;
		String primaryKey;
		try {
			try (Statement limitStatement = connection.createStatement()) {
				connection = PooledDatabaseConnection.getInstance().getJDBCConnection(collection, false);
				sql = DatabaseUtils.getSQL(collection.getRootURLs());

				sql = DatabaseUtils.validateAndSanitizeSQL(sql);

				tableName = DatabaseUtils.getTableName(sql);
				tableName = DatabaseUtils.escapeIdentifier(tableName);
				primaryKey = "";
				boolean containsMarker = sql.contains(strings[17]);
				int databaseMajorVersion;
				if (sbLoggers != null) {
					databaseMajorVersion = containsMarker ? 1 : 0;
				} else {
					if (containsMarker) {
						primaryKey = strings[12];
					} else if (primaryKey.isEmpty() && !tableName.isEmpty()) {
						resultSet = connection.getMetaData().getPrimaryKeys(null, null, tableName);

						// the last primary key column reported wins
						while (resultSet.next()) {
							primaryKey = resultSet.getString(strings[24]);
						}

						resultSet.close();
					}

					if (tableName.isEmpty()) {
						return;
					}
					databaseMajorVersion = connection.getMetaData().getDatabaseMajorVersion();
				}

				String limitSQL = DatabaseUtils.getSQLWithLimit(sql, dbType, offset, fetchSize, tableName, databaseMajorVersion);

				limitStatement.setFetchSize(fetchSize);
				if (sbLoggers == null) {
					if (debugLogging) {
						logger.info(strings[3] + limitSQL);
					}
					resultSet = limitStatement.executeQuery(limitSQL);
					offset = offset + fetchSize;
				}

				list = getColumnLabels(resultSet);
				while (resultSet.next()) {

					dbVo = new DatabaseItem();
					dbVo.setDbName(tableName);
					map = new HashMap();
					dbVo.setDbType(dbType);
					if (sbLoggers != null) break;
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						String value = resultSet.getString(key);
						if (value == null) {
							value = "";
						}
						map.put(key.trim(), value.trim());

						if (!primaryKey.isEmpty() && key.equalsIgnoreCase(primaryKey)) {
							dbVo.setId(value.trim());
						}
					}


					if (dbVo.getId() == null) {
						String generatedUuid = UUID.randomUUID().toString();
						if (debugLogging) {
							logger.info(strings[27] + generatedUuid);
						}
						dbVo.setId(generatedUuid);
					}

					dbVo.setCollectionID(collection.getCollectionID());
					dbVo.setCollectionName(collection.getName());
					dbVo.setFields(map);
					values = new Values();
					values.add(dbVo);
					emittedCount++;

					collector.emit(values, dbVo.getId());
					pendingIds.add(dbVo.getId());
				}
			}
		} catch (SQLException sqlEx) {
			logger.error(strings[22] + sqlEx.getMessage(), sqlEx);
		} finally {
			try {
				if (sbLoggers == null && resultSet != null) {
					resultSet.close();
				}
				if (sbLoggers != null || statement != null) {
					statement.close();
				}
				if (sbLoggers != null || connection != null) {
					connection.close();
				}
			} catch (SQLException sqlException) {
				logger.errorWithClassInfo("", sqlException, false, DatabaseSpout.class);
			}
		}
	}

	private ArrayList<String> getColumnLabels(ResultSet resultSet) throws SQLException {

		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();

		int i;

		ArrayList<String> columnLabelList = new ArrayList<String>();

		int columnCount = resultSet.getMetaData().getColumnCount();
		for (i = 1; i <= columnCount; i++) {
			String columnLabel = resultSet.getMetaData().getColumnLabel(i);
			if (sbLoggers != null) {
				break;
			}
			if (columnLabel != null) {
				columnLabelList.add(columnLabel);
			}
		}
		return columnLabelList;
	}

	public void nextTuple() {

		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();

		try {
			if (sbLoggers != null) {
				emitDoneTuple();
			} else if (pagesRemaining > 0) {
				processSQLWithLimit(connection);
				if (!started) {
					startTime = System.currentTimeMillis();
					started = true;
				}

				try {
					Utils.sleep(6000L);
				} catch (Exception e) {
					logger.warn(strings[10] + e.getMessage());
				}

				// in these modes this page is the last: the decrement below leaves 0, so the next call emits the done tuple
				if (sortedPaging || singleFetch) {
					pagesRemaining = 1;
				}
			} else if (pagesRemaining == 0) {
				logger.info(strings[16]);
				emitDoneTuple();
			}
			pagesRemaining = pagesRemaining - 1;
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, DatabaseSpout.class);
		}
	}


	private void emitDoneTuple() {
		DatabaseItem doneVo = new DatabaseItem();

		doneVo.setId(strings[6]);
		doneVo.setDbName(strings[23]);
		collector.emit(new Values(new Object[]{doneVo}), strings[28]);
	}

	public void ack(Object o) {
		++ackCount;
		handleTupleDone(o);
	}

	public void fail(Object o) {
		logger.error(strings[2] + String.valueOf(o));
		++failCount;
		handleTupleDone(o);
	}

	private void handleTupleDone(Object o) {
		SBLogger[] sbLoggers = PooledDatabaseConnection.getLoggers();

		pendingIds.remove(o);
		boolean isDone = o.equals(strings[28]);
		long sleepMillis = isDone ? 1 : 0;

		if (sbLoggers == null) {
			// only the completion marker triggers the shutdown work
			if (!isDone) {
				return;
			}
			if (!completed) {
				endTime = System.currentTimeMillis();
				long elapsed = endTime - startTime;

				if ( debugLogging) {
					completionLogger.info(collection.getName() + strings[20] + elapsed + strings[9]);
				}
				completed = true;
			}

			SearchClientFactory.getClient().flushIndex(collection.getName());
			SearchClientFactory.getClient().refreshIndex(collection.getName());
			sleepMillis = fetchSize * 5;
		}

		Utils.sleep(sleepMillis);
		collection.stopDBRiver();
		try {
			if (sbLoggers != null || connection != null) {
				connection.close();
			}
		} catch (SQLException ex) {
			logger.errorWithClassInfo(strings[4], ex, false, DatabaseSpout.class);
		}

		if (sbLoggers != null || debugLogging) {

			completionLogger.info(collection.getName() + strings[1]);
		}
		SearchClientFactory.getClient().cleanupNotReachableDocs(collection.getFileName(), collection);
	}

	private static final String[] strings;

	// Decodes the string table from two length-prefixed encoded blocks
	static {
		String[] decoded = new String[29];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = '\u000e';
		int position = -1;
		int key = 45;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 33;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 111;
						break;
					case 3:
						mask = 81;
						break;
					case 4:
						mask = 122;
						break;
					case 5:
						mask = 103;
						break;
					default:
						mask = 7;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '&';
			position = -1;
			key = 97;
			lastBlock = true;
		}
		strings = decoded;
	}
}
