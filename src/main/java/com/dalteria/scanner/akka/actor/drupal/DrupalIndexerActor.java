/*
 * Actor that indexes Drupal nodes and relays paging messages, tracking progress in a DrupalStore
 * it shares with whoever created it. Each DrupalNode is handed to the DrupalNodeIndexer and
 * counted; once the indexed count reaches the expected document count, the sender gets the
 * completion message. DrupalNextPage messages are returned to their sender and counted separately.
 * Stopping this actor also shuts down its whole actor system.
 */
package com.dalteria.scanner.akka.actor.drupal;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.drupal.DrupalNodeIndexer;
import com.dalteria.scanner.akka.to.drupal.DrupalNextPage;
import com.dalteria.scanner.akka.to.drupal.DrupalNode;
import com.dalteria.scanner.akka.to.drupal.DrupalStore;

import org.apache.pekko.actor.AbstractActor;

public class DrupalIndexerActor extends AbstractActor {
    private static final String[] strings;

    // Decodes the encoded string table used for the logger name and log messages.
    static {
        String[] temp = new String[2];
        int ix = 0;
        String tempObject = "";
        int tempObjectLength = tempObject.length();
        char t = 6;
        int t2 = -1;
        t:
        while (true) {
            t2 += 1;
            // Reads one chunk of the given length; after each chunk, the character that follows it
            // gives the next chunk's length.
            char[] tempObject2 = tempObject.substring(t2, t2 + t).toCharArray();
            int tempObject3 = tempObject2.length;
            char[] toReturn = tempObject2;
            int tempObject4 = 80;
            int toCompare = 0;
            while (true) {
                if (tempObject3 <= toCompare) {
                    break;
                }
                char c = toReturn[toCompare];
                int key;
                switch (toCompare % 7) {
                    case 0:
                        key = 122;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 14;
                        break;
                    case 4:
                        key = 40;
                        break;
                    case 5:
                        key = 122;
                        break;
                    default:
                        key = 10;
                        break;
                }
                // Each character is XORed with 80 combined with a key that cycles through seven
                // values by position.
                toReturn[toCompare] = (char) (c ^ (tempObject4 ^ key));
                toCompare++;
            }
            String toReturnString = new String(toReturn).intern();
            temp[ix++] = toReturnString;
            t2 = t2 + t;
            if (t2 >= tempObjectLength) {
                break t;
            }
            t = tempObject.charAt(t2);
        }
        strings = temp;
    }

    /**
     * The logger name is the first decoded entry; the second is logged in postStop.
     */
    private SBLogger logger = LogManager.getLogger(strings[0]);
    private DrupalNodeIndexer nodeIndexer;
    private DrupalStore store;

    public DrupalIndexerActor(DrupalNodeIndexer nodeIndexer, DrupalStore store) {
        this.nodeIndexer = nodeIndexer;
        this.store = store;
    }

    @Override
    public Receive createReceive() {
        // Every message goes to onReceive; anything that is neither a DrupalNode nor a
        // DrupalNextPage is silently ignored.
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object obj) throws Exception {
        if (obj instanceof DrupalNode) {
            DrupalNode node = (DrupalNode) obj;
            nodeIndexer.index(node);
            store.incrementIndexedDocs();
            // With 3 expected docs, the third node sends the completion message; because the test
            // is >=, any later node sends it again.
            if (store.getIndexedDocs().get() >= store.getDocs().get()) {
                getSender().tell(DrupalStore.INDEX_COMPLETED_MSG, getSelf());
            }
        }
        if (obj instanceof DrupalNextPage) {
            DrupalNextPage nextPage = (DrupalNextPage) obj;
            // The page message goes back unchanged to the actor that sent it, before the counter
            // is incremented.
            getSender().tell(nextPage, getSelf());
            store.incrementProcessNodesInTypes();
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Terminates the entire actor system, not just this actor, then blocks the stopping thread
        // for five seconds before logging.
        context().system().terminate();
        Thread.sleep(5000);
        logger.info(strings[1]);
        nodeIndexer = null;
    }
}
