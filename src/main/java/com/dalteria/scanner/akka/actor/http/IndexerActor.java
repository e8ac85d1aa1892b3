package com.dalteria.scanner.akka.actor.http;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.scanner.akka.business.http.PageIndexer;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;

public class IndexerActor extends AbstractActor {

  /** Flow guard of the http crawl; 0 while the crawl authenticates and indexes normally. */
  private static volatile int flowGuard;

  public static int sentinelValue() {
    return flowGuard;
  }

  public static int getFlowGuard() {
    return flowGuard;
  }

  public static void setFlowGuard(int value) {
    flowGuard = value;
  }


  public static final Object COMMIT_MESSAGE = new Object();

  public static final Object COMMITTED_MESSAGE = new Object();

  private SBLogger logger = LogManager.getLogger(strings[4]);

  PageIndexer pageIndexer;

  public IndexerActor(PageIndexer pageIndexer) {
    this.pageIndexer = pageIndexer;
  }

  @Override
  public Receive createReceive() {
    return receiveBuilder()
            .matchAny(this::onReceive)
            .build();
  }

  public void onReceive(Object message) throws Exception {
    logger.debug(strings[10] + message.getClass().getSimpleName());
    if(message instanceof URLToIndex) {
      URLToIndex urlToIndex  = (URLToIndex) message;
      logger.debug(strings[6] + urlToIndex.getURL());
      HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(strings[2]);
      Map<String, String> links = hazelcastInstance.getMap(pageIndexer.getCollection().getName()+strings[1]);
      try {
      Object result = pageIndexer.index(urlToIndex);
      logger.debug(strings[9]+ ( result != null ? result.getClass().getSimpleName() : strings[3]));
      if(result instanceof URLToIndex) {
        URLToIndex indexedUrl = (URLToIndex) result;
        if (!indexedUrl.isFollowSitemaps()) {
          List<String> linksToFollow = new ArrayList<String>();
          Spider s = new Spider(indexedUrl);
          for (String url : indexedUrl.getPagesToIndex()) {
            String link = url.split(strings[7])[1].trim();
            if (links.get(link) == null) {
              linksToFollow.add(url);
              links.put(link, strings[8]);
            }
          }
          s.setUrls(linksToFollow);
          getSender().tell(s, getSelf());
        }
        getSender().tell(new IndexedMessage(indexedUrl.getURL(), indexedUrl.isIndexed()), getSelf());
      } else if (result instanceof Boolean) {
        getSender().tell(new IndexedMessage(urlToIndex.getURL(), (Boolean) result), getSelf());
      }
      } catch (Exception e) {
        logger.error(strings[0]+e.getMessage(),e);
        getSender().tell(new IndexedMessage(urlToIndex.getURL(),false), getSelf());
      }
    } else if (COMMIT_MESSAGE == message) {
      pageIndexer.commit();
      getSender().tell(COMMITTED_MESSAGE, getSelf());
    } else unhandled(message);
  }

  @Override
  public void postStop() throws Exception {
    super.postStop();
    context().system().terminate();
    Thread.sleep(5000);
    SearchClientFactory.getClient().getNotReachableURLs(pageIndexer.getCollection().getFileName(), pageIndexer.getCollection());
    logger.info(strings[5]);
    pageIndexer = null;
  }

  private static final String[] strings;

  // Decodes the class's string table
  static {
    String[] decoded = new String[11];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0014';
    int position = -1;
    int key = 84;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 108;
            break;
          case 1:
            mask = 49;
            break;
          case 2:
            mask = 123;
            break;
          case 3:
            mask = 101;
            break;
          case 4:
            mask = 6;
            break;
          case 5:
            mask = 92;
            break;
          default:
            mask = 101;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      chunkLength = '\u000e';
      position = -1;
      key = 111;
      lastPart = true;
    }
    strings = decoded;
  }
}
