/*
 * Reads and validates the optional alignment metadata entry. checkMetadata rejects a value that is
 * not a positive power of two, and alignment returns the parsed value, or 8 when the key is
 * absent.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.safetensors.SafetensorsFormatException;

import java.util.Map;

/** Metadata rules: the optional alignment entry must be a positive power of two (default 8). */
final class MapFreezer {
    static final String ALIGNMENT_KEY = "alignment";
    static final int DEFAULT_ALIGNMENT = 8;

    private MapFreezer() {
    }

    static int alignment(Map<String, String> metadata) {
        String value = metadata.get(ALIGNMENT_KEY);
        // Unlike checkMetadata, this neither catches NumberFormatException nor applies the
        // power-of-two rule. An unchecked bad value therefore shows up here as
        // NumberFormatException or as an unvalidated number.
        return value == null ? DEFAULT_ALIGNMENT : Integer.parseInt(value.trim());
    }

    static void checkMetadata(Map<String, String> metadata) {
        String value = metadata.get(ALIGNMENT_KEY);
        if (value == null) {
            return;
        }
        int alignment;
        try {
            alignment = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SafetensorsFormatException("Invalid alignment metadata: " + value);
        }
        // bitCount is 1 only for powers of two: 8 passes, and 12 (two bits) fails.
        // Integer.MIN_VALUE also has exactly one bit set, so the sign test must stay.
        if (alignment <= 0 || Integer.bitCount(alignment) != 1) {
            throw new SafetensorsFormatException("Alignment must be a positive power of two: " + alignment);
        }
    }
}
