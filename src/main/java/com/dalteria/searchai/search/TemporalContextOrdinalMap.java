/*
 * Table from TemporalContext ordinal to index: CURRENT 1, RECENT 2, HISTORICAL 3, any other
 * constant 0.
 */
package com.dalteria.searchai.search;

import com.dalteria.kg.query.DocumentQueryConstraints.TemporalContext;

class TemporalContextOrdinalMap {
    static final int[] temporalOrdinals = new int[TemporalContext.values().length];

    static {
        // Each assignment is guarded separately, so a missing constant leaves only its own slot at
        // zero rather than failing class initialization.
        try {
            temporalOrdinals[TemporalContext.CURRENT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            temporalOrdinals[TemporalContext.RECENT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            temporalOrdinals[TemporalContext.HISTORICAL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
