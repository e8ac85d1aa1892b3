/*
 * Authenticates a scanned URL with HTTP Basic credentials taken from the collection's scanner
 * settings and returns an HTTP client that carries them. The constructor stores the URL, actor,
 * collection and client, and loads the username and password. executeBasicAuthentication then
 * builds a credentialed client, registers the same credentials for group authentication and probes
 * the URL with a GET. A 200 marks the URL authenticated, while 401, 404 or any exception
 * terminates the actor's whole system. Logger, property key and message texts come from a string
 * table filled by a static initializer.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.URLToIndex;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.apache.pekko.actor.AbstractActor;

/**
 * BASICAuthenticationManager The class which manage the basic authentication
 * implementation
 *
 *
 */

public class BASICAuthenticationManager implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Set when the class is initialized and appended to the 401, 200, 404 log messages.
     */
    private static final Date startedAt;
    private static final String[] strings;

    // Decodes the string table from two length-prefixed encoded blocks
    static {
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        int key = 125;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] raw = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < raw.length; j++) {
                int mask;
                // Each character is XORed with key ^ mask, the mask cycling through seven values
                // by index mod 7; with key 125, index 8 uses mask 115, so the character is XORed
                // with 125 ^ 115 = 14.
                switch (j % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                raw[j] = (char) (raw[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(raw).intern();
            // Steps past the chunk; if input remains, the character there is the next chunk's
            // length, and the position++ at the loop top steps over it.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // Once the first block is used up, restarts on the second block with its own first
            // length and key, and stops when that one is exhausted too.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\f';
            position = -1;
            key = 38;
            secondBlock = true;
        }
        strings = decoded;
        startedAt = new Date();
    }

    private URLToIndex suspect = null; // suspect for the given URL
    /**
     * Transient fields are not serialized, so after deserialization only suspect, settings and the
     * three strings remain set.
     */
    transient private AbstractActor actor = null;
    transient private CloseableHttpClient httpClient = null;
    transient private HttpHost host = null;
    private Properties settings = null;
    transient private Collection collection = null;
    transient private SBLogger logger = null;
    /* urlTokenizer splits the URL into tokens */
    transient private StringTokenizer urlTokenizer = null;

    private String username = ""; // holds basic authentication username
    private String password = ""; // holds basic authentication password
    private String url = ""; // holds basic authentication URL

    public BASICAuthenticationManager(URLToIndex suspect, AbstractActor actor_, Collection collection_, CloseableHttpClient httpClient_) {
        url = suspect.getURL();
        httpClient = httpClient_;
        // With an empty delimiter set the tokenizer yields the whole URL as one token, so the loop
        // below leaves url unchanged unless it is empty.
        urlTokenizer = new StringTokenizer(url, "");
        this.suspect = suspect;
        this.actor = actor_;
        this.collection = collection_;
        this.settings = this.collection.getScannerSettings();
        logger = LogManager.getLogger(strings[7]);
        // getProperty yields null when a key is absent; a null password throws at toCharArray in
        // executeBasicAuthentication and is handled by its catch.
        this.username = settings.getProperty(strings[0]);
        this.password = settings.getProperty(strings[5]);
        // Collecting the given URL part
        while (urlTokenizer.hasMoreTokens()) {
            url = urlTokenizer.nextToken();
        }
    }

    public CloseableHttpClient executeBasicAuthentication() {
        CloseableHttpResponse response = null; // holds URL response for the
                                               // basic authentication
        try {
            URL host_ = new URL(url);
            final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password.toCharArray());
            // Provides the host for basic authentication
            int port_ = (host_.getPort() == -1) ? host_.getDefaultPort() : host_.getPort();
            this.host = new HttpHost(host_.getProtocol(), host_.getHost(), port_);
            final BasicCredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(new AuthScope(this.host), credentials);

            // building the client that authenticates with the given credentials
            this.httpClient = HttpClients.custom().setDefaultCredentialsProvider(provider).build();
            // Registering the Authenticator for the group authentication
            GroupAbleAuthenticator auth = new GroupAbleAuthenticator(username, password.toCharArray(), host_);
            GroupAuthenticator.register(auth);

            HttpGet get = new HttpGet(url);
            // Header names and their values are both looked up through the string table and the
            // settings.
            get.setHeader(strings[2], settings.getProperty(strings[11]));
            get.setHeader(strings[9], settings.getProperty(strings[6]));
            response = httpClient.execute(get);

            final int code = response.getCode();
            // Any other status falls through: nothing is logged and the URL is not marked
            // authenticated.
            if (code == 401) {
                logger.info(strings[8] + startedAt);
                logger.info(strings[1]);
                actor.getContext().system().terminate();
            } else if (code == 200) {
                logger.info(strings[4] + startedAt);
                suspect.setAuthenticated(true);
            } else if (code == 404) {
                logger.info(strings[3] + startedAt);
                actor.getContext().system().terminate();
            }
            //Closing the response
            response.close();
        }
        catch (Exception ex) {
            // Any failure, such as a malformed URL or an I/O error, terminates the actor system,
            // and the current client is still returned.
            logger.error(strings[10] + ex.getMessage());
            actor.getContext().system().terminate();
        }
        return httpClient;
    }
}
