/*
 * A mutable pair of a long timestamp and an int count, visible only inside its package.
 */
package com.dalteria.api.web.ui.collection.configuration;

class TimestampedCount {
    long timestamp;
    int count;

    TimestampedCount(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }
}
