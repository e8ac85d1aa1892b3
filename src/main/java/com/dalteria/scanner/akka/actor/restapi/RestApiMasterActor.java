/*
 * Crawls the resources of a REST connector and ends the actor system once every resource is done
 * and every item is indexed. The constructor reads the scanner settings, decrypts the API secret,
 * builds the client, marks the collection status and creates one indexer child. A RestResource
 * message fetches that resource's first page. Its items go to the indexer and are counted in the
 * store. A new next-page token travels to the indexer as RestNextPage and comes back, and only
 * then is the next page fetched. A resource is counted as processed when its pages run out,
 * repeat, come back empty or fail. When both counts are met, the completion message resets the
 * status and stops the system, once.
 */
package com.dalteria.scanner.akka.actor.restapi;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.restapi.RestApiClient;
import com.dalteria.scanner.akka.business.restapi.RestItemIndexer;
import com.dalteria.scanner.akka.to.restapi.RestConnectorDescriptor;
import com.dalteria.scanner.akka.to.restapi.RestItem;
import com.dalteria.scanner.akka.to.restapi.RestNextPage;
import com.dalteria.scanner.akka.to.restapi.RestStore;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class RestApiMasterActor extends AbstractActor {
    private final RestApiClient client;
    /**
     * RestNextPage carries only a resource name, so this map turns it back into the resource. If
     * two resources share a name, the last one put wins.
     */
    private final Map<String, RestConnectorDescriptor.RestResource> resourcesByName = new HashMap<>();
    private Collection collection;
    private RestStore store;
    private final ActorRef indexerRouter;
    /**
     * Set when any page fetch fails; it only changes the final log line.
     */
    private boolean hadError = false;
    private final SBLogger logger = LogManager.getLogger(STRINGS[11]);
    private final SBLogger warningLogger = LogManager.getLogger(STRINGS[9]);
    /**
     * Completion can arrive several times, from the indexer after each item and from
     * checkCompletion, so this flag makes the shutdown run once.
     */
    private boolean finished = false;
    private static final String[] STRINGS;

    // decodes the class's string table, stored in two packed parts
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 29;
        int salt = 20;
        boolean secondPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int key;
                switch (n % 7) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 51;
                        break;
                    case 4:
                        key = 18;
                        break;
                    case 5:
                        key = 60;
                        break;
                    default:
                        key = 60;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (salt ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
            } else if (!secondPart) {
                secondPart = true;
                packed = "";
                packedLength = packed.length();
                chunkLength = 20;
                salt = 23;
                pos = -1;
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }

    /** Scanner setting holding the encrypted API secret. */
    public static String getSecretKey() {
        // The constructor reads the same entry to find the secret setting.
        return STRINGS[7];
    }

    /** Secret the API secret is decrypted with. */
    public static String getSecretPurpose() {
        return STRINGS[10];
    }

    public RestApiMasterActor(Collection col, Hashtable exportedPages, RestConnectorDescriptor descriptor, RestStore store) {
        this.collection = col;
        this.store = store;
        Properties props = col.getScannerSettings();
        String connectorName = props.getProperty(STRINGS[8]);
        String secretRef = props.getProperty(STRINGS[7]);
        try {
            if (secretRef != null && !secretRef.isEmpty()) {
                // Only a non-empty setting is decrypted; null or empty is passed to the client as
                // it is.
                secretRef = CollectionManager.getInstance().getAESAlgorithm().decrypt2(secretRef, STRINGS[10]);
            }
        } catch (Exception e) {
            // The exception is logged and construction goes on, with secretRef still holding the
            // undecrypted setting value.
            warningLogger.error(STRINGS[2], e);
        }
        for (RestConnectorDescriptor.RestResource r : descriptor.getResources()) {
            resourcesByName.put(r.getName(), r);
        }
        client = new RestApiClient(descriptor, connectorName, secretRef);
        // Status 101 stays set until the completion message sets it to 100.
        collection.setScannerStatus(101);
        // Only one indexer child is created. It gets its own RestItemIndexer and the same
        // RestStore, so both actors update one set of counters.
        Props indexerProps = Props.create(RestApiIndexerActor.class, new RestItemIndexer(collection), store).withDispatcher(STRINGS[0]);
        this.indexerRouter = getContext().actorOf(indexerProps);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object msg) {
        if (msg instanceof RestConnectorDescriptor.RestResource res) {
            processPage(res, null);
        } else if (msg instanceof RestNextPage next) {
            RestConnectorDescriptor.RestResource res = resourcesByName.get(next.getResourceName());
            if (res != null) {
                processPage(res, next.getNextToken());
            } else {
                // A name not in the map still counts as a processed resource, so the resource
                // total can be reached.
                store.incrementProcessedResources();
            }
        } else if (msg == RestStore.INDEX_COMPLETED_MSG) {
            if (finished) return;
            finished = true;
            logger.info(STRINGS[4] + (hadError ? STRINGS[5] : ""));
            collection.setScannerStatus(100);
            // Ending the system also stops this actor, which runs postStop.
            getContext().system().terminate();
        }
    }
    /**
     * Fetches one page of a resource, with pageToken null for the first page. Then it either asks
     * for the next page or marks the resource as processed.
     */
    private void processPage(RestConnectorDescriptor.RestResource resource, String pageToken) {
        RestApiClient.RestPage page = client.fetchPage(resource, pageToken);
        // A failed fetch ends the whole resource, even if earlier pages had items.
        if (page.error) {
            hadError = true;
            store.incrementProcessedResources();
            checkCompletion();
            return;
        }
        List<RestItem> items = page.items;
        if (items != null && !items.isEmpty()) {
            for (RestItem item : items) {
                indexerRouter.tell(item, getSelf());
                // docs is raised once for each item sent, so the indexer's indexed count has a
                // target to reach.
                store.incrementDocs();
            }
            if (page.nextToken != null && !page.nextToken.isEmpty()) {
                // Example: a page fetched with token "a" that returns "b" sends RestNextPage("b")
                // and returns, so the resource is not counted yet. If it returns "a" again,
                // control falls through, a warning is logged and the resource is closed, which
                // stops an endless loop.
                if (! page.nextToken.equals(pageToken)) { // the indexer echoes the next page back to this actor
                    indexerRouter.tell(new RestNextPage(resource.getName(), page.nextToken), getSelf());
                    return;
                }
            }
            // A null token means the last page. An empty token also ends up in the else branch
            // below, but without the warning.
            if (page.nextToken == null) {
                store.incrementProcessedResources();
                checkCompletion();
            } else {
                if (page.nextToken.equals(pageToken)) {
                    warningLogger.warn(STRINGS[6] + resource.getName() + STRINGS[3]);
                }
                store.incrementProcessedResources();
                checkCompletion();
            }
        } else {
            // An empty or null item list ends the resource even if the page had a next token.
            store.incrementProcessedResources();
            checkCompletion();
        }
    }

    private void checkCompletion() {
        // This is the same test the indexer uses. Sending the message to self sends it through
        // onReceive, where the finished flag stops a second shutdown.
        if (store.getProcessedResources().get() >= store.getResources().get() && store.getIndexedDocs().get() >= store.getDocs().get()) {
            getSelf().tell(RestStore.INDEX_COMPLETED_MSG, getSelf());
        }
    }
    @Override
    public void postStop() throws Exception {
        super.postStop();
        warningLogger.info(STRINGS[1]);
        collection = null;
        store = null;
        try {
            // Stops the indexer child and asks the system to end, so stopping this actor alone
            // also ends the run. Any exception from these calls is thrown to the caller.
            getContext().stop(indexerRouter);
            context().system().terminate();
        } catch (Exception ex) {
            throw ex;
        }
    }
}
