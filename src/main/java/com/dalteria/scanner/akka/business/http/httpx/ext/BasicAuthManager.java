/*
 * Builds an Apache HttpClient 5 client that sends HTTP Basic credentials to the hosts of a list of
 * root URLs. A Builder creates the manager from a collection and an actor. Callers then chain
 * setRoots, setAuthRealm and setMasterClient, and one of the two authenticate methods returns the
 * client to use. Both authenticate methods first call initialize, which reads the user name and an
 * encrypted password from the collection's scanner settings and falls back to a default client. A
 * static table of interned strings supplies log messages, setting keys and logger arguments.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.pekko.actor.AbstractActor;

/**
 * The collection, actor and client are transient, so they are not written with the object; the
 * credentials, host, port, root list and settings are.
 */
public class BasicAuthManager implements Serializable {
    private static final long               serialVersionUID = 1L;
    private static final SBLogger           infoLogger;
    private static final SBLogger           errorLogger;
    private final transient Collection      collection;
    private final transient AbstractActor   actor;
    private String                          username;
    private String                          password;
    private String                          host;
    private int                             port;
    private String                          authRealm;
    private transient CloseableHttpClient   client;
    private List<String>                    rootUrls;
    private Properties                      scannerSettings;
    /**
     * Filled once by the static initializer; every use in the class reads a fixed index into it.
     */
    private static final String[]           strings;
    
