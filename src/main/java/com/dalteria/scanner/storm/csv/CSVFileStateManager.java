/*
 * Keeps one OpenSearch index per collection that records, for each CSV file, its path, name,
 * modification time, size, checksum, processing time, record count and status, so a scan can skip
 * files that have not changed. Each record's document id is the MD5 hex of the file's absolute
 * path, so lookups, saves and deletes all derive the same id, and saving a state for a path
 * already stored replaces the earlier record. A caller creates the index with
 * ensureStateIndexExists, asks needsReprocessing for each file, then saves a state built by
 * createCompletedState or createFailedState, and may prune records with cleanupOrphanedStates.
 * Exceptions from search client calls are caught and logged rather than thrown.
 */
package com.dalteria.scanner.storm.csv;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.util.DateTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Manages the CSV file state index in OpenSearch.
 * Tracks processed CSV files for incremental processing support.
 */
public class CSVFileStateManager {

    private static final SBLogger LOGGER;
    private static final String stateDocType;
    /**
     * Shared table of constant strings filled once by the static block and read by fixed index
     * throughout the class, including for index names, field names and log messages.
     */
    private static final String[] strings;

    // Decodes the encoded string table in two blocks of length-prefixed segments
    static {
        // The table has 44 slots and count fills them in order, so indexes used elsewhere depend
        // on the order of segments across both blocks.
        String[] decoded = new String[44];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = ' ';
        int key = 95;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            // Takes the next segment of segmentLength characters; for the first segment of each
            // block the length comes from the initial value, and for later ones from the character
            // just before the segment.
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mix;
                switch (i % 7) {
                    case 0:
                        mix = 112;
                        break;
                    case 1:
                        mix = 91;
                        break;
                    case 2:
                        mix = 20;
                        break;
                    case 3:
                        mix = 64;
                        break;
                    case 4:
                        mix = 42;
                        break;
                    case 5:
                        mix = 11;
                        break;
                    default:
                        mix = 2;
                        break;
                }
                // Each character is XORed with the block key combined with one of seven mix values
                // chosen by the character's position modulo 7, so the same character decodes
                // differently at different positions.
                chars[i] = (char) (chars[i] ^ (key ^ mix));
            }
            decoded[count++] = new String(chars).intern();
            // Moves past the segment; while text remains, the character there gives the next
            // segment's length and the loop continues within the same block.
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block ends, the loop restarts on the second block with a new key and
            // starting length, and lastBlock makes the next block end stop the loop.
            encoded = "";
            encodedLength = "".length();
            segmentLength = '"';
            position = -1;
            key = 92;
            lastBlock = true;
        }
        strings = decoded;
        // The logger is built only after the whole table is filled, because its name is read from
        // the table.
        stateDocType = strings[18];
        LOGGER = LogManager.getLogger(strings[19]);
    }

    private final int collectionId;
    private final String stateIndexName;
    private final SearchClient client;

    public CSVFileStateManager(int collectionId) {
        this.collectionId = collectionId;
        // The index name is a fixed prefix, then the collection id, then a fixed suffix, giving
        // each collection its own state index.
        this.stateIndexName = strings[12] + collectionId + strings[35];
        this.client = SearchClientFactory.getClient();
    }

    /**
     * Returns the state index name for this collection.
     */
    public String getStateIndexName() {
        return stateIndexName;
    }

    /**
     * Ensures the state index exists. Creates it if not present.
     */
    public void ensureStateIndexExists() {
        try {
            // Creation runs only when the index is absent, so repeated calls leave an existing
            // index and its records untouched.
            if (!client.hasIndex(stateIndexName)) {
                // The new index gets two settings with the values 1 and 0, and createIndex also
                // receives a third argument taken from the string table.
                Settings.Builder settings = Settings.builder()
                        .put(strings[15], 1)
                        .put(strings[32], 0);
                boolean success = client.createIndex(stateIndexName, settings, strings[23]);
                if (success) {
                    LOGGER.info(strings[39] + stateIndexName);
                } else {
                    LOGGER.warn(strings[42] + stateIndexName);
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a caller cannot tell from this method whether
            // the index now exists.
            LOGGER.error(strings[38] + e.getMessage(), e);
        }
    }

    /**
     * Gets the state of a previously processed CSV file.
     *
     * @param filePath Absolute path of the CSV file
     * @return Optional containing the file state, or empty if not found
     */
    public Optional<CSVFileState> getFileState(String filePath) {
        try {
            // The id must be derived exactly as in saveFileState, so the same absolute path string
            // must be passed; another spelling of the same file gives another id and no match.
            String docId = DigestUtils.md5Hex(filePath);
            Map<String, Object> doc = client.getDocument(stateIndexName, docId);
            // A null or empty document counts as not found, as does any exception, so an empty
            // result does not show the file was never processed.
            if (doc != null && !doc.isEmpty()) {
                return Optional.of(toFileState(doc));
            }
        } catch (Exception e) {
            LOGGER.warn(strings[8] + filePath + strings[2] + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Saves or updates the state of a processed CSV file.
     *
     * @param state The file state to save
     */
    public void saveFileState(CSVFileState state) {
        try {
            // Hashing the path gives a fixed-length id for any path length, and saving again for
            // the same path overwrites the existing document instead of adding one.
            String docId = DigestUtils.md5Hex(state.filePath());
            XContentBuilder builder = XContentFactory.jsonBuilder()
                    .startObject()
                    .field(strings[25], state.filePath())
                    .field(strings[7], state.fileName())
                    .field(strings[30], state.lastModified())
                    .field(strings[26], state.fileSize())
                    .field(strings[27], state.md5Checksum())
                    .field(strings[43], state.lastProcessed())
                    .field(strings[14], state.recordCount())
                    .field(strings[19], state.status())
                    .endObject();
            client.indexDocument(stateIndexName, docId, builder);
            LOGGER.debug(strings[1] + state.fileName());
        } catch (Exception e) {
            // Failures are logged and swallowed, so a failed save means the file will look new or
            // changed on the next run.
            LOGGER.error(strings[0] + state.filePath() + strings[34] + e.getMessage(), e);
        }
    }

    /**
     * Checks whether a CSV file needs reprocessing.
     *
     * @param file The file on disk
     * @param mode The processing mode
     * @return true if the file should be processed
     */
    public boolean needsReprocessing(File file, String mode) {
        // This mode always processes the file from scratch
        if (strings[31].equalsIgnoreCase(mode)) {
            return true;
        }

        // Otherwise only process if new or modified
        Optional<CSVFileState> existingState = getFileState(file.getAbsolutePath());
        // A missing record, including one missing because the lookup failed, makes the file count
        // as new, so errors lean toward processing it again.
        if (existingState.isEmpty()) {
            LOGGER.info(strings[41] + file.getName());
            return true;
        }

        CSVFileState state = existingState.get();
        // The decision about changes is left to CSVFileState, which gets only the current
        // modification time and length; the stored checksum is not compared here.
        if (state.needsReprocessing(file.lastModified(), file.length())) {
            LOGGER.info(strings[28] + file.getName());
            return true;
        }

        LOGGER.info(strings[33] + file.getName());
        return false;
    }

    /**
     * Removes state entries for files that no longer exist on disk.
     *
     * @param currentFilePaths List of currently existing file paths
     */
    public void cleanupOrphanedStates(List<String> currentFilePaths) {
        try {
            // Matching is by exact string, so the list should hold absolute paths in the same form
            // used when states were saved.
            Set<String> currentSet = new HashSet<>(currentFilePaths);
            // Get all existing states and find orphans
            Map<String, CSVFileState> allStates = getAllFileStates();
            int deleted = 0;
            for (String filePath : allStates.keySet()) {
                if (!currentSet.contains(filePath)) {
                    String docId = DigestUtils.md5Hex(filePath);
                    // Each delete is a separate call; an exception here stops the loop, leaving
                    // later orphans for a later run and skipping the summary log.
                    client.deleteDocument(stateIndexName, docId);
                    deleted++;
                    LOGGER.info(strings[40] + filePath);
                }
            }
            if (deleted > 0) {
                LOGGER.info(strings[11] + deleted + strings[5]);
            }
        } catch (Exception e) {
            LOGGER.error(strings[13] + e.getMessage(), e);
        }
    }

    /**
     * Gets all file states for this collection.
     */
    public Map<String, CSVFileState> getAllFileStates() {
        Map<String, CSVFileState> states = new HashMap<>();
        try {
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                    .query(QueryBuilders.matchAllQuery())
                    .size(10000);

            SearchResponse response = client.search(sourceBuilder, stateIndexName);
            if (response != null && response.getHits() != null) {
                for (SearchHit hit : response.getHits().getHits()) {
                    CSVFileState state = toFileState(hit.getSourceAsMap());
                    // Records are keyed by stored path, so two records with the same path keep
                    // only the later hit.
                    states.put(state.filePath(), state);
                }
            }
        } catch (Exception e) {
            LOGGER.error(strings[3] + e.getMessage(), e);
        }
        return states;
    }

    /**
     * Creates a file state for a completed file.
     */
    public CSVFileState createCompletedState(File file, int recordCount) {
        // If the file cannot be read the checksum stays empty and the state is still returned with
        // the current time and given count.
        String md5 = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            // The checksum reads the whole file, so the cost grows with file size.
            md5 = DigestUtils.md5Hex(fis);
        } catch (IOException e) {
            LOGGER.warn(strings[10] + file.getName() + strings[2] + e.getMessage());
        }

        return new CSVFileState(
                file.getAbsolutePath(),
                file.getName(),
                file.lastModified(),
                file.length(),
                md5,
                DateTimeUtils.nowUtcString(),
                recordCount,
                strings[9]
        );
    }

    /**
     * Creates a file state for a failed file.
     */
    public CSVFileState createFailedState(File file) {
        // A failed state stores no checksum and zero records, and its status differs from the
        // completed one.
        return new CSVFileState(
                file.getAbsolutePath(),
                file.getName(),
                file.lastModified(),
                file.length(),
                "",
                DateTimeUtils.nowUtcString(),
                0,
                strings[20]
        );
    }

    /**
     * Deletes the state index for this collection.
     */
    public void deleteStateIndex() {
        try {
            // Checking first makes the call do nothing when the index is missing.
            if (client.hasIndex(stateIndexName)) {
                client.deleteIndex(stateIndexName);
                LOGGER.info(strings[24] + stateIndexName);
            }
        } catch (Exception e) {
            LOGGER.error(strings[17] + e.getMessage(), e);
        }
    }

    /**
     * Converts a raw map to a CSVFileState object.
     */
    private CSVFileState toFileState(Map<String, Object> fields) {
        // Missing string fields become empty strings and missing numbers become zero, so a partial
        // document still yields a state object.
        return new CSVFileState(
                (String) fields.getOrDefault(strings[21], ""),
                (String) fields.getOrDefault(strings[29], ""),
                toLong(fields.get(strings[4])),
                toLong(fields.get(strings[6])),
                (String) fields.getOrDefault(strings[16], ""),
                (String) fields.getOrDefault(strings[37], ""),
                toInt(fields.get(strings[22])),
                (String) fields.getOrDefault(strings[36], "")
        );
    }

    /**
     * Numbers of any type are narrowed with longValue, so 12.7 becomes 12; text is parsed, so
     * "123" gives 123, and unparseable text such as "abc" gives 0.
     */
    private long toLong(Object value) {
        if (value == null) return 0L;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Same rules as toLong but narrowed with intValue, so a stored Long above the int range wraps
     * instead of failing.
     */
    private int toInt(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
