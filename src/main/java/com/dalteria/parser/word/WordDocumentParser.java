package com.dalteria.parser.word;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * This parser is an adapter around the Jakarta POI API.  The API
 * provides a listener for property stream events.
 *
 */
public class WordDocumentParser implements DocumentParser {

    private static final SBLogger logger;
    private URL url;
    private String charSet;
    private boolean ready = true;
    private POIFSListener listener = null;
    private Properties headers = new Properties();
    private InputStream inputStream = null;

    /**
     * Instantiate a parser with the url of the document.
     *
     * @param url     the stream to extract content from
     */
    public WordDocumentParser(URL url) {

        this.url = url;
        charSet = null;

        loadDocument();
    }

    /**
     * Instantiate a parser with the url and the character encoding of
     * the stream.  The contents of the stream are extracted based on the
     * specified text encoding.
     *
     * @param url     the stream to extract content from
     * @param charSet the character set encoding assicioated with this
     *                document file
     */
    public WordDocumentParser(URL url, String charSet) {

        this.url = url;
        this.charSet = charSet;

        loadDocument();
    }

    /**
     * Instantiate a parser with the stream and the character encoding of
     * the stream.  The contents of the stream are extracted based on the
     * specified text encoding.
     *
     * @param inputStream the stream to extract content from
     * @param charSet     the character set encoding assicioated with this
     *                    document file
     */
    public WordDocumentParser(InputStream inputStream, String charSet) {

        this.inputStream = inputStream;
        this.charSet = charSet;

        loadDocument();
    }

    /**
     * Instantiate a parser with the url, the character encoding of
     * the document, and properties containing header information.
     * The contents of the stream are extracted based on the
     * specified text encoding.
     *
     * @param url      the stream to extract content from
     * @param charSet  the character set encoding assicioated with this
     *                 document file
     * @param props    HTTP header information
     */
    public WordDocumentParser(URL url, String charSet, Properties props) {

        this.url = url;
        this.charSet = charSet;
        headers = props;

        loadDocument();
    }

    public String parseContent() throws java.io.IOException {

        String body = "";

        try {
            InputStream stream = openStream();

            body = extractText(stream);

        } catch (Exception e) {
        }

        return body;
    }

    public String parseTitle() throws java.io.IOException {

        String title = listener.getTitle();
        return new String(title.getBytes(), charSet);
    }

    public String parseAuthor() throws java.io.IOException {

        String author = listener.getAuthor();

        return new String(author.getBytes(), charSet);
    }

    public String parseCanonicalTags() {

        return null;
    }

    public ArrayList<String> parseRobotMetaTags() {

        return null;
    }

    public String parseKeywords() throws java.io.IOException {

        String keywords = listener.getKeywords();

        return new String(keywords.getBytes(), charSet);
    }

    public ArrayList parseCategory() throws java.io.IOException {

        ArrayList categories = new ArrayList();

        return categories;
    }

    public String parseDescription() throws java.io.IOException {

        String description = listener.getDescription();

        return new String(description.getBytes(), charSet);
    }

    public HashMap parseMetaData() throws java.io.IOException {

        //Metadata not expected from a word document
        return null;
    }

    public void setProperty(java.util.Properties prop) {

        // Does not apply
    }

    public void close() {

        // Does not need to be closed.
    }

    public String parseSubject() throws java.io.IOException {
        String subject = listener.getDescription();

        return new String(subject.getBytes(), charSet);
    }

    /**
     * Extract a string of text from the stream containing a MS Word
     * document.
     *
     * @param doc stream containing a MS Word document
     * @return a string of text
     */
    private String extractText(InputStream doc) throws Exception {

        ArrayList list = new ArrayList();

        POIFSFileSystem fs = new POIFSFileSystem(doc);

        // Get what we know simply by looking at the file system.
        DirectoryNode root = fs.getRoot();
        DocumentEntry wdEntry = (DocumentEntry) root.getEntry(strings[0]);

        // Get the word document stream
        byte wdb[] = new byte[wdEntry.getSize()];
        DocumentInputStream din = null;
        try {
            din = fs.createDocumentInputStream(strings[8]);
            din.read(wdb);
        } catch (Exception e) {
            logger.error(strings[5] + e.getMessage(), e);
        } finally {
            if (din != null) {
                din.close();
            }
        }

        // Get the flags from the word document stream to find out
        // which table stream holds the piece table
        int flags = org.apache.poi.util.LittleEndian.getShort(wdb, 0x0A);
        boolean complex = (flags & 0x200) != 0;

        // Offset of the piece table in the table stream.
        int fcClx = org.apache.poi.util.LittleEndian.getInt(wdb, 0x01A2);

        // Next read in the complex stream
        String streamName = strings[7];
        if (complex) {
            streamName = strings[11];
        }

        byte clx[] = new byte[((DocumentEntry) fs.getRoot().getEntry(streamName)).getSize()];
        try {
            din = fs.createDocumentInputStream(streamName);
            din.read(clx);
        } catch (Exception e) {
            logger.error(strings[9] + e.getMessage(), e);
        } finally {
            if (din != null) {
                din.close();
            }
        }

        int size = readPieces(clx, fcClx, list);
        StringBuffer sb = new StringBuffer();
        WordTextPiece piece = null;
        int startPos;
        int endPos;
        boolean unicode;
        String text = null;

        // Now we finally have to create a lovely heap of string
        for (Iterator i = list.iterator(); i.hasNext();) {

            piece = (WordTextPiece) i.next();
            startPos = piece.getStart();
            endPos = piece.getLength();
            unicode = piece.usesUnicode();

            if (unicode) {
                text = (new String(wdb,
                        startPos, endPos * size, strings[4]));
            } else {
                text = (new String(wdb,
                        startPos, endPos, strings[6]));
            }
            sb.append(text).append(" ");
        }

        return sb.toString();
    }

