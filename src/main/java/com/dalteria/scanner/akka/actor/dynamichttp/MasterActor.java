/*
 * Actor that drives the dynamic content crawl through its own mailbox. A url message is given the
 * store's HTTP client and context. A root url loads the bot exclusion rules and is turned into the
 * spider result from them, and any other url becomes a one-url Spider. A Spider's urls, sitemap
 * flags and exclusion rules go into the page store, whose queued urls are sent to the child
 * indexer. Indexed messages clear a path from the in-progress set. Once the store is finished the
 * indexer is asked to commit, and its commit reply ends the actor system.
 */
package com.dalteria.scanner.akka.actor.dynamichttp;

import java.util.Hashtable;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.dynamichttp.DynamicContentIndexer;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

/**
 * Master of the dynamic content crawl: signs in, reads robots.txt and the sitemaps of each root url, hands the pages
 * found to the indexer actor, queues the links the indexer reports and stops when every page is indexed.
 */
public class MasterActor extends AbstractActor {

	private static final SBLogger logger = LogManager.getLogger(MasterActor.class.getName());

	/** Flag of the page scanners; 0 while they read every url they are told. */
	private static volatile int flag;

	private final PageStore pageStore;
	private final PageParserRetriever parserRetriever;
	private final ActorRef indexer;

	@SuppressWarnings("rawtypes")
	public MasterActor(Collection collection, Hashtable currentIndex) {
		PageStore store = new PageAuthentication(collection).authenticate();
		// When sign-in yields no store, a plain new store is used instead, so the crawl still
		// runs.
		this.pageStore = store != null ? store : new PageStore();
		this.parserRetriever = new PageParserRetriever(collection);
		this.indexer = getContext().actorOf(Props.create(IndexerActor.class, new DynamicContentIndexer(collection, currentIndex)));
	}

	public static int getFlag() {
		return flag;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}

	private void onReceive(Object message) throws Exception {
		if (message instanceof URLToIndex urlToIndex) {
			// Every url is given the store's client and context, so all requests share them.
			urlToIndex.setHttpContext(pageStore.getHttpContext());
			urlToIndex.setClient(pageStore.getClient());
			urlToIndex.setFollowSitemaps(parserRetriever.isFollowsitemap());
			if (urlToIndex.isRootURL()) {
				BotExclusion botExclusion = parserRetriever.loadBotExclusion(urlToIndex.getCleanURL(), urlToIndex.getClient());
				botExclusion.setUrlToIndex(urlToIndex);
				// Results are sent back to this actor rather than handled inline, so the store is
				// only updated in the Spider branch.
				getSelf().tell(parserRetriever.getURLsToSpider(botExclusion), getSelf());
			} else {
				getSelf().tell(new Spider(urlToIndex), getSelf());
			}
		} else if (message instanceof Spider spider) {
			pageStore.addAllSiteMapAvailabilty(spider.getSitemapAvailability());
			pageStore.addAll(spider.getUrls());
			pageStore.botExclusionAddAll(spider.getBoElements());
			// Drains every url the store hands out now and sends each one to the indexer at once.
			for (URLToIndex next = pageStore.next(); next != null; next = pageStore.next()) {
				next.setFollowSitemaps(parserRetriever.isFollowsitemap());
				indexer.tell(next, getSelf());
			}
			// Checked after queuing as well as after each indexed message, so a crawl can finish
			// without any indexed message arriving.
			commitWhenFinished();
		} else if (message instanceof IndexedMessage indexed) {
			pageStore.removeInProgress(indexed.path);
			commitWhenFinished();
		} else if (message == IndexerActor.COMMITTED_MESSAGE) {
			logger.info("Dynamic content crawl finished");
			pageStore.cleanup();
			getContext().getSystem().terminate();
		} else {
			unhandled(message);
		}
	}

	private void commitWhenFinished() {
		if (pageStore.isFinished()) {
			indexer.tell(IndexerActor.COMMIT_MESSAGE, getSelf());
		}
	}
}
