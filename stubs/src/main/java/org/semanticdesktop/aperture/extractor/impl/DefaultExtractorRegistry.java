package org.semanticdesktop.aperture.extractor.impl;

import org.semanticdesktop.aperture.extractor.ExtractorRegistry;

/** Stand-in for Aperture's DefaultExtractorRegistry (no Maven Central artifact); extraction is done by Apache Tika. */
public class DefaultExtractorRegistry implements ExtractorRegistry {
}
