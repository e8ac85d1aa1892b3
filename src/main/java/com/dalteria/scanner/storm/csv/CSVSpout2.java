/*
 * Storm spout that reads CSV files from a directory named in the collection's scanner settings and
 * emits each record as a single-field map tuple. Each record's message ID is also stored in the
 * map and tracked until Storm acks or fails it. open collects the file paths and builds the
 * transient state. Each nextTuple call opens the next file when none is open, emits every record
 * of that file, then closes it. One particular message ID, on completion, stops the collection and
 * flushes, refreshes and cleans the search index. Most steps branch on whether CSVBolt.getManagers
 * returns null, and message texts and setting keys come from a table decoded once at class load.
 */
package com.dalteria.scanner.storm.csv;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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

/**
 * Spout that emits the records of the CSV files found in a configured directory.
 */
public class CSVSpout2 extends BaseRichSpout implements Serializable {
    /**
     * Transient fields are rebuilt in open, because Storm serializes the spout before running it
     * and only the remaining fields travel with it.
     */
    private int collectionId;
    private  int completedCount = 0;
    private transient SpoutOutputCollector collector;
    private transient Collection collection;
    private transient SBLogger logger;
    /**
     * Message IDs emitted but not yet acked or failed; completeTuple removes each one.
     */
    private List<String> emittedIds;


    private Properties scannerSettings = null;
    private List<String> filePaths;
    private transient Iterator fileIterator;

