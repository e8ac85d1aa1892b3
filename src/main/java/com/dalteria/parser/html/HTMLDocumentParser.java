package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLDocumentParser implements DocumentParser {
    private static final String RESERVED_STRING;
    private HTMLEditorKit.Parser parser;
    private String content = "";
    private String charSet = null;
    private URL sourceUrl;
    private String rootUrl = "";
    private Properties properties = new Properties();
    private boolean ignoreCharSet = true;
    private BufferedReader reader = null;
    public static SBLogger sLogger;
    private static HTMLParserFactory parserFactory;
    private static final String[] STRINGS;

    /**
     * Decodes the string table and sets up the shared parser factory and logger.
     */
    static {
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\b';
        int position = -1;
        int key = 1;
        boolean lastPart = false;
        while (true) {
            // each chunk is preceded by its length
            position++;
            decoded[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!lastPart) {
                // continue with the second encoded block
                lastPart = true;
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '\u0004';
                position = -1;
                key = 102;
            } else {
                break;
            }
        }
        STRINGS = decoded;
        RESERVED_STRING = STRINGS[4];
        parserFactory = new HTMLParserFactory();
        sLogger = LogManager.getLogger(STRINGS[10]);
    }

    /**
     * Decodes one chunk of the string table.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 39;
                    break;
                case 4:
                    mask = 40;
                    break;
                case 5:
                    mask = 117;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Constructor method.
     *
     * @param inContent - Content to parse.
     */
    public HTMLDocumentParser(String inContent) {
        this.content = inContent;
        this.parser = parserFactory.getParser();
    }

    /**
     * Constructor method.
     *
     * @param inURL - URL to open for parsing.
     */
    public HTMLDocumentParser(URL inURL) {
        this.sourceUrl = inURL;
        this.parser = parserFactory.getParser();
    }

    /**
     * Constructor method.
     *
     * @param inContent - Content to parse.
     * @param charSet   - character encoding to use
     */
    public HTMLDocumentParser(String inContent, String charSet) {
        this.content = inContent;
        this.charSet = charSet;
        this.parser = parserFactory.getParser();
    }

    /**
     * Constructor method.
     *
     * @param inURL      - URL to open for parsing.
     * @param characters - character encoding to use
     */
    public HTMLDocumentParser(URL inURL, String characters) {
        this.sourceUrl = inURL;
        this.charSet = characters;
        this.parser = parserFactory.getParser();
    }

    /**
     * Constructor method.
     *
     * @param inContent - Content to parse.
     * @param charSet   - character encoding to use
     * @param rootUrl   - The source page URL.
     */
    public HTMLDocumentParser(String inContent, String charSet, String rootUrl) {
        this.content = inContent;
        this.charSet = charSet;
        this.rootUrl = rootUrl;
        this.parser = parserFactory.getParser();
    }

    /**
     * Constructor method.
     *
     * @param inURL      - URL to open for parsing.
     * @param characters - character encoding to use
     * @param rootUrl    - The source page URL.
     */
    public HTMLDocumentParser(URL inURL, String characters, String rootUrl) {
        this.sourceUrl = inURL;
        this.charSet = characters;
        this.rootUrl = rootUrl;
        this.parser = parserFactory.getParser();
    }

    /**
     * Open the source URL as a BufferedReader. Reader can be opened once. Subsequent
     * calls will return the existing reader.
     *
     * @return BufferedReader
     */
    private BufferedReader openReader() {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        if (legacyMode) {
            return this.reader;
        }
        try {
            if (this.reader == null) {
                if (!this.content.equals("")) {
                    this.reader = new BufferedReader(new StringReader(content));
                } else {
                    if (this.charSet == null) {
                        this.reader = new BufferedReader(new InputStreamReader(sourceUrl.openStream()));
                    } else {
                        this.reader = new BufferedReader(new InputStreamReader(sourceUrl.openStream(), this.charSet));
                    }
                }
            }
        } catch (IOException e) {
            sLogger.errorWithClassInfo("", e, false, HTMLDocumentParser.class);
        }
        return this.reader;
    }

    /**
     * Close the opened reader.
     */
    private void closeReader() {
        try {
            if (HTMLDocumentParser2.isStandardMode()) {
                if (this.reader != null) {
                    this.reader.close();
                    this.reader = null;

                }
            } else {
                this.reader.close();
                this.reader = null;
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Parse the source URL for
     * content and return content
     * as String.
     *
     * @return content
     * @throws IOException
     */
    public String parseContent() throws IOException {
        boolean legacyMode = HTMLDocumentParser2.isLegacyMode();
        StringWriter writer = new StringWriter();
        boolean complete = false;

        while ((!complete)) {
            try {
                TextExtractor htmlCallback;

                htmlCallback = new TextExtractor(writer);
                reader = openReader();
                parser.parse(reader, htmlCallback, ignoreCharSet);

                complete = true;
            } catch (ChangedCharSetException e) {

                // get the new character set
                charSet = getNewCharSet(e);
                ignoreCharSet = true;

                // need to close in order to reopen with a different charset
                reader.close();
            } finally {
                closeReader();
            }
            if (legacyMode) {
                break;
            }
        }

        return writer.toString();
    }

    /**
     * Parse the source URL for
     * title and return content
     * as String.
     *
     * @return title
     * @throws IOException
     */
    public String parseTitle() throws IOException {
        StringWriter writer = new StringWriter();
        boolean complete = false;
        boolean useTryBlock = HTMLDocumentParser2.isStandardMode();
        while (!complete) {
            try {
                TitleTextWriter htmlCallback;

                htmlCallback = new TitleTextWriter(writer);
                reader = openReader();
                parser.parse(reader, htmlCallback, ignoreCharSet);


                complete = true;
            } catch (ChangedCharSetException e) {

                charSet = getNewCharSet(e);
                ignoreCharSet = true;
                reader.close();
            } finally {
                closeReader();
            }

            if (!useTryBlock) {
                break;
            }
        }
        return writer.toString();
    }

    /**
     * Parse the source URL for
     * author name and return content
     * as String.
     *
     * @return Author name
     */
    public String parseAuthor() throws IOException {
        return null;
    }

    /**
     * Parse the source URL for
     * subject for the document and return content
     * as String.
     *
     * @return Subject
     */
    public String parseSubject() throws IOException {
        return null;
    }

    /**
     * Parse the source URL for
     * keywords and return content
     * as String.
     *
     * @return Keywords
     * @throws IOException
     */
    public String parseKeywords() throws IOException {
        // StringWriter that holds the meta keywords.
        StringWriter writer = new StringWriter();
        boolean complete = false;
        boolean useTryBlock = HTMLDocumentParser2.isStandardMode();
        //Not going to execute again unless
        //there is a char set mis-match.
        while (!complete) {
            try {

                MetaTagExtractor htmlCallback;

                htmlCallback = new MetaTagExtractor(writer, STRINGS[0]);
                reader = openReader();
                parser.parse(reader, htmlCallback, ignoreCharSet);


                complete = true;
            } catch (ChangedCharSetException e) {

                // get the new character set
                charSet = getNewCharSet(e);
                ignoreCharSet = true;

                // need to close in order to reopen with a different charset
                reader.close();
            } finally {
                closeReader();
            }
            if (!useTryBlock) {
                break;
            }
        }

        // Return the parsed page with the above tagname.
        return writer.toString();
    }

    /**
     * Parse the source URL for
     * category and return content
     * as ArrayList.
     * Not defined here.
     *
     * @return ArrayList
     */
    public ArrayList parseCategory() throws IOException {
        return new ArrayList();
    }

    /**
     * Parse the source URL for
     * description and returns content
     * as String.
     *
     * @return description
     * @throws IOException
     */
    public String parseDescription() throws IOException {
        // StringWriter that holds the meta description.
        StringWriter writer = new StringWriter();
        boolean complete = false;
        boolean useTryBlock = HTMLDocumentParser2.isLegacyMode();
        String descTag = this.properties.getProperty(STRINGS[8]);
        if (!useTryBlock && descTag == null) {
            descTag = STRINGS[9];
        }

        //Not going to execute again unless
        //there is a char set mis-match.
        while (!complete) {
            if (useTryBlock) {
                return descTag;
            }
            try {
                if (descTag.equals(STRINGS[11])) {
                    MetaTagExtractor htmlCallback;
                    htmlCallback = new MetaTagExtractor(writer, STRINGS[1]);
                    reader = openReader();
                    parser.parse(reader, htmlCallback, ignoreCharSet);
                    complete = true;
                } else {
                    HeadingExtractor htmlCallback;

                    htmlCallback = new HeadingExtractor(writer, descTag);
                    reader = openReader();
                    parser.parse(reader, htmlCallback, ignoreCharSet);
                    complete = true;
                }
            } catch (ChangedCharSetException e) {

                // get the new character set
                charSet = getNewCharSet(e);
                ignoreCharSet = true;

                // need to close in order to reopen with a different charset
                reader.close();
            } finally {
                closeReader();
            }
        }

        // Return the parsed page with the above tagname.
        return writer.toString();
    }

    /**
     * Parse the source URL for
     * charset and returns charset
     * as String.
     *
     * @return charset
     * @throws IOException
     */
    public String parseCharset() throws IOException {
        // StringWriter that holds the charset.
        StringWriter writer = new StringWriter();

        boolean complete = false;
        boolean useTryBlock = HTMLDocumentParser2.isLegacyMode();
        //Not going to execute again unless
        //there is a char set mis-match.
        while (!complete) {
            try {
                MetaTagWriter htmlCallback;

                htmlCallback = new MetaTagWriter(writer, STRINGS[5]);
                reader = openReader();
                parser.parse(reader, htmlCallback, ignoreCharSet);
                // Return successfully.
                complete = true;
            } catch (ChangedCharSetException e) {

                // get the new character set
                charSet = getNewCharSet(e);
                ignoreCharSet = true;

                // need to close in order to reopen with a different charset
                reader.close();
            } finally {
                closeReader();
            }
            if (useTryBlock) {
                break;
            }
        }

        String returnStr = writer.toString().toUpperCase();
        int index = returnStr.indexOf(STRINGS[2]);
        String charset = "";
        if (useTryBlock) {
            // only the bounds check of the substring matters here
            returnStr.substring(0, index);
        } else if (index > 0) {
            returnStr = returnStr.substring(index + 8);
            charset = returnStr.substring(0, returnStr.indexOf(""));
        }
        return charset.trim();
    }

    /*
     *
     * Set method.
     *
     * @param prop - Properties configuration.
     */
    public void setProperty(Properties prop) {
        this.properties = prop;
    }


    /**
     * Parse the source URL for
     * meta data.
     * Not defined here.
     *
     * @return null
     * @throws IOException
     */
    public HashMap parseMetaData() throws IOException {
        return null;
    }

    /**
     * Parse the source URL for
     * child links and returns links
     * as HashMap.
     *
     * @return Links
     */
    public HashMap parseLinks() throws IOException {
        boolean complete = false;
        HashMap links = null;
        boolean useTryBlock = HTMLDocumentParser2.isLegacyMode();
        while (!complete) {
            try {
                HTMLLinks htmlCallback;
                htmlCallback = new HTMLLinks(rootUrl);
                reader = openReader();
                parser.parse(reader, htmlCallback, ignoreCharSet);
                complete = true;
                if (useTryBlock) {
                    return htmlCallback.getLinks();
                }
                links = htmlCallback.getLinks();
            } catch (ChangedCharSetException e) {
                charSet = getNewCharSet(e);
                ignoreCharSet = true;
                reader.close();
            } catch (StackOverflowError se) {
                sLogger.info(STRINGS[7] + this.rootUrl);
            } finally {
                if (!useTryBlock) {
                    if (this.reader != null) {
                        this.reader.close();
                    }
                } else if (!complete) {
                    this.reader.close();
                }
            }
            if (useTryBlock) {
                break;
            }
        }

        return links;
    }


    /**
     * @return URL
     */
    public String parseCanonicalTags() {
        return null;
    }

    /**
     * @return List of Meta Tags for Robots
     */
    public ArrayList<String> parseRobotMetaTags() {
        return null;
    }

    /**
     * Close method to free content memory
     */
    public void close() {
        this.content = null;
        closeReader();
    }

    /**
     * Utility method for getting the new character set from the exception.
     */
    protected String getNewCharSet(ChangedCharSetException e) {
        boolean useTryBlock = HTMLDocumentParser2.isLegacyMode();
        String spec = e.getCharSetSpec();
        boolean isKey = e.keyEqualsCharSet();
        String cs = spec;
        if (!useTryBlock) {
            if (isKey) {
                return spec;
            }
            int index = spec.indexOf("");
            cs = (index != -1) ? spec.substring(index + 1) : spec;
            cs = cs.toLowerCase();
        }
        StringTokenizer st = new StringTokenizer(cs, STRINGS[3], true);
        boolean foundEquals = false;
        boolean foundCharSet = false;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (useTryBlock) {
                return token;
            }

            if (token.equals(" ") || token.equals("\t")) {
                continue;
            }
            if (!foundCharSet && !foundEquals && token.equals(STRINGS[6])) {
                foundCharSet = true;
                continue;
            }

            if (!foundEquals && token.equals("")) {
                foundEquals = true;
                continue;
            }

            if (foundCharSet && foundEquals) {
                return token;
            }
            foundCharSet = false;
            foundEquals = false;

        }

        return STRINGS[12];
    }

}
