package com.dalteria.scanner.storm.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.dalteria.database.DatabaseSpout;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;
import org.bson.Document;

public class MongoDBSpout extends BaseRichSpout {
    private transient SpoutOutputCollector collector;
    private Properties settings = null;   
    private transient MongoClient mongoClient;
    private int collectionId;
    private transient Collection collection = null;
    private long documentCount = 0;
    private int lastPageIndex = 0;
    private int pageSize = 0;
    private Set<String> pendingKeys = null;
    private transient SBLogger log = null;
    private transient MongoDatabase mongoDatabase;
    private transient MongoCollection<Document> mongoCollection;
    private Object lastSortedId = null;

    private static final String[] strings;

    // Decodes the encoded string table at class load
    static {
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0003';
        int offset = -1;
        outer:
        while (true) {
            int seed = 100;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                partLength = '\u0006';
                                offset = -1;
                                break;
                        }
                        seed = 82;
                        offset++;
                        part = encoded.substring(offset, offset + partLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 41;
                            break;
                        case 1:
                            key = 44;
                            break;
                        case 2:
                            key = 54;
                            break;
                        case 3:
                            key = 44;
                            break;
                        case 4:
                            key = 72;
                            break;
                        case 5:
                            key = 13;
                            break;
                        default:
                            key = 94;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
    
    public MongoDBSpout(int collectionID) {
    	this.collectionId = collectionID;
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector outputCollector) {
    	log = LogManager.getLogger(strings[10]);
    	this.collector = outputCollector;
    	this.collection = CollectionManager.getInstance().getCollection(collectionId);
    	this.settings = this.collection.getScannerSettings();

        try {
        	mongoClient = MongoDBConnection.getInstance().getMongoConnection(this.collection);
            mongoDatabase = mongoClient.getDatabase(this.settings.getProperty(strings[5]));
            mongoCollection = mongoDatabase.getCollection(settings.getProperty(strings[2]));

            pageSize = Integer.parseInt(settings.getProperty(strings[9]));
            documentCount = mongoCollection.countDocuments();
            log.info(strings[1] + documentCount);

            lastPageIndex = (int)Math.ceil((double) documentCount / pageSize) - 1;
            pendingKeys = ConcurrentHashMap.newKeySet();
        } catch (Exception e) {
        	log.error(strings[4], e);
        }
    }

    public void processWithCursor() {
        try {
            FindIterable<Document> iterable;
            if (lastSortedId == null) {
                iterable = mongoCollection.find()
                        .sort(Sorts.ascending(strings[0]))
                        .limit(pageSize);
            } else {
                iterable = mongoCollection.find(Filters.gt(strings[6], lastSortedId))
                        .sort(Sorts.ascending(strings[6]))
                        .limit(pageSize);
            }

            Object lastIdInThisPage = null;  // keeps the id's own type (ObjectId, String, etc.)
            for (Document doc : iterable) {
                Object id = doc.get(strings[6]);

                String key = id.toString();
                Values values = new Values();
                values.add(doc);
                collector.emit(values, key);
                pendingKeys.add(key);
                lastIdInThisPage = id;
            }

            if (lastIdInThisPage != null) {
                lastSortedId = lastIdInThisPage;  // used as the filter for the next page
            }
        } catch (Exception e) {
            log.error(strings[3], e);
        }
    }

    public void nextTuple() {
    	try
        {
            if(lastPageIndex >= 0)
            {
                processWithCursor();
            }
            lastPageIndex--;
        }
        catch (Exception e) {
        	log.errorWithClassInfo("", e, false, DatabaseSpout.class);
        }
    }

    @Override
    public void ack(Object messageID) {
        finishTuple(messageID);
    }

    @Override
    public void fail(Object messageID) {
        log.error(strings[8] + messageID + strings[7]);
        pendingKeys.remove(messageID);
    }

    private void finishTuple(Object messageID) {
        pendingKeys.remove(messageID);
        int keys = pendingKeys.size();

        if (keys == 0 && lastPageIndex <= 0) {
            Utils.sleep(30000L);
            collection.stopMongoDBCollection();
            SearchClientFactory.getClient().cleanupNotReachableDocs(collection.getFileName(), collection);
        }
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields(strings[11]));
    }
}
