/*
 * Adds no behaviour of its own; every call goes to the Tika-based AutoParser for the given URL.
 */
package com.dalteria.parser.aperture;

import com.dalteria.parser.tika.AutoParser;

import java.net.URL;

/** Auto-detecting parser for the formats once handled by Aperture; detection and extraction are Apache Tika's. */
public class ApertureAutoParser extends AutoParser {

    public ApertureAutoParser(URL url) {
        super(url);
    }
}
