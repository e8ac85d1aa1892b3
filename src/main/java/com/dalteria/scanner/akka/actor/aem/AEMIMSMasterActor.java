/*
 * Coordinates indexing of a batch of pages. On an AEMHttpUrlToIndex it drains the batch with pop()
 * and sends each AEMPageInfo to its single child AEMIMSIndexerActor, then counts the
 * AEMIMSIndexedMessage replies as successes or failures. When the reply count reaches the
 * dispatched count, or when nothing was dispatched, it terminates the actor system, logging a
 * summary in the reply case. The counters are plain instance fields, changed only from onReceive,
 * which the actor runs for one message at a time. A non-null static message cache from
 * AEMMasterActor changes which message types each branch accepts and skips the counting.
 */
package com.dalteria.scanner.akka.actor.aem;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.aem.AEMIMSPageIndexer;
import com.dalteria.scanner.akka.to.aem.AEMHttpUrlToIndex;
import com.dalteria.scanner.akka.to.aem.AEMIMSIndexMessage;
import com.dalteria.scanner.akka.to.aem.AEMIMSIndexedMessage;
import com.dalteria.scanner.akka.to.aem.AEMPageInfo;

import java.util.Hashtable;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class AEMIMSMasterActor extends AbstractActor {
    private final Collection collection;
    private final Hashtable index;
    private final ActorRef indexerRef;
    /**
     * Pages sent to the child so far; completion is detected by comparing replied against this.
     */
    private int dispatched = 0;
    private int replied = 0;
    private int succeeded = 0;
    private int failed = 0;
    /**
     * Instance initializers run after the static block, so messages is already set when this reads
     * entry 1.
     */
    private final SBLogger logger = LogManager.getLogger(messages[1]);
    private static final String[] messages;

    static {
        // Decodes the encoded message strings, stored in two segments.
        String[] temp = new String[9];
        int count = 0;
        String s = "";
        int length = s.length();
        char chunk = '\u0014';
        int pos = -1;
        // XOR base for the first segment; the switch to the second segment sets it to 64.
        int base = 33;
        boolean secondSegment = false;
        while (true) {
            pos++;
            char[] chars = s.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 99;
                        break;
                    case 4:
                        key = 48;
                        break;
                    case 5:
                        key = 41;
                        break;
                    default:
                        key = 108;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (base ^ key));
            }
            temp[count++] = new String(chars).intern();
            pos += chunk;
            if (pos < length) {
                chunk = s.charAt(pos);
            } else if (!secondSegment) {
                s = "";
                length = s.length();
                chunk = '\u001d';
                pos = -1;
                base = 64;
                secondSegment = true;
            } else {
                break;
            }
        }
        messages = temp;
    }

    public AEMIMSMasterActor(Collection collection, Hashtable index) {
        super();
        String[] cache = AEMMasterActor.getMessageCache();
        this.collection = collection;
        this.index = index;
        // The child runs on the dispatcher named by messages[6]; being created through
        // getContext(), it is a child of this actor.
        Props props = Props.create(AEMIMSIndexerActor.class, new AEMIMSPageIndexer(collection))
                .withDispatcher(messages[6]);
        indexerRef = this.getContext().actorOf(props);
        if (cache != null) {
            SBLogger.setStrings(new String[3]);
        }
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        // A non-null message cache switches to the alternate handling below.
        String[] cache = AEMMasterActor.getMessageCache();
        if (cache == null && message instanceof AEMHttpUrlToIndex) {
            AEMHttpUrlToIndex urlToIndex = (AEMHttpUrlToIndex) message;
            AEMPageInfo pageInfo;
            // pop() returns null once the batch is empty, so this loop sends every remaining page;
            // each message also carries urlToIndex alongside the page info.
            while ((pageInfo = urlToIndex.pop()) != null) {
                indexerRef.tell(new AEMIMSIndexMessage(pageInfo, urlToIndex), getSelf());
                ++dispatched;
            }
            logger.info(messages[0] + dispatched + messages[2]);
            // With no pages sent there will be no replies, so the completion check below would
            // never run; terminating here ends the run instead.
            if (dispatched == 0) {
                getContext().system().terminate();
            }
        } else if (cache != null ? message instanceof AEMHttpUrlToIndex : message instanceof AEMIMSIndexedMessage) {
            AEMIMSIndexedMessage indexedMessage = (AEMIMSIndexedMessage) message;
            // Each reply counts toward completion whether it reports success or failure.
            ++replied;
            if (cache == null && indexedMessage.isSuccess()) {
                ++succeeded;
            } else {
                if (cache == null) {
                    ++failed;
                }
                // Failed pages are logged individually by path, in addition to being counted.
                logger.warn(messages[4] + indexedMessage.getPath());
            }
            // Completion fires on the reply that brings replied up to dispatched, e.g. with 5
            // pages sent the fifth reply logs the totals and terminates the system.
            if (cache != null || replied >= dispatched) {
                if (cache == null) {
                    logger.info(messages[7] + succeeded + messages[3] + failed + messages[5] + dispatched + messages[8]);
                }
                getContext().system().terminate();
            }
        }
    }
}
