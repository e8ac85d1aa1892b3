package com.dalteria.vfs.api;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Thin wrapper around commonmark-java.
 *
 * Two entry points. {@link #toHtmlDocument(String, String)} wraps the rendered
 * markdown in a document with the given title and
 * {@link #toHtmlFragment(String)} produces just the rendered body.
 *
 * Raw HTML inside the markdown source is escaped.
 */
public final class VfsMarkdown {
    private static final Parser parser = Parser.builder().build();
    private static final HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();

    private VfsMarkdown() { }

    public static String toHtmlFragment(String markdown) {
        Node doc = parser.parse(markdown == null ? "" : markdown);
        return renderer.render(doc);
    }

    public static String toHtmlDocument(String markdown, String title) {
        String safeTitle;
        safeTitle = title == null ? "" : title
                .replace("", "").replace("", "");
        String body = toHtmlFragment(markdown);
        return "" +
                "" + safeTitle + "" +
                "" + body + "";
    }
}
