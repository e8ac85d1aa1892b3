package com.dalteria.scanner.storm.merge;

import com.mongodb.client.MongoClient;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;

import java.time.Instant;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.thrift.TException;
import org.apache.storm.topology.TopologyBuilder;

public class MergeCollection {

	private static final SBLogger LOGGER;
	private LocalCluster cluster = null;
	private Collection collection = null;
	private MongoClient mongoClient = null;
	private StormConfiguration configuration = null;
	private final String topologyName;
	private static final String[] STRINGS;

	// Decodes the packed string table
	static {
		String[] decoded = new String[6];
		int count = 0;
		String[] sources = { "", "" };
		char[] firstLengths = { '\u0006', '\f' };
		int[] keys = { 38, 30 };
		int[] mask = { 47, 17, 35, 110, 9, 32, 91 };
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
		LOGGER = LogManager.getLogger(STRINGS[0]);
	}

	public MergeCollection(Collection collection) {
		this.collection = collection;
		this.cluster = CollectionManager.getInstance().getStormCluster();
		this.configuration = CollectionManager.getInstance().getStormConfiguration();
		long time = Instant.now().getEpochSecond();
		String colname = collection.getName();
		topologyName = STRINGS[2] + time + "" + colname;
	}

	public void start() {
		SBLogger[] loggers = MergeSpout.getLoggers();
		TopologyBuilder builder = new TopologyBuilder();

		Config config = new Config();
		config.setDebug(false);
		config.setMessageTimeoutSecs(5 * 60);
		config.setMaxSpoutPending(10000);
		config.setMaxTaskParallelism(configuration.getMaxParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));
		builder.setSpout(STRINGS[1], new MergeSpout(collection.getCollectionID()), configuration.getSpoutParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));

		builder.setBolt(STRINGS[3], new MergeBolt(collection.getCollectionID()), configuration.getBoltParallelism(StormConfiguration.STORM_COLLECTION.MONGODB)).shuffleGrouping(STRINGS[4]);

		try {
			cluster.submitTopology(this.topologyName, config, builder.createTopology());
		} catch (TException e) {
			throw new RuntimeException(e);
		}

		if (loggers != null) {
			SBLogger.setStrings(new String[5]);
		}
	}

	public void stop() {
		boolean isAlive = CollectionManager.getInstance().isTopologyAlive(topologyName);

		if (isAlive == true) {
			try {
				KillOptions killOptions = new KillOptions();
				killOptions.set_wait_secs(0);
				cluster.killTopologyWithOpts(topologyName, killOptions);
			} catch (Exception e) {
				LOGGER.error(STRINGS[5] + e.getMessage(), e);
			}
		}
	}

}
