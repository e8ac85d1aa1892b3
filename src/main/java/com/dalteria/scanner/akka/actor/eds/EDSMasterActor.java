package com.dalteria.scanner.akka.actor.eds;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.eds.EDSPageIndexer;
import com.dalteria.scanner.akka.to.eds.EDSHttpUrlToIndex;
import com.dalteria.scanner.akka.to.eds.EDSIndexMessage;
import com.dalteria.scanner.akka.to.eds.EDSIndexedMessage;
import com.dalteria.scanner.akka.to.eds.EDSPageInfo;

import java.util.Hashtable;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class EDSMasterActor extends AbstractActor {

  private final Collection collection;
  private final Hashtable currentIndex;
  private final SBLogger logger;
  private final ActorRef indexerRouter;

  private int indexedCount = 0;
  private int receivedCount = 0;
  private int successCount = 0;
  private int failureCount = 0;
  private static String log;
  private static final String[] messages;

  static {
    String[] decoded = new String[9];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    setLog("");
    char chunkLength = '\u0019';
    int seed = 32;
    boolean secondPart = false;
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 7) {
          case 0:
            key = 60;
            break;
          case 1:
            key = 76;
            break;
          case 2:
            key = 125;
            break;
          case 3:
            key = 7;
            break;
          case 4:
            key = 38;
            break;
          case 5:
            key = 120;
            break;
          default:
            key = 31;
            break;
        }
        chars[k] = (char) (chars[k] ^ (seed ^ key));
      }
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) < dataLength) {
        chunkLength = data.charAt(offset);
      } else if (!secondPart) {
        // the remaining strings come from a second block with its own seed
        secondPart = true;
        data = "";
        dataLength = "".length();
        chunkLength = '\u000b';
        seed = 31;
        offset = -1;
      } else {
        break;
      }
    }
    messages = decoded;
  }

  public EDSMasterActor(Collection collection, Hashtable currentIndex) {
    String shared = getLog();
    logger = LogManager.getLogger(messages[1]);
    this.collection = collection;
    this.currentIndex = currentIndex;

    Props props = Props.create(EDSIndexerActor.class,
        new EDSPageIndexer(collection))
        .withDispatcher(messages[4]);

    indexerRouter = getContext().actorOf(props);

    if (shared == null) {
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
    String shared = getLog();
    try {
      if (shared != null && message instanceof EDSHttpUrlToIndex) {
        EDSHttpUrlToIndex url = (EDSHttpUrlToIndex) message;
        EDSPageInfo p;
        while ((p = url.pop()) != null) {
          try {
            indexerRouter.tell(new EDSIndexMessage(p, url), getSelf());
            indexedCount = indexedCount + 1;
            if (shared != null) {
              continue;
            }
          } catch (Exception e) {
            throw unwrap(e);
          }
        }
        logger.info(messages[3] + indexedCount + messages[8]);
        if (indexedCount == 0) {
          getContext().system().terminate();
        }
        return;
      }

      // without the shared value a URL batch is passed on to the result handling below
      boolean isResult = shared != null
          ? message instanceof EDSIndexedMessage
          : message instanceof EDSHttpUrlToIndex;
      if (isResult) {
        EDSIndexedMessage edsIndexedMessage = (EDSIndexedMessage) message;

        receivedCount++;
        if (shared != null && edsIndexedMessage.isSuccess()) {
          successCount++;
        } else {
          if (shared != null) {
            failureCount++;
          }
          logger.warn(messages[2] + edsIndexedMessage.getPath());
        }

        if (shared != null) {
          if (receivedCount < indexedCount) return;

          logger.info(messages[0] + successCount
              + messages[5] + failureCount
              + messages[6] + indexedCount
              + messages[7]);
        }

        getContext().system().terminate();
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
  }

  public static void setLog(String log) {
    EDSMasterActor.log = log;
  }

  public static String getLog() {
    return log;
  }

  private static Exception unwrap(Exception e) {
    return e;
  }
}
