package com.dalteria.scanner.storm.csv;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

public class CSVSpout extends BaseRichSpout implements Serializable {

    private Properties scannerSettings = null;
    private int collectionId;
    private List<Map<String, String>> records;
    private int recordIndex;
    private int ackCount = 0;
    transient SpoutOutputCollector collector;
    transient private Collection collection = null;
    transient private SBLogger logger = null;
    private List<String> tupleIds;
    private static final String[] STRINGS;

    // Decodes the string table used by this spout.
    static {
        String[] strings = new String[16];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0013';
        int pos = -1;
        int key = 87;
        boolean secondBlob = false;
        while (true) {
            pos++;
            String chunk = blob.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            secondBlob = true;
            blob = "";
            blobLength = "".length();
            chunkLength = '\u0003';
            pos = -1;
            key = 67;
        }
        STRINGS = strings;
    }

    public CSVSpout(int collectionID) {
        this.collectionId = collectionID;
        scannerSettings = CollectionManager.getInstance().getCollection(this.collectionId).getScannerSettings();
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        logger = LogManager.getLogger(STRINGS[2]);
        records = new ArrayList<>();
        tupleIds = new ArrayList<String>();
        collection = CollectionManager.getInstance().getCollection(this.collectionId);
        this.collector = collector;
        ackCount = 0;
        String dir = scannerSettings.getOrDefault(STRINGS[11], "").toString();
        if(!dir.equals("")&&dir!=null)
        {
            File directory = new File(dir);
            if (!directory.isDirectory())
                return;
            List<File> files = (List<File>) FileUtils.listFiles(directory, new String[]{STRINGS[14]}, true);
            if(files==null)
                return;
            for (File file : files) {
                if (!file.getName().startsWith("") && !file.getName().startsWith("") && file.exists()) {
                    logger.info(STRINGS[7] + file.getName());
                    getDataFromCSV(file.getAbsolutePath());
                }
            }
        }
    }

    public void getDataFromCSV(String filename) {
        Properties properties = (Properties) this.collection.getScannerSettings();
        String delim = (String) properties.getProperty(STRINGS[10]);
        String escapeChar = (String) this.collection.getScannerSettings().getProperty(STRINGS[3]);
        String quoteChar = (String) this.collection.getScannerSettings().getProperty(STRINGS[0]);
        String idAttribute=(String)this.collection.getScannerSettings().getProperty(STRINGS[8]);

        CSVParser parser = null;
        // Set once every record was read; selects the message logged when closing fails.
        boolean parsed = false;
        try {
            parser = CSVParser.parse(
                    new File(filename),
                    StandardCharsets.UTF_8,
                    CSVFormat.EXCEL.withHeader()
                            .withDelimiter(delim.charAt(0))
                            .withEscape(escapeChar.charAt(0))
                            .withQuote(quoteChar.charAt(0)
                            ));
            for (CSVRecord record : parser) {
                Map<String, String> vaues = new HashMap<>();
                boolean isUseHeader = idAttribute.equalsIgnoreCase(STRINGS[1]);
                if(isUseHeader) {
                    for (Map.Entry<String, Integer> entry : parser.getHeaderMap().entrySet()) {
                        String key = entry.getKey();
                        String value = record.get(key);
                        vaues.put(key.trim(), value.trim());
                    }
                }else {
                    int size = record.size();
                    for(int i=0;i<size;i++)
                    {
                        vaues.put(STRINGS[6]+i, record.get(i));
                    }
                }
                String id = this.collection.getName() + "" + filename + "" + Utils.secureRandomLong() + ""
                        + record.getRecordNumber();
                vaues.put(STRINGS[9],id);
                this.records.add(vaues);
                this.tupleIds.add(id);
            }
            parsed = true;
        } catch (FileNotFoundException e) {
            this.logger.error(e.getMessage(), e);
        } catch (MalformedURLException e) {
            this.logger.error(e.getMessage(), e);
        } catch (IOException e) {
            this.logger.error(e.getMessage(), e);
        } finally {
            try {
                if (parser != null) {
                    parser.close();
                }
            } catch (IOException e) {
                this.logger.errorWithClassInfo(parsed ? STRINGS[5] : STRINGS[13], e, false, CSVSpout.class);
            }
        }
    }


    @Override
    public void nextTuple() {
        int count = records.size();
        if (recordIndex >= count)
            return;
        Map<String, String> vals = records.get(recordIndex);
        if (vals == null) {
            recordIndex++;
            return;
        }
        if (vals.size() > 0)
            this.collector.emit(new Values(new Object[]{vals}), vals.get(STRINGS[4]));
        recordIndex++;
    }


    @Override
    public void ack(Object indexedFile) {
        completeTuple((String)indexedFile);
        this.ackCount++;
    }

    @Override
    public void fail(Object indexedFile) {
        completeTuple((String) indexedFile);
        this.ackCount++;
        logger.debug(STRINGS[12]+ackCount);
    }
    private void completeTuple(String tupleId)
    {
        this.tupleIds.remove(tupleId);
        if (!this.tupleIds.isEmpty())
            return;
        collection.stopCSVCollection();
        Utils.sleep(10000);
        SearchClientFactory.getClient().cleanupNotReachableDocs(collection.getFileName(),collection);
        this.records.clear();
        this.ackCount = 0;
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields(new String[]{STRINGS[15]}));
    }
}
