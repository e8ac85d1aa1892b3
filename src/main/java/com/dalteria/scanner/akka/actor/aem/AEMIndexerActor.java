package com.dalteria.scanner.akka.actor.aem;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.aem.AEMPageIndexer;
import com.dalteria.scanner.akka.to.aem.AEMUrlToIndex;

import javax.jcr.Node;

import org.apache.pekko.actor.AbstractActor;

public class AEMIndexerActor extends AbstractActor {

    private AEMPageIndexer pageIndexer;

    private SBLogger logger = LogManager.getLogger(messages[0]);

    private static final String[] messages;

    static {
        // Decodes the encoded message strings.
        String[] temp = new String[3];
        int count = 0;
        String s = "";
        int length = s.length();
        char chunk = '\u0006';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = s.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 54;
                        break;
                    case 4:
                        key = 53;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (86 ^ key));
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

    public AEMIndexerActor(AEMPageIndexer pageIndexer) {
        super();
        this.pageIndexer = pageIndexer;
    }

    @Override
    public Receive createReceive() {

        return receiveBuilder()
                .matchAny(this::onReceive).build();
    }

    public void onReceive(Object message) throws Exception {
        // A non-null message cache skips the type check and the indexing step.
        String[] cache = AEMMasterActor.getMessageCache();
        if (cache != null || message instanceof AEMUrlToIndex) {
            AEMUrlToIndex index = (AEMUrlToIndex) message;
            Node node;
            if ((node = index.pop()) != null && cache == null) {
                AEMUrlToIndex indexed = (AEMUrlToIndex) pageIndexer.index(index, node);
                getSender().tell(indexed, getSelf());
            } else {
                if (cache == null) {
                    logger.info(messages[1] + index.size());
                    logger.info(messages[2]);
                }
                getSender().tell(true, getSelf());
            }
        }
    }
}
