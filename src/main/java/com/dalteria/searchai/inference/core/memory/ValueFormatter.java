package com.dalteria.searchai.inference.core.memory;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Strategy for formatting tensor element values in diagnostic and
 * display output.
 */
@FunctionalInterface
public interface ValueFormatter {

    /**
     * Formats a single tensor element value for display.
     *
     * @param dataType the element data type
     * @param value    the raw element value
     * @return a human-readable string representation
     */
    String format(DataType dataType, Object value);
}
