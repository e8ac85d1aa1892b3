/*
 * Converts document bytes of any format that Tika reads into Markdown, HTML or plain text. convert
 * normalizes the target name, lets AutoDetectParser write the document as XHTML, re-parses that
 * with Jsoup, and renders the requested form. Each result is UTF-8 bytes with a MIME type.
 */
package com.dalteria.parser.convert;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Converts a document of any format Apache Tika reads into Markdown, HTML or plain text. */
public final class DocumentConverter {
    public static final String MARKDOWN = "markdown";
    public static final String HTML = "html";
    public static final String TEXT = "text";

    /** A converted document. */
    public static final class Result {
        public final byte[] data;
        public final String mimeType;
        public final boolean binary;

        /**
         * This constructor always stores UTF-8 text and sets binary to false.
         */
        Result(String text, String mimeType) {
            this.data = text.getBytes(StandardCharsets.UTF_8);
            this.mimeType = mimeType;
            this.binary = false;
        }

        public String asText() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private DocumentConverter() {
    }

    /** The canonical name of a target format (markdown, html, text, with their usual aliases), or null when unsupported. */
    public static String normalizeFormat(String format) {
        if (format == null) {
            return null;
        }
        // The name is trimmed and lowercased with Locale.ROOT, so " MD " gives markdown on any
        // default locale.
        return switch (format.trim().toLowerCase(Locale.ROOT)) {
            case "markdown", "md" -> MARKDOWN;
            case "html", "htm", "xhtml" -> HTML;
            case "text", "txt", "plain" -> TEXT;
            default -> null;
        };
    }

    /**
     * Converts the document; the file name and MIME type (either may be null) help to detect its format.
     *
     * @throws IllegalArgumentException for an unsupported target format or an unreadable document
     */
    public static Result convert(byte[] bytes, String filename, String mimeType, String format) {
        String target = normalizeFormat(format);
        if (target == null) {
            throw new IllegalArgumentException("Unsupported target format: " + format);
        }
        Metadata metadata = new Metadata();
        // The file name and MIME type are only hints. When both are null, the format is detected
        // from the bytes alone.
        if (filename != null) {
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, filename);
        }
        if (mimeType != null) {
            metadata.set(HttpHeaders.CONTENT_TYPE, mimeType);
        }
        ToHTMLContentHandler handler = new ToHTMLContentHandler();
        try {
            new AutoDetectParser().parse(new ByteArrayInputStream(bytes), handler, metadata, new ParseContext());
        } catch (Exception e) {
            throw new IllegalArgumentException("Document could not be read: " + e.getMessage(), e);
        }
        Document html = Jsoup.parse(handler.toString());
        return switch (target) {
            case HTML -> new Result(html.outerHtml(), "text/html");
            case MARKDOWN -> new Result(MarkdownRenderer.toMarkdown(html.body()), "text/markdown");
            // Runs of three or more newlines become one blank line, the text is trimmed, and one
            // newline is appended. For example, "a\n\n\n\nb\n" becomes "a\n\nb\n", and an empty
            // body gives "\n".
            default -> new Result(html.body().wholeText().replaceAll("\n{3,}", "\n\n").trim() + "\n", "text/plain");
        };
    }
}
