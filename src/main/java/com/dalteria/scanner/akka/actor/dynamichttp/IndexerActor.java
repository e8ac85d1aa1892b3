/*
 * Indexes URLs inside an actor: each URLToIndex message goes to a DynamicContentIndexer, and the
 * outcome is reported to the sender as an IndexedMessage. When indexing returns pages to follow,
 * the ones not yet in a Hazelcast map for the collection are recorded there and sent back in a
 * Spider. COMMIT_MESSAGE commits the indexer and is answered with COMMITTED_MESSAGE.
 */
package com.dalteria.scanner.akka.actor.dynamichttp;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.scanner.akka.business.dynamichttp.DynamicContentIndexer;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.AbstractActor.Receive;

public class IndexerActor extends AbstractActor {

    /**
     * Sentinels compared by identity in onReceive, so only these exact instances match.
     */
    public static final Object COMMIT_MESSAGE = new Object();
    public static final Object COMMITTED_MESSAGE = new Object();

    // Strings are kept encoded and decoded once when the class is loaded.
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 27;
        int position = -1;
        int key = 39;
        boolean secondBlock = false;
        while (true) {
            position++;
            // Each segment is decoded with the current key, and the char right after it gives the
            // length of the next segment.
            decoded[count++] = decode(data.substring(position, position + segmentLength), key);
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // Two blocks are read, each with its own data, first segment length and key, and the
            // loop ends after the second block's last segment.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = data.length();
            segmentLength = 13;
            position = -1;
            key = 73;
        }
        STRINGS = decoded;
    }

    private SBLogger logger = LogManager.getLogger(IndexerActor.STRINGS[5]);
    DynamicContentIndexer indexer;

    public IndexerActor(DynamicContentIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object msg) throws Exception {

        if (msg instanceof URLToIndex) {
            URLToIndex urlToIndex = (URLToIndex) msg;

            HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(STRINGS[4]);

            // The map name joins the collection name with a suffix, so seen URLs are kept per
            // collection and shared by all users of the same Hazelcast instance.
            Map<String, String> indexedPages = hazelcastInstance.getMap(indexer.getCollection().getName() + STRINGS[3]);

            Object result = indexer.index(urlToIndex);

            if (result instanceof URLToIndex) {
                URLToIndex urlIndexed = (URLToIndex) result;
                if (!urlIndexed.isFollowSitemaps()) {
                    List<String> newPages = new ArrayList<>();
                    Spider spider = new Spider(urlIndexed);

                    for (String page : urlIndexed.getPagesToIndex()) {
                        // Each page entry must split into at least two parts, and the trimmed
                        // second part is the URL key. Marking it before the next iteration also
                        // drops a later repeat of that URL within this list.
                        String url = page.split(STRINGS[1])[1].trim();
                        Object present = indexedPages.get(url);
                        if (present == null) {
                            newPages.add(page);
                            indexedPages.put(url, STRINGS[2]);
                        }
                    }
                    spider.setUrls(newPages);
                    // Sent only when sitemaps are not followed, before the IndexedMessage, even if
                    // newPages is empty.
                    getSender().tell(spider, getSelf());
                }
                getSender().tell(new IndexedMessage(urlIndexed.getURL(), urlIndexed.isIndexed()), getSelf());
            } else if (result instanceof Boolean) {
                // A Boolean result is reported against the URL of the incoming message.
                getSender().tell(new IndexedMessage(urlToIndex.getURL(), (Boolean) result), getSelf());
            }

        } else if (msg == COMMIT_MESSAGE) {
            // The reply is sent only after commit returns, so a sender waiting for
            // COMMITTED_MESSAGE knows the commit ran.
            indexer.commit();
            getSender().tell(COMMITTED_MESSAGE, getSelf());
        } else {
            unhandled(msg);
        }
    }


    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Asks the whole actor system to terminate, then blocks this thread five seconds before
        // querying unreachable URLs.
        context().system().terminate();
        Thread.sleep(5000);
        SearchClientFactory.getClient().getNotReachableURLs(indexer.getCollection().getFileName(), indexer.getCollection());
        logger.info(STRINGS[0]);
        indexer = null;
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles every seven positions, so index 8 uses the same mask as index 1.
            // Each char is XORed with key ^ mask.
            switch (i % 7) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 102;
                    break;
                case 4:
                    mask = 36;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
