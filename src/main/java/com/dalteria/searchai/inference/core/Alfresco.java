/*
 * Keeps the default environment in a static field, so DefaultEnvironment.createDefault runs once,
 * when this class is first initialised.
 */
package com.dalteria.searchai.inference.core;

/**
 * Holder of the lazily probed default {@link Environment} (created on first use of this class).
 */
final class Alfresco {
    static final Environment defaultInstance = DefaultEnvironment.createDefault();

    private Alfresco() {
    }
}
