package com.dalteria.scanner.storm.amazon;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import java.time.Instant;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.generated.NimbusSummary;
import org.apache.storm.thrift.TException;
import org.apache.storm.topology.TopologyBuilder;

public class AmazonS3Collection {

    private Collection collection = null;
    private Hashtable formatProperties = null;
    private Properties scannerSettings = null;
    private LocalCluster stormCluster = null;
    private StormConfiguration stormConfiguration = null;
    private boolean ready = false;
    private SBLogger logger = null;
    private String topologyName;
    
    public AmazonS3Collection(Collection paramCollection, Hashtable paramHashtable, Properties paramProperties)
    {
        this.logger = LogManager.getLogger(lookupStrings[1]);
        this.collection = paramCollection;
        this.formatProperties = paramHashtable;
        this.scannerSettings = paramProperties;
        this.stormCluster = CollectionManager.getInstance().getStormCluster();
        this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
        topologyName = lookupStrings[10] + Instant.now().getEpochSecond() + "" + this.collection.getName();
    }
    
    public void start(){
        stop();
        logger.info(lookupStrings[12]);
        TopologyBuilder builder = new TopologyBuilder();
        Config conf = new Config();
        conf.setDebug(false);
        conf.setNumWorkers(stormConfiguration.getNumWorkers(STORM_COLLECTION.AMAZON));
        conf.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(STORM_COLLECTION.AMAZON));
        conf.replace(lookupStrings[9], lookupStrings[5]);
        
        builder.setSpout(lookupStrings[0], new AmazonS3Spout(collection.getCollectionID(), topologyName), stormConfiguration.getSpoutParallelism(STORM_COLLECTION.AMAZON));
        builder.setBolt(lookupStrings[14], new AmazonS3Bolt(collection.getCollectionID()), stormConfiguration.getBoltParallelism(STORM_COLLECTION.AMAZON)).shuffleGrouping(lookupStrings[7]);
        List<NimbusSummary> nimbusList = null;
        try {
            nimbusList = stormCluster.getClusterInfo().get_nimbuses();
        } catch (TException ex) {
            logger.info(lookupStrings[2], ex);
        }

        if (nimbusList != null) {
            for(NimbusSummary summary : nimbusList){
                String nimbusHost = summary.get_host();
                int nimbusPort = summary.get_port();
                boolean isLeader = summary.is_isLeader();
                boolean isLeaderSet = summary.is_set_isLeader();
                logger.info(lookupStrings[6] + nimbusHost + lookupStrings[11] + nimbusPort + lookupStrings[4] + isLeader + lookupStrings[8] + isLeaderSet);
            }
        }
        try{
            stormCluster.submitTopology(topologyName,conf, builder.createTopology());
        }
        catch(TException ex){
            logger.info(lookupStrings[3], ex);          
        }

    }
    
    public void stop(){
        if(CollectionManager.getInstance().isTopologyAlive(topologyName)){
            try{                
                KillOptions options = new KillOptions();
                options.set_wait_secs(0);
                stormCluster.killTopologyWithOpts(topologyName, options);;
            }catch(Exception e){
                logger.error(lookupStrings[13] + e.getMessage(), e);
            }            
        }        
    }

    
    private static final String[] lookupStrings;
    static {
        String[] strings = new String[15];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u000e';
        int key = 93;
        int position = -1;
        boolean lastPart = false;
        // The strings are stored as length-prefixed segments in two parts, each part XORed with its own key
        while (true) {
            position++;
            char[] cArray = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < cArray.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                cArray[j] = (char) (cArray[j] ^ (key ^ mask));
            }
            strings[count++] = new String(cArray).intern();
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '#';
            key = 100;
            position = -1;
            lastPart = true;
        }
        lookupStrings = strings;
    }
}
