/*
 * Mutable message object that holds one fetched page's URL, body text, and request and response
 * header maps, together with an actor reference. Every field starts null and is filled only
 * through its setter. The getters return the stored references unchanged.
 */
package com.dalteria.scanner.akka.business.dynamicauto.playwright;

import java.util.Map;

import org.apache.pekko.actor.ActorRef;

/**
 * Sub task used to communicate with the Indexer akka for Indexing
 */
public class DynamicAutoPWIndex {

    private String url;
    private String content;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    /**
     * Reached only through the getIndexerActorDynamicAutoPW and setIndexerActorDynamicAutoPW
     * accessors, whose names do not match this field's name.
     */
    private ActorRef indexerActor;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public ActorRef getIndexerActorDynamicAutoPW() {
        return indexerActor;
    }

    public void setIndexerActorDynamicAutoPW(ActorRef indexerActorDynamicAutoPW) {
        this.indexerActor = indexerActorDynamicAutoPW;
    }
}
