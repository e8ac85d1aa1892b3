package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.storm.LocalCluster;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;

public class FastFileParser implements IRichBolt {

    Integer taskId;
    String componentId;
    private Map<String, Integer> fileCounts;
    private transient OutputCollector collector;
    private transient Collection collection = null;
    private ArrayList fileList = null;
    private Hashtable formatProperties = null;
    private ArrayList folderList = null;
    private ArrayList formatList = null;
    private Properties properties = null;
    private transient LocalCluster cluster = null;
    private CodepageDetectorProxy codepageDetector = null;
    private transient SBLogger defaultLogger = null;
    private transient SBLogger logger = LogManager.getLogger(STRINGS[0]);
    private boolean enabled = false;
    private int collectionId;

    public FastFileParser(Hashtable file_formats, int collectionID) {
        this.formatProperties = file_formats;
        this.collectionId = collectionID;

        if (SBLogger.getLoggers() == null) {
            TikaPSTIndexer.setLoggerArray(new SBLogger[5]);
        }

    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public Hashtable getFormatProperties() {
        return formatProperties;
    }

    public void setFormatProperties(Hashtable file) {
        this.formatProperties = file;
    }

    @Override
    public void prepare(Map map, TopologyContext topologyContext, OutputCollector oc) {
        this.fileCounts = new HashMap<>();
        this.collector = oc;
        this.componentId = topologyContext.getThisComponentId();
        this.taskId = topologyContext.getThisTaskId();
        this.outputCollector = oc;
    }

    private transient OutputCollector outputCollector;

    @Override
    public void execute(Tuple t) {
        final SBLogger[] loggerArray = TikaPSTIndexer.getLoggerArray();

        try {
            boolean isAckStream = t.getSourceStreamId().equals(STRINGS[1]);
            if (loggerArray != null && isAckStream) {
                isAckStream = STRINGS[11].equals(t.getStringByField(STRINGS[10]));
            }
            if (isAckStream) {
                fileCounts.clear();
                return;
            }
        } catch (final IllegalArgumentException e) {
            // a tuple without the expected field is handled like a file tuple
        }
        String filename = t.getString(0);
        File myfile = new File(filename);
        String extension = Helper.getFormat(myfile);

        boolean isIndexable;
        try {
            this.collection = CollectionManager.getInstance().getCollection(collectionId);

            isIndexable = IndexerHelper.isURLIndexable(myfile, this.collection);
        } catch (final IllegalArgumentException e) {
            throw passThrough(e);
        }
        if (loggerArray != null) {
            if (isIndexable && IndexerHelper.isAllowedFormat(extension, this.collection)) {
                boolean isRarFilemm = extension.equalsIgnoreCase(STRINGS[9])
                        || extension.equalsIgnoreCase(STRINGS[8])
                        || extension.equalsIgnoreCase(STRINGS[2])
                        || extension.equalsIgnoreCase(STRINGS[7]);
                if (isRarFilemm) {
                    final FastFileIndexer oi = new FastFileIndexer(null, myfile, this.collection);
                    try {
                        oi.indexRecursive(myfile, this.collection, extension);
                    } catch (IOException e) {
                        logger.errorWithClassInfo("", e, false, FastFileParser.class);
                    }
                }

                isRarFilemm = extension.equalsIgnoreCase(STRINGS[3])
                        || extension.equalsIgnoreCase(STRINGS[6])
                        || extension.equalsIgnoreCase(STRINGS[5]);
                if (isRarFilemm) {
                    FastFileIndexer tp = new FastFileIndexer(null, myfile, this.collection);
                    tp.indexPSTFile();
                } else {
                    FastFileParserDetector ffpd = new FastFileParserDetector(myfile, formatProperties);
                    DocumentParser dp;

                    if (ffpd != null) {

                        dp = ffpd.getDocumentParser();

                        FastFileIndexer df = new FastFileIndexer(dp, myfile, this.collection);
                        df.index();
                    }
                }
            }

            try {
                if (!this.fileCounts.containsKey(filename)) {
                    this.fileCounts.put(filename, 1);
                } else {
                    this.fileCounts.put(filename, this.fileCounts.get(filename).intValue() + 1);
                }
            } catch (final IllegalArgumentException e) {
                throw passThrough(e);
            }
        } else {
            // without the logger array the file is not indexed, only recorded
            this.fileCounts.put(filename, isIndexable ? 1 : 0);
        }
        collector.ack(t);
    }

    @Override
    public void cleanup() {
        final SBLogger[] loggerArray = TikaPSTIndexer.getLoggerArray();
        final Iterator<Map.Entry<String, Integer>> it = this.fileCounts.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Integer> pairs = it.next();
            if (loggerArray == null) {
                break;
            }
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer ofd) {
        ofd.declare(new Fields(STRINGS[4]));
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }

    private static IllegalArgumentException passThrough(IllegalArgumentException var) {
        return var;
    }

    private static final String[] STRINGS;

    // decodes the packed string table
    static {
        final String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0006';
        int offset = -1;
        int key = 41;
        boolean secondPart = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 63;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0006';
            offset = -1;
            key = 87;
            secondPart = true;
        }
        STRINGS = decoded;
    }
}
