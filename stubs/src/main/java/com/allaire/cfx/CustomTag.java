package com.allaire.cfx;

/**
 * Stand-in for the ColdFusion CFX Java API (package com.allaire.cfx), which the ColdFusion server
 * provides to custom tags and no Maven Central artifact serves: a custom tag the server calls.
 */
public interface CustomTag {

    void processRequest(Request request, Response response) throws Exception;
}
