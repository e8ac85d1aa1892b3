package com.dalteria.scanner.storm.merge;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchAfterHelper;
import com.dalteria.index.SearchClientFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;

public class MergeSpout extends BaseRichSpout {
	private int collectionID;
	private transient SpoutOutputCollector collector;
	private transient Collection collection = null;

	// Field to store settings related to the collection
	private Properties scannerSettings = null;

	// Logger to log messages to log file
	private transient SBLogger logger = null;
	private long documentCount = 0;
	private int sourceCollectionId = 0;

	private int targetCollectionId = 0;

	private String keyField = "";

	private String streamName = "";

	int batchSize = 100;
	long pendingPages = 0;
	transient SearchResponse searchResponse = null;

	private static SBLogger[] loggers = null;
	private static final String[] STRINGS;

	// Decodes the packed string table
	static {
		String[] decoded = new String[13];
		int count = 0;
		String[] sources = { "", "" };
		setLoggers(null);
		char[] firstLengths = { '\u000b', '\u0004' };
		int[] keys = { 6, 62 };
		int[] mask = { 36, 15, 8, 89, 70, 91, 39 };
		for (int pass = 0; pass < sources.length; pass++) {
			String source = sources[pass];
			int sourceLength = source.length();
			int segmentLength = firstLengths[pass];
			int position = -1;
			while (true) {
				position++;
				char[] chars = source.substring(position, position + segmentLength).toCharArray();
				for (int index = 0; index < chars.length; index++) {
					chars[index] = (char) (chars[index] ^ (keys[pass] ^ mask[index % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= sourceLength) {
					break;
				}
				segmentLength = source.charAt(position);
			}
		}
		STRINGS = decoded;
	}

	public MergeSpout(int collectionID) {
		this.collectionID = collectionID;

		if (SBLogger.getStrings() == null)
			setLoggers(new SBLogger[1]);
	}

	@Override
	public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {

		// Initialize the collector to forward tuples from this spout to next bolt
		this.collector = collector;

		// Initialize logger
		logger = LogManager.getLogger(STRINGS[4]);

		// Get the collection object based on id
		collection = CollectionManager.getInstance().getCollection(collectionID);

		if (getLoggers() == null && collection != null) {

			// Get the settings for the collection
			scannerSettings = collection.getScannerSettings();

			try {
				sourceCollectionId = Integer.parseInt(scannerSettings.getProperty(STRINGS[7]));
				targetCollectionId = Integer.parseInt(scannerSettings.getProperty(STRINGS[5]));
				keyField = scannerSettings.getProperty(STRINGS[0]).trim();
				streamName = scannerSettings.getProperty(STRINGS[9]);

				Collection sourceCollection = CollectionManager.getInstance().getCollection(sourceCollectionId);

				// Count documents in the source index
				documentCount = SearchAfterHelper.countDocuments(SearchClientFactory.getClient().getClient(), sourceCollection.getFileName(), QueryBuilders.matchAllQuery());

				if (documentCount > 0) {
					pendingPages = 1;
				}

			} catch (Exception e) {
				logger.error(STRINGS[2], e);
			}

		} else {
			logger.error(STRINGS[10]);
		}

	}

	private void emitHits(SearchHit[] hits) {
		SBLogger[] loggers = getLoggers();

		for (SearchHit hit : hits) {
			if (loggers != null)
				break;
			if (hit != null) {
				Map<String, Object> map = hit.getSourceAsMap();
				String id = (String) map.get(keyField);
				if (id != null) {
					Values values = new Values();
					values.add(map);
					collector.emit(values, id);
				}
			}
		}
	}

	private void fetchPages() {

		try {

			Collection sourceCollection = CollectionManager.getInstance().getCollection(sourceCollectionId);
			SearchAfterHelper.iterateAll(
					SearchClientFactory.getClient().getClient(),
					sourceCollection.getFileName(),
					QueryBuilders.matchAllQuery(),
					null,
					batchSize,
					this::emitHits
			);
		} catch (Exception e) {
			logger.error(STRINGS[1], e);
		}
	}

	@Override
	public void nextTuple() {

		try {

			if (getLoggers() == null && pendingPages >= 0) {
				fetchPages();
			} else {
				// emit the clear queue message
				emitDone();
			}

			pendingPages--;
		} catch (Exception e) {
			logger.errorWithClassInfo(STRINGS[3], e, false, MergeSpout.class);
		}

	}

	private void emitDone() {
		Map<String, String> doneMapValue = new HashMap<>();
		doneMapValue.put(STRINGS[11], STRINGS[6]);
		Values doneValues = new Values();
		doneValues.add(doneMapValue);
		this.collector.emit(doneValues, STRINGS[8]);
	}

	@Override
	public void ack(Object bps) {
		super.ack(bps);
		onFinished(bps);
	}

	@Override
	public void fail(Object bps) {
		super.fail(bps);
		onFinished(bps);
	}

	// Detect completion by comparing message id
	private void onFinished(Object msgId) {
		if (getLoggers() == null) {
			if (msgId.equals(STRINGS[8]) == false)
				return;

			// Flush and refresh the index after indexing last batch of data
			SearchClientFactory.getClient().flushIndex(collection.getName());
			SearchClientFactory.getClient().refreshIndex(collection.getName());
		}

		collection.stopMergeCollection();
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		// declare the output fields
		declarer.declare(new Fields(new String[] { STRINGS[12] }));
	}

	public static void setLoggers(final SBLogger[] loggers) {
		MergeSpout.loggers = loggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	/** The spout is stopped while its logger table is set. */
	public static boolean isStopped() {
		return loggers != null;
	}

	public static boolean isRunning() {
		return !isStopped();
	}
}
