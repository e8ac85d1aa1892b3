/*
 * Reports, as a success flag, the outcome of indexing one path.
 */
package com.dalteria.scanner.akka.to.eds;

import lombok.Getter;

@Getter
public class EDSIndexedMessage {
    private final String path;
    private final boolean success;

    public EDSIndexedMessage(final String path, final boolean success) {
        this.path = path;
        this.success = success;
    }
}
