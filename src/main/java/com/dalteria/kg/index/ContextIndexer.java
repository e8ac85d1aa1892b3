/*
 * Writes, reads and deletes chunk contexts in an OpenSearch index, one document per chunk ID, so
 * indexing a chunk again overwrites its earlier context. Single writes go through the bulk path,
 * reads use one multi-get, and the class keeps no state beyond the client.
 */
package com.dalteria.kg.index;

import com.dalteria.kg.model.ChunkContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.MgetResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;

/** Stores the chunk contexts (a chunk's place in its document and its linked entities and triples), one document per chunk ID. */
public class ContextIndexer {
    private final OpenSearchClient client;

    public ContextIndexer(OpenSearchClient client) {
        this.client = client;
    }

    public void indexContext(ChunkContext context) throws IOException {
        bulkIndexContexts(List.of(context));
    }

    /**
     * An empty list returns without contacting the cluster; each context becomes an index
     * operation whose document ID is its chunk ID, so repeated chunk IDs in one list leave a
     * single stored document.
     */
    public void bulkIndexContexts(List<ChunkContext> contexts) throws IOException {
        if (contexts.isEmpty()) {
            return;
        }
        List<BulkOperation> operations = new ArrayList<>();
        for (ChunkContext context : contexts) {
            Map<String, Object> doc = context.toDocument();
            operations.add(BulkOperation.of(op -> op.index(idx -> idx
                    .index(KnowledgeGraphIndexManager.CONTEXT_INDEX)
                    .id(context.chunkId())
                    .document(doc))));
        }
        BulkResponse response = client.bulk(b -> b.operations(operations));
        // The response flag only says that some item failed, so the loop throws for the first
        // failed item it finds; other items of the same batch may already be stored.
        if (response.errors()) {
            for (var item : response.items()) {
                if (item.error() != null) {
                    throw new IOException("Chunk context " + item.id() + " not indexed: " + item.error().reason());
                }
            }
        }
    }

    /** The stored contexts of the given chunks; chunks without one are left out. */
    @SuppressWarnings("unchecked")
    public List<ChunkContext> getContextsForChunks(List<String> chunkIds) throws IOException {
        List<ChunkContext> contexts = new ArrayList<>();
        if (chunkIds == null || chunkIds.isEmpty()) {
            return contexts;
        }
        // Missing IDs and failed lookups are skipped, so the returned list can be shorter than
        // chunkIds and must not be matched to it by position.
        MgetResponse<Map> response = client.mget(m -> m.index(KnowledgeGraphIndexManager.CONTEXT_INDEX).ids(chunkIds), Map.class);
        for (var doc : response.docs()) {
            if (doc.isResult() && doc.result().found() && doc.result().source() != null) {
                contexts.add(ChunkContext.fromDocument(doc.result().source()));
            }
        }
        return contexts;
    }

    public void deleteContext(String chunkId) throws IOException {
        client.delete(d -> d.index(KnowledgeGraphIndexManager.CONTEXT_INDEX).id(chunkId));
    }
}
