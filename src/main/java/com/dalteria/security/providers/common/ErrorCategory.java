package com.dalteria.security.providers.common;

/** Broad kind of a {@link SecurityProviderException}, derived from its error code. */
public enum ErrorCategory {
    AUTHENTICATION,
    AUTHORIZATION,
    CONFIGURATION,
    CONNECTION,
    UNKNOWN
}
