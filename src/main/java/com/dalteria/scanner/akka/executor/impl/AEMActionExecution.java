/*
 * Reads an AEM connector's scanner settings, checks the author instance through the JCR repository
 * API, and then hands the work to a Pekko actor. `scan` either passes the whole job to
 * `AEMIMSActionExecution` or logs into the repository with `authenticateAEMRepo`. On a successful
 * login it builds a logged-in HTTP client with `authenticateForCrawler`, sends an `AEMUrlToIndex`
 * message to a new `AEMMasterActor`, and blocks until the actor system terminates. The JCR
 * `session` field is written by `authenticateAEMRepo` and logged out by `scan` once the actors
 * finish or fail. `kill` can stop a running scan from another thread through the stored
 * `actorRef`.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.formauth.HttpUrlConnectionClient;
import com.dalteria.scanner.akka.actor.aem.AEMMasterActor;
import com.dalteria.scanner.akka.business.http.CookieParser;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.aem.AEMUrlToIndex;
import com.dalteria.scanner.http.URLUtility;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class AEMActionExecution implements Execution {

    /** Key the connector executions share; set while the scanners run. */
    private static String sharedKey = "";

    public static String getSharedKey() {
        return sharedKey;
    }

    public static void setSharedKey(String key) {
        sharedKey = key;
    }

    /**
     * Each `scan` creates its own actor system and stores it here. `actorRef` is the master actor
     * of the current scan; `kill` uses it, so it stays null until `scan` reaches actor creation.
     */
    ActorSystem actorSystem;
    ActorRef actorRef;
    /**
     * `repository` and `session` are set only by `authenticateAEMRepo`. The session must stay open
     * while the actors work on the node taken from it, and `scan` closes it afterwards.
     */
    private Repository repository;
    private Session session;
    private SBLogger logger = LogManager.getLogger(AEMActionExecution.STRINGS[1]);
    /**
     * Lookup table of text constants filled once by the static initializer; every message,
     * property key and request value in this class is taken from it by index.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table used by this class
    static {
        // Fills the table in two passes over packed text. Each chunk's length is given by the
        // character just before it. Each character of a chunk is XORed with the pass key combined
        // with a mask that cycles every seven positions. Decoded values are appended to `decoded`
        // in order, so a table index depends on chunk order.
        String[] decoded = new String[40];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The first chunk of the first pass has length 8 ('\b'). Later lengths are read from the
        // packed text itself.
        char chunkLength = '\b';
        int position = -1;
        outer: while (true) {
            int key = 47;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            // `pass` starts at -1, so the first table's chunks go through the default branch under
            // key 47. When that table is used up, the default branch switches to the second table
            // with first chunk length 10 ('\n'), key 83 and `pass` 0. Only when the second table
            // ends is `STRINGS` assigned.
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int i = 0;
                while (true) {
                    if (length <= i) {
                        // Interning makes equal decoded values the same String instance.
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                // Moves past the chunk onto its length character. The `position++`
                                // that follows then steps over that character to the chunk's first
                                // character.
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        key = 83;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    // Chooses the mask by position within the chunk, for example index 9 uses mask
                    // 58 because 9 % 7 is 2.
                    switch (i % 7) {
                        case 0:
                            mask = 59;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 58;
                            break;
                        case 3:
                            mask = 11;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    i++;
                }
            }
        }
    }


    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        Properties properties = collection.getScannerSettings();
        // The setting at `STRINGS[3]` defaults to `STRINGS[10]`. If it equals either `STRINGS[9]`
        // or `STRINGS[23]`, the whole scan is delegated to `AEMIMSActionExecution` in the else
        // branch.
        String AEMCheckIMS = properties.getProperty(STRINGS[3], STRINGS[10]);

        if (!STRINGS[9].equals(AEMCheckIMS) && !STRINGS[23].equals(AEMCheckIMS)) {
            String authorInstanceUrl;
            String publishDomain;
            authorInstanceUrl = properties.getProperty(STRINGS[20]);
            publishDomain = properties.getProperty(STRINGS[18]);
            String aemUserName = properties.getProperty(STRINGS[24]);
            String aemPassword = properties.getProperty(STRINGS[12]);

            // The stored password is decrypted only when present and non-empty. If decryption
            // throws, the error is logged and the raw property value is still used for login.
            if (aemPassword != null && !aemPassword.equals("")) {
                try {
                    aemPassword = CollectionManager.getInstance().getAESAlgorithm().decrypt2(properties.getProperty(STRINGS[12]), STRINGS[33]);
                } catch (Exception e) {
                    logger.error(STRINGS[29], e);
                }
            }

            // A null result means the repository login or node lookup failed, including a null
            // password, because `toCharArray` throws inside the try. In that case the index is
            // stopped instead of starting actors.
            Node aemNode = authenticateAEMRepo(authorInstanceUrl, aemUserName, aemPassword);

            if (aemNode != null) {

                try {
                    actorSystem = ActorSystem.create();
                    // The master actor receives the collection, the current index table and the
                    // author URL as constructor arguments, and then the `AEMUrlToIndex` message
                    // built below.
                    actorRef = actorSystem.actorOf(Props.create(AEMMasterActor.class, collection, currentIndex, authorInstanceUrl));
                         AEMUrlToIndex aemUrlToIndex = new AEMUrlToIndex(aemNode);
                         aemUrlToIndex.setAuthorInstanceUrl(authorInstanceUrl);
                         aemUrlToIndex.setPublishDomain(publishDomain);
                         // The message carries both the repository node and a logged-in HTTP
                         // client, so the actors can read content through JCR and fetch pages over
                         // HTTP.
                         attachHttpClient(authorInstanceUrl,aemUserName,aemPassword,aemUrlToIndex);
                         actorRef.tell(aemUrlToIndex, actorSystem.guardian());
                    try {
                        // Blocks this thread with no time limit until the actor system terminates.
                        // Nothing in `scan` terminates it, so the wait ends only when it is
                        // terminated elsewhere.
                        Await.result(actorSystem.whenTerminated(), Duration.Inf());
                    } catch (Exception e) {
                        // waiting for the actor system ended; continue with the session cleanup
                    }
                } catch (Throwable t) {
                    // On any failure after login, the JCR session is logged out before the
                    // throwable is rethrown. Logout errors are only logged at debug level, so they
                    // cannot hide the original failure.
                    try {
                        if (session != null) {
                            session.logout();
                        }
                    } catch (Exception e) {
                        logger.debug(STRINGS[21]+e.getMessage());
                    }
                    throw t;
                }
                // Normal path: the session is closed only after the actor system has terminated,
                // because the actors may still be reading from the node.
                try {
                    if (session != null) {
                        session.logout();
                    }
                } catch (Exception e) {
                    logger.debug(STRINGS[34]+e.getMessage());
                }
            } else {
                logger.info(STRINGS[13]);
                try {
                    CollectionManager.getInstance().stopindex(collection.getCollectionID());
                } catch (Exception e) {
                    logger.error(STRINGS[39], e);
                }
            }
        } else {
            int collectionIndex = collection.getCollectionID();
            logger.info(STRINGS[17] + collectionIndex);
            AEMIMSActionExecution aemImsActionExecution = new AEMIMSActionExecution();
            aemImsActionExecution.scan(collection, currentIndex);
        }
    }

    /**
     * Connects to the repository at the author URL plus the suffix `STRINGS[26]`, logs into
     * workspace `STRINGS[32]`, and returns node `STRINGS[4]`. As a side effect it stores
     * `repository` and `session` in fields, which `scan` relies on for cleanup. Any exception is
     * logged and gives null.
     */
    public Node authenticateAEMRepo(String aemAuthorInstanceUrl, String userName, String password) {
        try {
            //jackrabbit repo get url
            repository = JcrUtils.getRepository(aemAuthorInstanceUrl + STRINGS[26]);
            //login with credentials
            session = repository.login(new SimpleCredentials(userName, password.toCharArray()), STRINGS[32]);
            return session.getNode(STRINGS[4]);
        } catch (Exception e) {
            logger.errorWithClassInfo(STRINGS[22], e, true, AEMActionExecution.class);
        }
        return null;
    }

    /**
     * Attaches a client to the message even when the form login failed, because
     * `authenticateForCrawler` always returns a client.
     */
    private void attachHttpClient(String authorInstanceUrl, String aemUserName, String aemPassword,AEMUrlToIndex aemUrlToIndex) {
        CloseableHttpClient closeableHttpClient =  authenticateForCrawler(authorInstanceUrl,aemUserName,aemPassword);
        aemUrlToIndex.setHttpClient(closeableHttpClient);
    }

    /**
     * Builds a client with the configured connection-request and response timeouts, then tries a
     * form login. It reads a header from the author URL's first response, GETs that URL, finds the
     * first form element, and POSTs the credentials to its target. After a 302 or 303 it follows
     * the redirect once. Every exception is logged rather than thrown, and the same client is
     * returned either way. HttpClient's default cookie store keeps the cookies from these
     * responses.
     */
    public CloseableHttpClient authenticateForCrawler(String aemAuthorInstanceUrl, String userName, String password) {

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(CollectionManager.connection_timeout))
                .setResponseTimeout(Timeout.ofMilliseconds(CollectionManager.data_timeout)).build();

        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();

        try {
            HttpUrlConnectionClient httpUrlConnectionClient = new HttpUrlConnectionClient();
            HttpURLConnection connection = httpUrlConnectionClient.getConnection();
            // `setFollowRedirects` is a static method, so this applies to every
            // `HttpURLConnection` later created in the JVM. The header read next comes from the
            // unfollowed first response.
            connection.setFollowRedirects(false);


            String loginUrl = httpUrlConnectionClient.get(aemAuthorInstanceUrl, connection, false).
                    getHeaderField(STRINGS[0]);

            // Create a HttpGet
            HttpGet httpGet = new HttpGet(loginUrl);
            String responseText = "";
            int status = -1;
            try (CloseableHttpResponse responseGet = httpClient.execute(httpGet)) {
                status = responseGet.getCode();
                responseText = EntityUtils.toString(responseGet.getEntity());
            }

            Document document = Jsoup.parse(responseText);
            Elements loginElements = document.getElementsByTag(STRINGS[2]);

            // When the page has no element with tag `STRINGS[2]`, no POST is sent and the client
            // is returned without logging in.
            if (loginElements.size() > 0) {
                Element elements = loginElements.first();
                String temporaryUrl = elements.attr(STRINGS[30]);
                // The attribute value is appended to the author URL as is, so it is expected to be
                // a path relative to the instance root.
                String finalLoc = aemAuthorInstanceUrl + temporaryUrl;

                // Create a HttpPost
                HttpPost httpPost = new HttpPost(finalLoc);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair(STRINGS[25], STRINGS[7]));
                nvps.add(new BasicNameValuePair(STRINGS[31], userName));
                nvps.add(new BasicNameValuePair(STRINGS[28], password));
                nvps.add(new BasicNameValuePair(STRINGS[37], STRINGS[19]));

                String form = nvps.stream()
                        .map(e -> URLEncoder.encode(e.getName(), StandardCharsets.UTF_8) + ""
                                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                        .reduce((e1, e2) -> e1 + "" + e2).orElse("");
                StringEntity entity = new StringEntity(form,  ContentType.APPLICATION_FORM_URLENCODED);

                httpPost.setEntity(entity);
                httpPost.addHeader(STRINGS[14], STRINGS[27]);

                int status1 = -1;
                List<Cookie> cookies = new ArrayList<Cookie>();
                try (CloseableHttpResponse response3 = httpClient.execute(httpPost)) {
                    status1 = response3.getCode();
                    Header[] cookiesHeader = response3.getHeaders();
                    for (int i = 0; i < cookiesHeader.length; i++) {
                        Header header = cookiesHeader[i];
                        if (header.getName().equalsIgnoreCase(STRINGS[5])){
                            Cookie cookie = parseCookie(cookiesHeader[i].getValue());
                            if (cookie != null) {
                                cookies.add(cookie);
                            }
                        }
                    }
                    // Only 302 and 303 count as a successful login. Any other status logs the
                    // response body instead.
                    if (status1 == HttpStatus.SC_MOVED_TEMPORARILY || status1 == HttpStatus.SC_SEE_OTHER) {
                        Header locationHeader = response3.getFirstHeader(STRINGS[6]);

                        String location = "";
                        if (locationHeader != null) {
                            location = locationHeader.getValue();
                        }
                        if(!location.equals("")){
                            // The redirect target is resolved against the login page URL, so a
                            // relative Location value becomes an absolute URL.
                            String urlToIndex = URLUtility.resolveBase(loginUrl, location);
                            // Create a HttpGet
                            HttpGet httpGetIndex = new HttpGet(urlToIndex);
                            httpGetIndex.addHeader(STRINGS[8], STRINGS[38]);

                            try (CloseableHttpResponse response4 = httpClient.execute(httpGetIndex)) {
                                int statusFinal = response4.getCode();
                                // A non-200 response to the redirected GET is logged with its
                                // body, but the client is still returned.
                                if (statusFinal != HttpStatus.SC_OK) {
                                    logger.error(EntityUtils.toString(response4.getEntity()));
                                }
                            }
                        }
                    } else {
                        logger.error(EntityUtils.toString(response3.getEntity()));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(STRINGS[11], ex);
        }
        return httpClient;
    }
    /**
     * Builds an HttpClient cookie from a raw header value, copying name, value, domain, path and
     * secure flag. A parse failure is logged and gives null, which the caller skips.
     */
    private Cookie parseCookie(String httpCookie)
    {
        Cookie cookie = null;
        try {
            CookieParser cookieParser = new CookieParser(httpCookie);
            BasicClientCookie clientCookie = new BasicClientCookie(cookieParser.getName(), cookieParser.getValue());
            clientCookie.setDomain(cookieParser.getDomain());
            clientCookie.setPath(cookieParser.getPath());
            clientCookie.setSecure(cookieParser.getSecure());
            cookie = clientCookie;
        } catch (Exception e) {
            logger.errorWithClassInfo(STRINGS[35], e, false, PageAuthentication.class);
        }

        return cookie;
    }


    /**
     * Static credential check that needs no instance state. It uses its own local repository and
     * session instead of the fields, and returns true only when both login and the node lookup
     * succeed. The finally block logs the session out on every path, ignoring logout errors.
     */
    public static boolean testJcrAuthentication(String url, String user, String password) {
        Repository repository;
        Session session = null;
        try {
            //jackrabbit repo get url
            repository = JcrUtils.getRepository(url + STRINGS[15]);
            //login with credentials
            session = repository.login(
                    new SimpleCredentials(user, password.toCharArray()), STRINGS[36]);
            session.getNode(STRINGS[16]);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (session != null) {
                    session.logout();
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void kill() {
        // Sends Pekko's `Kill` message to the master actor, which makes it fail with an
        // `ActorKilledException`. Before `scan` has created an actor, the call does nothing.
        if(actorRef != null){
            actorRef.tell(Kill.getInstance(), ActorRef.noSender());
        }
    }
}
