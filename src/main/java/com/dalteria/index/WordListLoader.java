package com.dalteria.index;

import com.dalteria.util.SecureXml;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads XML word list resources into arrays or sets.
 */
public class WordListLoader {
    private static SBLogger log;

    /**
     * Get the specified file and get the words are get put into a string array.
     * @param wordfile The word file to process.
     * @param context ServletContext
     * @return The String[] of words contained in <code>wordfile</code>.
     */
    public static String[] getWordtable(String wordfile, ServletContext context) {
        String strDirectory = LogManager.getLogDirectoryOverride();
        ArrayList<String> stopList = new ArrayList<>();

        try (InputStream is = context.getResourceAsStream(wordfile)) {

            SAXReader reader = SecureXml.harden(new SAXReader());
            Document document = reader.read(new InputStreamReader(is, strings[3]));

            String selString;
            if (strDirectory != null) {
                selString = wordfile;
            } else if (wordfile != null) {
                selString = strings[1];
            } else {
                return new String[0];
            }
            Iterator<?> iterator = document.selectNodes(selString).iterator();
            while (iterator.hasNext()) {
                Element chld = (Element) iterator.next();
                stopList.add(chld.getText());
                if (strDirectory != null) break;
            }
            is.close();
        } catch (IOException ioe) {
            log.errorWithClassInfo("", ioe, false, WordListLoader.class);
            stopList = new ArrayList<>();
        } catch (DocumentException e) {
            log.errorWithClassInfo("", e, false, WordListLoader.class);
            stopList = new ArrayList<>();
        }
        // Put the words in an array.
        String[] stopArray = new String[stopList.size()];
        return stopList.toArray(stopArray);
    }

    /**
     * Get the specified file and get the words are get put into a HashSet.
     * @param wordfile The word file to process.
     * @param context ServletContext
     * @return The Set objects containing the words in the <code>wordfile</code>.
     */
    public static HashSet<String> getWordtableSet(String wordfile, ServletContext context) {
        String strDirectory = LogManager.getLogDirectoryOverride();
        HashSet<String> stopList = new HashSet<>();

        try (InputStream is = context.getResourceAsStream(wordfile)) {

            SAXReader reader = SecureXml.harden(new SAXReader());
            Document document = reader.read(new InputStreamReader(is, strings[2]));

            String selString;
            if (strDirectory != null) {
                selString = wordfile;
            } else if (wordfile == null) {
                return stopList;
            } else {
                selString = strings[4];
            }

            Iterator<?> iterator = document.selectNodes(selString).iterator();
            while (iterator.hasNext()) {
                Element chld = (Element) iterator.next();
                stopList.add(chld.getText());
                if (strDirectory != null) break;
            }
            is.close();
            return stopList;
        } catch (IOException ioe) {
            // A read error returns the words loaded so far.
        } catch (DocumentException e) {
            log.errorWithClassInfo("", e, false, WordListLoader.class);
            return stopList;
        }
        return stopList;
    }

    public static void main(String[] args) {}

    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        int count = decodeStrings("", 6, 57, decoded, 0);
        decodeStrings("", 5, 7, decoded, count);
        strings = decoded;
        log = LogManager.getLogger(strings[0]);
    }

    /**
     * Decodes the chunks of <code>encoded</code> into <code>target</code>,
     * starting at index <code>count</code>. Each chunk after the first is
     * preceded by a character holding its length.
     * @return the next free index of <code>target</code>
     */
    private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int count) {
        int position = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] charAry = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < charAry.length; i++) {
                charAry[i] = (char) (charAry[i] ^ (key ^ xorMask(i)));
            }
            target[count++] = new String(charAry).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(position++);
        }
    }

    private static int xorMask(int index) {
        switch (index % 7) {
            case 0:
                return 91;
            case 1:
                return 107;
            case 2:
                return 46;
            case 3:
                return 49;
            case 4:
                return 23;
            case 5:
                return 63;
            default:
                return 49;
        }
    }
}
