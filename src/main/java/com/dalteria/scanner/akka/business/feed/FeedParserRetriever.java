/*
 * Fetches a syndication feed over HTTP for a collection, parses it with ROME and copies the
 * entries that count as new into the given FeedToIndex, which it then wraps in a Spider. The
 * constructor runs initSettings, which reads the collection's logging, proxy and credential
 * settings into fields; getFeedToSpider depends on those fields being set first. Each fetch builds
 * a fresh HttpClient on the shared connection manager, retries failed requests and follows
 * redirects itself when the target is indexable. An entry is skipped when the collection already
 * holds it with an index date no earlier than its published date.
 */
package com.dalteria.scanner.akka.business.feed;

import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.Spider;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.util.Helper;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.regexp.RE;

public class FeedParserRetriever {

    /**
     * Regular expression pattern that getFeedToSpider matches against the decoded URL to decide
     * whether the URL must be re-escaped.
     */
    public static final String URI_HEX_ENCODING = "";
    private Collection collection;
    private boolean verbose = false;
    /**
     * Shared by every HttpClient that getFeedToSpider creates, so fetches reuse this one manager.
     */
    private SimpleHttpConnectionManager connectionManager;
    /**
     * Set to null in initSettings; getFeedToSpider copies it onto the FeedToIndex only when it is
     * non-null.
     */
    private HttpState httpState;
    private String feedUsername;
    private String feedPassword;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyUrl;
    /**
     * Stays null unless a proxy URL parses in initSettings; when set, each request is sent through
     * it.
     */
    private HostConfiguration hostConfig;
    private SBLogger logger = null;
    private int jvmVersion = 0;
    /**
     * When null, getFeedToSpider keeps every entry without comparing dates.
     */
    private Hashtable uidCache;
    private SBLogger auditLogger = null;
    /**
     * Decoded once, in the static block, from a parallel table; the code looks up every log text,
     * property key, header name and date pattern here by index.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Undoes the XOR masking of the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so the
        // keys repeat every five characters; position 7, for example, gives 7 % 5 = 2 and uses key
        // 23.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes each decoded table entry share the pooled instance of an equal string.
        return new String(chars).intern();
    }


    /**
     * The uidCache argument may be null, which turns off date-based filtering of entries.
     */
    public FeedParserRetriever(Collection collection, Hashtable uidCache) {
        this.collection = collection;
        this.uidCache = uidCache;
        initSettings();
    }

    /**
     * Reads the collection settings and sets up the loggers, proxy, credentials and connection manager.
     */
    private void initSettings() {
        jvmVersion = Helper.getJVM();
        logger = LogManager.getLogger(STRINGS[23]);
        auditLogger = LogManager.getLogger(STRINGS[16]);
        ArrayList list = collection.getAllowRootFilters();
        // An empty allow-root filter list gets one default entry, so later indexability checks
        // always have at least one filter to apply.
        if (list.size() == 0) {
            collection.getAllowRootFilters().add(STRINGS[25]);
        }
        httpState = null;

        String debugLevel = collection.getSettings().getProperty(STRINGS[20]);
        // A missing debug-level property falls back to a default, and verbose logging turns on
        // only when the value equals the verbose marker.
        if (debugLevel == null) debugLevel = STRINGS[24];
        if (debugLevel.equals(STRINGS[21])) {
            verbose = true;
        }
        proxyUrl = collection.getScannerSettings().getProperty(STRINGS[22]);
        if (!proxyUrl.equals("")) {
            try {
                URL url = new URL(proxyUrl);
                int port = url.getPort();
                if (port == -1) {
                    port = 80;
                }

                hostConfig = new HostConfiguration();
                hostConfig.setProxy(url.getHost(), port);
            } catch (MalformedURLException e) {
                // A malformed proxy URL is only printed, which leaves hostConfig null so requests
                // go direct.
                e.printStackTrace();
            }
        }
        connectionManager = new SimpleHttpConnectionManager();
        // Installs a JVM-wide default java.net.Authenticator; getFeedToSpider later registers
        // per-URL credentials with GroupAuthenticator and removes them again after a failed fetch.
        Authenticator.setDefault(new GroupAuthenticator());
        feedUsername = collection.getScannerSettings().getProperty(STRINGS[17]);
        feedPassword = collection.getScannerSettings().getProperty(STRINGS[26]);
        proxyUsername = collection.getScannerSettings().getProperty(STRINGS[19]);
        proxyPassword = collection.getScannerSettings().getProperty(STRINGS[18]);
    }

