/*
 * Pages through JSON listings from a content server one content type at a time, turns each entry
 * into a DrupalNode, and sends the nodes to a child indexer actor. A DrupalContentType message
 * fetches the first page, and a DrupalNextPage message fetches a later one; dispatchNodes then
 * forwards the nodes and decides whether more pages follow. Progress lives in the shared
 * DrupalStore counters (documents sent, content types finished), which together decide when
 * INDEX_COMPLETED_MSG is sent. That message, or stopping the actor, shuts down the actor system.
 * Every setting key, header, JSON field and log text comes from the lookupStrings table, which is
 * filled when the class is loaded.
 */
package com.dalteria.scanner.akka.actor.drupal;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.drupal.DrupalNodeIndexer;
import com.dalteria.scanner.akka.to.drupal.DrupalContentType;
import com.dalteria.scanner.akka.to.drupal.DrupalNextPage;
import com.dalteria.scanner.akka.to.drupal.DrupalNode;
import com.dalteria.scanner.akka.to.drupal.DrupalStore;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

public class DrupalMasterActor extends AbstractActor {

    private static final int batchSize = 50;
    private Collection collection = null;
    private Hashtable currentIndex = null;
    private String baseUrl;
    private String authToken;
    /**
     * Shared counters; dispatchNodes adds to them and reads them to decide completion, and
     * postStop clears the reference.
     */
    private DrupalStore store;
    /**
     * Child of this actor, created in the constructor, so it is also stopped when this actor
     * stops.
     */
    private final ActorRef indexerActor;
    private SBLogger errorLogger;
    private SBLogger infoLogger;

    public DrupalMasterActor(Collection collection, Hashtable currentIndex, DrupalContentType drupalContentType, DrupalStore store) {
        errorLogger = LogManager.getLogger(lookupStrings[20]);
        infoLogger = LogManager.getLogger(lookupStrings[15]);
        this.collection = collection;
        this.currentIndex = currentIndex;
        this.store = store;
        Properties props = collection.getScannerSettings();
        String apiKey = props.getProperty(lookupStrings[5]);
        String password = props.getProperty(lookupStrings[36]);
        try {
            // If decryption throws, the error is logged and the value read from the settings stays
            // in password and goes into the auth token.
            password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, lookupStrings[39]);
        } catch (Exception e) {
            errorLogger.error(lookupStrings[13], e);
        }
        this.baseUrl = trimTrailingSlashes(props.getProperty(lookupStrings[41]));
        // The header value is the API key joined directly to the password, Base64-encoded with the
        // platform default charset, then given the prefix from the lookup table.
        String encoded = Base64.getEncoder().encodeToString((apiKey + "" + password).getBytes());
        this.authToken = lookupStrings[24] + encoded;
        // The scanner status is 101 while this actor runs and is set to 100 once the completion
        // message arrives.
        collection.setScannerStatus(101);

