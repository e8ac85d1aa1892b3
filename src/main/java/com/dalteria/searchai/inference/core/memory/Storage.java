package com.dalteria.searchai.inference.core.memory;

/**
 * Base marker for any storage that can describe its mutability.
 */
public interface Storage {
    boolean isReadOnly();
}
