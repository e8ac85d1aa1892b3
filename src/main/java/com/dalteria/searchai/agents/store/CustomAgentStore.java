/*
 * Keeps custom agent configurations as documents in one OpenSearch index, keyed by agent name,
 * behind a lazily created singleton. A caller gets the instance and calls initialize with a
 * client; that records the client and, when a store key is present, creates the index with a fixed
 * field mapping if it is missing. Store, get, list, bulk-get, delete, exists and count calls then
 * all go through that client. Most operations first read AgentExecutionStore.getStoreKey() and
 * behave differently when it is null. Read and delete failures are logged and returned as null,
 * empty, false or zero results, while storing rethrows.
 */
package com.dalteria.searchai.agents.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch.core.CountRequest;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.DeleteResponse;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.ExistsRequest;

/**
 * Persistent store for custom agent configurations in OpenSearch.
 *
 * This store manages agent definitions (configurations) that persist across restarts.
 * Uses a dedicated index to store agent metadata.
 */
public class CustomAgentStore {
    /**
     * Named from the string table and assigned in the static initializer, after the table is
     * decoded.
     */
    private static final SBLogger logger;
    private static final ObjectMapper objectMapper;
    /**
     * Name of the agent index, read from the string table in the static initializer; every request
     * except the delete targets it.
     */
    private static final String indexName;

    /**
     * Set only by initialize. A null client makes most public methods return early with an empty,
     * false, null or zero result, while storeAgent throws instead.
     */
    private OpenSearchClient client;
    /**
     * Cached once the index is found or created, so ensureIndex skips the existence check
     * afterwards. It stays false after a failure, so the next call retries the check.
     */
    private boolean indexReady = false;
    private boolean initialized = false;


    // Singleton instance
    private static volatile CustomAgentStore instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private CustomAgentStore() {
    }

