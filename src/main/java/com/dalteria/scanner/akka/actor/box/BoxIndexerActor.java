/*
 * Indexes single Box entries for a parent actor: each BoxURLToIndex message goes to the shared
 * BoxPageIndexer and is then counted as completed on the BoxPageStore it carries. Only the entry
 * marked FETCH_DONE is sent back to its sender, so the sender learns when the last entry of a
 * batch is done. Messages of any other type or status are dropped. Stopping this actor shuts down
 * the whole actor system.
 */
package com.dalteria.scanner.akka.actor.box;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.box.BoxPageIndexer;
import com.dalteria.scanner.akka.to.box.BoxPageStore;
import com.dalteria.scanner.akka.to.box.BoxURLToIndex;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.AbstractActor.Receive;

public class BoxIndexerActor extends AbstractActor {

    // Indexes each page
    private BoxPageIndexer pageIndexer;
    /**
     * Java runs the static block below before any instance exists, so loggerName is already set
     * when this instance initializer reads it.
     */
    private SBLogger logger = LogManager.getLogger(loggerName);
	private static final String loggerName;

	static {

        // decodes the logger name
        char[] chars = "".toCharArray();

        // Each char is XORed with 74 combined with a mask picked by its position modulo 7, so the
        // masks repeat every seven characters.
        for (int i = 0; i < chars.length; i++) {

            int mask;

            switch (i % 7) {

                case 0:

                    mask = 114;

                    break;

                case 1:

                    mask = 77;

                    break;

                case 2:

                    mask = 87;

                    break;

                case 3:

                    mask = 102;

                    break;

                case 4:

                    mask = 94;

                    break;

                case 5:

                    mask = 94;

                    break;

                default:

                    mask = 17;

                    break;

            }

            chars[i] = (char) (chars[i] ^ (74 ^ mask));

        }

        loggerName = new String(chars).intern();

    }

	public BoxIndexerActor(BoxPageIndexer boxPageIndexer) {

        this.pageIndexer = boxPageIndexer;

    }

    @Override
    public Receive createReceive() {

        return receiveBuilder()

                .matchAny(o -> onReceive(o))

                .build();

    }

    public void onReceive (Object object) throws Exception {

        if (object instanceof BoxURLToIndex) {

            BoxURLToIndex boxURLToIndex = (BoxURLToIndex) object;

            BoxPageStore boxPageStore = boxURLToIndex.getBoxPageStore();

            if (boxURLToIndex.getStatus() == BoxPageStore.TO_INDEX){

                // indexing the url
                pageIndexer.index(boxURLToIndex);

                // adding completed
                boxPageStore.addCompletedpage();

            } else if (boxURLToIndex.getStatus() == BoxPageStore.FETCH_DONE){

                pageIndexer.index(boxURLToIndex);

                boxPageStore.addCompletedpage();

                // Replying with the same message object, with self as sender, tells the parent
                // that the last entry of its batch has been indexed.
                getSender().tell(boxURLToIndex, getSelf());

            }

        }

    }

    @Override
    public void postStop() throws Exception {

        super.postStop();

        context().system().terminate();

    }

}
