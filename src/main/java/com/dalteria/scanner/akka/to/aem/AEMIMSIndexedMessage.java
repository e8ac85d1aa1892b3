/*
 * Immutable reply that reports, for one page path, whether indexing it succeeded.
 */
package com.dalteria.scanner.akka.to.aem;

public class AEMIMSIndexedMessage {
    private final String path;
    private final boolean success;

    public AEMIMSIndexedMessage(String path, boolean success) {
        this.path = path;
        this.success = success;
    }

    public String getPath() { return path; }
    public boolean isSuccess() { return success; }
}
