/*
 * Swing parser callback that appends the content attribute of every META tag whose http-equiv, or
 * failing that name, equals the wanted name (ignoring case and surrounding spaces) to the given
 * StringWriter.
 */
package com.dalteria.parser.html;

import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/** Writes the content of the META tags whose http-equiv (or name) is the given one, e.g. the content type. */
class MetaTagWriter extends HTMLEditorKit.ParserCallback {
    private final StringWriter out;
    private final String metaName;

    public MetaTagWriter(StringWriter out, String metaName) {
        this.out = out;
        this.metaName = metaName;
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        if (tag != HTML.Tag.META) {
            return;
        }
        // http-equiv wins over name, so a tag that carries both is matched only by its http-equiv
        // value.
        Object name = attributes.getAttribute(HTML.Attribute.HTTPEQUIV);
        if (name == null) {
            name = attributes.getAttribute(HTML.Attribute.NAME);
        }
        Object content = attributes.getAttribute(HTML.Attribute.CONTENT);
        // Several matching tags append their contents one after another with no separator; a tag
        // without a name or without content adds nothing.
        if (name != null && content != null && metaName.equalsIgnoreCase(name.toString().trim())) {
            out.write(content.toString());
        }
    }
}
