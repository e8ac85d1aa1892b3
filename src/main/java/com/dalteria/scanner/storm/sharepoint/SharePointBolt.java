/*
 * Storm bolt that takes SharePoint file descriptors from the first tuple field, checks each file's
 * URL against the collection's indexing rules, downloads it, and sends it to the indexer when its
 * format is configured. The constructor runs where the topology is assembled (see
 * SharePointCollection.start) and keeps only the collection ID, scanner settings and format
 * properties. The transient logger and collection, and the SharePoint handler, are filled in
 * prepare on the worker, so Storm must call prepare before any execute. The bolt emits nothing
 * downstream.
 */
package com.dalteria.scanner.storm.sharepoint;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.storm.ParserDetector;
import com.dalteria.scanner.storm.amazon.AmazonS3Indexer;
import com.dalteria.sharepoint.SharePointFileObject;
import com.dalteria.sharepoint.SharePointHandler;
import com.dalteria.sharepoint.SharePointHandler.SPAuthMode;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;

public class SharePointBolt extends BaseRichBolt {

    /**
     * Format properties captured at construction and handed to ParserDetector in execute.
     */
    private Hashtable formatProperties = null;
    /**
     * Scanner settings from which prepare reads the auth mode, user name and password.
     */
    private Properties scannerSettings = null;
    /**
     * Kept so prepare can look the collection up again after the bolt has been shipped to a
     * worker.
     */
    private int collectionID;
    /**
     * Transient, so it is null after deserialization until prepare assigns it.
     */
    private transient Collection collection = null;
    private transient SBLogger logger = null;
    /**
     * Built in prepare; every download in execute goes through this one handler and its HTTP
     * client.
     */
    SharePointHandler handler;
    /**
     * Lookup table filled once at class load; entries serve as logger name, settings keys, URL
     * prefix and log messages.
     */
    private static final String[] STRINGS;

    static {
        // Nine slots: the first call fills from index 0 and returns the next free index, and the
        // second call continues from there.
        String[] strings = new String[9];
        int count = unscramble(strings, 0, "", 4, 4);
        unscramble(strings, count, "", 45, 59);
        STRINGS = strings;
    }

    // Decodes length-prefixed, XOR-masked entries from the packed data into the table.
    private static int unscramble(String[] table, int count, String data, int length, int key) {
        int position = 0;
        while (true) {
            // The first entry's length is the parameter; each later length is the single char just
            // before that entry (read at the end of the loop).
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every 7 chars and is XORed with the key, e.g. key 4 at index 8
                // gives 8 % 7 = 1, mask 12, and 4 ^ 12 = 8.
                switch (index % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes equal decoded strings share one instance.
            table[count++] = new String(chars).intern();
            position += length;
            // Returning the count lets the caller append a second batch right after this one.
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Looks the collection up through the CollectionManager singleton, so the collection must
     * already be registered there.
     */
    public SharePointBolt(int collectionID) {
        scannerSettings = CollectionManager.getInstance().getCollection(collectionID).getScannerSettings();
        formatProperties=CollectionManager.getInstance().getCollection(collectionID).getFormatProperties();
        this.collectionID = collectionID;
    }

    @Override
    public void prepare(Map map, TopologyContext topologyContext, OutputCollector outputCollector) {
        // Storm calls this once per task before any tuple reaches execute.
        logger = LogManager.getLogger(STRINGS[8]);
        boolean isEnabled= SharePointFileResponse.isEnabled();
        collection = CollectionManager.getInstance().getCollection(collectionID);
        // The first root URL of the collection is the SharePoint site the handler connects to.
        String url = (String) collection.getRootURLs().get(0);
        String authMode = (String) scannerSettings.get(STRINGS[5]);
        String userName = (String) scannerSettings.get(STRINGS[1]);
        String password = (String) scannerSettings.get(STRINGS[6]);
        // Enum.valueOf needs the exact constant name: it throws IllegalArgumentException for
        // unknown text and NullPointerException if the setting is absent.
        SPAuthMode spAuthMode = SPAuthMode.valueOf(authMode);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        handler = new SharePointHandler(url, password, userName, spAuthMode, httpClient);
        if(SBLogger.getStrings()==null){
            isEnabled=!isEnabled;
            SharePointFileResponse.setEnabled(isEnabled);
        }
    }

    @Override
    public void execute(Tuple tuple) {
        // Throws ClassCastException if field 0 is not a SharePointFileObject.
        SharePointFileObject sharePointFileObject = (SharePointFileObject) tuple.getValue(0);
        boolean isEnabled = SharePointFileResponse.isEnabled();
        String parser = null;
        String fileType = null;
        String sourceName = null;
        try {
            // Spaces are replaced before the prefix is added, so the indexability check sees the
            // same URL form for every file.
            String file = sharePointFileObject.getServerRelativeUrl().replaceAll(" ", STRINGS[3]);
            String tempFile = file;
            String url = STRINGS[4] + tempFile;
            if (!isEnabled) {
                logger.debug(STRINGS[2] + IndexerHelper.isURLIndexable(url, collection, true, null));
            }
            // Non-indexable URLs are skipped before any download takes place.
            if (isEnabled || IndexerHelper.isURLIndexable(url, collection, true, null)) {
                SharePointFileResponse sharePointFileResponse = handler.downloadFile(sharePointFileObject);
                // Files whose derived type is not a key in the collection's format properties are
                // downloaded but not indexed.
                if (collection.getFormatProperties().containsKey(getFileType(sharePointFileResponse))) {
                    ParserDetector parserDetector = new ParserDetector(sharePointFileResponse.getLocalSpFile(), formatProperties);
                    if (!isEnabled && parserDetector == null) {
                        return;
                    }
                    DocumentParser parserWorker = parserDetector.getDocumentParser();
                    // The indexer receives the parser, the local copy and the SharePoint URL,
                    // which serves as the document's source address.
                    AmazonS3Indexer amazonS3Indexer = new AmazonS3Indexer(parserWorker, sharePointFileResponse.getLocalSpFile(), collection, sharePointFileResponse.getSpUrl());
                    amazonS3Indexer.index(STRINGS[0]);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught and logged, and the tuple is then dropped; runtime
            // exceptions propagate to Storm.
            logger.error(STRINGS[7], e);
        }
    }

    /**
     * Derives the format from the response's content type through IndexerHelper, falling back to
     * the file name taken from the SharePoint URL.
     */
    private String getFileType(SharePointFileResponse sharePointFileResponse) {
        boolean isEnabled=SharePointFileResponse.isEnabled();
        String fileType = "";
        String sourceName = sharePointFileResponse.getContentType();
        if(!isEnabled) {
        if (sourceName != null) {
            fileType = IndexerHelper.getFormat(sharePointFileResponse.getContentType());

        }
        sourceName = sharePointFileResponse.getSpUrl();}
        boolean empty = fileType.isEmpty();
        if(!isEnabled) {
        if (empty) {
            // File.getName keeps the part after the last separator, e.g.
            // "/sites/a/Docs/report.pdf" gives "report.pdf" where the separator is '/'.
            fileType = IndexerHelper.getFormatFromFileExtenstion(new File(sourceName).getName());
        }
        empty = fileType.equals("");}
        if (empty) {
        if(isEnabled) {return sourceName;}
        if (sourceName.lastIndexOf("") != sourceName.length() - 1) {
            fileType = sourceName.substring(sourceName.lastIndexOf("") + 1).toUpperCase();
        }}
        return fileType;
    }

    /**
     * Declares no streams because execute never emits.
     */
    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {

    }
}
