/*
 * Splits a read feed into one item per entry. Each item gets the entry's link as its url and
 * shares the feed's http state.
 */
package com.dalteria.scanner.akka.to.feed;

import java.util.ArrayList;
import java.util.List;

import com.sun.syndication.feed.synd.SyndEntry;

/** The entries read from a feed, each to be fetched and indexed with the http state of the feed. */
public class Spider {

	private final FeedToIndex feedToIndex;

	public Spider(FeedToIndex feedToIndex) {
		this.feedToIndex = feedToIndex;
	}

	/** One item to index per entry of the feed. */
	public List<FeedToIndex> getFeedsToIndex() {
		List<FeedToIndex> items = new ArrayList<>();
		for (SyndEntry entry : feedToIndex.getPagesToIndex()) {
			// Null entries and entries without a link are skipped, so the list can be shorter than
			// the feed.
			if (entry != null && entry.getLink() != null) {
				FeedToIndex item = new FeedToIndex(entry);
				item.setURL(entry.getLink());
				// The http state is passed on as is, so each entry is fetched with the same state
				// as the feed.
				item.setHttpState(feedToIndex.getHttpState());
				items.add(item);
			}
		}
		return items;
	}
}
