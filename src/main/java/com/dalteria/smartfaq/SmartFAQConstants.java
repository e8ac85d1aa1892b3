/*
 * Names the Smart FAQ index, read once from RestCollectionImpl when the class loads, and the
 * document fields as enum constants whose names are the field names.
 */
package com.dalteria.smartfaq;

import com.dalteria.api.restjson.collection.RestCollectionImpl;

/**
 * Index and field names of the Smart FAQ store.
 */
public final class SmartFAQConstants {

    public static final String INDEX = RestCollectionImpl.getSmartFAQIndex();

    /** Fields of a Smart FAQ document. */
    public enum FIELDS {
        uid, question, answer, url, collection, collections, status, questionType,
        priority, upvote, downvote, clicks, open, show, created, updated
    }

    private SmartFAQConstants() {
    }
}
