/*
 * Gives each caller a fresh Swing ParserDelegator as its HTML parser; every call to getParser
 * builds a new instance.
 */
package com.dalteria.parser.html;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/** Hands out the Swing HTML parsers used by the HTML document parsers. */
public class HTMLParserFactory {

    public HTMLEditorKit.Parser getParser() {
        return new ParserDelegator();
    }
}
