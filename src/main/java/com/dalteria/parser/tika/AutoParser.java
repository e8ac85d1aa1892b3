/*
 * Adapts Apache Tika's auto-detecting parser to the DocumentParser interface. Every accessor first
 * calls parse(), which reads the stream or URL a single time and keeps the whole body text and the
 * metadata. Later calls reuse those values, so the title, the author, the content and the rest all
 * come from that one read. Metadata values come back trimmed, and missing ones come back as empty
 * strings.
 */
package com.dalteria.parser.tika;

import com.dalteria.parser.DocumentParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.OfficeOpenXMLCore;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/** Parses any document format Apache Tika detects; the document is parsed once, on the first request. */
public class AutoParser implements DocumentParser {
    private final URL url;
    /**
     * Set only by the stream constructor and cleared by the first parse, so the stream that was
     * consumed and closed there is not read or closed again.
     */
    private InputStream stream;
    /**
     * Request headers for the URL read; setProperty replaces the whole set rather than merging
     * into it.
     */
    private Properties headers = new Properties();
    private Metadata metadata;
    private String content;

    public AutoParser(URL url) {
        this.url = url;
    }

    public AutoParser(InputStream stream) {
        this.url = null;
        this.stream = stream;
    }

    private void parse() throws IOException {
        // The metadata also marks the document as parsed. It is assigned in the finally block, so
        // a failed parse is not retried and later calls see whatever was read before the failure.
        if (metadata != null) {
            return;
        }
        Metadata parsedMetadata = new Metadata();
        // A limit of -1 lifts BodyContentHandler's write limit, so long documents are not cut off.
        BodyContentHandler handler = new BodyContentHandler(-1);
        // A given stream takes precedence over the URL; try-with-resources closes whichever one
        // was opened.
        try (InputStream in = stream != null ? stream : openUrl()) {
            new AutoDetectParser().parse(in, handler, parsedMetadata, new ParseContext());
        } catch (SAXException | TikaException e) {
            // SAX and Tika failures are rethrown as IOException to fit the DocumentParser method
            // signatures.
            throw new IOException(e.getMessage(), e);
        } finally {
            stream = null;
            metadata = parsedMetadata;
            content = handler.toString();
        }
    }

    private InputStream openUrl() throws IOException {
        URLConnection connection = url.openConnection();
        for (String name : headers.stringPropertyNames()) {
            connection.setRequestProperty(name, headers.getProperty(name));
        }
        return connection.getInputStream();
    }

    private String get(org.apache.tika.metadata.Property property) throws IOException {
        parse();
        String value = metadata.get(property);
        return value == null ? "" : value.trim();
    }

    @Override
    public String parseContent() throws IOException {
        parse();
        return content.trim();
    }

    @Override
    public String parseTitle() throws IOException {
        return get(TikaCoreProperties.TITLE);
    }

    @Override
    public String parseAuthor() throws IOException {
        return get(TikaCoreProperties.CREATOR);
    }

    @Override
    public String parseSubject() throws IOException {
        return get(TikaCoreProperties.SUBJECT);
    }

    @Override
    public String parseKeywords() throws IOException {
        String keywords = get(Office.KEYWORDS);
        // Falls back to the subject when the document has no keywords: empty keywords and the
        // subject 'Budget' give 'Budget'.
        return keywords.isEmpty() ? get(TikaCoreProperties.SUBJECT) : keywords;
    }

    @Override
    public String parseDescription() throws IOException {
        return get(TikaCoreProperties.DESCRIPTION);
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        parse();
        ArrayList<String> categories = new ArrayList<>();
        // There is at most one category, the Office Open XML category property, trimmed; a blank
        // or absent property gives an empty list.
        String category = metadata.get(OfficeOpenXMLCore.CATEGORY);
        if (category != null && !category.isBlank()) {
            categories.add(category.trim());
        }
        return categories;
    }

    /** All metadata Tika found, each name with its values joined by spaces. */
    @Override
    public HashMap parseMetaData() throws IOException {
        parse();
        HashMap<String, String> values = new HashMap<>();
        for (String name : metadata.names()) {
            // A name with the values 'a' and 'b' maps to 'a b'.
            values.put(name, String.join(" ", metadata.getValues(name)));
        }
        return values;
    }

    @Override
    public String parseCanonicalTags() {
        return null;
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        return null;
    }

    /** Request headers sent when the document is read from its URL. */
    @Override
    public void setProperty(Properties prop) {
        // A null argument keeps the current headers.
        if (prop != null) {
            headers = prop;
        }
    }

    @Override
    public void close() {
        // Only a stream that was never parsed is still open at this point; a failure to close it
        // is ignored.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        stream = null;
    }
}
