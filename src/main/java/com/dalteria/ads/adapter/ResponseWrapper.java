/*
 * Holds a static loggers array behind a private constructor. getLoggers returns that field, which
 * the code here never assigns.
 */
package com.dalteria.ads.adapter;

import com.dalteria.index.SBLogger;

/**
 * Shared state of the ad adapter's responses that {@link HttpHeader} reads: its loggers slot,
 * which nothing sets, so it is null.
 */
public final class ResponseWrapper {

    private static SBLogger[] loggers;

    private ResponseWrapper() {
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