    public Spider getFeedToSpider(FeedToIndex feedToIndex) {
        int status = -1;
        String lastError = "";

        String url = feedToIndex.getURL();
        try {
            // The URL is URI-decoded first, for logging and for building java.net.URL objects, and
            // is re-escaped further down if needed.
            String decodedUrl = URIUtil.decode(url);
            if (verbose)
                logger.info(collection.getName() + STRINGS[10] + decodedUrl);

            HttpClient client = new HttpClient(connectionManager);
            client.setTimeout(CollectionManager.data_timeout);
            client.setConnectionTimeout(CollectionManager.connection_timeout);

            // Feed credentials are applied only when both username and password are non-empty;
            // they are set with no realm and also registered with GroupAuthenticator for this URL.
            if (!feedUsername.equals("")) {
                if (!feedPassword.equals("")) {
                    client.getState().setCredentials(
                            null,
                            new UsernamePasswordCredentials(feedUsername, feedPassword));
                    GroupAuthenticator.register(new GroupAbleAuthenticator(feedUsername,
                            new String(feedPassword).toCharArray(), new URL(decodedUrl)));
                }
            }


            if (httpState != null) {
                feedToIndex.setHttpState(httpState);
            }

            // Proxy credentials apply when a proxy is configured and either the proxy username or
            // the proxy password is non-empty.
            if (!proxyUrl.equals("") && (!proxyUsername.equals("") || !proxyPassword.equals(""))) {
                URL proxy = new URL(proxyUrl);
                UsernamePasswordCredentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                client.getState().setProxyCredentials(null, proxy.getHost(), proxyCreds);
                GroupAuthenticator.register(new GroupAbleAuthenticator(proxyUsername,
                        new String(proxyPassword).toCharArray(), new URL(proxyUrl)));
            }

            RE decodeRE = new RE(URI_HEX_ENCODING);
            // When the pattern does not match, the decoded URL is rebuilt as a commons-httpclient
            // URI and its escaped form is sent instead.
            if (!decodeRE.match(decodedUrl)) {
                URI uri = new URI(decodedUrl);
                decodedUrl = uri.getEscapedURI();
            }
            HttpMethod method = null;
            String userAgent = collection.getScannerSettings().getProperty(STRINGS[2]);
            String accept = collection.getScannerSettings().getProperty(STRINGS[5]);
            int numRetries = 0;

            // A status of -1 means no response has been accepted yet. Only the exception handlers
            // increment numRetries, so there are at most three failed attempts, while redirects to
            // indexable targets reset status and do not count toward that limit.
            while (status == -1 && numRetries < 3)  {
                try {
                    method = new GetMethod(decodedUrl);
                    method.addRequestHeader(STRINGS[11], userAgent);
                    method.addRequestHeader(STRINGS[13], accept);
                    method.setFollowRedirects(true);
                    method.setDoAuthentication(true);
                    // The shared hostConfig is repointed at each request's host so that the
                    // request goes through the configured proxy.
                    if (hostConfig != null) {
                        URL urlobj = new URL(decodedUrl);
                        hostConfig.setHost(urlobj.getHost(), urlobj.getPort());
                        status = client.executeMethod(hostConfig, method);
                    } else {
                        status = client.executeMethod(method);
                    }


                    // The four redirect codes are handled by reading the Location-style header
                    // named in the table, not by the client.
                    if (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
                        Header redirectURL = method.getResponseHeader(STRINGS[15]);

                        if (redirectURL != null) {
                            decodedUrl = redirectURL.getValue();
                            boolean canAddToQueue = IndexerHelper.isURLIndexable(decodedUrl, collection);
                            if (canAddToQueue) {
                                // Resetting status to -1 makes the loop fetch the redirect target
                                // on its next pass.
                                status = -1;
                            } else {
                                logger.info(collection.getName() + STRINGS[12] + decodedUrl.toString());
                                // Setting numRetries to 4 ends the loop while status still holds
                                // the redirect code, so the non-200 branch below returns null.
                                numRetries = 4;
                            }
                        } else {
                            // With no redirect header, status keeps the redirect code, the loop
                            // ends, and the method returns null further down.
                            logger.error(collection.getName() + STRINGS[14] + decodedUrl + STRINGS[4] + STRINGS[1]);
                        }
                    }
                } catch (HttpException e1) {
                    logger.error(collection.getName() + STRINGS[14] + decodedUrl + STRINGS[4] + lastError, e1);
                    // Saves the message so that later error lines in this loop can include it.
                    lastError = e1.getMessage();
                    numRetries++;
                    method.releaseConnection();
                } catch (org.apache.commons.httpclient.ConnectTimeoutException e) {
                    logger.error(collection.getName() + STRINGS[14] + decodedUrl + STRINGS[3] + lastError, e);
                    numRetries++;
                    method.releaseConnection();
                } catch (IOException e1) {
                    logger.error(collection.getName() + STRINGS[14] + decodedUrl + STRINGS[4] + lastError, e1);
                    numRetries++;
                    method.releaseConnection();
                }
            }
            if (status == HttpStatus.SC_OK) {
                try {
                    SyndFeedInput input = new SyndFeedInput();
                    // XmlReader works out the character encoding of the response stream before
                    // ROME builds the feed.
                    SyndFeed feed = input.build(new XmlReader(method.getResponseBodyAsStream()));

                    Helper.stripTags(feed.getTitle());
                    List entries = feed.getEntries();

                    for (int c = 0; c < entries.size(); c++) {
                        SyndEntry entry = (SyndEntry) entries.get(c);
                        boolean feedDatePassed = true;
                        // The date check runs only when a uid cache was supplied and the
                        // collection already holds a document for the entry's link; an empty uid
                        // means the entry is added.
                        if (uidCache != null) {
                            String uid = collection.getDocumentUid(entry.getLink());
                            if (!uid.equals("")) {
                                try {
                                    String feedIndexDate = collection.getDocumentIndexDate(uid);
                                    TimeZone timeZone = TimeZone.getTimeZone(STRINGS[8]);
                                    Calendar calendar = GregorianCalendar.getInstance(timeZone);
                                    DateFormat format = new SimpleDateFormat(STRINGS[6], Locale.US);
                                    format.setCalendar(calendar);
                                    format.setTimeZone(timeZone);
                                    Date indexDate = format.parse(feedIndexDate);
                                    Date publishedDate = entry.getPublishedDate();
                                    String formatedFeedDate = format.format(publishedDate);
                                    // The entry is kept only when its published date is strictly
                                    // later than the stored index date, so equal timestamps are
                                    // skipped.
                                    feedDatePassed = publishedDate.compareTo(indexDate) > 0;
                                    if (!feedDatePassed)
                                        logger.info(collection.getName() + STRINGS[9] + entry.getLink() + STRINGS[7] + formatedFeedDate + "");
                                } catch (Exception e) {
                                    // Any failure while parsing or comparing dates leaves
                                    // feedDatePassed true, so the entry is still added.
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (feedDatePassed)
                            feedToIndex.addFeedItem(entry);
                    }
                } catch (FeedException fe) {
                    fe.printStackTrace();
                }
            } else {
                // Any final status other than 200, including an unfollowed redirect, releases the
                // connection, removes the credentials registered for the URL and returns null.
                logger.error(collection.getName() + STRINGS[14] + decodedUrl + STRINGS[0] + status);
                method.releaseConnection();
                GroupAuthenticator.remove(new URL(decodedUrl));
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // Exceptions caught above also reach this line, so the caller gets a Spider holding
        // whatever entries were added before the failure.
        return new Spider(feedToIndex);
    }

}
