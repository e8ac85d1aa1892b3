/*
 * Keeps this node's collection setup in step with a cluster record held in the search index. One
 * shared instance, from getInstance, runs doJob. doJob reads the first hit of a match-all search
 * and compares its stamp field with the formatted last-modified time of a file under WEB-INF. When
 * the two differ on a non-master node, it rewrites the cluster files and reloads ConfigFile. It
 * then initializes or reloads each listed collection and deletes, on the search server,
 * collections left unmarked. Finally it sets that file's modification time to the stamp, so a
 * later run with the same stamp does nothing further.
 */
package com.dalteria.scheduler;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionItem;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

public class ClusterJobHandler {
	  /**
	   * Set at the start of doJob and cleared at its end; a call that finds it set returns at once
	   * without doing anything.
	   */
	  private boolean running = false;
	private static SBLogger logger;	
	private static volatile ClusterJobHandler instance = null;
	/**
	 * Filled once by the static block and then read by index only, for search targets, map keys,
	 * file names and log text.
	 */
	private static final String[] STRINGS;

	static {
		// Decode the string table: each encoded block is a run of chunks, the first 7 chars long,
		// every following one prefixed by its length
		String[] encoded = { "", "" };
		int[] keys = { 81, 36 };
		int[] mask = { 127, 42, 4, 1, 21, 37, 13 };
		String[] decoded = new String[32];
		int count = 0;
		for (int block = 0; block < encoded.length; block++) {
			String data = encoded[block];
			int pos = 0;
			int chunkLength = 7;
			while (true) {
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// j restarts at 0 for every chunk, so the seven-entry mask cycle restarts with
					// each chunk rather than running across the whole block.
					chars[j] = (char) (chars[j] ^ (keys[block] ^ mask[j % 7]));
				}
				// count carries over from block to block, so indexes run on continuously across
				// blocks; the table has room for 32 entries.
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= data.length())
					break;
				chunkLength = data.charAt(pos++);
			}
		}
		STRINGS = decoded;
		// The logger is created only after STRINGS is assigned, because its name is read from the
		// table.
		logger = LogManager.getLogger(STRINGS[4]);
	}

	/**
	 * Private, so the only instance is the one getInstance creates.
	 */
	private ClusterJobHandler() {
		// Create single instance
	}
	public void doJob() {
		if(running)
			return;
		else
			running=true;
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		ssb.query(QueryBuilders.matchAllQuery());
		SearchResponse sr = SearchClientFactory.getClient().search(ssb,STRINGS[28]);
		// Only the first hit is used; with no hits nothing is changed and the flag is simply
		// cleared.
		if(sr.getHits().getTotalHits().value>0) {
			Map<String, Object> sourceAsMap = sr.getHits().getAt(0).getSourceAsMap();
			String collectionsStamp = (String) sourceAsMap.get(STRINGS[9]);
			String clusterXmlString = (String) sourceAsMap.get(STRINGS[0]);
			String webinf = CollectionManager.getRealBasePath()+File.separator+CollectionManager.getWebInfPath();
			String timeStampPath = webinf+File.separator+STRINGS[17];
			File timeStampFile = new File(timeStampPath);
			// File.lastModified returns 0 for a missing file, which gives the epoch date; it is
			// formatted and compared like any other time.
			Date lastTimeStampDate = new Date(timeStampFile.lastModified());
			String lastTimeStamp = DateTimeUtils.formatIso(lastTimeStampDate);
		    // The stamps are compared as text, ignoring case; a missing stamp skips the whole
		    // sync.
		    if (collectionsStamp!=null && !collectionsStamp.equalsIgnoreCase(lastTimeStamp)) {
		    	if(!CollectionManager.getInstance().isMaster()) {//update only on nodes that are not master
					logger.info(STRINGS[19]+collectionsStamp);
					logger.info(STRINGS[23]+lastTimeStamp);
					logger.info(STRINGS[29]);
					// The old collection ids are captured before ConfigFile.reload, so they can be
					// compared with the list read afterwards.
					ArrayList collectionList = ConfigFile.getCollections();
					List<CollectionItem> collectionsList = toCollectionItems(collectionList);
					Map<Integer, Boolean> statusMap=new HashMap<>();
					//by Default Initialize Status to False
					for(CollectionItem collectionItem: collectionsList) {
						statusMap.put(collectionItem.getCollectionID(), false);
					}
					Iterator<CollectionItem> i = collectionsList.iterator();
					logger.info(STRINGS[8]);
					File newClusterFile = new File(webinf, STRINGS[18]);
					File clusterFile = new File(webinf, STRINGS[5]);
					try {
						// commons-io moveFile throws if the destination exists, so any old file is
						// deleted first.
						if(clusterFile.exists())
							FileUtils.forceDelete(clusterFile);
						FileUtils.moveFile(newClusterFile, clusterFile);
						FileUtils.writeStringToFile(newClusterFile, clusterXmlString,STRINGS[20]);
						// Reload cluster
						ConfigFile.reload();
						Iterator<CollectionItem> reloaded = toCollectionItems(ConfigFile.getCollections()).iterator();
						logger.info(STRINGS[12]);
						while(reloaded.hasNext()) {
							CollectionItem collectionItem = reloaded.next();
							 // Collections with these names are neither initialized nor reloaded,
							 // and their status entries are not touched.
							 if(collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[30]) ||
									 collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[2]) ||
									 collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[13]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[7]) || 
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[26]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[11]) ||  
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[14]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[31]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[27]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[10]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[21]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[24]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[1]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[15]) ||
									collectionItem.getCollectionName().equalsIgnoreCase(STRINGS[6])								 
									) {
								 continue;
							 }
							int collectionID = collectionItem.getCollectionID();
							// the iterator over the old list is shared across all reloaded items
							boolean contains = containsCollection(i, collectionItem);

							// An item not matched in the old list is initialized; a matched one is
							// reloaded only if the manager currently holds it.
							if(!contains) {
								CollectionManager.getInstance().initCollection(collectionID);
								statusMap.put(collectionItem.getCollectionID(), true);
							}
							else {//Reload and set True if it is in New and Old Collection List
								Collection collection = CollectionManager.getInstance().getCollection(collectionID);
								if(collection != null) {
									CollectionManager.getInstance().reloadCollection(collectionID);
									statusMap.put(collectionItem.getCollectionID(), true);
								}
							}
							
						
							logger.info(STRINGS[3]+collectionID);
						}
						for(Integer key : statusMap.keySet())
						{
							// Ids 9997, 9998 and 9999 are never deleted, even when left unmarked.
							if(key == 9998 || key == 9999 || key == 9997) {
								continue;
							}
							Boolean status = statusMap.get(key);
							// Every value was put as a primitive boolean, so unboxing here cannot
							// meet null.
							if(status)
								continue;
							else
								CollectionManager.getInstance().deleteCollectionSearchServer(key);
						}
						FileUtils.forceDelete(clusterFile);
						
						// The stamp becomes the file's modification time, so the next run formats
						// this same instant and compares it with the stamp.
						ZonedDateTime ct = DateTimeUtils.parseIso(collectionsStamp);
						File file = new File(timeStampPath);				
						file.setLastModified(ct.toInstant().toEpochMilli());
						
						logger.info(STRINGS[22]);
					} catch (IOException | CollectionException ex) {
						logger.error(ex);	
					} catch (Exception e) {
						logger.error(STRINGS[25]+e.getMessage(), e);
					} 
		    	}
		    }	
		}
		running=false;
	}

	//Check Collection Item already Exist
	private boolean containsCollection(Iterator<CollectionItem> collectionIterator, CollectionItem collectionItem) {
		// A match needs the same id and the same name, ignoring case; a target with a null name
		// never matches.
		boolean result = false;
		while(collectionIterator.hasNext()) {
			CollectionItem cItem = collectionIterator.next();
			int collectionID = cItem.getCollectionID();
			String collectionName = cItem.getCollectionName();
			if(collectionItem.getCollectionName() != null && collectionID == collectionItem.getCollectionID() && collectionName.equalsIgnoreCase(collectionItem.getCollectionName())){
				return true;
			}
		}
		return result;
	}
	
	// convert the arraylist to java.util.List<CollectionItem>
	private List<CollectionItem> toCollectionItems(ArrayList list) {

		List<CollectionItem> collectionsList = new ArrayList<CollectionItem>();

		if (list.size() > 0) {
			Iterator i = list.iterator();
			while (i.hasNext()) {
				// Each element's toString must parse as an int, or NumberFormatException ends the
				// conversion; an empty list gives an empty result.
				int collectionId = Integer.parseInt(i.next().toString());
				String collectionName = ConfigFile.getCollectionName(collectionId);
				collectionsList.add(new CollectionItem(collectionId, collectionName));

			}
		}

		return collectionsList;
	}
	
	public static ClusterJobHandler getInstance() {
		// Double-checked locking: the volatile field lets other threads see the fully built
		// instance without taking the lock on later calls.
		if(instance == null) {
			synchronized (ClusterJobHandler.class) {
				if (instance == null) {
					instance = new ClusterJobHandler();
				}
			}
		}
		return instance;
		
	}
}
