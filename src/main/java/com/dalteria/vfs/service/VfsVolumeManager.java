/*
 * Manages virtual-file-system volumes, each stored as a document in a search index through the
 * client from SearchClientFactory, and reached through one lazily created shared instance.
 * Creating a volume stamps its times, finds or creates a backing collection in CollectionManager,
 * stores the volume document and then writes the volume's root directory node. Other methods read
 * volumes back to resolve collections and version limits, change versioning settings, or delete a
 * volume together with its nodes and collection. Index names, property keys and log text all come
 * from a string table built when the class loads.
 */
package com.dalteria.vfs.service;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.model.VfsVolume;
import com.dalteria.vfs.util.VfsPathUtils;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class VfsVolumeManager {
	/**
	 * Built once at class load; every lookup below uses a fixed position, so reordering the table
	 * would change every index name, property key and message.
	 */
	private static final String[] STRINGS = decodeStrings();

	private static final SBLogger logger = LogManager.getLogger(STRINGS[39]);

	/**
	 * volatile so the double-checked locking in getInstance never hands another thread a partly
	 * constructed instance.
	 */
	private static volatile VfsVolumeManager instance;

	private VfsVolumeManager() {
	}

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each building an instance.
	 */
	public static VfsVolumeManager getInstance() {
		if (instance == null) {
			synchronized (VfsVolumeManager.class) {
				if (instance == null) {
					instance = new VfsVolumeManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Does anything only when a system property parses as true and the config enables the default
	 * volume. An existing volume only gets its root node and collection link repaired. Failures
	 * are logged, never thrown.
	 */
	public synchronized void ensureDefaultVolume() {
		if (Boolean.parseBoolean(System.getProperty(STRINGS[23], STRINGS[25]))
				&& ConfigFile.isVfsDefaultVolumeEnabled()) {
			try {
				VfsVolume volume = getVolume(STRINGS[14]);
				if (volume != null) {
					ensureRoot(STRINGS[30]);
					syncVolumeCollection(volume);
					return;
				}
				volume = new VfsVolume(STRINGS[30]);
				volume.setDescription(STRINGS[38]);
				volume.setAnalyzeDefault(true);
				volume.setRagEnabled(true);
				volume.setKgEnabled(true);
				volume.setCreatedBy(STRINGS[33]);
				// createVolume sets createdBy again from its userId argument, so the value set
				// just above is replaced.
				createVolume(volume, STRINGS[15]);
			} catch (Exception e) {
				logger.error(STRINGS[0] + e.getMessage(), e);
			} 
		}
	}

	/**
	 * Both null and an invalid name give the same exception. A null collection from
	 * ensureBackingCollection does not stop creation: the volume is stored without one and the log
	 * shows placeholder text.
	 */
	public synchronized VfsVolume createVolume(VfsVolume volume, String userId) throws Exception {
		if (volume == null) {
			throw new IllegalArgumentException(STRINGS[44]);
		} 
		if (!VfsPathUtils.isValidVolumeName(volume.getName())) {
			throw new IllegalArgumentException(STRINGS[44]);
		} 
		// One timestamp feeds both createdAt and updatedAt, so a new volume has them equal.
		long safeEpochMs = System.currentTimeMillis();
		volume.setCreatedBy(userId);
		volume.setCreatedAt(safeEpochMs);
		volume.setUpdatedAt(safeEpochMs);
		// Runs before the upsert so the stored document already holds the collection name.
		String collectionName = ensureBackingCollection(volume);
		volume.setCollection(collectionName);
		SearchClientFactory.getClient().updateDocumentUpsert(STRINGS[18], volume.getVolumeId(),
				volume.toXContentBuilder());
		ensureRoot(volume.getName());
		logger.info(STRINGS[17] + volume.getName() + STRINGS[26] + ((collectionName != null) ? collectionName : STRINGS[2]));
		return volume;
	}

	/**
	 * Only volumes with default analysis are handled. The document is rewritten only when the
	 * collection name changes. For example, if the recorded collection is missing and gets
	 * recreated under the same name, the equality check returns before any write.
	 */
	private void syncVolumeCollection(VfsVolume volume) {
		try {
			if (!volume.isAnalyzeDefault()) {
				return;
			} 
			String collectionName = volume.getCollection();
			if (collectionName == null || collectionName.isEmpty() || CollectionManager.getInstance().getCollection(collectionName) == null) {
				collectionName = ensureBackingCollection(volume);
			} 
			if (collectionName == null)
				return;
			if (collectionName.equals(volume.getCollection()))
				return;
			volume.setCollection(collectionName);
			volume.setUpdatedAt(System.currentTimeMillis());
			SearchClientFactory.getClient().updateDocumentUpsert(STRINGS[22], volume.getVolumeId(),
					volume.toXContentBuilder());
			logger.info(STRINGS[7] + volume.getName() + STRINGS[34] + collectionName + "");
		} catch (Exception e) {
			logger.warn(STRINGS[8] + volume.getName() + STRINGS[32] + e
					.getMessage());
		} 
	}

	/**
	 * Returns the collection if CollectionManager already knows it, otherwise tries to create it.
	 * A volume without default analysis but with a named collection still goes on and may have
	 * that collection created. Gives null when creation fails or throws.
	 */
	private String ensureBackingCollection(VfsVolume volume) {
		// Volumes without default analysis only use a collection they already name
		if (!volume.isAnalyzeDefault()) {
			String existing = volume.getCollection();
			if (existing == null || existing.isEmpty())
				return null;
		}
		String collectionName = volume.getCollection();
		if (collectionName == null || collectionName.isEmpty())
			collectionName = deriveCollectionName(volume.getName());
		String usableCollection = collectionName;
		CollectionManager collectionManager = CollectionManager.getInstance();
		if (collectionManager.getCollection(usableCollection) != null)
			return usableCollection;
		// A requested RAG or KG feature is switched off when its backing service is unavailable,
		// instead of failing the creation.
		boolean ragEnabled = volume.isRagEnabled() && isEmbeddingModelAvailable();
		boolean kgEnabled = volume.isKgEnabled() && isKnowledgeGraphAvailable();
		try {
			boolean created = collectionManager.addCollection(usableCollection, 103, 101, STRINGS[16], "", "", false, true, ragEnabled, kgEnabled);
			if (created)
				return usableCollection;
			logger.warn(STRINGS[10] + usableCollection + STRINGS[31]);
		} catch (Exception e) {
			logger.warn(STRINGS[42] + usableCollection + STRINGS[37] + e
					.getMessage() + STRINGS[41]);
		} 
		return null;
	}

	/**
	 * The match ignores case and checks a fixed name from the table, then every listed volume.
	 * Each call runs a full listVolumes search, so only the volumes that search returns are
	 * checked.
	 */
	public boolean isBackingCollection(String collectionName) {
		if (collectionName == null || collectionName.isEmpty())
			return false;
		if (STRINGS[12].equalsIgnoreCase(collectionName))
			return true;
		for (VfsVolume volume : listVolumes()) {
			if (collectionName.equalsIgnoreCase(volume.getCollection()))
				return true;
		} 
		return false;
	}

	/**
	 * One fixed volume name maps to a fixed collection name. Every other name gets a prefix placed
	 * before the volume name.
	 */
	public String deriveCollectionName(String volumeName) {
		if (STRINGS[30].equals(volumeName))
			return STRINGS[21];
		return STRINGS[9] + volumeName;
	}

	/**
	 * Gives null when the volume is unknown or records no collection. It also gives null, with a
	 * warning, when the recorded collection no longer exists in CollectionManager.
	 */
	public String resolveCollection(String volumeName) {
		VfsVolume volume = getVolume(volumeName);
		if (volume == null)
			return null;
		String collectionName = volume.getCollection();
		if (collectionName == null || collectionName.isEmpty())
			return null;
		if (CollectionManager.getInstance().getCollection(collectionName) == null) {
			logger.warn(STRINGS[13] + collectionName + STRINGS[36] + volumeName + STRINGS[4]);
			return null;
		} 
		return collectionName;
	}

	/**
	 * A non-positive or unparsable value falls back to 10. For example, "0" gives 10 and " 25 "
	 * gives 25 after trimming.
	 */
	public static int globalDefaultMaxVersions() {
		try {
			int value = Integer.parseInt(System.getProperty(STRINGS[43], STRINGS[3]).trim());
			return (value > 0) ? value : 10;
		} catch (Exception ignored) {
			return 10;
		} 
	}

	/**
	 * The volume's own limit is used only when it is set and positive.
	 */
	public int effectiveMaxVersions(String volumeName) {
		VfsVolume volume = getVolume(volumeName);
		if (volume == null || volume.getMaxVersions() == null)
			return globalDefaultMaxVersions();
		int v = volume.getMaxVersions();
		return (v > 0) ? v : globalDefaultMaxVersions();
	}

	public boolean isVersioningEnabled(String volumeName) {
		VfsVolume volume = getVolume(volumeName);
		return (volume != null && volume.isVersioningEnabled());
	}

	/**
	 * Gives null when the volume does not exist. A maxVersions that is null, zero or negative is
	 * stored as null, so effectiveMaxVersions falls back to the global default.
	 */
	public synchronized VfsVolume updateVersioning(String volumeName, boolean versioningEnabled, Integer maxVersions) throws Exception {
		VfsVolume volume = getVolume(volumeName);
		if (volume == null)
			return null;
		volume.setVersioningEnabled(versioningEnabled);
		volume.setMaxVersions((maxVersions != null && maxVersions.intValue() > 0) ? maxVersions : null);
		volume.setUpdatedAt(System.currentTimeMillis());
		SearchClientFactory.getClient().updateDocumentUpsert(STRINGS[18], volume.getVolumeId(),
				volume.toXContentBuilder());
		return volume;
	}

	/**
	 * The document id comes from generateNodeId with a fixed prefix and the name. Any lookup or
	 * parse exception gives null, so callers cannot tell a missing volume from a failed read.
	 */
	public VfsVolume getVolume(String volumeName) {
		try {
			String id = VfsPathUtils.generateNodeId(STRINGS[28], volumeName);
			return VfsVolume.fromMap(SearchClientFactory.getClient().getDocument(STRINGS[18], id));
		} catch (Exception ignored) {
			return null;
		} 
	}

	public boolean volumeExists(String volumeName) {
		return getVolume(volumeName) != null;
	}

	/**
	 * One match-all search capped at 1000 hits, with no paging. On error the list returned holds
	 * whatever was collected before the failure.
	 */
	public List<VfsVolume> listVolumes() {
		List<VfsVolume> volumes = new ArrayList<>();
		try {
			SearchSourceBuilder builder = new SearchSourceBuilder();
			builder.query(QueryBuilders.matchAllQuery());
			builder.size(1000);
			SearchResponse response = SearchClientFactory.getClient().search(builder, STRINGS[18]);
			if (response != null) {
				for (SearchHit hit : response.getHits().getHits()) {
					VfsVolume volume = VfsVolume.fromMap(hit.getSourceAsMap());
					if (volume != null)
						volumes.add(volume);
				} 
			}
		} catch (Exception e) {
			logger.error(STRINGS[29] + e.getMessage(), e);
		} 
		return volumes;
	}

	/**
	 * Works in this order: the collection, then the node documents, then the volume document. A
	 * failed collection drop is only logged, and deletion carries on. Returns false when the
	 * volume is missing or a later step throws.
	 */
	public synchronized boolean deleteVolume(String volumeName, boolean purgeNodes, boolean dropCollection) {
		try {
			VfsVolume volume = getVolume(volumeName);
			if (volume == null)
				return false; 
			if (dropCollection && volume.hasBackingCollection()) {
				try {
					// An id of zero or less is treated as not found, and the drop is skipped.
					int collectionId = CollectionManager.getInstance().getCollectionID(volume.getCollection());
					if (collectionId > 0) {
						CollectionManager.allowVfsProtectedDelete(true);
						try {
							CollectionManager.getInstance().deleteCollection(collectionId);
						} finally {
							// Resetting in finally keeps the protected-delete permission from
							// staying on if deleteCollection throws.
							CollectionManager.allowVfsProtectedDelete(false);
						} 
					} 
				} catch (Exception e) {
					logger.warn(STRINGS[19] + volumeName + STRINGS[5] + e.getMessage());
				} 
			}
			if (purgeNodes) {
				SearchClientFactory.getClient().deleteByQuery(QueryBuilders.termQuery(STRINGS[1], volumeName),
						STRINGS[27]);
				SearchClientFactory.getClient().deleteByQuery(QueryBuilders.termQuery(STRINGS[45], volumeName),
						STRINGS[6]);
			} 
			SearchClientFactory.getClient().deleteDocument(STRINGS[18], volume.getVolumeId());
			return true;
		} catch (Exception e) {
			logger.error(STRINGS[35] + e.getMessage(), e);
			return false;
		} 
	}

	/**
	 * Does nothing when the volume already exists. A new storage volume has default analysis off
	 * and no named collection, so ensureBackingCollection gives null and no collection is created.
	 */
	public synchronized void ensureStorageVolume(String volumeName, String description) {
		try {
			VfsVolume volume = getVolume(volumeName);
			if (volume == null) {
				volume = new VfsVolume(volumeName);
			} else {
				return;
			} 
			volume.setDescription(description);
			volume.setAnalyzeDefault(false);
			volume.setRagEnabled(false);
			volume.setKgEnabled(false);
			volume.setCreatedBy(STRINGS[15]);
			createVolume(volume, STRINGS[15]);
		} catch (Exception e) {
			logger.error(STRINGS[20] + volumeName + STRINGS[11] + e
					.getMessage(), e);
		} 
	}

	/** Index of the node documents, where {@link #ensureRoot} writes the root directory of a volume. */
	static String getNodesIndex() {
		return STRINGS[40];
	}

	/**
	 * The upsert is keyed by the root node's id, so a repeat call with the same id updates that
	 * document rather than adding another. Errors are logged only.
	 */
	public void ensureRoot(String volumeName) {
		try {
			VfsNode root = VfsNode.directory(volumeName, "", STRINGS[15], System.currentTimeMillis());
			SearchClientFactory.getClient().updateDocumentUpsert(STRINGS[40], root.getNodeId(),
					root.toXContentBuilder());
		} catch (Exception e) {
			logger.error(STRINGS[24] + volumeName + STRINGS[11] + e
					.getMessage(), e);
		} 
	}

	/**
	 * Catching Throwable means errors raised while loading or starting the model also count as
	 * unavailable.
	 */
	private boolean isEmbeddingModelAvailable() {
		try {
			return (EmbeddingModelSingleton.getInstance() != null);
		} catch (Throwable ignored) {
			return false;
		} 
	}

	private boolean isKnowledgeGraphAvailable() {
		try {
			return KnowledgeGraphConfig.isAvailable();
		} catch (Throwable ignored) {
			return false;
		} 
	}

	// Builds the string table from two length-prefixed encoded blocks
	private static String[] decodeStrings() {
		// Each block is read as a run of segments. The first segment's length is preset, and after
		// each segment the next character gives the next segment's length, which the loop's pos++
		// then steps past. When the first block ends, the second block's data, initial length and
		// key are loaded. The method returns once the second block ends.
		String[] strings = new String[46];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = '!';
		int pos = -1;
		int key = 124;
		boolean secondBlock = false;
		while (true) {
			pos++;
			String segment = data.substring(pos, pos + segmentLength);
			strings[count++] = decodeSegment(segment, key);
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				return strings;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '\u0013';
			pos = -1;
			key = 4;
			secondBlock = true;
		}
	}

	/**
	 * Each character is XORed with the key combined with a mask that repeats every seven
	 * positions. Applying the same step again restores the input. The result is interned.
	 */
	private static String decodeSegment(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 124;
					break;
				case 4:
					mask = 81;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 1;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
