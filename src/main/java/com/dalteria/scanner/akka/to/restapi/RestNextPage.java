/*
 * Holds a pagination cursor for one REST resource, pairing the resource name with the token for
 * fetching its next page.
 */
package com.dalteria.scanner.akka.to.restapi;

public class RestNextPage {
    private String resourceName;
    private String nextToken;
    /**
     * The no-argument form leaves both fields null until the setters fill them.
     */
    public RestNextPage(){}
    public RestNextPage(String resourceName,String nextToken ){
        this.resourceName=resourceName;
        this.nextToken=nextToken;
    }
    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
