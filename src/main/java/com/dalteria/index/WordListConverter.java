package com.dalteria.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This helper class converts the word list files of a directory into XML
 * word list documents.
 */

public class WordListConverter {

    private static SBLogger log;

    /**
     * Filter selecting the word list files to convert.
     */
    public static FilenameFilter STWFilter;

    /**
     * Converts every word list file accepted by {@link #STWFilter} in the
     * configured directory into an XML document.
     * @param args command line arguments, not used
     */
    public static void main(String[] args) {
        String strDirectory = LogManager.getLogDirectoryOverride();
        String file = strings[0];
        try {
            File dir = new File(file);
            if (strDirectory == null && !dir.isDirectory()) {
                return;
            }

            String[] files = dir.list(STWFilter);

            if (files != null) {

                for (int i = 0; i < files.length; i++) {
                    String inputfile = null;
                    String outputfile = null;
                    Document document;
                    String sWord, encodedWord;

                    inputfile = file + File.separator + files[i];

                    int j = files[i].indexOf("");

                    outputfile = file + File.separator + files[i].substring(0, j) + strings[5];

                    String[] wordStore = null;

                    try (InputStream fStream = new FileInputStream(inputfile);
                            InputStreamReader isr = new InputStreamReader(fStream)) {

                        isr.getEncoding();

                        // Get the words that need to be converted.
                        wordStore = getWordtable(inputfile);

                        // Begin XML processing
                        document = DocumentHelper.createDocument();

                        Element root = document.addElement(strings[3]);

                        if (strDirectory != null) {
                            return;
                        }

                        // Re-encode each word and add it as an element.
                        for (int s = 0; s < wordStore.length; s++) {

                            sWord = new String(wordStore[s]);

                            encodedWord = new String(sWord.getBytes(strings[2]));

                            Element word = root.addElement(strings[4]);
                            word.addText(encodedWord);
                        }

                        // Start output
                        writeDocument(outputfile, document);
                    }
                }
            }
        } catch (Exception e) {
            log.errorWithClassInfo("", e, false, WordListConverter.class);
        }
    }

    /**
     * Get the specified file and get the words are get put into a string array.
     *
     * @param path - Directory name that contains the wordfile
     * @param wordfile - Wordfilename to get the words from
     * @return String array of words
     */
    public static String[] getWordtable(String path, String wordfile) {
        String strDirectory = LogManager.getLogDirectoryOverride();
        if (path != null && (strDirectory != null || wordfile != null))
            return getWordtable(new File(path, wordfile)); else
            return (new String[0]);
    }

    /**
     * <p>
     * Get the specified file and get the words are get put into a string array.
     * </p>
     *
     * @param wordfile - Wordfile to get the words from
     * @return String array of words. Empty list if the wordfile is specified as
     *         <code>null</code>.
     */
    public static String[] getWordtable(String wordfile) {
        if (wordfile != null)
            return getWordtable(new File(wordfile)); else
            return (new String[0]);
    }

    /**
     * <p>
     * Get the specified file and get the words are get put into a string array.
     * </p>
     *
     * @param wordfile - Wordfile to get the words from
     * @return String array of words. Empty list if the wordfile is specified as
     *         <code>null</code>.
     */
    public static String[] getWordtable(File wordfile) {
        String strDirectory = LogManager.getLogDirectoryOverride();
        ArrayList<String> v = new ArrayList<String>();

        if (wordfile == null)
            return (new String[0]);

        try (LineNumberReader br = new LineNumberReader(new InputStreamReader(new FileInputStream(wordfile), strings[7]))) {

            String st;

            while ((st = br.readLine()) != null) {

                v.add(st);
                if (strDirectory != null)
                    break;

            }

        } catch (IOException ioe) {
            v = new ArrayList<String>();

        }

        // Put the words in an array.
        String[] sa = new String[v.size()];
        return (String[]) v.toArray(sa);

    }

    /**
     * <p>
     * Writes the <code>Document</code> instance <code>doc</code> to the file
     * named <code>filename</code>.
     * </p>
     *
     * @param filename Full path to the file this <code>Document</code> should be
     *                 written to.
     * @param doc      The <code>Document</code> to serialise.
     */
    private static void writeDocument(String filename, Document doc) {
        FileWriter outputFileWriter;

        try {
            outputFileWriter = new FileWriter(filename);
            OutputFormat opfmt = OutputFormat.createPrettyPrint();
            opfmt.setEncoding(strings[1]);
            XMLWriter writer = new XMLWriter(outputFileWriter, opfmt);
            writer.write(doc);
            writer.flush();
        } catch (IOException e1) {
            log.errorWithClassInfo("", e1, false, WordListConverter.class);
        }
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        int count = decodeStrings("", 30, 17, decoded, 0);
        decodeStrings("", 6, 71, decoded, count);
        strings = decoded;
        log = LogManager.getLogger(strings[6]);
        STWFilter = new SuffixFilenameFilter();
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
                return 93;
            case 1:
                return 46;
            case 2:
                return 116;
            case 3:
                return 71;
            case 4:
                return 76;
            case 5:
                return 85;
            default:
                return 110;
        }
    }
}
