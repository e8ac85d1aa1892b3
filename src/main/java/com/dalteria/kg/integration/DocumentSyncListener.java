/*
 * Keeps the knowledge-graph indexes in step with removals from the search index by deleting or
 * pruning the entities, triples and chunk contexts tied to a document, a collection or a set of
 * chunks. Each event method first checks that the knowledge-graph config is available and enabled,
 * then either runs the removal inline or hands it to a virtual-thread executor, depending on the
 * async-processing setting. Update and collection-deletion events reuse the delete and clear
 * paths. Chunk deletion reads the affected contexts first, deletes them, and then trims or deletes
 * each referenced entity and triple. One shared instance comes from getInstance, and shutdown
 * drains its executor. Failures are logged and never rethrown.
 */
package com.dalteria.kg.integration;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.index.ContextIndexer;
import com.dalteria.kg.index.EntityIndexer;
import com.dalteria.kg.index.TripleIndexer;
import com.dalteria.kg.model.ChunkContext;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Listens for document deletion/update events and removes the corresponding
 * knowledge graph data (entities, triples, contexts).
 */
public class DocumentSyncListener {
    /**
     * Assigned only at the end of the static initializer, after the string table is built, because
     * its name comes from that table.
     */
    private static final SBLogger logger;

    /**
     * Volatile, and only written inside the synchronized getInstance, so every thread sees the one
     * shared instance once it is created.
     */
    private static volatile DocumentSyncListener instance;
    /**
     * Starts a new virtual thread for each task, so async tasks carry no ordering between them and
     * two events for the same document may run at the same time.
     */
    private final ExecutorService executor;

    // Encoded logger name and log messages, decoded once at class load
    private static final String[] STRINGS;

    static {
        // The count carries across both unpacking passes, so entries from the second pass are
        // stored after those from the first.
        String[] table = new String[13];
        int count = 0;

        String packed = "";
        int pos = 0;
        // In each pass the first entry's length comes from this initial value; after each entry,
        // the next character of the packed text holds the following entry's length, and the loop
        // ends once pos reaches the end.
        int len = '\u001e';
        while (true) {
            table[count++] = decode(packed.substring(pos, pos + len), 18);
            pos += len;
            if (pos >= packed.length()) {
                break;
            }
            len = packed.charAt(pos++);
        }

        packed = "";
        pos = 0;
        len = '-';
        while (true) {
            // The second pass uses the same layout but its own key.
            table[count++] = decode(packed.substring(pos, pos + len), 108);
            pos += len;
            if (pos >= packed.length()) {
                break;
            }
            len = packed.charAt(pos++);
        }

        STRINGS = table;
        // This must come after STRINGS is assigned, since the logger name is read from the decoded
        // table.
        logger = LogManager.getLogger(STRINGS[9]);
    }

