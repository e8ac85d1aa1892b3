/*
 * Gives each QueryType a fixed case number from 1 to 8, so switching on ordinalMap[type.ordinal()]
 * does not depend on the order of the enum's constants. Slots that are never set stay 0, which a
 * switch handles as its default case. Each try block lets the table still load if the running enum
 * lacks that constant.
 */
package com.dalteria.kg.conversation;

import com.dalteria.kg.conversation.model.QueryType;

/**
 * Ordinal lookup table for switches over QueryType.
 */
class QueryTypeOrdinalMap {
    /**
     * Sized from values() so that every ordinal present at runtime has a slot.
     */
    static final int[] ordinalMap = new int[QueryType.values().length];
    static {
        try {
            ordinalMap[QueryType.FACTUAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.COMPARATIVE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.EXPLORATORY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.PROCEDURAL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.TEMPORAL.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.AGGREGATION.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.CONTINUATION.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[QueryType.GENERAL.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
    }
}
