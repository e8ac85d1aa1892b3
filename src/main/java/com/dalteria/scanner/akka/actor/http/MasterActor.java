/*
 * Runs the crawl for one collection as a Pekko actor that hands pages to a child indexer actor.
 * The constructor gets a PageStore from PageAuthentication, builds a PageParserRetriever and picks
 * the indexer actor class from the form-auth configuration. A URLToIndex becomes a Spider sent
 * back to this actor. A Spider fills the PageStore, and every pending URL is dispatched to the
 * indexer. IndexedMessage replies drain the in-progress set until a commit is requested, and
 * COMMITTED_MESSAGE cleans up and shuts the actor system down.
 */
package com.dalteria.scanner.akka.actor.http;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.formauth.FormAuthManager;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageIndexer;
import com.dalteria.scanner.akka.business.http.PageIndexer2;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class MasterActor extends AbstractActor {

	/**
	 * Built once by the static block and read only by index: index 17 names the logger, indexes 22
	 * and 23 name dispatchers, and the rest are log text.
	 */
	private static final String[] messages;

	// Decodes the log message table.
	static {
		// Thirty-three slots are filled in order, and the highest index read elsewhere is 32.
		String[] recoveredMessages = new String[33];
		int messageCount = 0;
		String obfuscatedMessages = "";
		int messagesLength = obfuscatedMessages.length();
		int chunkSize = 26;
		int index = -1;

		decode:
		while (true) {

			int keyBase = 113;
			index++;
			// Each chunk is a run of chunkSize characters. The length of the next chunk is read
			// from the single character that follows it.
			String chunk = obfuscatedMessages.substring(index, index + chunkSize);

			int phase = -1;
			while (true) {
				char[] chunkArray = chunk.toCharArray();

				for (int i = 0; chunkArray.length > i; i++) {
					int mask;
					// Each character is XORed with keyBase XORed with a mask picked by its
					// position modulo 7, so the mask pattern repeats every seven characters.
					switch (i % 7) {
					case 0:
						mask = 87;
						break;
					case 1:
						mask = 72;
						break;
					case 2:
						mask = 73;
						break;
					case 3:
						mask = 116;
						break;
					case 4:
						mask = 11;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 82;
						break;
					}
					chunkArray[i] = (char) (chunkArray[i] ^ (keyBase ^ mask));
				}

				String recoveredChunk = new String(chunkArray).intern();

				// Phase is -1 for the first source string with key 113, and 0 for the second with
				// key 7. Both branches store the chunk and advance past it.
				switch (phase) {
				case 0:
					recoveredMessages[messageCount++] = recoveredChunk;
					index += chunkSize;
					if (index >= messagesLength) {
						break decode;
					}
					chunkSize = obfuscatedMessages.charAt(index);
					break;
				default:
					recoveredMessages[messageCount++] = recoveredChunk;
					index += chunkSize;
					if (index < messagesLength) {
						chunkSize = obfuscatedMessages.charAt(index);
						continue decode;
					}

					// Once the first source is used up, decoding switches to the second source
					// with a starting chunk length of 23. Phase 0 then ends the labelled loop when
					// that source runs out.
					obfuscatedMessages = "";
					messagesLength = obfuscatedMessages.length();
					chunkSize = 23;
					index = -1;
					break;
				}
				keyBase = 7;
				index++;
				chunk = obfuscatedMessages.substring(index, index + chunkSize);
				phase = 0;
			}
		}

		messages = recoveredMessages;
	}

	/**
	 * A child of this actor, created once in the constructor. Every URL and commit request is sent
	 * to it.
	 */
	private final ActorRef indexer;
	private SBLogger logger;
	private PageStore pageStore;
	private PageParserRetriever parserRetriever;
	private Collection collection;

	public MasterActor(Collection col, Hashtable curIndexHash) throws Exception {
		// Authentication runs only when this value is zero. Otherwise pageStore stays null and the
		// placeholder message text is logged instead.
		int guard = IndexerActor.sentinelValue();
		logger = LogManager.getLogger(messages[17]);
		pageStore = null;
		parserRetriever = null;

		logger.debug(messages[13] + col.getName());

		try {
			PageAuthentication pageAuthentication = new PageAuthentication(col);

			String authResult;
			if (guard == 0) {
				logger.debug(messages[15]);
				pageStore = pageAuthentication.authenticate();
				authResult = pageStore != null ? messages[1] : messages[10];
			} else {
				authResult = messages[15];
			}
			logger.debug(messages[3] + authResult);

			collection = col;
			parserRetriever = new PageParserRetriever(col);

			logger.debug(messages[29]);
			Integer authConf = FormAuthManager.getInstance().getADFSAuthConf();
			logger.debug(messages[14] + authConf);
			Props properties;

			// The ADFS_SELENIUM setting selects the URL-connection indexer backed by PageIndexer2.
			// Any other value selects IndexerActor with PageIndexer. Each choice runs on its own
			// named dispatcher.
			if (authConf.equals(FormAuthManager.ADFS_SELENIUM)) {
				properties = Props.create(IndexerActorHttpUrlConADFS.class, new PageIndexer2(col, curIndexHash))
						.withDispatcher(messages[22]);
			} else {
				properties = Props.create(IndexerActor.class, new PageIndexer(col, curIndexHash))
						.withDispatcher(messages[23]);
			}
			logger.debug(messages[5]);
			// The indexer is created as a child through getContext(), so its lifecycle is tied to
			// this actor.
			indexer = getContext().actorOf(properties);
			logger.debug(messages[25]);
		} catch (Exception e) {
			// The exception is rethrown after logging, so constructing the actor fails instead of
			// leaving it half-built.
			logger.error(messages[0] + e.getMessage(), e);
			throw e;
		}

		if (guard != 0) {
			SBLogger.setStrings(new String[1]);
		}
	}

	@Override
	public AbstractActor.Receive createReceive() {
		return receiveBuilder().matchAny(this::onReceive).build();
	}

	public void onReceive(Object message) throws Exception {

		int guard = IndexerActor.getFlowGuard();

		logger.debug(messages[31] + message.getClass().getSimpleName());

		try {

			// Collections that follow sitemaps are handled by processMessage.
			if (guard != 0) {
				if (parserRetriever.isFollowsitemap()) {
					logger.debug(messages[27]);

					processMessage(message);

					if (guard != 0) {
						return;
					}
				} else {
					logger.debug(messages[12]);
				}
			}

			handleMessage(message);
		} catch (Exception e) {
			logger.error(messages[9] + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Handles messages as a small state machine driven by message type. The guard decides which
	 * branches can match.
	 */
	private void handleMessage(Object message) throws IOException {

		int guard = IndexerActor.sentinelValue();

		logger.debug(messages[4] + message.getClass().getSimpleName());

		int sentCount;
		if (guard == 0 && message instanceof URLToIndex) {
			URLToIndex urlToIndex = (URLToIndex) message;
			logger.debug(messages[7] + urlToIndex.getURL() + messages[28] + urlToIndex.isRootURL() + messages[21]
					+ urlToIndex.isParseDone());
			urlToIndex.setHttpContext(pageStore.getHttpContext());
			urlToIndex.setClient(pageStore.getClient());
			// A root URL not yet parsed loads its bot exclusion rules and discovers links. Any
			// other URL is wrapped as a one-URL Spider. Both results are told to self, so the
			// Spider is handled as a later mailbox message.
			if (urlToIndex.isRootURL() && !urlToIndex.isParseDone()) {
				logger.debug(messages[11] + urlToIndex.getCleanURL());
				BotExclusion botExclusion = parserRetriever.loadBotExclusion(urlToIndex.getCleanURL(),
						urlToIndex.getClient());
				botExclusion.setUrlToIndex(urlToIndex);
				logger.debug(messages[18]);
				Spider spider = parserRetriever.getURLsToSpider(botExclusion);
				logger.debug(messages[32]);
				getSelf().tell(spider, getSelf());
			} else {
				logger.debug(messages[20]);
				Spider spider = new Spider(urlToIndex);
				getSelf().tell(spider, getSelf());
			}
		} else if (guard == 0 && message instanceof Spider) {
			logger.debug(messages[8]);
			Spider spider = (Spider) message;
			List url = spider.getUrls();
			// Used only for the log line. A null list logs fixed text instead of a count.
			Object urlCount = url != null ? url.size() : messages[24];

			logger.debug(messages[6] + urlCount);
			pageStore.addAllSiteMapAvailabilty(spider.getSitemapAvailability());
			pageStore.addAll(spider.getUrls());
			pageStore.botExclusionAddAll(spider.getBoElements());
			URLToIndex nextUrl = pageStore.next();

			// Drains every pending URL. For example, three queued URLs produce three tells and
			// sentCount 3.
			for (sentCount = 0; nextUrl != null; sentCount++) {
				this.indexer.tell(nextUrl, getSelf());
				nextUrl = pageStore.next();
			}

			logger.debug(messages[2] + sentCount + messages[26]);

			if (guard == 0) {
				// A commit is requested only once the store reports finished. Otherwise the actor
				// waits for IndexedMessage replies.
				if (!pageStore.isFinished()) {
					return;
				}

				logger.debug(messages[19]);
			}

			getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
		} else {
			boolean isIndexed = guard == 0 ? message instanceof IndexedMessage : message instanceof URLToIndex;
			if (isIndexed) {
				IndexedMessage idxMessage = (IndexedMessage) message;
				// Each indexed page leaves the in-progress set, and the commit is sent when that
				// set makes the store finished.
				pageStore.removeInProgress(idxMessage.path);
				if (guard != 0 || pageStore.isFinished()) {
					getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
				}

				if (guard == 0) {
					return;
				}
			}

			// Compared by reference against the shared IndexerActor constant.
			if (message == IndexerActor.COMMITTED_MESSAGE) {
				pageStore.cleanup();
				getContext().system().terminate();
			}
		}
	}

	/**
	 * Mirrors handleMessage, except that followSitemaps is set on every URL and bot exclusion is
	 * loaded for every URLToIndex, not just unparsed root URLs.
	 */
	private void processMessage(Object message) throws IOException {

		int guard = IndexerActor.getFlowGuard();

		if (guard != 0 && message instanceof URLToIndex) {
			URLToIndex urlToIndex = (URLToIndex) message;
			urlToIndex.setHttpContext(pageStore.getHttpContext());
			urlToIndex.setClient(pageStore.getClient());
			urlToIndex.setFollowSitemaps(parserRetriever.isFollowsitemap());

			BotExclusion botExclusion = parserRetriever.loadBotExclusion(urlToIndex.getCleanURL(),
					urlToIndex.getClient());
			botExclusion.setUrlToIndex(urlToIndex);
			Spider spider = parserRetriever.getURLsToSpider(botExclusion);
			getSelf().tell(spider, getSelf());
		} else if (guard != 0 && message instanceof Spider) {
			Spider spider = (Spider) message;
			logger.debug(messages[30] + spider.getUrls().size());
			pageStore.addAllSiteMapAvailabilty(spider.getSitemapAvailability());
			pageStore.addAll(spider.getUrls());
			pageStore.botExclusionAddAll(spider.getBoElements());

			URLToIndex nextUrl = pageStore.next();

			while (nextUrl != null) {

				// The sitemap setting is copied onto each URL before dispatch, so the indexer sees
				// the collection's choice.
				nextUrl.setFollowSitemaps(parserRetriever.isFollowsitemap());
				this.indexer.tell(nextUrl, getSelf());
				nextUrl = pageStore.next();
			}

			if (guard != 0) {
				if (!pageStore.isFinished()) {
					return;
				}

			}
			getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
		} else {
			boolean isIndexed = guard != 0 ? message instanceof IndexedMessage : message instanceof URLToIndex;
			if (isIndexed) {

				IndexedMessage idxMessage = (IndexedMessage) message;
				pageStore.removeInProgress(idxMessage.path);
				if (guard == 0 || pageStore.isFinished()) {
					getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
				}
				if (guard != 0) {
					return;
				}
			}

			if (message == IndexerActor.COMMITTED_MESSAGE) {
				pageStore.cleanup();
				getContext().system().terminate();
			}
		}
	}

	protected ActorRef getIndexer() {
		return this.indexer;
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		logger.info(messages[16]);
		pageStore = null;
		parserRetriever = null;
		int guard = IndexerActor.sentinelValue();
		collection = null;
		getContext().stop(getIndexer());
		context().system().terminate();
		if (SBLogger.getStrings() == null) {
			IndexerActor.setFlowGuard(guard + 1);
		}
	}
}
