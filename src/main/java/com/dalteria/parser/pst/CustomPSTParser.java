/*
 * Outlook PST parser with no behaviour of its own; all parsing is inherited from Tika's
 * OutlookPSTParser.
 */
package com.dalteria.parser.pst;

import org.apache.tika.parser.microsoft.pst.OutlookPSTParser;

/**
 * Parser of Outlook PST mail stores: the messages' text goes to the content handler and their attachments
 * to the parse context's embedded document extractor (Apache Tika's Outlook PST parser over java-libpst).
 */
public class CustomPSTParser extends OutlookPSTParser {
    private static final long serialVersionUID = 1L;
}
