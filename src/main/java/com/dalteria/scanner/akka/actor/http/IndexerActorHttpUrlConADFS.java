package com.dalteria.scanner.akka.actor.http;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.scanner.akka.business.http.PageIndexer2;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;

/**
 * Class for Indexer Connection Actor
 */
public class IndexerActorHttpUrlConADFS  extends AbstractActor {

  public static final Object COMMIT_MESSAGE = new Object();

  public static final Object COMMITTED_MESSAGE = new Object();

  private SBLogger logger = LogManager.getLogger(strings[5]);

  PageIndexer2 pageIndexer;

  public IndexerActorHttpUrlConADFS(PageIndexer2 pageIndexer) {
    this.pageIndexer = pageIndexer;
  }

  @Override
  public Receive createReceive() {
    return receiveBuilder()
            .matchAny(this::onReceive)
            .build();
  }

  public void onReceive(Object message) throws Exception {
    if(message instanceof URLToIndex) {
      URLToIndex urlToIndex  = (URLToIndex) message;
      HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(strings[1]);
      Map<String, String> links = hazelcastInstance.getMap(pageIndexer.getCollection().getName()+strings[4]);
      Object result = pageIndexer.index(urlToIndex);
      if(result instanceof URLToIndex) {
        URLToIndex indexedUrl = (URLToIndex) result;
        if (!indexedUrl.isFollowSitemaps()) {
          List<String> linksToFollow = new ArrayList<String>();
          Spider s = new Spider(indexedUrl);
          for (String url : indexedUrl.getPagesToIndex()) {
            String link = url.split(strings[3])[1].trim();
            if (links.get(link) == null) {
              linksToFollow.add(url);
              links.put(link, strings[0]);
            }
          }
          s.setUrls(linksToFollow);
          getSender().tell(s, getSelf());
        }
        getSender().tell(new IndexedMessage(indexedUrl.getURL(), indexedUrl.isIndexed()), getSelf());
      } else if (result instanceof Boolean) {
        getSender().tell(new IndexedMessage(urlToIndex.getURL(), (Boolean) result), getSelf());
      }
    } else if (IndexerActor.COMMIT_MESSAGE == message) {
      pageIndexer.commit();
      getSender().tell(IndexerActor.COMMITTED_MESSAGE, getSelf());
    } else unhandled(message);

  }

  @Override
  public void postStop() throws Exception {

    super.postStop();
    context().system().terminate();
    Thread.sleep(5000);
    SearchClientFactory.getClient().getNotReachableURLs(pageIndexer.getCollection().getFileName(), pageIndexer.getCollection());
    logger.info(strings[2]);
    pageIndexer = null;
  }

  private static final String[] strings;

  // Decodes the class's string table
  static {
    String[] decoded = new String[6];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0007';
    int position = -1;
    int key = 51;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 38;
            break;
          case 1:
            mask = 41;
            break;
          case 2:
            mask = 83;
            break;
          case 3:
            mask = 36;
            break;
          case 4:
            mask = 42;
            break;
          case 5:
            mask = 114;
            break;
          default:
            mask = 29;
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
      chunkLength = '\b';
      position = -1;
      key = 5;
      lastPart = true;
    }
    strings = decoded;
  }
}
