/*
 * Carries one page record together with the shared queue context it belongs to.
 */
package com.dalteria.scanner.akka.to.eds;

import lombok.Getter;

@Getter
public class EDSIndexMessage {
    private final EDSPageInfo pageInfo;
    private final EDSHttpUrlToIndex context;

    public EDSIndexMessage(final EDSPageInfo pageInfo, final EDSHttpUrlToIndex context) {
        this.pageInfo = pageInfo;
        this.context = context;
    }
}
