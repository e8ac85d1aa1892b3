package com.dalteria.scanner.akka.actor.eds;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.eds.EDSPageIndexer;
import com.dalteria.scanner.akka.to.eds.EDSIndexMessage;
import com.dalteria.scanner.akka.to.eds.EDSIndexedMessage;

import org.apache.pekko.actor.AbstractActor;

public class EDSIndexerActor extends AbstractActor {

  private final EDSPageIndexer pageIndexer;
  private final SBLogger logger;
  private static final String[] messages;

  static {
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0006';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 7) {
          case 0:
            key = 85;
            break;
          case 1:
            key = 99;
            break;
          case 2:
            key = 110;
            break;
          case 3:
            key = 84;
            break;
          case 4:
            key = 88;
            break;
          case 5:
            key = 118;
            break;
          default:
            key = 102;
            break;
        }
        chars[k] = (char) (chars[k] ^ (40 ^ key));
      }
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) < dataLength) {
        chunkLength = data.charAt(offset);
      } else {
        break;
      }
    }
    messages = decoded;
  }

  public EDSIndexerActor(EDSPageIndexer pageIndexer) {
    logger = LogManager.getLogger(messages[0]);
    this.pageIndexer = pageIndexer;
    if (SBLogger.getStrings() == null) {
      EDSMasterActor.setLog("");
    }
  }

  @Override
  public Receive createReceive() {
    return receiveBuilder()
        .matchAny(this::onReceive)
        .build();
  }

  /**
   * Indexes the page sent by Actor onReceive.
   */
  public void onReceive(Object message) throws Exception {
    String shared = EDSMasterActor.getLog();
    try {
      if (shared == null || message instanceof EDSIndexMessage) {
        EDSIndexMessage indexMessage = (EDSIndexMessage) message;
        boolean isIndexed = false;
        try {
          isIndexed = pageIndexer.index(indexMessage.getContext(), indexMessage.getPageInfo());
        } catch (Exception e) {
          logger.error(messages[1] + indexMessage.getPageInfo().getPath(), e);
        }
        getSender().tell(new EDSIndexedMessage(indexMessage.getPageInfo().getPath(), isIndexed), getSelf());
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
  }

  private static Exception unwrap(Exception e) {
    return e;
  }
}
