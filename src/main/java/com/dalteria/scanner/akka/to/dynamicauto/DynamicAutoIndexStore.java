/*
 * Shared state for a crawl-and-index run: a queue of URLs, maps of discovered and indexed
 * documents keyed by uid, per-URL retry counts, and counters for queued, indexed, sent and
 * received documents. URLs go in through addUrlsToQueue or addToRetry and come out through
 * getUrlFromQueue. The static block fills a two-entry string table and creates the marker objects.
 */
package com.dalteria.scanner.akka.to.dynamicauto;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pekko.actor.ActorRef;

public class DynamicAutoIndexStore {

	/**
	 * Unbounded queue; poll returns null when it is empty, so getUrlFromQueue returns null rather
	 * than blocking.
	 */
	private LinkedBlockingQueue<String> urlQueue = new LinkedBlockingQueue<String>();
	private ActorRef masterActor;
	volatile AtomicInteger queuedUrls;
	volatile AtomicInteger indexedDocCount;
	private boolean canCallIndex;
	public final static Object INIT_MSG;
	public final static Object INDEX_COMPLETED_MSG;
	public final static Object KILL_PROCESS;
	public final static Object INDEXED_MSG;
	public final static Object DO_INDEX;
	private ConcurrentHashMap<String, String> indexedDoc;
	private ConcurrentHashMap<String, String> discoveredDoc;
	/**
	 * Per-URL retry count: 1 up to maxRetries while retries remain, -1 once the URL is given up.
	 */
	private ConcurrentHashMap<String, Integer> retryCounts;
	private final int maxRetries = 3;

	volatile AtomicInteger sendToIndexer;
	volatile AtomicInteger receivedByIndexer;
	private SBLogger logger;

	private static boolean sharedFlag;
	private static final String[] stringTable;

	/**
	 * Store for dynamic auto crawl and index.
	 */
	public DynamicAutoIndexStore() {
		super();
		// The static block sets sharedFlag true, so setStrings is skipped unless
		// setSharedFlag(false) ran earlier.
		final boolean toClearAssertionStatus = getSharedFlag();
		this.queuedUrls = new AtomicInteger(0);
		this.indexedDocCount = new AtomicInteger(0);
		this.canCallIndex = false;
		this.indexedDoc = new ConcurrentHashMap<String, String>();
		this.discoveredDoc = new ConcurrentHashMap<String, String>();
		this.retryCounts = new ConcurrentHashMap<String, Integer>();
		this.sendToIndexer = new AtomicInteger(0);
		this.receivedByIndexer = new AtomicInteger(0);
		this.logger = LogManager.getLogger(DynamicAutoIndexStore.stringTable[1]);
		if (!toClearAssertionStatus) {
			SBLogger.setStrings(new String[2]);
		}
	}

	public String getUrlFromQueue() {
		synchronized (this) {
			return this.urlQueue.poll();
		}
	}

	/**
	 * Queue add and counter increment share one lock so queuedUrls matches additions; the flag
	 * toggle after it runs only when SBLogger's strings are null.
	 */
	public void addUrlsToQueue(final String url) {
		final boolean toClearAssertionStatus = getSharedFlag();
		synchronized (this) {
			this.urlQueue.add(url);
			this.queuedUrls.incrementAndGet();
		}
		if (SBLogger.getStrings() == null) {
			setSharedFlag(!toClearAssertionStatus);
		}
	}

	public void docIndexed() {
		synchronized (this) {
			this.indexedDocCount.incrementAndGet();
		}
	}

	public boolean canCallIndex() {
		return this.canCallIndex;
	}

	public void setCallIndex(final boolean canCallIndex) {
		this.canCallIndex = canCallIndex;
	}

	public void sendToIndexer() {
		synchronized (this) {
			this.sendToIndexer.incrementAndGet();
		}
	}

	public int getSendToIndexer() {
		return this.sendToIndexer.get();
	}

	public void receivedByIndexer() {
		synchronized (this) {
			this.receivedByIndexer.incrementAndGet();
		}
	}

	public int getReceivedByIndexer() {
		return this.receivedByIndexer.get();
	}

