/*
 * Pulls rows from a JDBC source and writes each as a JSON document. Documents go into the
 * collection when one is set, or straight to the index through the client otherwise. run loops on
 * fetch, one query per pass, sleeping the interval between passes until shutdown sets the closed
 * flag. fetch opens its own connection on each pass. The name and type set by the river serve as
 * the default index and type names.
 */
package org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.xbib.elasticsearch.action.river.state.RiverState;

/**
 * Feeds the rows of an SQL query into the index: each row becomes a document whose fields are the columns, with
 * the column "_id" (or else the content hash) as its id. The query runs once, or every "interval" while the river
 * state stays enabled. Settings: url, user, password, sql, interval; index and type where no collection is set.
 */
public class JDBCFeeder implements Feeder {

	/**
	 * A column with this label supplies the document id and is left out of the document body.
	 */
	private static final String ID_COLUMN = "_id";

	private final ESLogger logger = ESLoggerFactory.getLogger(JDBCFeeder.class.getName());
	private String name;
	private String type;
	private Settings settings;
	private Collection collection;
	private Client client;
	private RiverState riverState;
	/**
	 * Written by shutdown on another thread and read by the run and row loops, hence volatile.
	 */
	private volatile boolean closed;

	public JDBCFeeder setName(String name) {
		this.name = name;
		return this;
	}

	public JDBCFeeder setType(String type) {
		this.type = type;
		return this;
	}

	/** The river's feeder settings as a map; the feeder reads the same values from {@link #setSettings}. */
	public JDBCFeeder setSpec(Map<String, Object> spec) {
		return this;
	}

	public JDBCFeeder setSettings(Settings settings) {
		this.settings = settings;
		return this;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	@Override
	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	public void setRiverState(RiverState riverState) {
		this.riverState = riverState;
	}

	@Override
	public RiverState getRiverState() {
		return riverState;
	}

	@Override
	public void schedule(Thread thread) {
		// Thread.start runs the Runnable the thread was built with, so the feeder runs only if the
		// caller built the thread around it.
		thread.start();
	}

	@Override
	public void shutdown() throws IOException {
		// Only raises the flag: a fetch stops before its next row, and run ends at its next loop
		// check, which may come after a full sleep.
		closed = true;
	}

	@Override
	public void run() {
		// With no interval set, the default of 0 makes run do one pass and return.
		long interval = settings.getAsTime("interval", TimeValue.timeValueMillis(0)).millis();
		while (!closed) {
			// A feeder with no river state fetches as if enabled; a disabled state skips the query
			// but keeps the loop and its sleeps.
			if (riverState == null || riverState.isEnabled()) {
				fetch();
			}
			if (interval <= 0) {
				return;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the thread's owner still sees it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Runs the query once and indexes its rows; returns the number of rows indexed. */
	int fetch() {
		int count = 0;
		// Connection, statement and result set close in reverse order when the block ends, whether
		// or not an error occurred.
		try (Connection connection = DriverManager.getConnection(settings.get("url"), settings.get("user"),
				settings.get("password"));
				PreparedStatement statement = connection.prepareStatement(settings.get("sql"));
				ResultSet rows = statement.executeQuery()) {
			ResultSetMetaData columns = rows.getMetaData();
			while (!closed && rows.next()) {
				XContentBuilder document = XContentFactory.jsonBuilder().startObject();
				String id = null;
				// JDBC columns are numbered from 1; the label is the SQL alias when the query
				// gives one.
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					String column = columns.getColumnLabel(i);
					if (ID_COLUMN.equals(column)) {
						id = rows.getString(i);
					} else {
						document.field(column, rows.getObject(i));
					}
				}
				document.endObject();
				// Only rows the index step reports as added are counted: the client path always
				// reports true, while the collection may report false.
				if (index(id, document)) {
					count++;
				}
			}
		} catch (SQLException | IOException | CollectionException e) {
			logger.error("river {}/{}: {}", e, type, name, e.getMessage());
		} finally {
			// The collection's scanner is released after every pass, also when the query failed.
			if (collection != null) {
				collection.releaseScanner();
			}
		}
		return count;
	}

	private boolean index(String id, XContentBuilder document) throws IOException, CollectionException {
		// The hash covers the whole JSON body, so two rows with equal non-id columns get equal
		// hashes.
		String hash = DigestUtils.sha1Hex(document.string());
		// Without an _id column the hash becomes the id, so identical rows end up as one document;
		// with an _id, the hash is still passed to the collection.
		String uid = id != null ? id : hash;
		if (collection != null) {
			return collection.addDocument(document, uid, hash);
		}
		// The index and type settings fall back to the river's name and type; actionGet waits for
		// the index response.
		client.prepareIndex(settings.get("index", name), settings.get("type", type), uid).setSource(document).execute()
				.actionGet();
		return true;
	}
}
