package com.dalteria.scanner.akka.actor.dynamicauto.playwright;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.dynamicauto.DynamicAutoIndexStore;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class MasterActorDynamicAutoPW extends AbstractActor {
    private SBLogger logger = LogManager.getLogger(lookupStrings[4]);
    private PageStore pageStore = null;
    private PageParserRetriever pageParserRetriever = null;
    private Collection collection = null;
    private DynamicAutoIndexStore indexStore = null;
    private final ActorRef indexerActor;
    private static final String[] lookupStrings;

    public MasterActorDynamicAutoPW(Collection collection, Hashtable currentIndex, DynamicAutoIndexStore indexStore) {
        this.pageStore = (new PageAuthentication(collection)).authenticate();
        this.collection = collection;
        this.pageParserRetriever = new PageParserRetriever(this.collection);
        this.indexStore = indexStore;
        Props props = Props.create(IndexerActorDynamicAutoPW.class,
                this.indexStore, collection,this.pageStore).withDispatcher(lookupStrings[3]);
        this.indexerActor = getContext().actorOf(props);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        if (this.pageParserRetriever.isFollowsitemap()){
            this.dispatchMessage(message);
        } else {
            this.handleControlMessage(message);
        }
    }

    private void handleControlMessage(Object message) throws Exception {
        if(message == DynamicAutoIndexStore.INIT_MSG){
            this.indexStore.addUrlsToQueue(this.pageStore.getLoggedInUrl());
            for (String urlToIndex : this.collection.getRootURLs()){
                this.indexStore.addUrlsToQueue(urlToIndex);
            }
            this.indexerActor.tell(DynamicAutoIndexStore.DO_INDEX, this.getSelf());
        } else if (message == DynamicAutoIndexStore.INDEX_COMPLETED_MSG){
            this.getContext().system().terminate();
        } else if (message == DynamicAutoIndexStore.KILL_PROCESS){
            Playwright playwright = pageStore.getPlaywright();
            Browser browser = pageStore.getBrowser();
            Page page = pageStore.getPage();
            if(page != null){
                page.close();
            }
            if(browser != null){
                browser.close();
            }
            if(playwright != null){
                playwright.close();
            }
        }
    }

    private void dispatchMessage(Object message) throws Exception {
        if (message == DynamicAutoIndexStore.INIT_MSG){
            ArrayList<String> rootUrls = this.collection.getRootURLs();
            List<Spider> urlList = new ArrayList<>();
            for(String urlToIndex : rootUrls){
                URLToIndex url = new URLToIndex(lookupStrings[0] + urlToIndex);
                url.setRootURL(true);
                BotExclusion be = this.pageParserRetriever.loadBotExclusion(urlToIndex, this.pageStore.getClient());
                be.setUrlToIndex(url);
                Spider spider = this.pageParserRetriever.getURLsToSpider(be);
                urlList.add(spider);
            }
            PWSiteMapSpider pwSiteMapSpider = new PWSiteMapSpider();
            pwSiteMapSpider.setSpiderList(urlList);
            this.getSelf().tell(pwSiteMapSpider, this.getSelf());
        } else if (message instanceof PWSiteMapSpider){
            PWSiteMapSpider sitemapSpider = (PWSiteMapSpider) message;
            List<Spider> spiderList = sitemapSpider.getSpiderList();
            for(Spider sp: spiderList){
                pageStore.addAllSiteMapAvailabilty(sp.getSitemapAvailability());
                pageStore.addAll(sp.getUrls());
                pageStore.botExclusionAddAll(sp.getBoElements());
                URLToIndex urlToIndex = this.pageStore.next();
                while(urlToIndex != null){
                    this.indexStore.addUrlsToQueue(urlToIndex.getCleanURL());
                    urlToIndex = this.pageStore.next();
                }
            }
            this.indexerActor.tell(DynamicAutoIndexStore.DO_INDEX, this.getSelf());
        } else if (message == DynamicAutoIndexStore.INDEX_COMPLETED_MSG){
            this.getContext().system().terminate();
        } else if (message == DynamicAutoIndexStore.KILL_PROCESS){
            Playwright playwright = pageStore.getPlaywright();
            Browser browser = pageStore.getBrowser();
            Page page = pageStore.getPage();
            if(page != null){
                page.close();
            }
            if(browser != null){
                browser.close();
            }
            if(playwright != null){
                playwright.close();
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        logger.info(lookupStrings[1]);
        Playwright playwright = pageStore.getPlaywright();
        Browser browser = pageStore.getBrowser();
        Page page = pageStore.getPage();
        try {
            if(page != null){
                page.close();
            }
            if(browser != null){
                browser.close();
            }
            if(playwright != null){
                playwright.close();
            }
        } catch (Exception e){
            // errors while closing the browser are ignored during shutdown
        }
        this.pageStore = null;
        this.collection = null;
        this.getContext().stop(this.indexerActor);
        this.context().system().terminate();
        logger.info(lookupStrings[2]);
    }

    static {
        // decodes the encoded string table
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 126;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 119;
                            break;
                        case 1:
                            mask = 55;
                            break;
                        case 2:
                            mask = 68;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 88;
                            break;
                        case 5:
                            mask = 53;
                            break;
                        default:
                            mask = 19;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        lookupStrings = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '(';
                        position = -1;
                        break;
                }
                key = 75;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }
}
