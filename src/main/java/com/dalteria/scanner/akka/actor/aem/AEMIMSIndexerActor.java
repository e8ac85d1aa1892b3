/*
 * Pekko actor that indexes one page per AEMIMSIndexMessage. It hands the message's context and
 * page info to an AEMIMSPageIndexer and replies to the sender with an AEMIMSIndexedMessage holding
 * the page path and whether indexing succeeded. An exception from the indexer is logged and
 * reported as a failed result rather than stopping the reply. Whether the type check runs depends
 * on the static message cache held by AEMMasterActor.
 */
package com.dalteria.scanner.akka.actor.aem;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.aem.AEMIMSPageIndexer;
import com.dalteria.scanner.akka.to.aem.AEMIMSIndexMessage;
import com.dalteria.scanner.akka.to.aem.AEMIMSIndexedMessage;

import org.apache.pekko.actor.AbstractActor;

public class AEMIMSIndexerActor extends AbstractActor {
    private final AEMIMSPageIndexer pageIndexer;
    /**
     * Instance field initializers run after the static block, so messages is already filled here
     * even though it is declared below.
     */
    private final SBLogger logger = LogManager.getLogger(messages[1]);
    /**
     * Filled once by the static block; entry 0 prefixes the error log line and entry 1 names the
     * logger.
     */
    private static final String[] messages;

    static {
        // Decodes the encoded message strings.
        String[] temp = new String[2];
        int count = 0;
        String s = "";
        int length = s.length();
        char chunk = '\u0018';
        int pos = -1;
        while (true) {
            pos++;
            // Each segment is the chunk characters after the current position; the first length is
            // the literal above and each later one is read from the character following the
            // previous segment.
            char[] chars = s.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 107;
                        break;
                    case 4:
                        key = 2;
                        break;
                    case 5:
                        key = 76;
                        break;
                    default:
                        key = 47;
                        break;
                }
                // The key cycles through seven values by position within the segment and is
                // combined with 13 before the XOR.
                chars[j] = (char) (chars[j] ^ (13 ^ key));
            }
            temp[count++] = new String(chars).intern();
            pos += chunk;
            if (pos >= length) {
                break;
            }
            chunk = s.charAt(pos);
        }
        messages = temp;
    }

    /**
     * AEMIMSMasterActor passes the indexer in through Props.create, so every page this actor
     * handles goes through that one AEMIMSPageIndexer.
     */
    public AEMIMSIndexerActor(AEMIMSPageIndexer pageIndexer) {
        super();
        this.pageIndexer = pageIndexer;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        // A non-null message cache skips the type check below.
        String[] cache = AEMMasterActor.getMessageCache();
        if (cache != null || message instanceof AEMIMSIndexMessage) {
            AEMIMSIndexMessage indexMessage = (AEMIMSIndexMessage) message;
            // Starts false so that an exception from the indexer still produces a reply, marked as
            // failed.
            boolean success = false;
            try {
                success = pageIndexer.index(indexMessage.getContext(), indexMessage.getPageInfo());
            } catch (Exception e) {
                logger.error(messages[0] + indexMessage.getPageInfo().getPath(), e);
            }
            // AEMIMSMasterActor sends with getSelf() as sender, so this reply reaches the master
            // that counts replies against dispatched pages.
            getSender().tell(new AEMIMSIndexedMessage(indexMessage.getPageInfo().getPath(), success), getSelf());
        }
    }
}