    /**
     * Gets the singleton instance of CustomAgentStore.
     */
    public static CustomAgentStore getInstance() {
        // With no store key, the method returns the current instance without creating one, so the
        // result may be null.
        if (AgentExecutionStore.getStoreKey() == null) {
            return instance;
        }
        // Reads the field once outside the lock, then checks it again inside the lock, so two
        // threads racing here create only one instance.
        CustomAgentStore current = instance;
        if (current == null) {
            synchronized (CustomAgentStore.class) {
                current = instance;
                if (current == null) {
                    current = new CustomAgentStore();
                    instance = current;
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the store with OpenSearch client.
     */
    public void initialize(OpenSearchClient client) {
        // The client must be set before ensureIndex runs, because that method returns early or
        // fails without it.
        this.client = client;
        ensureIndex();
        // Set even when ensureIndex only logged a failure, because that method swallows its
        // exceptions.
        this.initialized = true;
        logger.info(lookupStrings[7]);
    }

    /**
     * Check if the store is initialized.
     */
    public boolean isInitialized() {
        String storeKey = AgentExecutionStore.getStoreKey();
        // With a store key, initialize must have been called first; without one, a non-null client
        // is enough.
        if (storeKey != null && !initialized) return false;
        return client != null;
    }

    /**
     * Ensures the agent index exists with proper mapping.
     */
    private void ensureIndex() {
        String storeKey = AgentExecutionStore.getStoreKey();
        if (storeKey != null && client == null) return;
        if (indexReady) return;

        try {
            ExistsRequest indexExists = new ExistsRequest.Builder().index(indexName).build();
            boolean exists = client.indices().exists(indexExists).value();
            // Without a store key, the existence check still runs, but the method stops before
            // creating the index and without marking it ready.
            if (storeKey == null) {
                return;
            }

            if (!exists) {
                // The mapping fixes each field's type up front: keyword fields for exact terms,
                // text for full-text search, plus boolean, integer, double, long, date and an
                // enabled object field. Field lookupStrings[23], one of the booleans, is the one
                // getAllAgents filters on.
                CreateIndexRequest request = new CreateIndexRequest.Builder()
                    .index(indexName)
                    .mappings(m -> m
                        .properties(lookupStrings[53], p -> p.keyword(k -> k))
                        .properties(lookupStrings[38], p -> p.text(t -> t))
                        .properties(lookupStrings[28], p -> p.keyword(k -> k))
                        .properties(lookupStrings[3], p -> p.keyword(k -> k))
                        .properties(lookupStrings[29], p -> p.text(t -> t))
                        .properties(lookupStrings[25], p -> p.keyword(k -> k))
                        .properties(lookupStrings[21], p -> p.boolean_(b -> b))
                        .properties(lookupStrings[31], p -> p.keyword(k -> k))
                        .properties(lookupStrings[34], p -> p.keyword(k -> k))
                        .properties(lookupStrings[30], p -> p.boolean_(b -> b))
                        .properties(lookupStrings[40], p -> p.integer(i -> i))
                        .properties(lookupStrings[46], p -> p.keyword(k -> k))
                        .properties(lookupStrings[15], p -> p.keyword(k -> k))
                        .properties(lookupStrings[20], p -> p.double_(d -> d))
                        .properties(lookupStrings[33], p -> p.integer(i -> i))
                        .properties(lookupStrings[45], p -> p.integer(i -> i))
                        .properties(lookupStrings[52], p -> p.long_(l -> l))
                        .properties(lookupStrings[43], p -> p.keyword(k -> k))
                        .properties(lookupStrings[23], p -> p.boolean_(b -> b))
                        .properties(lookupStrings[14], p -> p.keyword(k -> k))
                        .properties(lookupStrings[42], p -> p.keyword(k -> k))
                        .properties(lookupStrings[10], p -> p.date(d -> d))
                        .properties(lookupStrings[35], p -> p.date(d -> d))
                        .properties(lookupStrings[17], p -> p.object(o -> o.enabled(true)))
                    )
                    .build();
                client.indices().create(request);
                logger.info(lookupStrings[27]);
            }
            // Reached both when the index already existed and when it was just created.
            indexReady = true;
        } catch (Exception e) {
            // Exceptions are only logged and indexReady stays false, so callers carry on and the
            // check is retried on the next call.
            logger.error(lookupStrings[44] + e.getMessage(), e);
        }
    }

    /**
     * Stores or updates a custom agent configuration in OpenSearch.
     */
    public void storeAgent(AgentConfig config) {
        // Writes need both a store key and a client; if either is missing, an
        // IllegalStateException is raised.
        if (AgentExecutionStore.getStoreKey() == null) {
            throw new IllegalStateException(lookupStrings[0]);
        }

        if (client == null) {
            logger.error(lookupStrings[22]);
            throw new IllegalStateException(lookupStrings[0]);
        }
        if (config == null || config.getName() == null) {
            throw new IllegalArgumentException(lookupStrings[1]);
        }
        // Runs on every store, so a failed earlier index check gets another try before the write.
        ensureIndex();

        try {
            Map<String, Object> json = config.toMap();

            // The agent name becomes the document id, so storing a config under an existing name
            // replaces that document instead of adding a second one.
            IndexRequest indexRequest = new IndexRequest.Builder()
                .index(indexName)
                .id(config.getName())
                .document(json)
                .build();

            client.index(indexRequest);
            logger.info(lookupStrings[47] + config.getName() + lookupStrings[6] + config.getBaseAgentName());
        } catch (Exception e) {
            logger.error(lookupStrings[8] + config.getName() + lookupStrings[4] + e.getMessage(), e);
            // Failures are rethrown, wrapped, so callers learn that the write did not happen.
            throw new RuntimeException(lookupStrings[9] + e.getMessage(), e);
        }
    }

    /**
     * Retrieves a custom agent configuration by name from OpenSearch.
     */
    public AgentConfig getAgent(String name) {
        String storeKey = AgentExecutionStore.getStoreKey();
        if (client == null || name == null) {
            return null;
        }
        try {
            GetRequest request = new GetRequest.Builder()
                .index(indexName)
                .id(name)
                .build();

            // The source is read as a raw Map and handed untyped to AgentConfig.fromMap.
            GetResponse<Map> response = client.get(request, Map.class);
            Object json = response;
            // With a store key, a missing document or an empty source yields null rather than an
            // exception.
            if (storeKey != null) {
                if (!response.found()) {
                    return null;
                }
                json = response.source();
                if (json == null) {
                    return null;
                }
            }
            return AgentConfig.fromMap((Map) json);
        } catch (Exception e) {
            // Lookup and parse failures are logged and reported as null, the same result as "not
            // found".
            logger.error(lookupStrings[51] + name + lookupStrings[4] + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Retrieves all custom agent configurations from OpenSearch.
     */
    public List<AgentConfig> getAllAgents() {
        String storeKey = AgentExecutionStore.getStoreKey();
        List<AgentConfig> agents = new ArrayList<>();
        if (storeKey != null && client == null) {
            return agents;
        }
        ensureIndex();
        try {
            // Returns only documents whose boolean field lookupStrings[23] is true, and at most
            // 1000 of them; matches beyond that are not fetched.
            SearchRequest request = new SearchRequest.Builder()
                .index(indexName)
                .query(q -> q.term(t -> t
                    .field(lookupStrings[23])
                    .value(FieldValue.of(true))))
                .size(1000)
                .build();

            SearchResponse<Map> response = client.search(request, Map.class);
            for (Hit<Map> hit : response.hits().hits()) {
                // Without a store key, the first hit ends the loop and the list is returned empty.
                if (storeKey == null) {
                    return agents;
                }
                Map<String, Object> json = hit.source();
                if (json != null) {
                    // A document that fails to parse is logged with its id and skipped, so the
                    // remaining documents still load.
                    try {
                        AgentConfig config = AgentConfig.fromMap(json);
                        if (config != null) {
                            agents.add(config);
                        }
                    } catch (Exception e) {
                        logger.warn(lookupStrings[41] + hit.id() + lookupStrings[4] + e.getMessage());
                    }
                }
            }
            logger.debug(lookupStrings[2] + agents.size());
        } catch (Exception e) {
            // Any other failure is logged, and the list collected so far is returned.
            logger.error(lookupStrings[39] + e.getMessage(), e);
        }
        return agents;
    }

    /**
     * Retrieves multiple custom agent configurations by name from OpenSearch
     * with a single ids query.
     */
    public List<AgentConfig> getAgentsByNames(Set<String> names) {
        String storeKey = AgentExecutionStore.getStoreKey();
        List<AgentConfig> chainedAgents = new ArrayList<>();
        if (client == null) {
            return chainedAgents;
        }
        if (storeKey != null && names == null) {
            return chainedAgents;
        }
        // An empty set returns at once, without sending a query.
        if (names.isEmpty()) {
            return chainedAgents;
        }
        ensureIndex();
        try {
            // Uses one ids query whose size equals the number of names, so every requested id can
            // come back in a single request. Names with no document are simply absent, and the
            // result order follows the search response, not the set.
            SearchRequest request = new SearchRequest.Builder()
                .index(indexName)
                .query(q -> q
                    .ids(i -> i.values(new ArrayList<>(names)))
                )
                .size(names.size())
                .build();

            SearchResponse<Map> response = client.search(request, Map.class);
            for (Hit<Map> hit : response.hits().hits()) {
                if (storeKey == null) {
                    return chainedAgents;
                }
                Map<String, Object> json = hit.source();
                if (json != null) {
                    try {
                        AgentConfig config = AgentConfig.fromMap(json);
                        if (config != null) {
                            chainedAgents.add(config);
                        }
                    } catch (Exception e) {
                        // A document that fails to parse is skipped with a warning, so the other
                        // requested agents are still returned.
                        logger.warn(lookupStrings[48] + hit.id() + lookupStrings[4] + e.getMessage());
                    }
                }
            }
            logger.debug(lookupStrings[12] + names.size()
                + lookupStrings[36] + chainedAgents.size());
        } catch (Exception e) {
            logger.error(lookupStrings[19] + e.getMessage(), e);
        }
        return chainedAgents;
    }

    /**
     * Deletes a custom agent configuration from OpenSearch.
     */
    public boolean deleteAgent(String name) {
        String storeKey = AgentExecutionStore.getStoreKey();
        if (client == null || name == null) {
            return false;
        }
        try {
            // Targets the index named by lookupStrings[24].
            DeleteRequest request = new DeleteRequest.Builder()
                .index(lookupStrings[24])
                .id(name)
                .build();
            DeleteResponse response = client.delete(request);
            // Counts as deleted only when the response result's JSON value matches
            // lookupStrings[49], ignoring case; any other result gives false.
            boolean deleted = lookupStrings[49].equalsIgnoreCase(response.result().jsonValue());
            // Logs at info level only for a successful delete made with a store key; every other
            // outcome logs a warning.
            if (storeKey != null && deleted) {
                logger.info(lookupStrings[11] + name);
                return deleted;
            }
            logger.warn(lookupStrings[26] + name);
            return deleted;
        } catch (Exception e) {
            // Failures are logged and reported as false.
            logger.error(lookupStrings[32] + name + lookupStrings[16] + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Checks if an agent configuration exists in OpenSearch.
     */
    public boolean agentExists(String name) {
        if (client == null || name == null) {
            return false;
        }
        try {
            // Source fetching is turned off, so only the found flag comes back and no document
            // body is transferred.
            GetRequest request = new GetRequest.Builder()
                .index(indexName)
                .id(name)
                .source(s -> s.fetch(false))
                .build();
            return client.get(request, Map.class).found();
        } catch (Exception e) {
            // An error is reported as false, which callers cannot tell apart from a missing agent.
            logger.error(lookupStrings[13] + name + lookupStrings[4] + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Gets the number of stored custom agents.
     */
    public long getAgentCount() {
        if (client == null) return 0;
        try {
            // Counts only documents whose field lookupStrings[37] is true, in a single count
            // request that fetches no documents.
            CountRequest request = new CountRequest.Builder()
                .index(indexName)
                .query(q -> q.term(t -> t.field(lookupStrings[37]).value(FieldValue.of(true))))
                .build();
            return client.count(request).count();
        } catch (Exception e) {
            // Failures return 0, the same value an empty index gives.
            logger.error(lookupStrings[5] + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Holds the index name, field names and log messages, read by fixed position throughout the
     * class; it is filled in by the static initializer.
     */
    private static final String[] lookupStrings;

    // Decodes the packed string table: two blocks of length-prefixed parts, each XOR-masked.
    static {
        // Has room for 54 entries; a table with more parts would overflow this array.
        String[] decoded = new String[54];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first part; the length of each later part is the char stored just before
        // it.
        char partLength = ' ';
        // Starts at -1 because the loop increments before reading. For example, with a first
        // length of 32, the part covers positions 0 to 31, position becomes 32, the char there
        // gives the next length, and the next increment moves past it to 33.
        int position = -1;
        int key = 73;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven chars, so index 8 uses mask 112 just like index 1;
                // each char is XORed with key ^ mask.
                switch (index % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            // After the first block ends, the state is reset for the second block, which starts
            // with length 9 and key 106; the loop exits when that block ends.
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\t';
            position = -1;
            key = 106;
            secondBlock = true;
        }
        // The table is assigned first because indexName and the logger name are both read from it.
        lookupStrings = decoded;
        indexName = lookupStrings[18];
        logger = LogManager.getLogger(lookupStrings[50]);
        objectMapper = new ObjectMapper();
    }

}
