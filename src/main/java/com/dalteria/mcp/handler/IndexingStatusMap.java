/*
 * Sets up a lookup table from indexing-status enum constants to fixed numbers 1 to 5 when the
 * class loads, so a switch or comparison can index it by ordinal.
 */
package com.dalteria.mcp.handler;

import com.dalteria.api.restjson.smartsuggest.indexingStatus;

class IndexingStatusMap {
    /**
     * Sized to the enum's runtime constant count; any slot not set below stays 0.
     */
    static final int[] indexingStatusOrdinals = new int[indexingStatus.values().length];

    static {
        // If a constant is missing from the enum at runtime, the resulting NoSuchFieldError is
        // swallowed and that mapping is skipped.
        try {
            indexingStatusOrdinals[indexingStatus.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            indexingStatusOrdinals[indexingStatus.INDEXING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            indexingStatusOrdinals[indexingStatus.INPROGRESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            indexingStatusOrdinals[indexingStatus.COMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            indexingStatusOrdinals[indexingStatus.FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
