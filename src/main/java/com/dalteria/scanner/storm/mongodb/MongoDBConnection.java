package com.dalteria.scanner.storm.mongodb;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

public class MongoDBConnection {
    protected SBLogger sLogger = LogManager.getLogger(strings[0]);

    public MongoClient getMongoConnection(Collection collection) {
        Properties scannerPros = collection.getScannerSettings();
        String hosts = scannerPros.get(strings[5]).toString();
        String port = scannerPros.get(strings[6]).toString();
        String userName = scannerPros.get(strings[10]).toString();
        String password = "";
        try {
            password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerPros.get(strings[13]).toString(), strings[1]);
        } catch (Exception err) {
            sLogger.error(strings[4], err);
        }
        String dbname = scannerPros.get(strings[11]).toString();
        try {
            try {
                if (mongoClient != null) {
                    mongoClient.close();
                }
            } catch (Exception err) {
                sLogger.error(strings[2], err);
            }
            MongoCredential credential = MongoCredential.createCredential(userName, dbname, password.toCharArray());
            mongoClient = MongoClients.create(MongoClientSettings.builder().applyToClusterSettings(builder -> builder.hosts(Collections.singletonList(new ServerAddress(hosts, Integer.parseInt(port))))).credential(credential).writeConcern(WriteConcern.W1).applyToConnectionPoolSettings(builder -> builder.maxSize(4).maxWaitTime(30, TimeUnit.SECONDS)).applyToSocketSettings(builder -> builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)).build());
        } catch (Exception err) {
            sLogger.error(strings[9] + err.getMessage(), err);
        }
        return mongoClient;
    }

    public ErrorUtils testMongoConnection(Collection col) {
        ErrorUtils errorutils = new ErrorUtils();
        try {
            Properties scannerPros = col.getScannerSettings();
            mongoClient = getInstance().getMongoConnection(col);
            MongoCollection<Document> coll = mongoClient.getDatabase(scannerPros.getProperty(strings[12])).getCollection(scannerPros.getProperty(strings[8]));
            coll.countDocuments();
            sLogger.info(strings[14] + col.getName());
            errorutils.setSuccess(true);
            errorutils.setMsg(strings[7] + col.getName());
        } catch (Exception err) {
            errorutils.setSuccess(false);
            errorutils.setMsg(strings[3] + err.getLocalizedMessage());
        }
        return errorutils;
    }

    public static synchronized MongoDBConnection getInstance() {
        if (instance == null) {
            instance = new MongoDBConnection();
        }
        return instance;
    }

    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
        }

    }

    private static MongoDBConnection instance = null;
    MongoClient mongoClient = null;
    private static final String[] strings;

    // Decodes the class's string table: each encoded block holds segments whose
    // length follows the previous segment, every char XOR-ed with a block key and a rotating mask.
    static {
        String[] decoded = new String[15];
        int count = 0;
        String[] encoded = {"", ""};
        char[] firstLengths = {'\u0006', '\u0017'};
        int[] keys = {5, 124};
        int[] mask = {121, 8, 56, 81, 101, 85, 45};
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
    }

}