    /**
     * Reverses the XOR encoding of one entry of the packed string table.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with period 7 over character positions; for example, i = 8 gives 8 %
            // 7 = 1, so mask 100 is used and that character is XORed with key ^ 100.
            switch (i % 7) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 65;
                    break;
                case 4:
                    mask = 14;
                    break;
                case 5:
                    mask = 52;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning returns the canonical String for equal text.
        return new String(chars).intern();
    }

    private DocumentSyncListener() {
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
    }

    public static synchronized DocumentSyncListener getInstance() {
        // An instance is created only while the guard token is non-null; until then this returns
        // null, and once created it is returned on every later call whatever the token is.
        if (KnowledgeGraphConfig.guardToken() != null) {
            if (instance == null) {
                instance = new DocumentSyncListener();
            }
        }
        return instance;
    }

    /**
     * Called when a document is deleted from the search index.
     *
     * @param documentId   the document ID being deleted
     * @param collectionId the collection containing the document
     */
    public void onDocumentDeleted(String documentId, int collectionId) {
        // Availability is checked before getInstance through short-circuiting, so the config
        // instance is read only when the knowledge graph is available; otherwise the event is
        // ignored.
        if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.getInstance().isEnabled()) {
            if (KnowledgeGraphConfig.getInstance().isAsyncProcessing()) {
                // In async mode the caller returns at once, and any failure surfaces only in
                // removeDocumentData's log.
                executor.submit(() -> {
                    this.removeDocumentData(documentId, collectionId);
                });
            } else {
                this.removeDocumentData(documentId, collectionId);
            }
        }
    }

    /**
     * Called when a document is about to be updated (delete + re-index).
     * Removes the old KG data.
     *
     * @param documentId   the document ID being updated
     * @param collectionId the collection containing the document
     */
    public void onDocumentUpdating(String documentId, int collectionId) {
        // An update is treated exactly as a deletion; the document's new data is not indexed here.
        onDocumentDeleted(documentId, collectionId);
    }

    /**
     * Called when a collection is cleared.
     *
     * @param collectionId the collection being cleared
     */
    public void onCollectionCleared(int collectionId) {
        if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.getInstance().isEnabled()) {
            if (KnowledgeGraphConfig.getInstance().isAsyncProcessing()) {
                this.executor.submit(() -> {
                    this.removeCollectionData(collectionId);
                });
            } else {
                this.removeCollectionData(collectionId);
            }
        }
    }

    /**
     * Called when a collection is deleted.
     *
     * @param collectionId the collection being deleted
     */
    public void onCollectionDeleted(int collectionId) {
        // Deleting a collection removes the same knowledge-graph data as clearing it.
        onCollectionCleared(collectionId);
    }

    private void removeDocumentData(String documentId, int collectionId) {
        try {
            KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
            config.getIndexManager().deleteDocumentData(documentId, collectionId);
            logger.debug(STRINGS[6] + documentId);
        } catch (Exception e) {
            // Errors are logged with message and stack trace and swallowed, so even in synchronous
            // mode the caller never sees a failure.
            logger.error(STRINGS[1] + documentId + STRINGS[12] + e.getMessage(), e);
        }
    }

    private void removeCollectionData(int collectionId) {
        try {
            KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
            config.getIndexManager().deleteCollectionData(collectionId);
            logger.info(STRINGS[8] + collectionId);
        } catch (Exception e) {
            logger.error(STRINGS[7] + collectionId + STRINGS[2] + e.getMessage(), e);
        }
    }

    /**
     * Called when individual chunks are purged from the index.
     * Finds the contexts of the deleted chunks, removes the deleted chunk IDs from
     * the source chunk lists of the referenced entities/triples, and deletes any
     * entity/triple whose source chunk list becomes empty.
     */
    public void onChunksDeleted(List<String> chunkIds, int collectionId) {
        // Disabled or unavailable config, a null list and an empty list all return without
        // scheduling any work.
        if (!KnowledgeGraphConfig.isAvailable() || !KnowledgeGraphConfig.getInstance().isEnabled()) {
            return;
        }
        if (chunkIds == null || chunkIds.isEmpty()) {
            return;
        }

        // The task is built once and then run either inline or on the executor, so both modes
        // follow the same steps.
        Runnable task = () -> {
            try {
                KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
                ContextIndexer contextIndexer = config.getContextIndexer();
                EntityIndexer entityIndexer = config.getEntityIndexer();
                TripleIndexer tripleIndexer = config.getTripleIndexer();

                // Find contexts for the deleted chunks before removing them
                List<ChunkContext> contexts = contextIndexer.getContextsForChunks(chunkIds);
                // Sets remove duplicates, so an entity or triple referenced by several deleted
                // chunks is fetched and rewritten only once.
                Set<String> entityIdsToCheck = new HashSet<>();
                Set<String> tripleIdsToCheck = new HashSet<>();
                for (ChunkContext ctx : contexts) {
                    if (ctx.entityIds() != null)
                        entityIdsToCheck.addAll(ctx.entityIds());
                    if (ctx.tripleIds() != null)
                        tripleIdsToCheck.addAll(ctx.tripleIds());
                }

                // Delete the chunk contexts
                for (String id : chunkIds) {
                    // Contexts are deleted before any entity or triple is touched, so a later
                    // per-item failure leaves those contexts already gone.
                    contextIndexer.deleteContext(id);
                }

                // Update entities: remove deleted chunk IDs from source_chunk_ids
                for (String entityId : entityIdsToCheck) {
                    try {
                        Optional<Entity> opEntity = entityIndexer.getEntity(entityId);
                        if (!opEntity.isPresent())
                            continue;
                        Entity entity = opEntity.get();
                        // The list is copied so removeAll does not change the stored record's
                        // list; a null list counts as empty and leads to deletion. Example: source
                        // chunks [a, b, c] minus deleted [b] leaves [a, c], so the entity is
                        // updated with count 2, while deleting [a, b, c] empties it and the entity
                        // is deleted.
                        List<String> remainingChunks = entity.sourceChunkIds() != null
                                ? new ArrayList<>(entity.sourceChunkIds())
                                : new ArrayList<>();
                        remainingChunks.removeAll(chunkIds);
                        if (remainingChunks.isEmpty()) {
                            entityIndexer.deleteEntity(entityId);
                        } else {
                            // The rebuilt entity keeps every other field and its createdAt, sets
                            // the chunk count to the remaining size and stamps the update time.
                            entityIndexer.updateEntity(new Entity(
                                    entity.entityId(), entity.canonicalName(), entity.entityType(),
                                    entity.aliases(), entity.embedding(),
                                    entity.collectionId(), entity.collectionName(),
                                    remainingChunks.size(), remainingChunks,
                                    entity.createdAt(), Instant.now()));
                        }
                    } catch (Exception e) {
                        // A failure on one entity is logged and the loop goes on to the rest.
                        logger.info(STRINGS[11] + entityId);
                    }
                }

                // Update triples: remove deleted chunk IDs from source_chunk_ids
                for (String tripleId : tripleIdsToCheck) {
                    try {
                        Optional<Triple> opTriple = tripleIndexer.getTriple(tripleId);
                        if (!opTriple.isPresent())
                            continue;
                        Triple triple = opTriple.get();
                        // Triples are pruned the same way as entities, but their constructor takes
                        // no separate chunk count.
                        List<String> remainingChunks = triple.sourceChunkIds() != null
                                ? new ArrayList<>(triple.sourceChunkIds())
                                : new ArrayList<>();
                        remainingChunks.removeAll(chunkIds);
                        if (remainingChunks.isEmpty()) {
                            tripleIndexer.deleteTriple(tripleId);
                        } else {
                            triple.withSourceChunk(null);
                            tripleIndexer.updateTriple(new Triple(
                                    triple.tripleId(), triple.subjectId(), triple.subjectName(), triple.subjectType(),
                                    triple.predicate(), triple.objectId(), triple.objectName(), triple.objectType(),
                                    triple.tripleEmbedding(), triple.confidence(),
                                    triple.collectionId(), triple.collectionName(),
                                    remainingChunks, triple.createdAt(), Instant.now()));
                        }
                    } catch (Exception e) {
                        // A failure on one triple is logged and the remaining triples are still
                        // processed.
                        logger.info(STRINGS[3] + tripleId);
                    }
                }

                logger.debug(STRINGS[4] + chunkIds.size() + STRINGS[10]);

            } catch (Exception e) {
                // This outer handler catches failures in getting the indexers, the context lookup
                // or context deletion, which abort the whole task.
                logger.error(STRINGS[5] + e.getMessage(), e);
            }
        };

        // The async setting is read again here, after the earlier checks, to choose how the task
        // runs.
        if (KnowledgeGraphConfig.getInstance().isAsyncProcessing()) {
            executor.submit(task);
        } else {
            task.run();
        }
    }

    public void shutdown() {
        // No new tasks are accepted from here on; running ones get up to 30 seconds before being
        // interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interruption the executor is stopped at once and the thread's interrupt flag is
            // restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        logger.info(STRINGS[0]);
    }
}
