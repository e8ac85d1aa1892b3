/*
 * Builds a FileToIndex listing for a collection's start path. fetchAllFilesToIndex creates the
 * object, attaches a domain when the collection's mapped URLs yield one, then hands it to scanPath
 * to fill in. scanPath looks only one level deep: it adds each direct child as a file or directory
 * entry, or adds the path itself when it is a file. Log text is assembled from messageParts, a
 * table the static block builds once through decode, before any instance field is initialized.
 */
package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.RootURL;

import java.io.File;

public class FileParserRetriever {

    private Collection collection;
    private SBLogger fileLogger = null;

    /**
     * Instance initializers run after class initialization, so messageParts is already filled when
     * this index is read.
     */
    private SBLogger logger = LogManager.getLogger(messageParts[5]);

    /**
     * Gates only the detailed per-entry logging in scanPath; the files and directories collected
     * are the same either way.
     */
    private boolean recursive = false;

    public Collection getCollection() {
        return this.collection;
    }

    /**
     * @param collection     model for the given collection
     */
    public FileParserRetriever(Collection collection) {


        this.collection = collection;


    }

    /**
     * Parse all the files & return FileToIndex object for the given start location
     *
     * @param rootURL     start path for the specific collection to fetch the files
     * @return FileToIndex object with the information about the files inside
     *         the given start path.
     */
    public FileToIndex fetchAllFilesToIndex(String rootURL) {

        FileToIndex file = new FileToIndex(rootURL);
        String domainMapping = RootURL
                .getDomainMapping(collection.getMappedUrls(), file.getPath());
        // An empty mapping is treated like null, so no domain is set on the FileToIndex in either
        // case.
        if (domainMapping != null && !domainMapping.equals("")) {
            file.setDomain(domainMapping);
        }

        scanPath(file);

        return file;

    }

    /**
     * Mutates and returns the same FileToIndex it receives; a missing or unreadable path is logged
     * as not indexed and returned with nothing added.
     */
    private FileToIndex scanPath(FileToIndex filePath) {
        StringBuffer buffer = new StringBuffer();
        File path = new File(filePath.getPath());
        if (!path.exists()) {

            fileLogger.info(filePath.toNotIndex(this.collection.getName()+ messageParts[3]));
            return filePath;
        }

        if (!path.canRead()) {
            fileLogger.info(filePath
                    .toNotIndex(this.collection.getName() + messageParts[10]));
            return filePath;
        }

        if (path.isDirectory() && recursive) {
            fileLogger
                    .info(this.collection.getName() + messageParts[6] + path.getAbsolutePath());
        }

        // File.list returns null for a plain file or on an I/O error, so a file path skips the
        // child loop and is handled by the block below.
        String[] children = path.list();
        if (children != null) {
            if (recursive) {
                fileLogger.info(this.collection.getName() + messageParts[2]);
            }
            for (int i = 0; i < children.length; i++) {
                File tmpfile = new File(path, children[i]);
                if (recursive && tmpfile.isFile()) {
                    fileLogger.info(
                            this.collection.getName() + messageParts[4] + tmpfile.getAbsolutePath()
                                    + messageParts[0]);
                } else if (recursive && tmpfile.isDirectory()){

                    fileLogger.info(this.collection.getName() + messageParts[8] + tmpfile.getAbsolutePath()
                                    + messageParts[1]);
                } else if (recursive){

                    fileLogger.info(this.collection.getName() + messageParts[8] + tmpfile.getAbsolutePath()
                                    + messageParts[9]);
                }
                // Entries that are neither regular files nor directories are skipped;
                // subdirectories are recorded but not descended into.
                if (tmpfile.isFile()) {
                    filePath.addFile(tmpfile.getAbsolutePath());
                } else {
                    if (tmpfile.isDirectory()) {
                        filePath.addDirectory(tmpfile.getAbsolutePath());
                    }
                }
            }
        }
        // A Throwable from the file check or the log call is reported through logger instead of
        // propagating, and the FileToIndex is still returned.
        try {
            if (recursive && path.isFile()) {
                fileLogger.info(this.collection.getName() + messageParts[7] + path.getAbsolutePath());
            }
            if (path.isFile()) {
                filePath.addFile(path.getAbsolutePath());
            }
        } catch (Throwable e) {
            logger.errorWithClassInfo("", e, false, FileParserRetriever.class);
        }
        return filePath;

    }

    private static final String[] messageParts;

    private static final int SIZE = 11;

    static {
        // Both tables write into one array with one running count, so their messages fill
        // consecutive slots up to SIZE. In each table the first segment has a fixed length (9,
        // then 12). After each segment, the code of the next character gives the following
        // segment's length, and pos++ steps over that character before the substring is taken.
        String[] messages = new String[SIZE];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 9;
        int pos = -1;
        while (true) {
            pos++;
            messages[count++] = decode(data.substring(pos, pos + segmentLength), 32);
            if ((pos += segmentLength) >= dataLength) {
                break;
            }
            segmentLength = data.charAt(pos);
        }
        data = "";
        dataLength = data.length();
        segmentLength = 12;
        pos = -1;
        while (true) {
            pos++;
            // The second table uses a different key than the first.
            messages[count++] = decode(data.substring(pos, pos + segmentLength), 56);
            if ((pos += segmentLength) >= dataLength) {
                break;
            }
            segmentLength = data.charAt(pos);
        }
        messageParts = messages;

    }

    /**
     * Decodes one segment of the packed message table with the given key.
     */
    private static String decode(String encoded, int key) {
        char[] chars = encoded.toCharArray();
        for (int temp = 0; temp < chars.length; temp++) {
            int mask;
            switch (temp % 7) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 52;
                    break;
                case 5:
                    mask = 64;
                    break;
                default:
                    mask = 52;
                    break;
            }
            // Each character is XORed with the key combined with a mask that repeats every seven
            // positions, so applying the same key again restores the input.
            chars[temp] = (char) (chars[temp] ^ (key ^ mask));
        }
        // Interning makes equal decoded messages share one String instance.
        return new String(chars).intern();
    }


}
