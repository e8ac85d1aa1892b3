/*
 * Builds, submits and kills a Storm topology for one collection on a local cluster shared through
 * the CollectionManager singleton. The constructor takes the cluster and the Storm settings from
 * that singleton and fixes a topology name once per instance. start() first calls stop() to kill
 * any live topology with that name, then sets up a CSV spout and bolt, logs the nimbus hosts, and
 * submits. Failures are logged, not thrown. Labels and log texts come from a string table built
 * once when the class loads.
 */
package com.dalteria.scanner.storm.csv;

import com.dalteria.database.DatabaseCollectionManager;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import java.time.Instant;
import java.util.List;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.generated.NimbusSummary;
import org.apache.storm.thrift.TException;
import org.apache.storm.topology.TopologyBuilder;

/**
 * Starts and stops the Storm topology for a CSV collection.
 */
public class CSVCollection {
    private Collection collection = null;
    private LocalCluster stormCluster = null;
    private StormConfiguration stormConfiguration = null;
    private String topologyName;
    private SBLogger logger;
    private static final String[] STRINGS;

    // Decodes the packed string table used by this class.
    static {
        String[] table = new String[14];
        // Returns the next free slot, so the second call appends after the first call's entries.
        int count = unpack("", '\u001f', 116, table, 0);
        unpack("", '$', 122, table, count);
        STRINGS = table;
    }

    /**
     * Splits data into chunks and XORs each char with salt ^ mask(i). The index i restarts at 0
     * for each chunk. Returns the index after the last entry written.
     */
    private static int unpack(String data, int firstLength, int salt, String[] out, int index) {
        int pos = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (salt ^ mask(i)));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return index;
            }
            // Each following chunk is prefixed by its length.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Cycles through seven values by position modulo 7, so position 8 uses the same value as
     * position 1, which is 59.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 42;
            case 1:
                return 59;
            case 2:
                return 56;
            case 3:
                return 115;
            case 4:
                return 96;
            case 5:
                return 114;
            default:
                return 114;
        }
    }

    public CSVCollection(Collection collection) {
        logger = LogManager.getLogger(STRINGS[10]);
        this.collection = collection;
        this.stormCluster = CollectionManager.getInstance().getStormCluster();
        this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
        long time = Instant.now().getEpochSecond();
        String collectionId = collection.getName();
        // The epoch seconds sit between the prefix and the collection name. For example, time 1000
        // and name "orders" give prefix + "1000orders".
        this.topologyName = STRINGS[6] + time + "" + collectionId;
    }

    public void start(){
        // Kills any topology this instance already started, so calling start again reuses the same
        // name instead of adding a second live topology.
        stop();

        TopologyBuilder builder = new TopologyBuilder();

        Config config = new Config();
        config.setDebug(false);
        // Tuples not acked within 300 seconds time out, and each spout task may have at most 10000
        // tuples pending.
        config.setMessageTimeoutSecs(5 * 60);
        config.setMaxSpoutPending(10000);
        config.setNumWorkers(stormConfiguration.getNumWorkers(STORM_COLLECTION.CSV));
        config.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(STORM_COLLECTION.CSV));
        config.replace(STRINGS[0], STRINGS[4]);
        builder.setSpout(STRINGS[8], new CSVSpout2(this.collection.getCollectionID()), stormConfiguration.getSpoutParallelism(STORM_COLLECTION.CSV));
        // Shuffle grouping spreads tuples evenly and at random across the bolt's tasks.
        builder.setBolt(STRINGS[1], new CSVBolt(this.collection.getCollectionID()),stormConfiguration.getBoltParallelism(STORM_COLLECTION.CSV)).shuffleGrouping(STRINGS[5]);


        List<NimbusSummary> nimbuses = null;

        // Cluster info is only used for logging. If the call fails, nimbuses stays null, the loop
        // is skipped, and submission still goes ahead.
        try {
            nimbuses = stormCluster.getClusterInfo().get_nimbuses();

        } catch (TException e) {
            logger.info(STRINGS[3],e);

        }
        if (nimbuses != null) {
            for(NimbusSummary ns: nimbuses){

                logger.info(STRINGS[7]+ns.get_host() +STRINGS[2]+ns.get_port() + STRINGS[13]+ns.is_isLeader() +STRINGS[9]+ns.is_set_isLeader());

            }
        }
        try {
            // A failed submission is only logged, so the caller cannot tell whether the topology
            // is running.
            stormCluster.submitTopology(topologyName, config, builder.createTopology());
        } catch (TException e) {
            logger.info(STRINGS[12],e);
        }
    }

    public void stop() {
        // Kills only when CollectionManager reports this name as alive. A wait of 0 seconds kills
        // at once without a drain period.
        if (CollectionManager.getInstance().isTopologyAlive(topologyName)){

            try {
                KillOptions opts = new KillOptions();
                opts.set_wait_secs(0);
                stormCluster.killTopologyWithOpts(topologyName, opts);
            } catch (Exception e) {
                logger.errorWithClassInfo(
                        STRINGS[11],
                        e,
                        false,
                        DatabaseCollectionManager.class);
            }
        }
    }
}
