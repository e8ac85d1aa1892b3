/*
 * Immutable message carrying one page to index together with the shared queue object it came from,
 * through which the receiver reaches the API client and instance settings.
 */
package com.dalteria.scanner.akka.to.aem;

public class AEMIMSIndexMessage {
    private final AEMPageInfo pageInfo;
    private final AEMHttpUrlToIndex context;

    public AEMIMSIndexMessage(AEMPageInfo pageInfo, AEMHttpUrlToIndex context) {
        this.pageInfo = pageInfo;
        this.context = context;
    }

    public AEMPageInfo getPageInfo() { return pageInfo; }
    public AEMHttpUrlToIndex getContext() { return context; }
}