    /**
     * Figures out what the properties stored in a special complex file
     * structure are. Returns the size of one character.
     */
    private static int readPieces(byte b[], int fcClx, ArrayList list) throws IOException {
        if (fcClx < 0 || fcClx >= b.length) {
            throw new IOException(strings[10]);
        }
        int i = 0;
        while (true) {
            if (fcClx + i >= b.length) {
                throw new IOException(strings[10]);
            }
            if (b[fcClx + i] != 1) {
                break;
            }

            i++;
            int skipMe = org.apache.poi.util.LittleEndian.getShort(b, fcClx + i);
            if (skipMe < 0) {
                throw new IOException(strings[10]);
            }
            i += 2 + skipMe;
        }

        int cb = 0;
        switch (b[fcClx + i]) {
            case 2:
                cb = org.apache.poi.util.LittleEndian.getInt(b, fcClx + i + 1);
                break;

            default:
                throw new IOException(strings[10]);
        }
        // Skip the type byte and the size field
        i += 5;
        int pieces = (cb - 4) / 12;
        if (pieces > 0) {
            long tableEnd = (long) fcClx + i + ((long) pieces + 1) * 4 + (long) pieces * 8;
            if (tableEnd > b.length) {
                throw new IOException(strings[10]);
            }
        }

        int charSize = 2;
        for (int x = 0; x < pieces; x++) {
            int position = org.apache.poi.util.LittleEndian.getInt(b, fcClx + i + (pieces + 1) * 4 + x * 8 + 2);
            boolean unicode = true;
            if ((position & 0x40000000) == 0x40000000) {
                unicode = false;
                charSize = 1;
                position = (position & 0xbfffffff) / 2;
            }
            int length = org.apache.poi.util.LittleEndian.getInt(b, fcClx + i + x * 4 + 4) -
                    org.apache.poi.util.LittleEndian.getInt(b, fcClx + i + x * 4);

            list.add(new WordTextPiece(position,
                    length, unicode));
        }

        return charSize;
    }

    /**
     * Read in a property stream from the specified source.  The source
     * can be either a stream or a URL.
     */
    private void loadDocument() {
        try {
            listener = new POIFSListener();

            // Get the core properties listener
            POIFSReader r = new POIFSReader();
            r.registerListener(listener, strings[1]);

            // Read data from the specified stream
            r.read(openStream());

        } catch (Exception e) {

        }
    }

    /**
     * Attempt to access the stream represented by this URL.
     *
     * @return an input stream
     */
    private InputStream openStream() throws IOException {

        InputStream ret = null;

        if (inputStream == null) {
            URLConnection conn = url.openConnection();

            Enumeration headerTypes = headers.propertyNames();
            String header = null;

            while (headerTypes.hasMoreElements()) {
                header = (String) headerTypes.nextElement();

                conn.setRequestProperty(header, headers.getProperty(header));
            }

            ret = conn.getInputStream();
        } else {
            ret = inputStream;
        }

        return ret;
    }
    private static int seed;
    private static final String[] strings;

    public static void main(String[] args) {
        try {
            URL url = new URL(strings[2]);
            new WordDocumentParser(url);
        } catch (Exception e) {
        }
    }

    public static void setSeed(int value) {
        seed = value;
    }

    public static int getSeed() {
        return seed;
    }

    // 117 while the seed is unset, otherwise 0
    public static int getSeedMarker() {
        if (getSeed() == 0) {
            return 117;
        }
        return 0;
    }

    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\f';
        setSeed(0);
        int pos = -1;
        int key = 13;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] result = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int tempIndex = 0; tempIndex < result.length; tempIndex++) {
                int shiftedKey;
                switch (tempIndex % 7) {
                    case 0:
                        shiftedKey = 124;
                        break;
                    case 1:
                        shiftedKey = 50;
                        break;
                    case 2:
                        shiftedKey = 31;
                        break;
                    case 3:
                        shiftedKey = 54;
                        break;
                    case 4:
                        shiftedKey = 69;
                        break;
                    case 5:
                        shiftedKey = 101;
                        break;
                    default:
                        shiftedKey = 11;
                        break;
                }
                result[tempIndex] = (char) (result[tempIndex] ^ (key ^ shiftedKey));
            }
            decoded[count++] = new String(result).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Switch to the second packed block, decoded with another key
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0013';
            pos = -1;
            key = 52;
            secondPart = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[3]);
    }
}
