package com.dalteria.scanner.akka.actor.http;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class ScannerPageActor extends AbstractActor {

  private SBLogger logger = LogManager.getLogger(strings[1]);

  PageParserRetriever pageParserRetriever;
  PageAuthentication pageAuthentication;

  public ScannerPageActor(PageParserRetriever pageParserRetriever, PageAuthentication pageAuthentication) {
    this.pageParserRetriever = pageParserRetriever;
    this.pageAuthentication = pageAuthentication;
  }

  @Override
  public Receive createReceive() {
    return receiveBuilder()
            .matchAny(this::onReceive)
            .build();
  }

  public void onReceive(Object message) throws Exception {
    if(message instanceof URLToIndex) {
      URLToIndex urlToIndex = (URLToIndex) message;
      BotExclusion bt = pageParserRetriever.loadBotExclusion(urlToIndex.getCleanURL(), urlToIndex.getClient());
      bt.setUrlToIndex(urlToIndex);
      Spider spider = pageParserRetriever.getURLsToSpider(bt);
      getSender().tell(spider, getSelf());
      logger.info(strings[0]);
    } else unhandled(message);
  }

  private static final String[] strings;

  // Decodes the class's string table
  static {
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u000f';
    int position = -1;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 5;
            break;
          case 1:
            mask = 13;
            break;
          case 2:
            mask = 94;
            break;
          case 3:
            mask = 39;
            break;
          case 4:
            mask = 65;
            break;
          case 5:
            mask = 122;
            break;
          default:
            mask = 115;
            break;
        }
        chars[j] = (char) (chars[j] ^ (121 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      break;
    }
    strings = decoded;
  }
}
