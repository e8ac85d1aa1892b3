/*
 * Defines the operations one document parser offers: extracting content, the usual metadata
 * fields, categories, canonical and robots tags, plus configuration through properties and a close
 * step.
 */
package com.dalteria.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/** Common contract of the document parsers: extracts content and metadata fields from one document. */
public interface DocumentParser {

    String parseContent() throws IOException;

    String parseTitle() throws IOException;

    String parseAuthor() throws IOException;

    String parseSubject() throws IOException;

    String parseKeywords() throws IOException;

    String parseDescription() throws IOException;

    /**
     * parseCategory and parseMetaData use raw collection types, so callers cast their elements.
     */
    ArrayList parseCategory() throws IOException;

    HashMap parseMetaData() throws IOException;

    String parseCanonicalTags();

    ArrayList<String> parseRobotMetaTags();

    void setProperty(Properties prop);

    void close();
}
