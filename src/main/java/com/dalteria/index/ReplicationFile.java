/*
 * Keeps a settings XML document in a static dom4j Document that is read from a file under the
 * collection base path and written back pretty-printed after each settings or schedule change.
 * load has to run before the getters and setters, because they all read the shared document;
 * reload rereads the file, and isModified compares the file's timestamp with the lastModified
 * value that load, reload and save record. Settings move between Properties and child elements
 * that carry key and value attributes, and one entry passes through Helper.encode and
 * Helper.decode. The schedule is kept as attributes on a single element. Most methods first check
 * whether LogManager reports a log directory override and take a separate path when it does.
 */
package com.dalteria.index;

import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Helper;
import com.dalteria.util.SecureXml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ReplicationFile {

    /**
     * Shared by every method; load or reload assigns it from the file, and load creates an empty
     * one when the file is absent.
     */
    private static Document document;

    /**
     * Declared before the static fields at the end of the class, so Java's textual initialization
     * order fills it before secretKey, settingsFileName and logger read their entries.
     */
    private static final String[] stringTable = decodeStrings();

    // Builds the string table from its encoded blocks.
    private static String[] decodeStrings() {
        // The second block starts at the index returned by the first, so the two blocks fill
        // consecutive slots of the 36.
        String[] table = new String[36];
        int count = decodeBlock("", '\n', 12, table, 0);
        decodeBlock("", '\b', 9, table, count);
        return table;
    }

    // A block holds segments, each preceded by its length; the first length is passed in.
    private static int decodeBlock(String block, char firstLength, int key,
            String[] table, int count) {
        // The seven mask values are cycled by character position within a segment and combined
        // with the block's key.
        int[] mask = { 76, 35, 121, 117, 10, 48, 126 };
        int length = firstLength;
        int position = 0;
        while (true) {
            // The char that follows each segment holds the next segment's length, which is why
            // position is advanced once more after reading it.
            char[] chars = block.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // XOR with the same value is its own inverse, so applying this step twice returns
                // the input character.
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
            }
            table[count++] = new String(chars).intern();
            position += length;
            // Stops once position reaches or passes the end of the block and returns the index
            // after the last entry written.
            if (position >= block.length()) {
                return count;
            }
            length = block.charAt(position);
            position++;
        }
    }

    /**
     * READONLY is stored in readOnly. Without an override, an existing file is parsed; otherwise a
     * new document is created and given a root element.
     */
    public static void load(boolean READONLY) {
        boolean overridden = LogManager.getLogDirectoryOverride() != null;

        try {

            readOnly = READONLY;
            String path = CollectionManager.getRealBasePath() + File.separator
                    + ReplicationFile.stringTable[31];
            File file = new File(path);

            if (!overridden) {

                // Returning here means the root element added below goes only into a freshly
                // created document, never into one parsed from disk.
                if (file.exists()) {
                    SAXReader reader = SecureXml.harden(new SAXReader());
                    ReplicationFile.document = reader.read(new File(path));
                    // Records the file's timestamp as the baseline that isModified compares
                    // against.
                    ReplicationFile.lastModified = getLastModified();
                    return;
                }

                ReplicationFile.document = DocumentHelper.createDocument();
            }

            ReplicationFile.document.addElement(ReplicationFile.stringTable[15]);
        } catch (DocumentException docException) {
            ReplicationFile.logger.errorWithClassInfo("", docException,
                    false, ReplicationFile.class);
        } catch (Exception e) {

            ReplicationFile.logger.errorWithClassInfo("", e, false,
                    ReplicationFile.class);
        }
    }

    /**
     * Writes the whole document to filepath under the base path using the encoding from
     * stringTable[12], then refreshes lastModified from the settings file through getLastModified.
     */
    private static void save(String filepath) {

        try {

            String path = CollectionManager.getRealBasePath()
                    + File.separator + filepath;
            FileWriter fileWriter = new FileWriter(path);
            OutputFormat beautify = OutputFormat.createPrettyPrint();
            beautify.setEncoding(ReplicationFile.stringTable[12]);
            XMLWriter xmlWriter = new XMLWriter(fileWriter, beautify);
            xmlWriter.write(ReplicationFile.document);
            xmlWriter.flush();
            xmlWriter.close();
            // Recording the timestamp after this process's own write keeps isModified from
            // treating that write as an outside change.
            ReplicationFile.lastModified = getLastModified();
        } catch (IOException iOException) {

            ReplicationFile.logger.errorWithClassInfo("", iOException,
                    false, ReplicationFile.class);
        }
    }

    /**
     * File.lastModified returns 0 for a missing file, so the value is 0 until the settings file
     * exists.
     */
    private static long getLastModified() {

        String path = CollectionManager.getRealBasePath()
                + File.separator
                + ReplicationFile.stringTable[31];
        File file = new File(path);

        return file.lastModified();
    }

    /**
     * Example: recorded 1000 and file at 2000 gives true. File at 500 gives false without an
     * override but true with one, since any difference counts then.
     */
    public static boolean isModified() {

        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        long lastModified = getLastModified();

        if (overridden) {
            return lastModified != ReplicationFile.lastModified;
        }

        return lastModified > ReplicationFile.lastModified;
    }

    /**
     * The document and timestamp are replaced only after a successful parse; if reading fails,
     * both keep their previous values.
     */
    public static void reload() {

        SAXReader reader = SecureXml.harden(new SAXReader());
        String path = CollectionManager.getRealBasePath()
                + File.separator
                + ReplicationFile.stringTable[31];

        try {

            ReplicationFile.document = reader.read(new File(path));
            ReplicationFile.lastModified = getLastModified();

        } catch (DocumentException docException) {

            ReplicationFile.logger.errorWithClassInfo("", docException,
                    false, ReplicationFile.class);
        } catch (Exception e) {

            ReplicationFile.logger.errorWithClassInfo("", e, false,
                    ReplicationFile.class);
        }
    }

    /**
     * Each node matching the XPath adds one property: the attribute named stringTable[25] is the
     * key and stringTable[1] is the value. A later node with the same key overwrites an earlier
     * one. With an override, it returns empty at the first node.
     */
    private static Properties loadProperties(String path) {

        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        Properties properties = new Properties();

        for (Iterator elementIterator = ReplicationFile.document.selectNodes(path).iterator();
                elementIterator.hasNext();) {

            Element nodeElement = (Element) elementIterator.next();

            if (overridden)
                return properties;

            properties.setProperty(
                    nodeElement.attributeValue(ReplicationFile.stringTable[25]),
                    nodeElement.attributeValue(ReplicationFile.stringTable[1]));
        }

        return properties;
    }

    /**
     * Writes the document to the settings file; nothing else is released.
     */
    public static void close() {

        save(ReplicationFile.settingsFileName);
    }

    public static Properties getReplicationSettings() {

        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        Properties properties = new Properties();
        String xpath = ReplicationFile.stringTable[2];
        // Properties are loaded only when the settings node exists; otherwise the defaults below
        // fill an empty set.
        Element enode = (Element) ReplicationFile.document.selectSingleNode(xpath);

        if (enode != null) {

            properties = loadProperties(xpath);
        }

        String replfrequency = properties.getProperty(ReplicationFile.stringTable[24]);

        // With an override, the loaded properties are returned without defaults or decoding.
        if (overridden)
            return properties;

        if (replfrequency == null) {
            properties.setProperty(ReplicationFile.stringTable[17], ReplicationFile.stringTable[33]);
        }

        replfrequency = properties.getProperty(ReplicationFile.stringTable[0]);

        if (replfrequency == null) {
            properties.setProperty(ReplicationFile.stringTable[14], "");
        }

        replfrequency = properties.getProperty(ReplicationFile.stringTable[34]);

        if (replfrequency == null) {
            properties.setProperty(ReplicationFile.stringTable[29], "");
        }

        replfrequency = properties.getProperty(ReplicationFile.stringTable[10]);

        // When the stored encoded entry is absent, stringTable[19] is set to an empty value and
        // decoding is skipped.
        if (replfrequency == null) {
            properties.setProperty(ReplicationFile.stringTable[19], "");
            return properties;
        }

        try {

            // The stored value is decoded with Helper.decode and read in the charset from
            // stringTable[4]. If that fails, the error is logged and stringTable[19] is left
            // unset.
            String pwd = new String(Helper.decode(replfrequency),
                    ReplicationFile.stringTable[4]);

            properties.setProperty(ReplicationFile.stringTable[19], pwd);

        } catch (Exception e) {

            ReplicationFile.logger.errorWithClassInfo("", e, false,
                    ReplicationFile.class);
        }

        return properties;
    }

    /**
     * Replaces the settings section. It removes any existing element and adds a fresh one under
     * the same parent, or under the node at stringTable[28] when there is none, writes one child
     * per entry, then saves.
     */
    public static void setReplicationSettings(Properties settings) {

        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        Element enode = (Element) ReplicationFile.document.selectSingleNode(ReplicationFile.stringTable[23]);
        Element parent;

        if (overridden) {
            parent = enode;
            parent.remove(enode);
        } else if (enode != null) {
            parent = enode.getParent();
            parent.remove(enode);
        } else {
            parent = (Element) ReplicationFile.document.selectSingleNode(ReplicationFile.stringTable[28]);
        }

        enode = parent.addElement(ReplicationFile.stringTable[21]);

        // Properties enumerates keys in hashtable order, so the order of child elements in the
        // file does not follow insertion order.
        Enumeration keys = settings.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = settings.getProperty(key);

            if (overridden) {
                save(key);
                return;
            }

            // Only the entry keyed stringTable[19] is encoded, which is the same key
            // getReplicationSettings fills after decoding.
            if (key.equals(ReplicationFile.stringTable[19])) {
                try {
                    value = Helper.encode(value.getBytes(ReplicationFile.stringTable[12]));
                } catch (Exception e) {
                    // the value is stored unencoded
                }
            }

            enode.addElement(ReplicationFile.stringTable[22]).addAttribute(ReplicationFile.stringTable[27], key).addAttribute(ReplicationFile.stringTable[7],
            value);
        }

        // Saved once, after every entry has been added.
        save(ReplicationFile.settingsFileName);
    }

    /**
     * Without the schedule element and without an override, it returns a default Schedule built
     * from fixed table entries and an empty timestamp.
     */
    public static Schedule getReplicationSchedule() {
        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        Element enode = (Element) ReplicationFile.document.selectSingleNode(ReplicationFile.stringTable[8]);

        if (!overridden && enode == null) {
            return new Schedule(
                    ReplicationFile.stringTable[11],
                    ReplicationFile.stringTable[9], "");
        }

        String frequency = enode
                .attributeValue(ReplicationFile.stringTable[35]);

        String dateTime = enode.attributeValue(ReplicationFile.stringTable[16]);
        // A missing timestamp attribute becomes an empty string unless an override is set.
        if (!overridden && dateTime == null) {
            dateTime = "";
        }
        return new Schedule(ReplicationFile.stringTable[11],
                frequency, dateTime);
    }

    /**
     * An existing schedule element is updated in place; otherwise a new child is appended under
     * the node at stringTable[30]. Both paths save.
     */
    public static void setReplicateSchedule(Schedule replicate) {
        boolean overridden = LogManager.getLogDirectoryOverride() != null;
        Element enode = (Element) ReplicationFile.document
                .selectSingleNode(ReplicationFile.stringTable[18]);

        if (!overridden) {
            if (enode != null) {
                // dom4j's addAttribute replaces an attribute of the same name, so repeated calls
                // overwrite values rather than duplicating them.
                enode.addAttribute(ReplicationFile.stringTable[6],
                        ReplicationFile.stringTable[20])
                        .addAttribute(ReplicationFile.stringTable[5],
                                replicate.getFrequency())
                        .addAttribute(ReplicationFile.stringTable[32],
                                replicate.getTimestamp());
                save(ReplicationFile.settingsFileName);
                // Returning here keeps the updated element from also getting a new child element
                // appended below.
                return;
            }

            enode = (Element) ReplicationFile.document
                    .selectSingleNode(ReplicationFile.stringTable[30]);
        }

        Element childElement = enode.addElement(ReplicationFile.stringTable[13]);
        childElement.addAttribute(ReplicationFile.stringTable[3],
                ReplicationFile.stringTable[11])
                .addAttribute(ReplicationFile.stringTable[35],
                        replicate.getFrequency())
                .addAttribute(ReplicationFile.stringTable[16],
                        replicate.getTimestamp());
        save(ReplicationFile.settingsFileName);
    }

    private static final String secretKey = ReplicationFile.stringTable[19];

    private static final String frequencyAttribute = ReplicationFile.stringTable[35];

    private static final String timestampAttribute = ReplicationFile.stringTable[16];

    private static final String scheduleType = ReplicationFile.stringTable[11];
    private static final String encoding = ReplicationFile.stringTable[12];
    /**
     * The file name used by close and every save issued by the setters; getLastModified reads the
     * same stringTable entry.
     */
    private static String settingsFileName = ReplicationFile.stringTable[31];
    /**
     * Used by every error handler; it is created after stringTable because it is declared later.
     */
    private static SBLogger logger = LogManager
            .getLogger(ReplicationFile.stringTable[26]);
    private static boolean readOnly = false;
    /**
     * Stays 0 until the first successful load, reload or save.
     */
    private static long lastModified = 0L;
}
