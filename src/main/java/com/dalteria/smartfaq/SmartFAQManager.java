/*
 * Lazily creates one shared manager that, on first construction, makes sure two search indexes
 * exist and creates any that is missing. Each is built from a mapping file under the web-inf path,
 * fixed settings, and shard, replica and refresh values taken from CollectionManager. Every index
 * name, settings key, file name and log message is read by position from a string table that the
 * static initializer fills once. The manager also hands out random MD5-based IDs.
 */
package com.dalteria.smartfaq;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.opensearch.common.settings.Settings;

public class SmartFAQManager {

    /**
     * Both are set at the very end of the static initializer from table entries, so they are only
     * valid once the table is filled.
     */
    private static final String SETTING_VALUE_PRIMARY;
    private static final String SETTING_VALUE_SECONDARY;

    // logger
    private SBLogger logger = null;
    /**
     * Stays null until getInstance is called while SmartFAQServiceImpl.getLoggers() returns
     * non-null.
     */
    private static SmartFAQManager instance
            = null;

    private SmartFAQManager() {
        // The logger is obtained before either index check, because both methods log their
        // failures through it.
        logger = LogManager
                .getLogger(strings[14]);
        // ensure primary index exists
        ensurePrimaryIndex();
        // ensure secondary index exists
        ensureSecondaryIndex();
    }

    private void ensurePrimaryIndex() {

        // Check-then-create: any failure, such as a missing mapping file or a client error, is
        // logged and swallowed, so construction still completes without the index.
        try {

            SearchClient client = SearchClientFactory.getClient();
            // create index if it doesn't exist
            if (!client.hasIndex(strings[46])) {
                String bp = CollectionManager.getRealBasePath();
                // The path is built from the real base path, the web-inf path, a subdirectory and
                // a file name, and is read with the platform default charset.
                String mapping = FileUtils.readFileToString(new File(bp + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[38] + File.separator + strings[64]), Charset.defaultCharset());

                final Settings.Builder settings = Settings.builder()
                        .put(strings[69], strings[70])
                        .put(strings[66], 10)
                        .put(strings[58], strings[32])
                        .put(strings[35], false)
                        .put(strings[4], strings[54])
                        .put(strings[67], strings[17])
                        .put(strings[27], strings[53])
                        .put(strings[15], strings[23])
                        .put(strings[13], strings[45])
                        .put(strings[47], "")
                        .put(strings[52], strings[1])
                        .put(strings[3], strings[17])
                        .put(strings[42], strings[44])
                        .put(strings[55], strings[23])
                        .put(strings[25], strings[31])
                        .put(strings[33], true)
                        .put(strings[29], 100)

                        ;

                // Shard count, replica count and refresh interval come from the collection
                // configuration rather than fixed values.
                CollectionManager collectionManager = CollectionManager.getInstance();
                settings
                        .put(strings[5], collectionManager.getShards())
                        .put(strings[11], collectionManager.getReplicas())
                        .put(strings[51], collectionManager.getRefreshInterval())

                        ;

                settings.build();
                SearchClientFactory.getClient().createIndex(strings[7], settings, mapping);
            }
        } catch (Exception exception) {
            logger.error(strings[56], exception);
        }

    }

    private void ensureSecondaryIndex() {

        try {

            // This repeats the primary steps with its own table entries. A failure here is caught
            // separately, so it does not undo or block the primary index.
            SearchClient client = SearchClientFactory.getClient();
            // create index if it doesn't exist
            if (!client.hasIndex(strings[22])) {
                String bp = CollectionManager.getRealBasePath();
                String mapping = FileUtils.readFileToString(new File(bp + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[19] + File.separator + strings[34]), Charset.defaultCharset());

                final Settings.Builder settings = Settings.builder()
                        .put(strings[6], strings[16])
                        .put(strings[26], 10)
                        .put(strings[36], strings[41])
                        .put(strings[21], false)
                        .put(strings[37], strings[39])
                        .put(strings[9], strings[48])
                        .put(strings[57], strings[28])
                        .put(strings[8], strings[10])
                        .put(strings[2], strings[65])
                        .put(strings[49], "")
                        .put(strings[0], strings[20])
                        .put(strings[59], strings[17])
                        .put(strings[60], strings[40])
                        .put(strings[68], strings[23])
                        .put(strings[63], strings[30])
                        .put(strings[50], true)
                        .put(strings[12], 100)

                        ;

                CollectionManager collectionManager = CollectionManager.getInstance();
                settings
                        .put(strings[43], collectionManager.getShards())
                        .put(strings[24], collectionManager.getReplicas())
                        .put(strings[18], collectionManager.getRefreshInterval())

                        ;

                settings.build();
                SearchClientFactory.getClient().createIndex(strings[62], settings, mapping);
            }
        } catch (Exception exception) {
            logger.error(strings[61], exception);
        }

    }
    public String getUniqueID(String uidPrefix) {
        // Appends 10 random letters or digits to the prefix and hashes the result, so the result
        // is always 32 lowercase hex characters whatever the prefix length. Uniqueness is only
        // probabilistic.
        return DigestUtils.md5Hex(uidPrefix + RandomStringUtils.random(10, true, true));
    }
    public static SmartFAQManager getInstance() {
        // If loggers are not yet available and nothing was created earlier, callers get null. Once
        // an instance exists, it is returned regardless of the loggers.
        if((SmartFAQServiceImpl.getLoggers()) != null){
            if (instance == null) {
                instance = new SmartFAQManager();
            }
        }
        return instance;

    }

    /**
     * Holds 71 entries. Code elsewhere in the class depends on each index keeping its position.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[71];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        // The first chunk length comes from the character literal's code value. The offset starts
        // at -1 because the loop increments it before reading.
        int chunkLength = '4';
        int offset = -1;
        int key = 23;
        boolean lastBlob = false;
        while (true) {
            offset++;
            char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask repeats every 7 positions. For example, at position 9 the mask is 2, so
                // with key 23 the character is XORed with 23^2 = 21.
                switch (i % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 1;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Entries are interned, so equal strings share one instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // While data remains, the character after the chunk gives the next chunk's length.
            if (offset < blobLength) {
                // each chunk is preceded by its length
                chunkLength = blob.charAt(offset);
                continue;
            }
            // The second block is processed once, with key 84. When it is exhausted, lastBlob is
            // already true, so the loop stops.
            if (lastBlob) {
                break;
            }
            // continue with the second encoded block
            blob = "";
            blobLength = "".length();
            chunkLength = '\u0015';
            offset = -1;
            key = 84;
            lastBlob = true;
        }

        // The table is published before the two constants are read from it.
        strings = decoded;
        SETTING_VALUE_SECONDARY = strings[23];
        SETTING_VALUE_PRIMARY = strings[17];
    }
}
