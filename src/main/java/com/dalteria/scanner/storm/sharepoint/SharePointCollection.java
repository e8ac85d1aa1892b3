/*
 * Builds and runs the Storm topology for one SharePoint collection on the local cluster held by
 * CollectionManager. The topology wires a SharePointSpout into a SharePointBolt; both are built
 * from the collection ID and take their parallelism from the shared StormConfiguration. The
 * constructor fixes the topology name, start submits the topology under that name and stop removes
 * it by the same name, so start should come before stop.
 */
package com.dalteria.scanner.storm.sharepoint;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.StormBaseCollection;
import com.dalteria.scanner.storm.StormCollection;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.thrift.TException;
import org.apache.storm.topology.TopologyBuilder;

public class SharePointCollection extends StormBaseCollection implements StormCollection{

    private Collection collection;
    /**
     * Shared cluster obtained from CollectionManager; this class submits and stops topologies on
     * it but does not create it.
     */
    private LocalCluster cluster;
    private StormConfiguration stormConfiguration = null;
    /**
     * Derived from the collection type and name so that start and stop address the same topology.
     */
    private String topologyName;
    /**
     * The static block has already filled STRINGS when this field initializer runs, because class
     * initialization precedes any constructor.
     */
    private SBLogger logger3 = LogManager.getLogger(STRINGS[3]);
    private static final String[] STRINGS;

    static {
        // Five slots: the second call starts at the index returned by the first.
        String[] strings = new String[5];
        int count = unscramble(strings, 0, "", 16, 75);
        unscramble(strings, count, "", 6, 103);
        STRINGS = strings;
    }

    // Decodes length-prefixed, XOR-masked entries from the packed data into the table.
    private static int unscramble(String[] table, int count, String data, int length, int key) {
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Same scheme as in the bolt, with its own mask cycle of 7 values.
                switch (index % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 95;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }

    public SharePointCollection(Collection collection)
    {
        this.collection = collection;
        // Both cluster and configuration must be set in CollectionManager before a collection is
        // constructed.
        this.cluster = CollectionManager.getInstance().getStormCluster();
        this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
        topologyName = getTopologyName(STORM_COLLECTION.SHAREPOINT,collection.getName());
    }

    @Override
    public void start()
    {
        TopologyBuilder builder = new TopologyBuilder();
        Config conf = getStormConfig(STORM_COLLECTION.SHAREPOINT);
        // The spout and bolt take the collection ID rather than the Collection, so each component
        // looks the collection up itself.
        builder.setSpout(STRINGS[0], new SharePointSpout(collection.getCollectionID()), stormConfiguration.getSpoutParallelism(STORM_COLLECTION.SHAREPOINT));
        // Shuffle grouping spreads file tuples evenly over all bolt tasks.
        builder.setBolt(STRINGS[4], new SharePointBolt(collection.getCollectionID()), stormConfiguration.getBoltParallelism(STORM_COLLECTION.SHAREPOINT)).shuffleGrouping(STRINGS[2]);
        try {
            cluster.submitTopology(topologyName, conf, builder.createTopology());
        } catch (TException e) {
            // A failed submission is logged at info level and start returns normally, so the
            // caller cannot tell that the topology is not running.
            logger3.info(STRINGS[1], e);
        }
    }

    @Override
    public void stop()
    {
        // Delegates to the base class with the stored name and cluster.
        stopTopology(topologyName,cluster);
    }
}
