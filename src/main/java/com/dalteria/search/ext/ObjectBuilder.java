/*
 * Lets code get a finished value of type T through one call.
 */
package com.dalteria.search.ext;

/**
 * Builder of an object of type {@code T}.
 */
public interface ObjectBuilder<T> {

    T build();
}
