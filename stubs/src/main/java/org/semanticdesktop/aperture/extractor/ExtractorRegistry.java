package org.semanticdesktop.aperture.extractor;

/**
 * Stand-in for Aperture's ExtractorRegistry (no Maven Central artifact): the registry of text extractors.
 * The project only creates one; text extraction is done by Apache Tika.
 */
public interface ExtractorRegistry {
}
