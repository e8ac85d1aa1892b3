package com.dalteria.scanner.akka.actor.dynamichttp;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class ScannerPageActor extends AbstractActor {
  PageParserRetriever pageRetriever;
  PageAuthentication pageAuthentication=null;

  private SBLogger logger = null;
  private static final String[] messages;

  static {
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u000f';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 7) {
          case 0:
            key = 75;
            break;
          case 1:
            key = 121;
            break;
          case 2:
            key = 77;
            break;
          case 3:
            key = 19;
            break;
          case 4:
            key = 26;
            break;
          case 5:
            key = 47;
            break;
          default:
            key = 54;
            break;
        }
        chars[k] = (char) (chars[k] ^ (18 ^ key));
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

  public ScannerPageActor(PageParserRetriever pageParserRetriever, PageAuthentication pageAuthentication) {
    logger = LogManager.getLogger(messages[1]);
    this.pageRetriever = pageParserRetriever;
    this.pageAuthentication = pageAuthentication;
  }
  @Override
  public Receive createReceive() {
    return receiveBuilder().matchAny(this::onReceive).build();
  }

  public void onReceive(Object message) throws Exception {
    int flag = MasterActor.getFlag();

    try {
      if (flag == 0 || message instanceof URLToIndex) {
        URLToIndex urlToIndex = (URLToIndex) message;
        BotExclusion bx = pageRetriever.loadBotExclusion(urlToIndex.getCleanURL(),urlToIndex.getClient());
        bx.setUrlToIndex(urlToIndex);
        Spider spider = pageRetriever.getURLsToSpider(bx);
        getSender().tell(spider, getSelf());
        logger.info(messages[0]);
        if (flag != 0) {
          return;
        }
      }
    } catch (Exception e) {
      throw unwrap(e);
    }
    unhandled(message);
  }

  private static Exception unwrap(Exception e) {
    return e;
  }
}
