/*
 * Passes document events from the scanners to the knowledge graph, and ignores collections where
 * the graph is not enabled. Update and delete events go straight to the DocumentSyncListener with
 * the collection's ID. An indexed event reads the document's chunks back from storage and runs
 * triple extraction on them, either on the caller's thread or on a new virtual thread, as the
 * configuration decides. Extraction finds chunks only once they are stored, and the old data is
 * cleared on the update event, so clearing has to come before the new chunks and extraction after
 * them.
 */
package com.dalteria.kg.integration;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.extraction.KnowledgeGraphEnricher;
import com.dalteria.kg.extraction.KnowledgeGraphEnricher.ChunkData;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Told by the scanners when a document's chunks are replaced: removes the document's old knowledge graph data
 * before, and extracts the graph of its new chunks after (in the background when the configuration says so).
 */
public class ChunkEnrichmentListener {
    private static final SBLogger logger = LogManager.getLogger(ChunkEnrichmentListener.class.getName());
    /**
     * Created lazily in getInstance with double-checked locking; volatile lets threads that skip
     * the lock see a fully built listener.
     */
    private static volatile ChunkEnrichmentListener instance;

    /**
     * Every background enrichment gets its own virtual thread, so no pool size limits how many run
     * at once.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private ChunkEnrichmentListener() {
    }

    public static ChunkEnrichmentListener getInstance() {
        if (instance == null) {
            synchronized (ChunkEnrichmentListener.class) {
                if (instance == null) {
                    instance = new ChunkEnrichmentListener();
                }
            }
        }
        return instance;
    }

    /** The document is about to be re-indexed: its old entities, triples and contexts go. */
    public void onDocumentUpdating(String documentId, Collection collection) {
        if (KnowledgeGraphConfig.isEnabledForCollection(collection)) {
            DocumentSyncListener.getInstance().onDocumentUpdating(documentId, collection.getCollectionID());
        }
    }

    /** The document was deleted: its entities, triples and contexts go. */
    public void onDocumentDeleted(String documentId, Collection collection) {
        if (KnowledgeGraphConfig.isEnabledForCollection(collection)) {
            DocumentSyncListener.getInstance().onDocumentDeleted(documentId, collection.getCollectionID());
        }
    }

    /** The document's chunks are stored: their triples are extracted and indexed. */
    public void onDocumentIndexed(String documentId, String documentUrl, String sourceFormat, Collection collection,
            Instant documentDate) {
        if (!KnowledgeGraphConfig.isEnabledForCollection(collection)) {
            return;
        }
        KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
        // The task captures the config instance read here, so background work uses the same
        // configuration object that decided the mode.
        Runnable task = () -> enrich(config, documentId, documentUrl, sourceFormat, collection, documentDate);
        if (config.isAsyncProcessing()) {
            executor.submit(task);
        } else {
            // In synchronous mode the scanner waits for the whole extraction, but failures are
            // still only logged by enrich and never thrown back.
            task.run();
        }
    }

    private void enrich(KnowledgeGraphConfig config, String documentId, String documentUrl, String sourceFormat,
            Collection collection, Instant documentDate) {
        try {
            // An empty chunk list is logged at debug level and ends the work without calling the
            // enricher.
            List<ChunkData> chunks = config.loadDocumentChunks(collection.getCollectionID(), documentId);
            if (chunks.isEmpty()) {
                logger.debug("No chunks to enrich for " + documentId);
                return;
            }
            int triples = KnowledgeGraphEnricher.getInstance().enrichDocument(documentId,
                    documentUrl != null ? documentUrl : documentId, chunks, collection,
                    config.resolveSourceType(collection), sourceFormat, documentDate);
            logger.debug(triples + " triples from " + chunks.size() + " chunks of " + documentId);
        } catch (Exception e) {
            logger.error("Knowledge graph enrichment of " + documentId + " failed: " + e.getMessage(), e);
        }
    }
}
