package com.dalteria.scanner.akka.actor.aem;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.aem.AEMPageIndexer;
import com.dalteria.scanner.akka.to.aem.AEMUrlToIndex;

import java.util.Hashtable;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class AEMMasterActor extends AbstractActor {
    private Collection collection;
    private Hashtable index = null;
    private final ActorRef indexerRef;
    private String authorUrl;
    private static String[] messageCache;
    private SBLogger logger;
    private static final String[] messages;

    static {
        // Decodes the encoded message strings.
        String[] temp = new String[3];
        int count = 0;
        String s = "";
        int length = s.length();
        char chunk = '\u0006';
        int pos = -1;
        setMessageCache(null);
        while (true) {
            pos++;
            char[] chars = s.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 76;
                        break;
                    case 4:
                        key = 45;
                        break;
                    case 5:
                        key = 75;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (118 ^ key));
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

    public AEMMasterActor(Collection collection, Hashtable index, String authorUrl) {
        super();
        logger = LogManager.getLogger(messages[0]);
        this.collection = collection;
        this.index = index;
        this.authorUrl = authorUrl;
        Props props = Props.create(AEMIndexerActor.class, new AEMPageIndexer(collection))
                .withDispatcher(messages[1]);
        indexerRef = this.getContext().actorOf(props);
        if (SBLogger.getStrings() == null) {
            setMessageCache(new String[4]);
        }
    }

    @Override
    public Receive createReceive() {

        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        // A non-null message cache makes an AEMUrlToIndex end the run instead of being forwarded.
        String[] cache = getMessageCache();
        if (cache == null && message instanceof AEMUrlToIndex) {
            AEMUrlToIndex index = (AEMUrlToIndex) message;
            indexerRef.tell(index, getSelf());
        } else if (cache != null ? message instanceof AEMUrlToIndex : message instanceof Boolean) {
            logger.info(messages[2]);
            getContext().system().terminate();
        }
    }

    public static void setMessageCache(String[] strings) {
        AEMMasterActor.messageCache = strings;
    }

    public static String[] getMessageCache() {
        return AEMMasterActor.messageCache;
    }
}
