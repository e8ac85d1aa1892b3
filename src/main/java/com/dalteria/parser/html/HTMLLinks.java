/*
 * Gathers link targets from Swing's HTML parser callbacks. Anchors, frames and image-map areas
 * each add their resolved target with an empty text. For an anchor, the text between its start and
 * end tags is then collected and stored under its target. getLinks returns the live map, keyed by
 * target, with the anchor text as the value.
 */
package com.dalteria.parser.html;

import java.net.URI;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/** Collects the links (anchors, frames, image-map areas) of a page, resolved against the page's base URL, with their anchor text. */
class HTMLLinks extends HTMLEditorKit.ParserCallback {
    private final String baseUrl;
    private final HashMap<String, String> links = new HashMap<>();
    private String currentLink;
    private final StringBuilder currentText = new StringBuilder();

    public HTMLLinks(String baseUrl) {
        // A null base becomes "", and links are then kept as written.
        this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        if (tag == HTML.Tag.A) {
            // The anchor's target is registered at the start tag and the text buffer cleared. Any
            // other start tag is handled like a simple tag, so frames and areas are caught either
            // way.
            currentLink = add(attributes.getAttribute(HTML.Attribute.HREF));
            currentText.setLength(0);
        } else {
            handleSimpleTag(tag, attributes, pos);
        }
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        if (tag == HTML.Tag.FRAME) {
            add(attributes.getAttribute(HTML.Attribute.SRC));
        } else if (tag == HTML.Tag.AREA) {
            add(attributes.getAttribute(HTML.Attribute.HREF));
        }
    }

    @Override
    public void handleText(char[] data, int pos) {
        if (currentLink != null) {
            // Text is gathered only inside an anchor whose link was usable. Anchors to javascript:
            // or mailto: gather nothing, because add returned null.
            currentText.append(data);
        }
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int pos) {
        if (tag == HTML.Tag.A && currentLink != null) {
            // The end tag replaces the empty text with the trimmed anchor text. When two anchors
            // share a target, the later one's text wins.
            links.put(currentLink, currentText.toString().trim());
            currentLink = null;
        }
    }

    /** Adds the resolved link (fragment removed), returns it, or null when it is no page link. */
    private String add(Object ref) {
        if (ref == null) {
            return null;
        }
        String href = ref.toString().trim();
        // The fragment is dropped, so "page.html#top" and "page.html" share one entry, and "#top"
        // alone is ignored as empty.
        int hash = href.indexOf('#');
        if (hash >= 0) {
            href = href.substring(0, hash);
        }
        String lower = href.toLowerCase();
        if (href.isEmpty() || lower.startsWith("javascript:") || lower.startsWith("mailto:")) {
            return null;
        }
        try {
            if (!baseUrl.isEmpty()) {
                href = new URI(baseUrl.replace(" ", "%20")).resolve(href.replace(" ", "%20")).toString();
            }
        } catch (Exception e) {
            // not resolvable: keep the link as written
        }
        // putIfAbsent keeps any text already stored for this target when a frame or area repeats
        // it.
        links.putIfAbsent(href, "");
        return href;
    }

    public HashMap getLinks() {
        return links;
    }
}
