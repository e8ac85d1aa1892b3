/*
 * Possible results of probing a device runtime provider.
 */
package com.dalteria.searchai.inference.core.runtime.spi;

/**
 * Outcome of probing a device runtime provider.
 */
public enum RuntimeProbeStatus {
    AVAILABLE,
    MISSING_SOFTWARE,
    UNSUPPORTED_HARDWARE,
    MISCONFIGURED,
    ERROR
}
