/*
 * Turns Drive file listings into index items and sends them to one child indexer actor. An
 * incoming item carries either a page of files or a page token to fetch. All items of a page share
 * one store, and only the last item is flagged so the indexer replies once per page. A reply that
 * carries a token makes this actor fetch the next page, and with no token and no running index it
 * terminates the system. A static state array decides whether items are collected.
 */
package com.dalteria.scanner.akka.actor.googledrive;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.googledrive.DrivePageIndexer;
import com.dalteria.scanner.akka.to.googledrive.DrivePageStore;
import com.dalteria.scanner.akka.to.googledrive.DriveURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class GoogleDriveMasterActor extends AbstractActor {

	private Collection collection = null;
	private Hashtable currentIndex = null;
	private final ActorRef indexerRef;
	private String token = null;
	/**
	 * Shared by all instances. It is reset to null at class load and set in postStop only when the
	 * logger's strings are null.
	 */
	private static int[] state;
	private static final String[] labels;

	// decodes the string table, read in two parts with different keys
	static {
		String[] decoded = new String[12];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		GoogleDriveMasterActor.setState(null);
		char chunkLength = '"';
		int position = -1;
		int key = 66;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 127;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 120;
					break;
				case 4:
					mask = 51;
					break;
				case 5:
					mask = 112;
					break;
				default:
					mask = 80;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < sourceLength) {
				chunkLength = source.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			source = "";
			sourceLength = "".length();
			chunkLength = '\u0017';
			position = -1;
			key = 43;
		}
		labels = decoded;
	}

	private SBLogger logger = LogManager.getLogger(labels[9]);
	private SBLogger auditLogger = LogManager.getLogger(labels[3]);

	public GoogleDriveMasterActor(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndex = currentIndex;
		collection.getSettings();
		Props props = Props.create(GoogleDriveIndexerActor.class, new DrivePageIndexer(collection))
				.withDispatcher(labels[8]);

		indexerRef = this.getContext().actorOf(props);
		if (GoogleDriveMasterActor.getState() != null) {
			SBLogger.setStrings(new String[5]);
		}
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder()
				.matchAny(this::onReceive)
				.build();
	}

	public void onReceive(Object message) throws Exception {
		if (message instanceof DriveURLToIndex) {
			DriveURLToIndex item = (DriveURLToIndex) message;
			Drive service = item.getService();
			List<File> files = item.getFileList();
			token = item.getToken();
			DrivePageStore store = new DrivePageStore();
			if (files != null) {
				List<DriveURLToIndex> items = toIndexItems(token, service, files);
				// The initiated count equals the page size: 3 files give 3, the first two items
				// get TO_INDEX and the third gets FETCH_DONE, so only the third triggers a reply.
				// If every file was skipped, nothing is sent.
				store.getInitiatedpage().set(items.size());
				for (int i = 0; i < items.size(); i++) {
					DriveURLToIndex indexItem = items.get(i);
					if (i == items.size() - 1) {
						indexItem.setStatus(DrivePageStore.FETCH_DONE);
					} else {
						indexItem.setStatus(DrivePageStore.TO_INDEX);
					}
					// Replaces the per-item store made in toIndexItems, so the whole page counts
					// into one shared store.
					indexItem.setDrivePageStore(store);
					indexerRef.tell(indexItem, this.getSelf());
				}
				return;
			}
			if (token != null) {
				try {
					// The new next-page token replaces the saved one and is copied into every item
					// built from this page.
					FileList tokenList = service.files().list()
							.setPageSize(2)
							.setFields(labels[10])
							.setPageToken(token)
							.execute();
					token = tokenList.getNextPageToken();
					List<File> files1 = tokenList.getFiles();
					if (files1 == null) {
						this.getContext().system().terminate();
						return;
					}
					List<DriveURLToIndex> indexItems = toIndexItems(token, service, files1);
					store.getInitiatedpage().set(indexItems.size());
					for (int i = 0; i < indexItems.size(); i++) {
						DriveURLToIndex indexItem = indexItems.get(i);
						if (i == indexItems.size() - 1) {
							indexItem.setStatus(DrivePageStore.FETCH_DONE);
						} else {
							indexItem.setStatus(DrivePageStore.TO_INDEX);
						}
						indexItem.setDrivePageStore(store);
						indexerRef.tell(indexItem, this.getSelf());
					}
				} catch (Exception e) {
					// A failed fetch is only logged and no item is sent, so this message leads to
					// nothing further.
					logger.errorWithClassInfo(labels[4], e, true, GoogleDriveMasterActor.class);
				}
			} else {
				// Reached when the item has neither files nor a token. Termination is skipped
				// while the store reports an index running.
				if (store.isIndexRunning() || token != null) {
					return;
				}
				this.getContext().system().terminate();
			}
		}
	}

	/**
	 * Builds one item per file and skips files whose MIME type equals the first label, ignoring
	 * case. It collects only while the static state is null and otherwise returns what it has
	 * gathered.
	 */
	private List<DriveURLToIndex> toIndexItems(String token, Drive service, List<File> files) {
		int condition = 0;
		int conditionlength = files.size();
		List<DriveURLToIndex> items = new ArrayList<DriveURLToIndex>();
		for (condition = 0; condition < conditionlength; ) {
			File file = files.get(condition);
			String fileName = (String) file.get(labels[6]);
			String id = (String) file.get(labels[7]);
			String mimeType = (String) file.get(labels[5]);
			DateTime lastModifiedTime = (DateTime) file.get(labels[11]);
			String link = (String) file.get(labels[2]);
			DriveURLToIndex indexItem = new DriveURLToIndex();
			DrivePageStore store = new DrivePageStore();
			indexItem.setFileName(fileName);
			indexItem.setId(id);
			indexItem.setMimeType(mimeType);
			indexItem.setUrl(link);
			// Each file must carry a modification time and a MIME type, since both are used
			// without a null check.
			indexItem.setLastModified(lastModifiedTime.toString());
			indexItem.setService(service);
			indexItem.setToken(token);
			indexItem.setDrivePageStore(store);
			if (GoogleDriveMasterActor.getState() == null) {
				if (mimeType.equalsIgnoreCase(labels[0])) {
					condition++;
					continue;
				} else {
					items.add(indexItem);
					condition++;
				}
			}
			if (GoogleDriveMasterActor.getState() != null)
				break;
		}
		return items;
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		collection = null;
		this.getContext().stop(indexerRef);
		context().system().terminate();
		logger.info(labels[1]);
		if (SBLogger.getStrings() == null) {
			GoogleDriveMasterActor.setState(new int[4]);
		}
	}

	protected ActorRef getIndexer() {
		return indexerRef;
	}

	public static void setState(int[] state4) {
		state = state4;
	}

	public static int[] getState() {
		return state;
	}
}
