/*
 * Actor that crawls feeds one message at a time. Each feed message is resolved into its entries,
 * which are indexed directly on this actor's thread rather than by a child actor. It counts the
 * feeds it has handled, successful or not. Once that count reaches the number of the collection's
 * root urls, it commits the indexer and terminates the actor system.
 */
package com.dalteria.scanner.akka.actor.feed;

import java.util.Hashtable;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.feed.FeedIndexer;
import com.dalteria.scanner.akka.business.feed.FeedParserRetriever;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.Spider;

import akka.actor.AbstractActor;

/**
 * Master of a feed crawl: reads each feed it is told, indexes the feed's entries and stops the actor system when
 * the feeds of all root urls of the collection are done.
 */
public class MasterActor extends AbstractActor {

	private static final SBLogger logger = LogManager.getLogger(MasterActor.class.getName());

	private final Collection collection;
	private final FeedParserRetriever retriever;
	private final FeedIndexer indexer;
	/**
	 * Feeds handled so far, failures included; compared with the number of root urls.
	 */
	private int doneFeeds;

	@SuppressWarnings("rawtypes")
	public MasterActor(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.retriever = new FeedParserRetriever(collection, currentIndex);
		this.indexer = new FeedIndexer(collection, collection.getFormatProperties());
	}

	@Override
	public Receive createReceive() {
		// Messages that are not feed messages are not matched and go to unhandled.
		return receiveBuilder().match(FeedToIndex.class, this::crawl).build();
	}

	private void crawl(FeedToIndex feed) {
		try {
			Spider spider = retriever.getFeedToSpider(feed);
			if (spider != null) {
				for (FeedToIndex entry : spider.getFeedsToIndex()) {
					indexer.index(entry);
				}
			}
		} catch (RuntimeException e) {
			logger.error(collection.getName() + ": feed " + feed.getURL() + " failed: " + e.getMessage(), e);
		}
		if (++doneFeeds >= collection.getRootURLs().size()) {
			indexer.commit();
			getContext().getSystem().terminate();
		}
	}
}
