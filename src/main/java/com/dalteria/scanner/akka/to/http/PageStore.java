/*
 * Keeps the URL bookkeeping for one crawl and the resources shared by the crawl's requests: robots
 * rules, sitemap availability, HTTP client and context, WebDriver, cookies, Playwright objects and
 * authentication flags. add and addAll queue URLs not seen before into pending. next takes one
 * pending URL and wraps it in a URLToIndex that carries the store's current client, context,
 * driver, robots rules and sitemap table. finished or removeInProgress then count it as indexed,
 * and isFinished compares that count with the number of URLs ever seen. cleanup drops the context
 * and closes the HTTP client and WebDriver.
 */
package com.dalteria.scanner.akka.to.http;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import crawlercommons.robots.BaseRobotRules;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.openqa.selenium.WebDriver;

public class PageStore {


    private static final SBLogger logger = LogManager.getLogger(PageStore.class.getName());

    /**
     * Read by next for every URL handed out; stays null until botExclusionAddAll is called, and a
     * later call replaces the rules rather than merging them.
     */
    public BaseRobotRules baseRobotRules = null;

    // page we have discovered, but not yet started work on
    private Set<String> pending = new HashSet<String>();

    // pages we have started work on but not necessarily started indexing
    private Set<String> seenPages = new HashSet<String>();

    // pages we have started indexing but not yet definitively finished indexing
    private Set<String> inProgress = new HashSet<String>();

    /**
     * Filled through addAllSiteMapAvailabilty with putAll, which as a Hashtable throws
     * NullPointerException on a null key or value; the store's own table is passed to each
     * URLToIndex built by next.
     */
    private Hashtable<String, Boolean> siteMapAvailability = new Hashtable<>();

    // mutable state
    private boolean authenticable = false;
    private boolean authenticated = false;
    private boolean authenticating = false;
    private HttpClientContext httpContext = null;
    private CloseableHttpClient client = null;
    private String authenticatedURL = "";

    /*
     * count of queued and indexed pages
     */
    private int queuedCount = 0;
    /**
     * Raised by one on each call to finished or removeInProgress, whether or not the page was in
     * inProgress, and compared with seenPages size by isFinished.
     */
    private int numFilesIndexed = 0;
    private WebDriver webDriver = null;
    private boolean formAuth = false;

    private List<Cookie> cookies = null;

    private String loggedInUrl = null;


    //PlayWright
    private Browser browser;
    private Page page;

    private Playwright playwright;

    private BrowserContext browserContext;

    public PageStore() {
    }

    /**
     * seenPages is the duplicate filter: adding "a" twice leaves pending as {a} and queuedCount at
     * 1, because the second call returns before the counter.
     */
    public void add(String page) {

        if (!seenPages.contains(page)) {
            pending.add(page);
            seenPages.add(page);
        } else {
            return;
        }

        queuedCount++;
        return;
    }

    public void addAll(List<String> pages) {
        for (String page : pages) {
            add(page);
        }
    }


    public void finished(String page) {
        this.inProgress.remove(page);
        this.numFilesIndexed++;
    }

    /*
     * Returns true if all pages in this store are finished
     */
    public boolean isFinished() {
        // Also true for an empty store (0 == 0); pages registered through addInProgress count in
        // seenPages too, so they must be finished before this returns true.
        if (numFilesIndexed == seenPages.size())
            return true;
        return false;
    }

    public void addInProgress(String page) {
        // Registers a page straight as in progress without passing through pending, but only if it
        // was never seen before.
        if (!seenPages.contains(page)) {
            inProgress.add(page);
            seenPages.add(page);
        } else {
            return;
        }
    }

    public URLToIndex next() {
        Iterator<String> iterator = pending.iterator();
        // null signals that nothing is pending; HashSet iteration gives no defined order, so URLs
        // come out in no particular sequence.
        if (!iterator.hasNext()) {
            return null;
        }
        String page = iterator.next();
        // Removing it from pending before building the wrapper keeps the same URL from being
        // handed out by a second call.
        pending.remove(page);
        addInProgress(page);

        URLToIndex ret = new URLToIndex(page);
        // The wrapper receives the references held at this moment; a client or driver set on the
        // store afterwards is not pushed into wrappers already returned.
        ret.setHttpContext(httpContext);
        ret.setClient(client);
        ret.setWebDriver(webDriver);
        ret.setBotExclusionElements(baseRobotRules);
        ret.setAvailableSiteMap(siteMapAvailability);

        return ret;
    }


