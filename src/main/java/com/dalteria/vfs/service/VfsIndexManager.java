/*
 * Keeps the service's search indices in shape through a lazily created singleton. At class load a
 * static block fills a string table whose entries supply the index names, mapping file names,
 * setting keys and log text used by every other member. initializeIndices first deletes indices
 * whose mapping holds a marker value and then creates missing indices from mapping files in the
 * web application's configuration folder. Each path calls VfsService.flowGuard() and, when it
 * returns non-null, skips deletions and singleton creation. Search client failures are logged
 * rather than thrown, except in indicesExist.
 */
package com.dalteria.vfs.service;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.opensearch.common.settings.Settings;

/**
 * Manages the OpenSearch indices required by the VFS service.
 */
public class VfsIndexManager {

    private static final SBLogger logger;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile VfsIndexManager instance;
    /**
     * Interned strings read by fixed position; every index name, key and message below comes from
     * here.
     */
    private static final String[] vfs;

    static {
        // Decodes the encoded string table from two length-prefixed segment lists.
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u0017';
        int key = 73;
        int pos = -1;
        boolean secondPass = false;
        while (true) {
            pos++;
            // pos starts at -1 and is advanced first. The first segment's length is given in code,
            // and each later segment is preceded by one char holding its length, which this
            // increment skips.
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            // When the first list runs out, the loop restarts on a second list with its own key
            // and first length. count is not reset, so the second list's entries follow the
            // first's, and the second exhausted list ends the loop.
            if (secondPass) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\t';
            pos = -1;
            key = 40;
            secondPass = true;
        }
        vfs = decoded;
        // The logger is built only after the table is assigned, because its name is a table entry.
        logger = LogManager.getLogger(vfs[25]);
    }

    private VfsIndexManager() {}

    public static VfsIndexManager getInstance() {
        String guard = VfsService.flowGuard();
        VfsIndexManager current = instance;
        // With a non-null guard nothing is created, and the current value is returned, which may
        // be null.
        if (guard == null) {
            if (current == null) {
                synchronized (VfsIndexManager.class) {
                    // Rechecked under the lock so two threads that both saw null create only one
                    // instance.
                    if (instance == null) {
                        instance = new VfsIndexManager();
                    }
                }
            }
            current = instance;
        }
        return current;
    }

    /**
     * Drops stale indices whose mapping carries a marker value,
     * then creates any indices that are missing.
     */
    public synchronized void initializeIndices() {
        // Drops run before creates, so an index that appears in both lists is rebuilt in the same
        // call.
        dropStaleIndex(vfs[13], vfs[22]);
        dropStaleIndex(vfs[4], vfs[19]);
        dropStaleIndex(vfs[1], vfs[28]);

        createIndexIfMissing(vfs[26], vfs[6]);
        createIndexIfMissing(vfs[14], vfs[8]);
        createIndexIfMissing(vfs[7], vfs[23]);
    }

    /**
     * Deletes the given index if the named mapping entry holds the stale marker value.
     *
     * @param indexName      the OpenSearch index name to check
     * @param settingName    the mapping key to read
     */
    private void dropStaleIndex(String indexName, String settingName) {
        // With a non-null guard the existence check is skipped and the method returns after
        // reading the mapping, so nothing is deleted.
        String guard = VfsService.flowGuard();
        try {
            SearchClient client = SearchClientFactory.getClient();
            if (guard == null) {
                if (!client.hasIndex(indexName)) {
                    return;
                }
                client = SearchClientFactory.getClient();
            }
            String value = (String) client.getMapping(indexName).get(settingName);
            // The constant is the receiver, so a null mapping value counts as not stale instead of
            // throwing.
            boolean stale = vfs[24].equals(value);
            if (guard != null || !stale) {
                return;
            }
            logger.warn(vfs[20] + indexName
                            + vfs[17]
                            + settingName + vfs[15]);
            SearchClientFactory.getClient().deleteIndex(indexName);
        } catch (Exception e) {
            logger.error(vfs[18] + indexName + vfs[10] + e.getMessage(), e);
        }
    }

    /**
     * Returns true if both primary VFS indices already exist.
     */
    public boolean indicesExist() {
        String guard = VfsService.flowGuard();
        // With a non-null guard only this first index decides the result.
        boolean exists = SearchClientFactory.getClient().hasIndex(vfs[26]);
        if (guard == null) {
            if (!exists) {
                return false;
            }
            exists = SearchClientFactory.getClient().hasIndex(vfs[14]);
        }
        return exists;
    }

    /**
     * Marks the service as not ready and deletes all VFS indices.
     */
    public synchronized void deleteIndices() {
        // Marked not ready before any deletion, and this holds even if the deletions fail, because
        // dropIndex only logs errors.
        VfsService.markNotReady();

        dropIndex(vfs[26]);
        dropIndex(vfs[14]);
        dropIndex(vfs[7]);
    }

    private void dropIndex(String name) {
        String guard = VfsService.flowGuard();
        try {
            boolean exists = SearchClientFactory.getClient().hasIndex(name);
            // A non-null guard or an absent index leaves everything untouched.
            if (guard != null || !exists) {
                return;
            }
            SearchClientFactory.getClient().deleteIndex(name);
        } catch (Exception e) {
            logger.error(vfs[11]
                    + name + vfs[5] + e.getMessage(), e);
        }
    }

    private void createIndexIfMissing(String indexName, String mappingFileName) {
        String guard = VfsService.flowGuard();
        try {
            if (SearchClientFactory.getClient().hasIndex(indexName)) {
                return;
            }
            // Load mapping from file
            String mappingPath = CollectionManager.getRealBasePath() + File.separator
                    + CollectionManager.getWebInfPath() + File.separator
                    + vfs[16] + File.separator
                    + mappingFileName;
            // The file path is base path, WEB-INF path, a folder named in the table and the
            // mapping file name, and the file is read in the JVM default charset.
            String mapping = FileUtils.readFileToString(new File(mappingPath), Charset.defaultCharset());

            org.opensearch.common.settings.Settings.Builder settingsBuilder = Settings.builder();
            // Two settings named in the table are each set to 1.
            settingsBuilder.put(vfs[27], 1)
                    .put(vfs[12], 1);

            SearchClientFactory.getClient().createIndex(indexName, settingsBuilder, mapping);
            logger.info(vfs[29]
                    + indexName);

        } catch (Exception e) {
            String message = String.valueOf(e.getMessage());
            // String.valueOf turns a null message into "null", so contains cannot throw. With a
            // null guard, a message containing either table entry is logged at info level and the
            // method returns instead of reporting an error.
            if (guard == null && (message.contains(vfs[0]) || message.contains(vfs[3]))) {
                logger.info(vfs[21]
                        + indexName + vfs[9]);
                return;
            }
            logger.error(vfs[2]
                    + indexName + vfs[10] + e.getMessage(), e);
        }
    }
}
