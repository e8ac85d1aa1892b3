package com.dalteria.scanner.storm.mongodb;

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

public class MongoDBCollection {
    private static final SBLogger logger;
    private LocalCluster stormCluster = null;
    private final String topologyName;
    private Collection collection = null;
    private MongoClient mongoClient = null;
    private StormConfiguration stormConfiguration = null;
    private static final String[] strings;

    // Decodes the class's string table: each encoded block holds segments whose
    // length follows the previous segment, every char XOR-ed with a block key and a rotating mask.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String[] encoded = {"", ""};
        char[] firstLengths = {'\u000b', '\u000e'};
        int[] keys = {73, 94};
        int[] mask = {73, 20, 35, 93, 80, 15, 123};
        for (int part = 0; part < encoded.length; part++) {
            String source = encoded[part];
            int segmentLength = firstLengths[part];
            int position = 0;
            while (true) {
                char[] chars = source.substring(position, position + segmentLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                }
                decoded[count++] = new String(chars).intern();
                position += segmentLength;
                if (position >= source.length()) {
                    break;
                }
                segmentLength = source.charAt(position);
                position++;
            }
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[5]);
    }

    public MongoDBCollection(Collection collection) {
        this.collection = collection;
        this.stormCluster = CollectionManager.getInstance().getStormCluster();
        this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
        long current_timestamp = Instant.now().getEpochSecond();
        String crawlerName = collection.getName();
        topologyName = strings[0] + current_timestamp + "" + crawlerName;
    }

    public void start() {
        TopologyBuilder builder = new TopologyBuilder();
        Config conf = new Config();
        conf.setDebug(false);
        conf.setMessageTimeoutSecs(300);
        conf.setMaxSpoutPending(10000);
        conf.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));
        builder.setSpout(strings[3], new MongoDBSpout(collection.getCollectionID()), stormConfiguration.getSpoutParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));
        builder.setBolt(strings[2], new MongoDBBolt(collection.getCollectionID()), stormConfiguration.getBoltParallelism(StormConfiguration.STORM_COLLECTION.MONGODB)).shuffleGrouping(strings[4]);
        try {
            stormCluster.submitTopology(topologyName, conf, builder.createTopology());
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        if (CollectionManager.getInstance().isTopologyAlive(topologyName)) {
            try {
                KillOptions options = new KillOptions();
                options.set_wait_secs(0);
                stormCluster.killTopologyWithOpts(topologyName, options);
                MongoDBConnection.getInstance().getMongoConnection(collection).close();
            } catch (Exception e) {
                logger.error(strings[1] + e.getMessage(), e);
            }


        }

    }

}
