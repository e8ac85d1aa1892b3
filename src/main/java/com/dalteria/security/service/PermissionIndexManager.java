/*
 * Manages the permission index on the given OpenSearch client: it creates the index with explicit
 * field types, forces a refresh and counts the documents. All methods address the one index name
 * taken from PermissionService. IOExceptions are logged and swallowed, so callers see no failure
 * beyond a log line and, for the count, a zero.
 */
package com.dalteria.security.service;

import java.io.IOException;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.TypeMapping;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, refreshes and counts the OpenSearch index holding {@link com.dalteria.security.model.PermissionDocument}s.
 */
public class PermissionIndexManager {

    private static final Logger logger = LoggerFactory.getLogger(PermissionIndexManager.class);

    /** Name of the permission index: the one {@link PermissionService} reads and writes. */
    private static final String INDEX_NAME = PermissionService.getIndexName();

    private final OpenSearchClient client;

    public PermissionIndexManager(OpenSearchClient client) {
        this.client = client;
    }

    /** Creates the index with the permission document mapping unless it exists. */
    public void createIndexIfNotExists() {
        try {
            // An index that already exists is left as it is, even when its mapping differs from
            // the one below.
            if (client.indices().exists(e -> e.index(INDEX_NAME)).value()) {
                return;
            }
            // Keyword fields store principals and ids unanalysed, so lookups match whole values
            // only. Collection ids and versions are integers, and timestamps are dates.
            Property keyword = Property.of(p -> p.keyword(k -> k));
            Property integer = Property.of(p -> p.integer(i -> i));
            Property date = Property.of(p -> p.date(d -> d));
            // Map.ofEntries is needed here because there are fifteen fields, and Map.of takes at
            // most ten pairs.
            TypeMapping mappings = new TypeMapping.Builder().properties(Map.ofEntries(
                    Map.entry("spid", keyword),
                    Map.entry("user_access", keyword),
                    Map.entry("role_access", keyword),
                    Map.entry("group_access", keyword),
                    Map.entry("collection_id", integer),
                    Map.entry("collection_type", integer),
                    Map.entry("source_system", keyword),
                    Map.entry("source_permission_id", keyword),
                    Map.entry("document_uid", keyword),
                    Map.entry("version", integer),
                    Map.entry("created_at", date),
                    Map.entry("updated_at", date),
                    Map.entry("expires_at", date),
                    Map.entry("inherited", Property.of(p -> p.boolean_(b -> b))),
                    Map.entry("parent_spid", keyword))).build();
            client.indices().create(new CreateIndexRequest.Builder().index(INDEX_NAME).mappings(mappings).build());
            logger.info("Created permission index {}", INDEX_NAME);
        } catch (IOException e) {
            // The exception is logged, not rethrown, so the caller carries on as if the index had
            // been created.
            logger.error("Could not create permission index {}: {}", INDEX_NAME, e.getMessage(), e);
        }
    }

    /** Makes recent writes to the index visible to searches. */
    public void refreshIndex() {
        try {
            // Without this, documents just written may not show up in searches until the next
            // automatic refresh.
            client.indices().refresh(r -> r.index(INDEX_NAME));
        } catch (IOException e) {
            logger.error("Could not refresh permission index {}: {}", INDEX_NAME, e.getMessage());
        }
    }

    /** Number of permission documents in the index; 0 when it cannot be read. */
    public long getDocumentCount() {
        try {
            return client.count(c -> c.index(INDEX_NAME)).count();
        } catch (IOException e) {
            logger.error("Could not count permission index {}: {}", INDEX_NAME, e.getMessage());
            // A zero here can mean either an empty index or a failed request.
            return 0;
        }
    }
}
