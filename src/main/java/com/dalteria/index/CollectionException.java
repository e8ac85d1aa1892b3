/*
 * Checked exception carrying only a message, for collection-related failures.
 */
package com.dalteria.index;

public class CollectionException extends Exception {

    public CollectionException(String errorMessage) {
        super(errorMessage);

    }
}