        // The indexer runs on the dispatcher named by a lookup entry and shares the same
        // DrupalStore instance as this actor.
        Props indexerProps = Props.create(DrupalIndexerActor.class, new DrupalNodeIndexer(collection), this.store)
                .withDispatcher(lookupStrings[4]);
        indexerActor = getContext().actorOf(indexerProps);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        if (message instanceof DrupalContentType) {
            DrupalContentType ct = (DrupalContentType) message;
            // A null page URL makes getNodes build the first-page URL from baseUrl and the machine
            // name.
            List<DrupalNode> nodes = getNodes(ct.getMachineName(), null);
            dispatchNodes(nodes, ct.getMachineName());
        } else if (message instanceof DrupalNextPage) {
            DrupalNextPage np = (DrupalNextPage) message;
            List<DrupalNode> nodes = getNodes(np.getContentType(), np.getNextUrl());
            dispatchNodes(nodes, np.getContentType());
        } else if (message == DrupalStore.INDEX_COMPLETED_MSG) {
            getContext().system().terminate();
            infoLogger.info(lookupStrings[11]);
            collection.setScannerStatus(100);
        }
    }

    private void dispatchNodes(List<DrupalNode> nodes, String machineName) {
        // An empty page, including one emptied by a failed request, finishes its content type.
        if (nodes == null || nodes.isEmpty()) {
            store.incrementProcessNodesInTypes();
            // Completion is signalled here only when no documents were counted and every content
            // type has finished. For example, with 3 types and 0 docs, the third empty result
            // triggers it.
            if (store.getDocs().get() == 0 && store.getProcessNodesInTypes().get() >= store.getContentTypes().get()) {
                getSelf().tell(DrupalStore.INDEX_COMPLETED_MSG, getSelf());
            }
            return;
        }
        // Each node adds 1 to the store's document count before paging is decided.
        for (DrupalNode node : nodes) {
            indexerActor.tell(node, getSelf());
            store.incrementDocs();
        }
        // getNodes gives every node on a page the same next link, so the first node is enough.
        String next = nodes.get(0).getNext();
        if (next == null) {
            store.incrementProcessNodesInTypes();
            return;
        }
        // A non-empty link becomes a DrupalNextPage sent to the indexer with this actor as sender,
        // and the content type stays open.
        if (!next.isEmpty()) {
            DrupalNextPage np = new DrupalNextPage();
            np.setContentType(machineName);
            np.setNextUrl(next);
            indexerActor.tell(np, getSelf());
            return;
        }
        // An empty link means the last page, which finishes the content type just like a null one.
        store.incrementProcessNodesInTypes();
    }

    /**
     * Fetches one page of nodes of the given content type, starting from the
     * given page URL or, when none is given, from the first page.
     */
    public List<DrupalNode> getNodes(String contentType, String pageUrl) throws DalteRiaException {
        List<DrupalNode> nodes = new ArrayList<>();

        String url;
        // A given page URL is used after cleanUrl; otherwise the URL is baseUrl, a path fragment,
        // the content type and a suffix.
        if (pageUrl != null && !pageUrl.isEmpty()) {
            url = cleanUrl(pageUrl);
        } else {
            url = baseUrl + lookupStrings[29] + contentType + lookupStrings[26];
        }

        HttpGet request = new HttpGet(url);
        request.setHeader(lookupStrings[2], authToken);
        request.setHeader(lookupStrings[37], lookupStrings[8]);

        CloseableHttpClient httpClient = PooledHttpClientFactory.getClient();
        try {
            CloseableHttpResponse response = httpClient.execute(request);
            // The body is read with the platform default charset before the response is closed and
            // parsed.
            String responseBody = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
            response.close();

            JSONObject json = new JSONObject(responseBody);

            // Without the data array, up to 500 characters of the body are logged and an empty
            // list is returned.
            JSONArray data = json.optJSONArray(lookupStrings[30]);
            if (data == null) {
                errorLogger.error(lookupStrings[31] + contentType + lookupStrings[23] + truncateBody(responseBody) + "");
                return nodes;
            }

            String next = findNextUrl(json);

            for (int i = 0; i < data.length(); i++) {
                JSONObject node = data.getJSONObject(i);
                JSONObject attrs = node.optJSONObject(lookupStrings[0]);
                // Entries without an attributes object are skipped, so the list can be shorter
                // than the data array.
                if (attrs == null) {
                    continue;
                }
                DrupalNode dn = new DrupalNode();
                dn.setId(node.optString(lookupStrings[7], ""));
                dn.setNid(attrs.optLong(lookupStrings[27], 0L));
                dn.setContentType(contentType);
                dn.setTitle(attrs.optString(lookupStrings[16], ""));
                dn.setCreatedAt(attrs.optString(lookupStrings[32], ""));
                dn.setUpdatedAt(attrs.optString(lookupStrings[14], ""));

                JSONObject textAttr = attrs.optJSONObject(lookupStrings[9]);
                // The body comes from the first non-empty of three fields of the text attribute.
                // If all are empty or the attribute is missing, a placeholder built around the
                // title is used.
                String body = textAttr != null ? textAttr.optString(lookupStrings[1], "") : "";
                if (body.isEmpty()) {
                    body = textAttr != null ? textAttr.optString(lookupStrings[18], "") : "";
                }
                if (body.isEmpty()) {
                    body = textAttr != null ? textAttr.optString(lookupStrings[28], "") : "";
                }
                if (body.isEmpty()) {
                    body = lookupStrings[34] + dn.getTitle() + lookupStrings[17];
                }
                dn.setBody(body);

                String alias = "";
                JSONObject pathAttr = attrs.optJSONObject(lookupStrings[3]);
                if (pathAttr != null) {
                    alias = pathAttr.optString(lookupStrings[12], "");
                }
                // Without a path alias, the URL uses a fixed prefix plus the nid, which defaults
                // to 0.
                if (alias == null || alias.isEmpty()) {
                    alias = lookupStrings[19] + dn.getNid();
                }
                dn.setUrl(baseUrl + alias);

                dn.setNext(next);
                nodes.add(dn);
            }
        } catch (Exception e) {
            // Any failure, such as an I/O error or invalid JSON, is logged with the content type,
            // and the nodes parsed so far are returned.
            errorLogger.error(lookupStrings[35] + contentType, e);
        }
        return nodes;
    }

    private String findNextUrl(JSONObject json) {
        // The next link is read from a nested object inside the links object if present, else from
        // a plain string field there. An empty result means no further page.
        JSONObject links = json.optJSONObject(lookupStrings[22]);
        if (links == null) {
            return "";
        }
        JSONObject nextLink = links.optJSONObject(lookupStrings[10]);
        if (nextLink != null) {
            return nextLink.optString(lookupStrings[33], "");
        }
        return links.optString(lookupStrings[38], "");
    }

    private String cleanUrl(String url) {
        return url.replace("", lookupStrings[21]).replace("", lookupStrings[6]);
    }

    private String trimTrailingSlashes(String url) {
        if (url == null) return "";
        url = url.trim();
        while (url.endsWith("")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private String truncateBody(String body) {
        if (body == null) return "";
        // For example, a 1200-character body yields its first 500 characters; shorter bodies come
        // back unchanged.
        return body.length() > 500 ? body.substring(0, 500) : body;
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        errorLogger.info(lookupStrings[40]);
        // References are dropped and the child indexer is stopped before the whole actor system is
        // terminated.
        collection = null;
        store = null;
        getContext().stop(indexerActor);
        context().system().terminate();
        errorLogger.info(lookupStrings[25]);
    }

    /**
     * The static initializer sets testMode to true, so this returns true and isLive returns false
     * unless setTestMode is called later.
     */
    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        DrupalMasterActor.testMode = testMode;
    }

    private static boolean testMode;
    private static final String[] lookupStrings;

    // Decodes the packed lookup strings.
    static {
        // The table holds 42 entries, filled in the order the chunks are read.
        String[] decoded = new String[42];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Chunk lengths are chars used as numbers: the first is '\n' (10), and each later length
        // is the char found just after the previous chunk.
        char chunkLength = '\n';
        setTestMode(true);
        int pos = -1;
        outer:
        while (true) {
            // The first segment uses seed 92; after the reset, the second segment uses seed 46.
            int seed = 92;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int segment = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    // The mask repeats every 7 characters. For example, index 8 gives 8 % 7 = 1,
                    // mask 63, and with seed 92 the XOR key is 92 ^ 63 = 99.
                    switch (n % 7) {
                        case 0:
                            mask = 101;
                            break;
                        case 1:
                            mask = 63;
                            break;
                        case 2:
                            mask = 29;
                            break;
                        case 3:
                            mask = 9;
                            break;
                        case 4:
                            mask = 111;
                            break;
                        case 5:
                            mask = 51;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (seed ^ mask));
                }
                // Interning makes equal entries share one String instance.
                String value = new String(chars).intern();
                // Entries from the second segment end the loop once its position passes the end,
                // which is when lookupStrings is assigned.
                if (segment == 0) {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                    } else {
                        lookupStrings = decoded;
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue outer;
                    }
                    // At the end of the first segment, the source switches to a second packed
                    // string, the chunk length becomes '2' (50), and the position restarts.
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '2';
                    pos = -1;
                }
                seed = 46;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                segment = 0;
            }
        }
    }

    public static boolean isLive() {
        return !isTestMode();
    }
}