    // Decodes the string table used by this class.
    static {
        final String[] table = new String[14];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // After the first chunk, each chunk's length comes from the character just after the
        // previous chunk; this is only the first length.
        char chunkLength = '\n';
        int offset = -1;
        int seed = 58;
        boolean secondPart = false;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Each character is XORed with seed ^ key, where key cycles through seven
                // constants by position, so position 9 uses the constant for 9 % 7 = 2, which is
                // 75.
                switch (pos % 7) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 60;
                        break;
                    case 4:
                        key = 71;
                        break;
                    case 5:
                        key = 11;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
            }
            table[count++] = new String(chars).intern();
            // Offset now points at the next length character; reading it and looping picks up the
            // following chunk, and reaching the end moves to the second pass or stops.
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second pass starts over with new data and a different seed but keeps appending
            // to the same table through count.
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            offset = -1;
            seed = 117;
        }
        strings = table;
        // The loggers are created only after the table is filled because their arguments come from
        // it.
        infoLogger = new SBLogger(strings[11]);
        errorLogger = new SBLogger(strings[10]);
    }
    
    BasicAuthManager(final Collection value, final AbstractActor sysActor) {
        super();
        this.collection = value;
        this.actor = sysActor;
    }
    
    private void initialize() {
        try {
            // A null or whitespace-only realm becomes null, which AuthScope treats as matching any
            // realm.
            if (null == this.authRealm || "".equals(this.authRealm.trim())) {
                this.authRealm = null;
            }
            // Logged only when no master client was supplied; a default client is then created,
            // while a supplied one is kept.
            if (null == this.client) {
                BasicAuthManager.errorLogger.info(BasicAuthManager.strings[9]);
            }
            this.client =
                    null == this.client ? HttpClients.createDefault() : this.client;
            this.scannerSettings = this.collection.getScannerSettings();
            // If the property is missing, trim throws NullPointerException, which the catch below
            // logs.
            this.username = this.scannerSettings
                    .getProperty(BasicAuthManager.strings[2]).trim();
            final String encpwd =
                    this.scannerSettings.getProperty(BasicAuthManager.strings[13]).trim();
            // decrypt2, given a fixed key argument from the table, turns the stored setting into
            // the plain password.
            this.password = CollectionManager.getInstance().getAESAlgorithm()
                    .decrypt2(encpwd, BasicAuthManager.strings[8]);
        }
        catch (final Exception e) {
            // Any failure is logged and the actor system of the given actor is asked to terminate;
            // the method still returns normally afterwards.
            BasicAuthManager.errorLogger.error(e.getLocalizedMessage());
            this.actor.getContext().system().terminate();
        }
    }
    
    /**
     * Must be set before either authenticate call, because both iterate this list.
     */
    public BasicAuthManager setRoots(final List<String> value) {
        this.rootUrls = value;
        return this;
    }
    
    public BasicAuthManager setAuthRealm(final String value) {
        this.authRealm = value;
        return this;
    }
    
    /**
     * A client given here is kept by initialize and returned by authenticate when no credentials
     * are added.
     */
    public BasicAuthManager setMasterClient(final CloseableHttpClient value) {
        this.client = value;
        return this;
    }
    
    /**
     * Registers the same credentials for the host of every root URL, on any port and any realm,
     * then builds one new client holding them all; with an empty user name or password, no client
     * is built and the initialized one is returned.
     */
    public CloseableHttpClient authenticate() throws MalformedURLException {
        this.initialize();
        final BasicCredentialsProvider credentialsProvider =
                new BasicCredentialsProvider();
        boolean hasCredentials = false;
        for (final String r : this.rootUrls) {
            final URL rootUrl = new URL(r);
            this.host = rootUrl.getHost();
            this.port = rootUrl.getPort();
            if (-1 == this.port || 0 == this.port) {
                this.port = 80;
            }
            if (!"".equalsIgnoreCase(this.username) &&
                    !"".equalsIgnoreCase(this.password)) {
                
                final AuthScope scope = new AuthScope(null, this.host, -1, null, null);
                final UsernamePasswordCredentials credentials =
                        new UsernamePasswordCredentials(this.username,
                                this.password.toCharArray());
                
                credentialsProvider.setCredentials(scope, credentials);
                hasCredentials = true;
            }
        }
        if (hasCredentials) {
            this.client = HttpClients.custom()
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .build();
        }
        return this.client;
    }
    
    /**
     * Credentials are added only for roots whose host equals the URL's host, ignoring case, and
     * they use the configured realm.
     */
    public CloseableHttpClient authenticate(final String url)
            throws MalformedURLException {
        this.initialize();
        boolean noMatch = false;
        final URL url2 = new URL(url);
        for (final String r : this.rootUrls) {
            final URL rootUrl = new URL(r);
            this.host = rootUrl.getHost();
            this.port = rootUrl.getPort();
            if (-1 == this.port || 0 == this.port) {
                this.port = 80;
            }
            // Once one root's host differs, noMatch stays true, so that root and every later root
            // get no credentials. For example, with roots a.com then b.com and a URL on a.com,
            // a.com gets a client, then b.com sets noMatch and the message below is logged anyway.
            if (!this.host.equalsIgnoreCase(url2.getHost())) {
                noMatch = true;
            }
            if (!"".equalsIgnoreCase(this.username) &&
                    !"".equalsIgnoreCase(this.password) &&
                    !noMatch) {
                
                // Each matching root builds a fresh provider and client, so when several roots
                // match, the client from the last one is returned.
                final BasicCredentialsProvider credentialsProvider =
                        new BasicCredentialsProvider();
                final AuthScope scope =
                        new AuthScope(null, this.host, -1, this.authRealm, null);
                final UsernamePasswordCredentials credentials =
                        new UsernamePasswordCredentials(this.username,
                                this.password.toCharArray());
                
                credentialsProvider.setCredentials(scope, credentials);
                this.client = HttpClients.custom()
                        .setDefaultCredentialsProvider(credentialsProvider)
                        .build();
            }
        }
        // The message combines the URL and the collection name between fixed table text.
        if (noMatch) {
            BasicAuthManager.infoLogger
                    .info(BasicAuthManager.strings[5] +
                            url +
                            BasicAuthManager.strings[1] +
                            this.collection.getName() +
                            BasicAuthManager.strings[6]);
        }
        return this.client;
    }
    
    /**
     * Runs on its own: builds a client carrying credentials for the host of a fixed URL, sends one
     * GET with one extra header, reads only the status code in the response handler and closes the
     * client. A bad URL is also caught, since MalformedURLException is an IOException.
     */
    public static void main(final String[] args) {
        final String uri = BasicAuthManager.strings[3];
        try {
            final BasicCredentialsProvider credentialsProvider =
                    new BasicCredentialsProvider();
            final AuthScope scope =
                    new AuthScope(null, new URL(uri).getHost(), -1, null, null);
            final UsernamePasswordCredentials credentials =
                    new UsernamePasswordCredentials(BasicAuthManager.strings[7],
                            BasicAuthManager.strings[0].toCharArray());
            
            credentialsProvider.setCredentials(scope, credentials);
            final CloseableHttpClient httpclient =
                    HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider)
                            .build();
            final HttpGet httpGet = new HttpGet(uri);
            httpGet.addHeader(BasicAuthManager.strings[4], BasicAuthManager.strings[12]);
            httpclient.execute(httpGet, response -> response.getCode());
            httpclient.close();
        }
        catch (final IOException e) {
            BasicAuthManager.errorLogger.errorWithClassInfo("", e, false, BasicAuthManager.class);
        }
    }

    /**
     * Creates the manager when constructed; build returns that same instance every time, so
     * setters applied to one result are seen through the next.
     */
    public static class Builder {
        private final BasicAuthManager manager;
    
        public Builder(final Collection value,
                final AbstractActor sysActor) {
            super();
            this.manager = new BasicAuthManager(value, sysActor);
        }
    
        public BasicAuthManager build() {
            return this.manager;
        }
    }
}
