package com.dalteria.scanner.storm.csv;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.DalteRiaDocument;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.IndexUtils;

/**
 * Bolt that indexes the records the CSV spout emits: each record (its columns and its job id) becomes one document;
 * a one-entry map is the spout's error notice and is only acknowledged.
 */
public class CSVBolt extends BaseRichBolt {

	static final String CONTENT_TYPE = "text/csv";

	/** Loggers shared by the spout and the bolt; the spout reads records only while they are set. */
	private static LogManager[] managers;

	private final int collectionId;
	private transient OutputCollector collector;
	private transient Collection collection;
	private transient SBLogger logger;

	public CSVBolt(int collectionId) {
		this.collectionId = collectionId;
	}

	public static LogManager[] getManagers() {
		return managers;
	}

	public static void setManagers(LogManager[] value) {
		managers = value;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		this.collection = CollectionManager.getInstance().getCollection(collectionId);
		this.logger = LogManager.getLogger(CSVBolt.class.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Tuple input) {
		Map<String, String> record = (Map<String, String>) input.getValue(0);
		if (!isRecord(record)) {
			collector.ack(input);
			return;
		}
		String uid = uid(record);
		DalteRiaDocument document = IndexUtils.getIndexDocument(new TreeMap<>(record), uid, CONTENT_TYPE, collection,
				CONTENT_TYPE);
		try {
			if (collection.addDocumentsToBulk(document.getBuilder(collection), uid,
					DigestUtils.md5Hex(document.getContent()))) {
				collector.ack(input);
			} else {
				collector.fail(input);
			}
		} catch (CollectionException e) {
			logger.errorWithClassInfo("", e, false, CSVBolt.class);
			collector.fail(input);
		}
	}

	/** A record carries at least one column and its job id. */
	static boolean isRecord(Map<String, String> record) {
		return record != null && record.size() > 1;
	}

	/** Uid of the record: the hash of its values in the order of their column names. */
	static String uid(Map<String, String> record) {
		return DigestUtils.md5Hex(String.join("\u0000", new TreeMap<>(record).values()));
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}
}
