/*
 * Response handler that gives the caller the raw body stream of an HTTP response, or null when the
 * response carries no entity.
 */
package com.dalteria.scanner.akka.business.dynamichttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

class EntityStreamHandler implements HttpClientResponseHandler<InputStream> {

    EntityStreamHandler(DynamicContentIndexer indexer) {
        // A null indexer fails construction with NullPointerException.
        Objects.requireNonNull(indexer);
    }

    @Override
    public InputStream handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
        // The null check keeps getContent from being called on a missing entity.
        return (response.getEntity()==null?null:response.getEntity().getContent());
    }

}
