package com.dalteria.scanner.akka.business.restapi;

import com.dalteria.scanner.akka.to.restapi.RestItem;

import java.util.List;

/** One page of RestItems plus an opaque continuation token. */
public class RestApiClient$RestPage {
    public final List<RestItem> items;
    public final String nextToken;
    public final boolean error;

    public RestApiClient$RestPage(List<RestItem> items, String nextToken) {
        this(items, nextToken, false);
    }

    public RestApiClient$RestPage(List<RestItem> items, String nextToken, boolean error) {
        this.items = items;
        this.nextToken = nextToken;
        this.error = error;
    }
}