	/**
	 * put replaces any earlier URL for the same uid, so each uid appears once in the map.
	 */
	public void addToIndexedDoc(final String uid, final String url) {
		this.indexedDoc.put(uid, url);
	}

	/** Checks whether a document with the uid has been indexed. */
	public boolean containsUid(final String uid) {
		return this.indexedDoc.containsKey(uid);
	}

	/**
	 * Returns the indexed documents, keyed by uid.
	 */
	public ConcurrentHashMap getIndexedDoc() {
		// Returns the live map, not a copy, so callers see and can change its entries.
		return this.indexedDoc;
	}

	public void addToDiscoveredDoc(final String uid, final String url) {
		this.discoveredDoc.put(uid, url);
	}

	public boolean hasDiscoveredDocUrl(final String uid) {
		return this.discoveredDoc.containsKey(uid);
	}

	public ActorRef getMasterActor() {
		return this.masterActor;
	}

	public void setMasterActor(final ActorRef masterActor) {
		this.masterActor = masterActor;
	}

	/**
	 * Adds the failed url to the queue again until it has been retried maxRetries
	 * times; after that its count is set to -1 and it is not queued any more.
	 */
	public void addToRetry(final String url) {
		final boolean toClearAssertionStatus = getSharedFlag();
		try {
			if (toClearAssertionStatus) {
				if (!this.retryCounts.containsKey(url)) {
					this.retryCounts.put(url, 1);
					addUrlsToQueue(url);
					return;
				}
				// Trace for one URL failing repeatedly: counts go 1, 2, 3 with a requeue each
				// time, then the fourth call finds 3 and stores -1, so retry queues the URL three
				// times in all.
				final int count = this.retryCounts.get(url);
				if (count != maxRetries) {
					if (count == -1) {
						return;
					}
					this.retryCounts.put(url, count + 1);
					addUrlsToQueue(url);
					return;
				}
				this.retryCounts.put(url, -1);
			} else {
				// With the shared flag false, the count is reset to 1 and the URL is requeued on
				// every call.
				this.retryCounts.put(url, 1);
				addUrlsToQueue(url);
			}
			return;
		} catch (final Exception ex) {
			// Logs the first string-table entry followed by the URL, and does not rethrow.
			this.logger.error(DynamicAutoIndexStore.stringTable[0] + url, ex);
		}
	}

	public static void setSharedFlag(final boolean sharedFlag) {
		DynamicAutoIndexStore.sharedFlag = sharedFlag;
	}

	public static boolean getSharedFlag() {
		return DynamicAutoIndexStore.sharedFlag;
	}

	public static boolean isSharedFlagClear() {
		if (!getSharedFlag()) {
			return true;
		}
		return false;
	}

	static {
		// Two slots filled in order: entry 0 prefixes the retry error message and entry 1 names
		// the logger in the constructor.
		final String[] strings = new String[2];
		int dstArrayIndex = 0;
		final String original = "";
		final int rowLength = "".length();
		char chunkLength = '*';
		setSharedFlag(true);
		int srcPos = -1;
		// each chunk is prefixed by its length and xor-decoded with a 7-entry key
		while (true) {
			++srcPos;
			final char[] buffer = original.substring(srcPos, srcPos + chunkLength).toCharArray();
			for (int col = 0; col < buffer.length; col++) {
				int key;
				switch (col % 7) {
				case 0: {
					key = 97;
					break;
				}
				case 1: {
					key = 6;
					break;
				}
				case 2: {
					key = 23;
					break;
				}
				case 3: {
					key = 35;
					break;
				}
				case 4: {
					key = 22;
					break;
				}
				case 5: {
					key = 77;
					break;
				}
				default: {
					key = 50;
					break;
				}
				}
				buffer[col] = (char) (buffer[col] ^ (68 ^ key));
			}
			strings[dstArrayIndex++] = new String(buffer).intern();
			if ((srcPos += chunkLength) >= rowLength) {
				break;
			}
			chunkLength = original.charAt(srcPos);
		}
		stringTable = strings;
		// Each marker is a distinct new Object, so they can be told apart only by identity.
		INIT_MSG = new Object();
		INDEX_COMPLETED_MSG = new Object();
		KILL_PROCESS = new Object();
		INDEXED_MSG = new Object();
		DO_INDEX = new Object();
	}
}
