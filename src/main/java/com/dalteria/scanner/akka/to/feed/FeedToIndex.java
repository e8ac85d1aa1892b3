/*
 * A message that carries a feed URL and the SyndEntry items to index, together with the
 * authentication state a feed actor needs. That state is the authentication URL, an HttpState for
 * the HTTP session, and one-way flags. Those flags are authentication executed, authenticated, and
 * not indexed: each can be set but never reset. How the first constructor builds its list depends
 * on the static instanceCount, which all instances share. The second constructor raises that count
 * only when BaseCollection.d is true.
 */
package com.dalteria.scanner.akka.to.feed;

import com.dalteria.index.BaseCollection;
import com.sun.syndication.feed.synd.SyndEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpState;

public class FeedToIndex {
    private String url;
    private String authenticatedUrl;
    private List<SyndEntry> pagesToIndex;
    private String authenticationUrl;
    private SyndEntry actualFeed;
    private boolean authenticatable;
    /**
     * Starts false and can only become true, through authenticated().
     */
    private boolean authenticated = false;
    private boolean authenticationExecuted = false;

    /**
     * Stays null until an actor stores the session state, so readers must allow for null.
     */
    private HttpState httpState = null;
    /**
     * Starts true. notIndexed() is the only way to change it, and it can only clear it.
     */
    private boolean indexed = true;
    private String note = "";

    /**
     * Public, static and mutable, so every instance and thread reads and writes the same count.
     */
    public static int instanceCount = 0;

    public FeedToIndex(String url,SyndEntry feed){
        this.url = url;
        authenticatable = false;

        // While the count is 0, a new list is made and a null feed is left out. FeedActorExecution
        // passes null here, so its messages start with an empty list.
        if(instanceCount == 0){
            pagesToIndex = new ArrayList<>();
            if(feed!=null){
                pagesToIndex.add(feed);
            }
        }else{
            pagesToIndex.add(feed);
        }

    }

    /**
     * Builds a one-item message in which the list and actualFeed refer to the same entry.
     */
    public FeedToIndex(SyndEntry feedItem) {
        pagesToIndex = new ArrayList<>();
        pagesToIndex.add(feedItem);
        setActualFeedToIndex(feedItem);
        if (BaseCollection.d) {
            instanceCount++;
        }
    }

    public SyndEntry getActualFeedToIndex() {
        return actualFeed;
    }

    public void setActualFeedToIndex(SyndEntry actualFeed) {
        this.actualFeed = actualFeed;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUrlAutenticated(String fileToUpdate){
        authenticatedUrl = fileToUpdate;
    }

    public String getUrlAutenticated(){
        return authenticatedUrl;
    }

    public void setAuthenticatable(boolean authenticatable){
        this.authenticatable = authenticatable;
    }

    /**
     * Replaces the list reference itself, and getPagesToIndex returns that same list, not a copy.
     */
    public void setFeedsToIndex(List<SyndEntry> pagesToIndex){
        this.pagesToIndex = pagesToIndex;
    }

    public boolean isAuthenticatable(){
        return authenticatable;
    }

    public void setAuthenticationURL(String authenticationUrl){
        this.authenticationUrl = authenticationUrl;
    }

    public String getAuthenticationURL(){
        return authenticationUrl;
    }

    public List<SyndEntry> getPagesToIndex(){
        return pagesToIndex;
    }

    /**
     * Adds to whatever list the field currently refers to, including one that came from
     * setFeedsToIndex.
     */
    public void addFeedItem(SyndEntry feedItem){
        pagesToIndex.add(feedItem);
    }

    public boolean isAuthenticated(){
        return authenticated;
    }

    public void authenticated(){
        authenticated = true;
    }

    public HttpState getHttpState(){
        return httpState;
    }

    public void setHttpState(HttpState httpState){
        this.httpState = httpState;
    }

    public void executeAuthentication() {
        authenticationExecuted = true;
    }

    public boolean isExecuteAuthentication() {
        return authenticationExecuted;
    }

    public void notIndexed(){
        indexed = false;
    }

    public boolean isIndexed() {
        return indexed;
    }
}
