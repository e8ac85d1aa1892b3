/*
 * Drains a queue of URLs with a Playwright page, hands each fetched page or downloaded file to a
 * child worker actor for indexing, and reports completion to a master actor. On DO_INDEX the actor
 * pulls URLs from the shared DynamicAutoIndexStore until the queue returns null. It skips URLs
 * that fail the collection's indexability check, whose MD5 uid the store has already seen, or that
 * match hasHashInBetween. A 401 reply triggers re-authentication that replaces the PageStore, and
 * downloads are routed through saveAndIndexPdf. The store's sent and received counters, raised
 * before each hand-off and on each INDEXED_MSG, decide when INDEX_COMPLETED_MSG goes out.
 */
package com.dalteria.scanner.akka.actor.dynamicauto.playwright;

import com.microsoft.playwright.Download;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Response;
import com.microsoft.playwright.options.LoadState;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.formauth.AuthConfigManager;
import com.dalteria.scanner.akka.URLUtilities;
import com.dalteria.scanner.akka.business.dynamicauto.playwright.DynamicAutoPWIndex;
import com.dalteria.scanner.akka.business.dynamicauto.playwright.DynamicAutoPWPDFIndex;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.to.dynamicauto.DynamicAutoIndexStore;
import com.dalteria.scanner.akka.to.http.PageStore;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class IndexerActorDynamicAutoPW extends AbstractActor {

	private DynamicAutoIndexStore indexStore;
	private Collection collection;
	private PageStore pageStore;
	/**
	 * Set while the queue is being drained; a DO_INDEX received while it is true is ignored.
	 */
	private boolean busy = false;
	private SBLogger logger = LogManager.getLogger(stringTable[11]);
	private SBLogger debugLogger = LogManager.getLogger(stringTable[36]);
	/**
	 * Read from scanner settings, but in this class it is used only as a seconds multiplier for
	 * the pause after each navigation.
	 */
	private int maxRetries = 0;
	private boolean debugMode = false;
	private final ActorRef indexerActor;
	/**
	 * URL last given to navigate, read by the download callback so the PDF bean records which page
	 * led to the download.
	 */
	private String currentUrl = "";
	/**
	 * Reset to true at the start of each DO_INDEX and cleared by saveAndIndexPdf; once cleared it
	 * stays false for the rest of that drain, so later failed URLs are not re-queued.
	 */
	private boolean retryOnFailure = true;


	public IndexerActorDynamicAutoPW(DynamicAutoIndexStore indexStore, Collection collection, PageStore pageStore) {
		this.indexStore = indexStore;
		this.collection = collection;
		this.pageStore = pageStore;
		// Creates the worker actor that indexes the fetched pages
		Props workerProps = Props.create(IndexerDynamicAutoPW.class, indexStore, collection).withDispatcher(stringTable[31]);
		indexerActor = getContext().actorOf(workerProps);
		// Integer.parseInt throws NumberFormatException when the setting is absent or not numeric,
		// so the actor fails to start.
		this.maxRetries = Integer.parseInt(collection.getScannerSettings().getProperty(stringTable[30]));

		String debugStatus = collection.getSettings().getProperty(stringTable[9]);

		// A missing debug setting falls back to a default table entry; debugMode turns on only
		// when the value equals one specific entry, compared case-sensitively.
		debugStatus = (debugStatus == null) ? stringTable[29] : debugStatus;
		if (debugStatus.equals(stringTable[16])) {
			debugMode = true;
		}

	}

	@Override
	public Receive createReceive() {
		return receiveBuilder()
				.matchAny(this::onReceive)
				.build();
	}
	/**
	 * Filled once at class load; every logger name, setting key, message fragment and pattern in
	 * this class is looked up in it by index.
	 */
	private static final String[] stringTable;
	// Decodes the string table used throughout this class
	static {
		String[] table = new String[42];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\f';
		int pos = -1;
		decode:
		while(true) {
			int key = 120;
			++pos;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int pass = -1;
			while(true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (charCount > charIndex) {
					char ch = chars[charIndex];
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 91;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 108;
							break;
						case 3:
							mask = 99;
							break;
						case 4:
							mask = 66;
							break;
						case 5:
							mask = 68;
							break;
						default:
							mask = 96;
							break;
					}
					chars[charIndex] = (char) (ch ^ (key ^ mask));
					++charIndex;
				}
				String decoded = new String(chars).intern();
				switch (pass) {
					case 0:
						table[count++] = decoded;
						if ((pos += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(pos);
							break;
						}
						stringTable = table;
						break decode;
					default:
						table[count++] = decoded;
						if ((pos += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(pos);
							continue decode;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '#';
						pos = -1;
						break;
				}
				key = 95;
				++pos;
				chunk = encoded.substring(pos, pos + chunkLength);
				pass = 0;
			}
		}
	}
	/**
	 * Handles the index request and the indexed acknowledgement messages of the store.
	 *
	 * @param messageObj
	 */
	public void onReceive(Object messageObj) throws Exception  {
		// Messages are compared by identity, so only the exact constant instances held by
		// DynamicAutoIndexStore match; anything else is ignored.
		if (messageObj == DynamicAutoIndexStore.DO_INDEX) {
			if (busy) {
				return;
			}
			else {
				retryOnFailure = true;
				busy = true;
				// Cleared while the queue is drained and set again once getUrlFromQueue returns
				// null.
				indexStore.setCallIndex(false);
			}
			String url = indexStore.getUrlFromQueue();
			while(url != null) {

				//Decoding of url is required for non-ascii characters

				url = URLDecoder.decode(url, StandardCharsets.UTF_8);
				boolean urlValid = false;
				// URLs containing a particular marker after their first character have their first
				// 12 characters dropped; others are percent-encoded only when isAlphaNumeric
				// rejects them.
				if (url.indexOf(stringTable[39]) > 0) {
					url = url.substring(12);
					String path = new URL(url).getFile();
					if (path.indexOf("") <= 0) {
						url += "";
					}
				}  else {
					urlValid = IndexerHelper.isAlphaNumeric(url);
					if (!urlValid) {
						url = URLUtilities.encode(url);
					}
				}
				// Whatever the branch above decided, indexability is re-evaluated on the final
				// URL, and that result alone selects the branch below.
				urlValid = IndexerHelper.isURLIndexable(url, collection);

				if(!urlValid) {
					if(debugMode) {
						debugLogger.info(collection.getName()+stringTable[33] + url+"");
						debugLogger.info(collection.getName()+stringTable[40]);
					}
				} else if (indexStore.containsUid(DigestUtils.md5Hex(url))) {
					if (debugMode) {
						debugLogger.info(collection.getName()+stringTable[25] + url+"");
						debugLogger.info(collection.getName()+stringTable[12]);
					}
				} else if (hasHashInBetween(url)) {
					if (debugMode) {
						debugLogger.info(collection.getName()+stringTable[25] + url+"");
						debugLogger.info(collection.getName()+stringTable[2]);
					}
				} else {
					Page page = pageStore.getPage();
					try {
						   currentUrl = url;
						   // If the navigation turns into a download, this callback copies the
						   // file through saveAndIndexPdf and queues it for indexing.
						   page.onDownload(download -> {
	                            String filePath = download.path().toString();
	                            saveAndIndexPdf(download.url(),download.path().toString(), download);
	                        });
						Response response = page.navigate(url);
						page.waitForLoadState();
						page.waitForLoadState(LoadState.LOAD);
						page.waitForLoadState(LoadState.DOMCONTENTLOADED);
						if (response != null) {
							int status = response.status();
							// After the 5 second pause the page, context and browser are closed,
							// and a fresh authenticated PageStore replaces the old one for every
							// later URL.
							if (status == 401) {
								this.logger.info(stringTable[37]);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt(); // Restore interrupted status
								}
								try {
									this.logger.info(collection.getName() + stringTable[23] + url+stringTable[3]);
									if (page != null) {
										page.close();
									}
									if (this.pageStore !=null && this.pageStore.getBrowserContext() != null) {
										this.pageStore.getBrowserContext().close();
									}
									if(this.pageStore != null && this.pageStore.getBrowser() != null) {
										this.pageStore.getBrowser().close();
									}
									this.pageStore = new PageAuthentication(collection).authenticate();
									page = this.pageStore.getPage();
									response = page.navigate(url);
									page.waitForLoadState();
									page.waitForLoadState(LoadState.LOAD);
									page.waitForLoadState(LoadState.DOMCONTENTLOADED);
									this.logger.info(collection.getName() + stringTable[34] + url);
								} catch (Exception e2) {
									this.logger.error(collection.getName() + stringTable[41] + url);
									if(debugMode) {
										debugLogger.info(collection.getName()+stringTable[25] + url+"");
										debugLogger.info(collection.getName()+stringTable[15]);
									}
									// Processes the same url again
									continue;
								}
							}
						}

						// The pause is maxRetries seconds, e.g. a setting of 3 gives 1000 * 3 =
						// 3000 ms after every navigation; zero or a negative value skips it.
						int retryCount = maxRetries;

						if (retryCount > 0) {
							try {
								boolean isDebug = AuthConfigManager.getInstance().isDebug();
								if (isDebug) {
									this.logger.info(stringTable[10] + retryCount);
								}
								int delay = 1000 * retryCount; // Delay multiplier
								Thread.sleep(delay);
							} catch (Exception e) {
								this.logger.error(stringTable[20],e);
							}
						}
						Page page1 = null;
						// When the first navigation returned no response and the URL contains a
						// given marker, the fetch is repeated in a new page of the same browser
						// context, followed by the same pause.
						if (response == null && url.contains(stringTable[21])) {
					        page1 = this.pageStore.getBrowserContext().newPage();
							response  = page1.navigate(url);
							page1.waitForLoadState();
							page1.waitForLoadState(LoadState.LOAD);
							page1.waitForLoadState(LoadState.DOMCONTENTLOADED);
							if (retryCount > 0) {
								try {
									boolean isDebug = AuthConfigManager.getInstance().isDebug();
									if (isDebug) {
										this.logger.info(stringTable[13] + retryCount);
									}
									int delay = 1000 * retryCount; // Delay multiplier
									Thread.sleep(delay);
								} catch (Exception e) {
									this.logger.error(stringTable[27],e);
								}

							}
						}

						if(response == null) {
							if(debugMode) {
								debugLogger.info(collection.getName()+stringTable[25] + url+"");
								debugLogger.info(collection.getName()+stringTable[8]);
							}
						} else {
							int responseStatus = response.status();
							// A 401 that survives re-authentication is only logged, 404 removes
							// stored image chunks for the URL's uid, and any other status is
							// indexed.
							if (responseStatus == 401) {
								if(debugMode) {
									debugLogger.info(collection.getName()+stringTable[25] + url+"");
									debugLogger.info(collection.getName()+stringTable[14]);
								}
								this.logger.info(collection.getName() + stringTable[7] + url + "");
							} else if (responseStatus != 404) {
								Map headers = response.headers();
								Map requestHeaders = response.request().allHeaders();
								String content = page.content();
								DynamicAutoPWIndex indexBean = new DynamicAutoPWIndex();
								indexBean.setUrl(url);
								indexBean.setContent(content);
								indexBean.setRequestHeaders(requestHeaders);
								indexBean.setResponseHeaders(headers);
								indexBean.setIndexerActorDynamicAutoPW(getSelf());
								// The sent counter is raised before the tell, so it cannot lag
								// behind the worker's INDEXED_MSG acknowledgement for this bean.
								indexStore.sendToIndexer();

								if (page1 != null) {
									page1.close();
								}

								indexerActor.tell(indexBean,getSelf());
							} else {
								SearchClientFactory.getClient().deleteImageChunksFromIndex(collection.getFileName(),DigestUtils.md5Hex(url));
								if(debugMode) {
									debugLogger.info(collection.getName()+stringTable[25] + url+"");
									debugLogger.info(collection.getName() + stringTable[4] + responseStatus + "");
								}
							}
						}
					} catch (Exception e) {
						logger.error(stringTable[26]+url,e);
						// Completion is also checked here because a failed URL sends nothing to
						// the worker, so the counters may already match.
						if(retryOnFailure) {
							if(debugMode) {
								debugLogger.info(collection.getName()+stringTable[25] + url+"");
								debugLogger.info(collection.getName()+stringTable[38]+e.getMessage()+"");
							}
							indexStore.addToRetry(url);
						}
						if(indexStore.getSendToIndexer() == indexStore.getReceivedByIndexer()) {
							indexStore.getMasterActor().tell(DynamicAutoIndexStore.INDEX_COMPLETED_MSG, getSelf());
						}

					}
				}
				url = indexStore.getUrlFromQueue();
			}
			busy = false;
			indexStore.setCallIndex(true);

		} else if (messageObj == DynamicAutoIndexStore.INDEXED_MSG) {
			// Each acknowledgement from the worker raises the received counter; when it equals the
			// sent counter, e.g. 5 sent and 5 received, the master is told indexing is complete.
			indexStore.receivedByIndexer();
			if(indexStore.getSendToIndexer() == indexStore.getReceivedByIndexer()) {
				indexStore.getMasterActor().tell(DynamicAutoIndexStore.INDEX_COMPLETED_MSG, getSelf());
			}
		}

	}

	/**
	 * Copies a Playwright download into a temp file under the collection base path and sends a PDF
	 * bean to the worker. The bean has empty content and headers and is tagged with currentUrl as
	 * its source page. retryOnFailure is cleared first, even if the copy then fails. Returns the
	 * temp file, or null if creating it failed; errors are logged and not re-thrown.
	 */
	private File saveAndIndexPdf(String pdfUrl, String pdfPath, Download download) {
		Map headers = new HashMap();
		Map requestHeaders = new HashMap();
		File tmpPdfFile = null;
		try {
			retryOnFailure = false;
			File pdfFile = new File(pdfPath);
			File indexPath = new File(CollectionManager.getRealBasePath() + File.separator + stringTable[5]);
			tmpPdfFile = File.createTempFile(stringTable[6], stringTable[24],
					indexPath);
			FileUtils.copyFile(pdfFile, tmpPdfFile);
			if (debugMode) {
                debugLogger.info(collection.getName() + stringTable[19]+ currentUrl+ stringTable[22] + pdfUrl + stringTable[28] + tmpPdfFile.getName() + "");
            }
			// Playwright's own file is deleted only after the copy succeeds, so an earlier failure
			// leaves it in place.
			download.delete();
			String content = "";
			DynamicAutoPWPDFIndex indexBean = new DynamicAutoPWPDFIndex();
			indexBean.setUrl(pdfUrl);
			indexBean.setContent(content);
			indexBean.setRequestHeaders(requestHeaders);
			indexBean.setResponseHeaders(headers);
			indexBean.setIndexerActorDynamicAutoPW(getSelf());
			indexBean.setPdfFile(tmpPdfFile);
			indexBean.setReceivedUrl(currentUrl);
			indexStore.sendToIndexer();
			indexerActor.tell(indexBean, getSelf());
		} catch (Exception e) {
			if (debugMode) {
				debugLogger.error(collection.getName() + stringTable[35] + pdfUrl + stringTable[0] + pdfPath + "");
			}
			logger.error(stringTable[18]
					+ pdfUrl + stringTable[1] + e.getMessage(), e);
		}
		return tmpPdfFile;
	}

	/**
	 * Compiles the pattern on every call and reports whether it matches anywhere in the text, not
	 * necessarily the whole string.
	 */
	public static boolean hasHashInBetween(String text) {
		String urlPattern = stringTable[32];
		return Pattern.compile(urlPattern).matcher(text).find();
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();

		// Stopping this actor terminates the whole actor system, not just this branch; the sleep
		// then blocks before the final log line and before indexStore is dropped.
		getContext().stop(indexerActor);

		this.context().system().terminate();

	    // Wait for at least 5 seconds
	    Thread.sleep(5000);
		logger.info(stringTable[17]);
		indexStore = null;

	}

}
