/*
 * Plain holder whose package-private fields have no accessors, so code in this package sets and
 * reads them directly.
 */
package com.dalteria.security.service;

/** One document found by a secured vector search: its best-scoring chunk and the chunk's metadata values. */
class SearchCandidate {
    double score;
    String key;
    String firstAttribute;
    String secondAttribute;
    String thirdAttribute;
    String fourthAttribute;
    String fifthAttribute;
    String sixthAttribute;
    String seventhAttribute;
    String text;
}