    public void removeInProgress(String page) {
        this.inProgress.remove(page);
        this.numFilesIndexed++;
        // Unlike finished, this also lowers queuedCount, undoing the increment that add made for
        // the page.
        queuedCount--;
    }


    public Integer getNumFilesIndexed() {
        return numFilesIndexed;
    }


    public void addAllSiteMapAvailabilty(Hashtable<String, Boolean> sitemap_availabilit) {
        siteMapAvailability.putAll(sitemap_availabilit);
    }

    public void botExclusionAddAll(BaseRobotRules baseRobotRules) {
        this.baseRobotRules = baseRobotRules;
    }

    public void authenticating() {
        this.authenticating = true;
    }

    public boolean isAuthenticating() {
        return this.authenticating;
    }

    /**
     * Ends the authenticating phase and records its result; passing a null Boolean throws
     * NullPointerException when it is unboxed.
     */
    public void authenticated(Boolean status) {
        this.authenticating = false;
        this.authenticated = status;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public void setHttpContext(HttpClientContext context) {
        this.httpContext = context;
    }

    public HttpClientContext getHttpContext() {
        return this.httpContext;
    }

    /**
     * One-way flag; nothing in this class sets it back to false.
     */
    public void authenticable() {
        this.authenticable = true;
    }

    public boolean isAuthenticable() {
        return this.authenticable;
    }

    public String getAuthenticatedURL() {
        return authenticatedURL;
    }

    public void setAuthenticatedURL(String authenticatedURL) {
        this.authenticatedURL = authenticatedURL;
    }

    public boolean isFormAuth() {
        return formAuth;
    }

    public void setFormAuth(boolean formAuth) {
        this.formAuth = formAuth;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    /**
     * Releases only the HTTP context, the HTTP client and the WebDriver; Playwright objects,
     * cookies, the legacy client and the page sets stay as they are.
     */
    public void cleanup() {

        //destroy Dynamic Objects

        // Reset the HttpClientContext
        if (httpContext != null) {
            httpContext = null;
        }

        // Close Dynamic objects

        if (this.client != null) {
            try {
                client.close();
            } catch (IOException e) {
                //do nothing
            }
            // Set to null after closing so a second cleanup call skips the close.
            this.client = null;
        }

        // Close and quit the WebDriver
        if (webDriver != null) {
            // close shuts the current window and quit ends the whole driver session, after which
            // the driver cannot be reused.
            webDriver.close();

            webDriver.quit();
            webDriver = null;
        }


    }

    public WebDriver getWebDriver() {
        return webDriver;
    }

    public void setWebDriver(WebDriver webDriver) {
        this.webDriver = webDriver;
    }

    public WebDriver configureCookies(WebDriver webDriver) {

        // Only name and value are copied, so domain, path and expiry are lost and Selenium applies
        // each cookie to the page the driver is currently on. A cookie that fails is logged and
        // the loop continues; the same driver is returned.
        if (cookies != null && !cookies.isEmpty()) {
            for (Cookie cookie : cookies) {
                try {
                    org.openqa.selenium.Cookie c = new org.openqa.selenium.Cookie(cookie.getName(), cookie.getValue());
                    webDriver.manage().addCookie(c);
                } catch (Exception e) {
                    logger.error("Cookie Exception : " + e.getMessage(), e);
                }
            }
        }

        return webDriver;
    }

    /** Client and state of a form authentication done with the legacy http client. */
    private org.apache.commons.httpclient.HttpClient legacyClient = null;
    private org.apache.commons.httpclient.HttpState httpState = null;

    /**
     * Sets legacyClient, not client, so next does not pass this client on to the URLToIndex
     * objects it builds.
     */
    public void setClient(org.apache.commons.httpclient.HttpClient client) {
        this.legacyClient = client;
    }

    public void setHttpState(org.apache.commons.httpclient.HttpState httpState) {
        this.httpState = httpState;
    }

    public void setClient(CloseableHttpClient client) {
        this.client = client;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<Cookie> cookies) {
        // Keeps the caller's list reference; configureCookies reads it each time it runs.
        this.cookies = cookies;
    }

    public String getLoggedInUrl() {
        return loggedInUrl;
    }

    public void setLoggedInUrl(String loggedInUrl) {
        this.loggedInUrl = loggedInUrl;
    }

    public Browser getBrowser() {
        return browser;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Playwright getPlaywright() {
        return playwright;
    }

    public void setPlaywright(Playwright playwright) {
        this.playwright = playwright;
    }

    public BrowserContext getBrowserContext() {
        return browserContext;
    }

    public void setBrowserContext(BrowserContext browserContext) {
        this.browserContext = browserContext;
    }
}