    private transient CSVParser csvParser;
    private String delimiter=null;
    private String escapeChar=null;
    private String quoteChar=null;
    private String scanMode=null;
    private String currentFile=null;
    private transient Iterator<CSVRecord> recordIterator = null;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[19];
        // The second call continues filling the same array from the index the first call returned,
        // so both packed texts share one table.
        int count = unpack(strings, 0, "", 18, 111);
        unpack(strings, count, "", 19, 20);
        STRINGS = strings;
    }

    // splits a packed text into length-prefixed chunks and decodes each chunk
    private static int unpack(String[] target, int count, String packed, int firstLength, int key) {
        // The first chunk has a fixed length; each later chunk is preceded by one character whose
        // numeric value is that chunk's length.
        int length = firstLength;
        int pos = 0;
        while (true) {
            target[count++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String decode(String chunk, int key) {
        // Each character is XOR-ed with the base key, altered by a value picked by the character's
        // index modulo 7, and the result is interned.
        char[] buf = chunk.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int k2 = key;
            switch (i % 7) {
            case 0:
                k2 ^= 0x18;
                break;
            case 1:
                k2 ^= 0x6f;
                break;
            case 2:
                k2 ^= 0x72;
                break;
            case 3:
                k2 ^= 0x73;
                break;
            case 4:
                k2 ^= 0x2c;
                break;
            case 5:
                k2 ^= 0x67;
                break;
            default:
                k2 ^= 0x7c;
                break;
            }
            buf[i] ^= k2;
        }
        return new String(buf).intern();
    }

    //constructor
    public CSVSpout2(int collectionId) {
        CSVBolt.getManagers();
        this.collectionId = collectionId;
        // Scanner settings are captured here, when the spout is constructed, and serialized with
        // it; open reads the directory from this copy.
        this.scannerSettings = CollectionManager.getInstance().getCollection(collectionId).getScannerSettings();
        if (LogManager.getCounter() == 0) {
            // When the LogManager counter is zero, CSVBolt's managers are set to a new
            // four-element array of nulls, which makes the later null checks take the non-null
            // branches.
            CSVBolt.setManagers(new LogManager[4]);
        }
    }


    public void open(Map map, TopologyContext topologyContext, SpoutOutputCollector collector) {
        this.logger = LogManager.getLogger(STRINGS[16]);
        this.emittedIds = new ArrayList<String>();
        this.filePaths = new ArrayList<String>();
        this.collection = CollectionManager.getInstance().getCollection(this.collectionId);
        this.collector = collector;
        File dir=null;
        this.delimiter = collection.getScannerSettings().getProperty(STRINGS[17]);
        this.escapeChar = collection.getScannerSettings().getProperty(STRINGS[14]);
        this.quoteChar = collection.getScannerSettings().getProperty(STRINGS[13]);
        LogManager[] managers = CSVBolt.getManagers();
        this.scanMode = collection.getScannerSettings().getProperty(STRINGS[11]);

        this.completedCount=0;
        // A missing directory setting defaults to an empty string, which skips the listing and
        // leaves filePaths empty.
        String extDir = scannerSettings.getOrDefault(STRINGS[8],
                "").toString();
        if (managers != null) {
            if (extDir != null && !extDir.equals("") ) {
                dir = new File(extDir);
                if (dir != null && dir.isDirectory()) {
                    // Lists matching files recursively under the directory, filtering by a single
                    // extension.
                    List<File> files = (List<File>) FileUtils.listFiles(dir,
                            new String[] { STRINGS[2] }, true);
                    if (files != null) {
                        for (File f1 : files) {
                            // Each listed file that passes both name-prefix checks and still
                            // exists is recorded by absolute path and logged.
                            if(!f1.getName().startsWith("") && !f1.getName().startsWith("")
                                    && f1.exists()){
                                this.filePaths.add(f1.getAbsolutePath());
                                this.logger.info(STRINGS[0]+f1.getName());
                            }
                        }
                    }
                }
            }

            // The file iterator is only created when managers is non-null.
            this.fileIterator = this.filePaths.iterator();
        }

    }

    /**
     * Each call processes one whole file. It opens the next file if none is open, emits all of its
     * records, then closes the parser so that the next call moves on. Once the files run out,
     * every further call emits another error tuple. Exceptions are logged and not rethrown, so
     * nextTuple never fails.
     */
    public void getCSVRecord() {
        LogManager[] managers = CSVBolt.getManagers();
        try {
            if (managers != null && this.csvParser == null) {
                boolean isNext = openNextFile();
                // this writes an error msg
                if (!isNext) {
                    emitErrorTuple();
                }
            }

            if (this.csvParser != null) {
                this.recordIterator = this.csvParser.iterator();
            }

            if (managers == null) {
                // takes at most one record without emitting it
                if (this.recordIterator.hasNext()) {
                    this.recordIterator.next();
                }
            } else {
                while (this.recordIterator.hasNext()) {
                    // Record column name and value
                    Map<String, String> doc = new HashMap<String, String>();
                    CSVRecord rec = this.recordIterator.next();

                    // In the header-keyed case, keys and values come from the parser's header map
                    // and are trimmed. Otherwise keys are a fixed prefix plus the column index,
                    // for example prefix+0 and prefix+1 for a two-column row, with values
                    // untrimmed.
                    if (hasActiveParser()) {
                        Set<Map.Entry<String, Integer>> headerFields = this.csvParser
                                .getHeaderMap().entrySet();
                        String fieldValue = "";
                        for (Map.Entry recField : headerFields) {
                            fieldValue = rec.get((String) recField.getKey());
                            doc.put(((String) recField.getKey()).trim(),
                                    fieldValue.trim());
                        }
                    } else {
                        int totalFields = rec.size();
                        for (int i = 0; i < totalFields; i++) {
                            doc.put(STRINGS[7] + i, rec.get(i));
                        }

                    }
                    // The random long makes IDs differ even when the same file and record number
                    // are scanned again.
                    String jobId = this.collection.getName() + ""
                            + this.currentFile + ""
                            + Utils.secureRandomLong() + ""
                            + rec.getRecordNumber();
                    doc.put(STRINGS[10], jobId);
                    this.emittedIds.add(jobId);
                    // Emitting with jobId as the message ID makes Storm call ack or fail with that
                    // same string.
                    this.collector.emit(new Values(doc), jobId);
                }
            }
            // close parser
            if (managers == null || this.csvParser != null) {
                this.csvParser.close();
                this.csvParser = null;
            }

        } catch (Exception ex) {
            this.logger.error(ex.getMessage(), ex);
        }

    }

    private boolean hasActiveParser() {
        LogManager[] managers = CSVBolt.getManagers();
        // Header-keyed records are used only when managers is null or the scan mode matches one
        // setting (ignoring case), and then only while a parser is open.
        if (managers != null && !this.scanMode.equalsIgnoreCase(STRINGS[18])) {
            return false;
        } else if (this.csvParser != null) {
            return true;
        }
        return false;
    }

    // returns false when there is no further file to open
    private boolean openNextFile() {
        LogManager[] managers = CSVBolt.getManagers();
        if (managers == null) {
            // Without managers this only reports whether a file remains, and does not advance the
            // iterator.
            return this.fileIterator.hasNext();
        }
        String filePath = null;
        try {
            if (this.fileIterator.hasNext()) {
                filePath = (String) this.fileIterator.next();
                this.currentFile = filePath;

                if (filePath != null) {
                    // The first record is taken as the header. Delimiter, escape and quote are
                    // each the first character of their setting. An empty or absent setting throws
                    // an unchecked exception that getCSVRecord logs, and that file is skipped
                    // because the iterator has already advanced.
                    this.csvParser = CSVParser.parse(new File(filePath), StandardCharsets.UTF_8,
                            CSVFormat.EXCEL.withHeader()
                                    .withDelimiter(this.delimiter.charAt(0))
                                    .withEscape(this.escapeChar.charAt(0))
                                    .withQuote(this.quoteChar.charAt(0)));
                }
                return true;
            } else {
               return false;
            }

        } catch (FileNotFoundException ex) {
            this.logger.error(ex.getMessage(), ex);
        } catch (MalformedURLException ex) {
            this.logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            this.logger.error(ex.getMessage(), ex);
        }
        // An I/O failure still returns true, so no error tuple is emitted; csvParser stays null
        // and the next call tries the following file.
        return true;
    }

    private void emitErrorTuple() {
        Map<String, String> doc = new HashMap<String, String>();
        // The map carries a single fixed key and value to mark that no file was left to open.
        doc.put(STRINGS[4], STRINGS[12]);
        this.collector.emit(new Values(doc), doc.get(STRINGS[10]));
    }

    @Override
    public void nextTuple() {

        getCSVRecord();

    }

    @Override
    public void ack(Object id) {
        // ack and fail are handled identically; a failed record is not re-emitted.
        completeTuple((String) id);
        completedCount++;
    }

    @Override
    public void fail(Object id) {
        completeTuple((String) id);
        completedCount++;
    }

    private void completeTuple(String id) {
        LogManager[] managers = CSVBolt.getManagers();
        // Removing an ID that is not in the list does nothing.
        this.emittedIds.remove(id);
        if (managers != null) {
            if (!id.equals(STRINGS[3])) {
                // Other IDs return here without resetting completedCount, so it keeps counting.
                return;
            }
            // The one-minute sleep blocks this spout's thread, so no tuples are emitted meanwhile.
            Utils.sleep(60000);
            System.out.println(STRINGS[5]);
            collection.stopCSVCollection();
            System.out.println(STRINGS[6]);
            // Flush then refresh makes the indexed documents persisted and searchable before the
            // cleanup of unreachable documents runs against the same index.
            ElasticRestClient.getInstance().flushIndex(collection.getFileName());
            ElasticRestClient.getInstance().refreshIndex(collection.getFileName());
            System.out.println(STRINGS[15]);
            System.out.println(STRINGS[9]);
            ElasticRestClient.getInstance().cleanupNotReachableDocs(collection.getFileName(),collection);
        }
        // Reached only when managers is null or the special ID completed; ack and fail then
        // increment the count, so it reads 1 afterwards.
        this.completedCount = 0;
    }


    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // One output field, matching the one-element Values each emit sends.
        declarer.declare(new Fields(STRINGS[1]));
    }
}
