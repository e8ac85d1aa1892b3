package com.dalteria.ecommerce.index;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import java.io.IOException;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.Conflicts;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.mapping.BooleanProperty;
import org.opensearch.client.opensearch._types.mapping.DateProperty;
import org.opensearch.client.opensearch._types.mapping.DoubleNumberProperty;
import org.opensearch.client.opensearch._types.mapping.IntegerNumberProperty;
import org.opensearch.client.opensearch._types.mapping.KeywordProperty;
import org.opensearch.client.opensearch._types.mapping.KnnVectorMethod;
import org.opensearch.client.opensearch._types.mapping.KnnVectorProperty;
import org.opensearch.client.opensearch._types.mapping.ObjectProperty;
import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.TextProperty;
import org.opensearch.client.opensearch._types.mapping.TypeMapping;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.IndexSettings;

/**
 * Manages creation and deletion of OpenSearch indices for the Product
 * Knowledge Graph. Creates three indices: product entities, product
 * relationships and product contexts.
 */
public class ProductKGIndexManager {
    private static final SBLogger logger;

    // Index names
    public static final String PRODUCT_ENTITIES_INDEX;
    public static final String PRODUCT_RELATIONSHIPS_INDEX;
    public static final String PRODUCT_CONTEXT_INDEX;

    // Default embedding dimension
    private static final int defaultDimension = 768;

    // Dynamic dimension based on currently configured embedding model
    private int getEmbeddingDimension() {
        try {
            int dimension = EmbeddingModelSingleton.getDimension();
            if (dimension > 0) {
                logger.info(strings[103] + dimension);
                return dimension;
            }
            logger.warn(
                    strings[108] + dimension + strings[31]);
        } catch (Exception e) {
            logger.warn(strings[105] + e.getMessage()
                    + strings[118]);
        }
        return defaultDimension;
    }

    private static ProductKGIndexManager instance;
    private final OpenSearchClient client;
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table
        String[] decoded = new String[126];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 34;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 72;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u000b';
            position = -1;
            key = 110;
            lastBlock = true;
        }
        strings = decoded;
        PRODUCT_CONTEXT_INDEX = strings[4];
        PRODUCT_ENTITIES_INDEX = strings[90];
        PRODUCT_RELATIONSHIPS_INDEX = strings[55];
        logger = LogManager.getLogger(strings[68]);
    }

    public ProductKGIndexManager(OpenSearchClient client) {
        this.client = client;
    }

    public static synchronized ProductKGIndexManager getInstance() {
        if (instance == null) {
            try {
                ProductKGConfig config = ProductKGConfig.getInstance();
                if (config != null) {
                    instance = new ProductKGIndexManager(config.getClient());
                } else {
                    throw new RuntimeException(strings[35]);
                }
            } catch (Exception e) {
                logger.error(strings[112] + e.getMessage(), e);
                throw new RuntimeException(
                        strings[125], e);
            }
        }
        return instance;
    }

    public static synchronized ProductKGIndexManager getInstance(OpenSearchClient client) {
        if (instance == null) {
            instance = new ProductKGIndexManager(client);
        }
        return instance;
    }

    /**
     * Initialize all product KG indices with proper mappings
     */
    public void initializeIndices() {
        try {
            createEntitiesIndex();
            createRelationshipsIndex();
            createContextIndex();
            logger.info(strings[20]);
        } catch (Exception e) {
            logger.error(strings[61] + e.getMessage(), e);
        }
    }

    private void createEntitiesIndex() throws IOException {
        if (indexExists(PRODUCT_ENTITIES_INDEX)) {
            logger.debug(strings[116]);
            return;
        }

        Property mixedObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[123], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[3], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[93], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[53], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[74], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[23], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[29], new Property.Builder().integer(new IntegerNumberProperty.Builder().build()).build()),
                                Map.entry(strings[75], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[106], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[69], new Property.Builder()
                                        .object(new ObjectProperty.Builder().enabled(true).build()).build())))
                        .build())
                .build();

        Property datedObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[59], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[60], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[88], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[101], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[104], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[25], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[0], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[100], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[22], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[119], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[15], new Property.Builder().date(new DateProperty.Builder().build()).build())))
                        .build())
                .build();

        TypeMapping mapping = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(strings[52], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[85], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[120], new Property.Builder().text(new TextProperty.Builder()
                                .fields(strings[5], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())
                                .build()).build()),
                        Map.entry(strings[73], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[77], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                        Map.entry(strings[121], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                        Map.entry(strings[99], new Property.Builder().knnVector(new KnnVectorProperty.Builder()
                                .dimension(getEmbeddingDimension())
                                .method(new KnnVectorMethod.Builder()
                                        .name(strings[64])
                                        .spaceType(strings[39])
                                        .engine(strings[41])
                                        .build())
                                .build()).build()),
                        Map.entry(strings[24], mixedObjectProperty),
                        Map.entry(strings[111], datedObjectProperty),
                        Map.entry(strings[18], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[122], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[46], new Property.Builder().date(new DateProperty.Builder().build()).build()),
                        Map.entry(strings[42], new Property.Builder().date(new DateProperty.Builder().build()).build())))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .knn(true)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(PRODUCT_ENTITIES_INDEX)
                .settings(settings)
                .mappings(mapping)
                .build();

        client.indices().create(request);
        logger.info(strings[36]);
    }

    private void createRelationshipsIndex() throws IOException {
        if (indexExists(PRODUCT_RELATIONSHIPS_INDEX)) {
            logger.debug(strings[109]);
            return;
        }

        Property scoredObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[44], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[57], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[87], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[67], new Property.Builder().boolean_(new BooleanProperty.Builder().build()).build()),
                                Map.entry(strings[16], new Property.Builder().text(new TextProperty.Builder().build()).build())))
                        .build())
                .build();

        Property countsObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[70], new Property.Builder().integer(new IntegerNumberProperty.Builder().build()).build()),
                                Map.entry(strings[8], new Property.Builder().integer(new IntegerNumberProperty.Builder().build()).build()),
                                Map.entry(strings[12], new Property.Builder().integer(new IntegerNumberProperty.Builder().build()).build()),
                                Map.entry(strings[114], new Property.Builder().boolean_(new BooleanProperty.Builder().build()).build()),
                                Map.entry(strings[79], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())))
                        .build())
                .build();

        TypeMapping mapping = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(strings[19], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[65], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[32], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[117], new Property.Builder().text(new TextProperty.Builder()
                                .fields(strings[5], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())
                                .build()).build()),
                        Map.entry(strings[28], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[102], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[54], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[47], new Property.Builder().text(new TextProperty.Builder()
                                .fields(strings[5], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())
                                .build()).build()),
                        Map.entry(strings[49], scoredObjectProperty),
                        Map.entry(strings[89], countsObjectProperty),
                        Map.entry(strings[18], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[46], new Property.Builder().date(new DateProperty.Builder().build()).build())))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(PRODUCT_RELATIONSHIPS_INDEX)
                .settings(settings)
                .mappings(mapping)
                .build();

        client.indices().create(request);
        logger.info(strings[95]);
    }

    private void createContextIndex() throws IOException {
        if (indexExists(PRODUCT_CONTEXT_INDEX)) {
            logger.debug(strings[113]);
            return;
        }

        Property vectorObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[40], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[81], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[63], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[6], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                                Map.entry(strings[30], new Property.Builder().knnVector(new KnnVectorProperty.Builder()
                                        .dimension(getEmbeddingDimension())
                                        .method(new KnnVectorMethod.Builder()
                                                .name(strings[51])
                                                .spaceType(strings[86])
                                                .engine(strings[94])
                                                .build())
                                        .build()).build())))
                        .build())
                .build();

        Property keywordObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[72], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[10], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[115], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[98], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[27], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[45], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[91], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[33], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                                Map.entry(strings[96], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                                Map.entry(strings[17], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[38], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())))
                        .build())
                .build();

        Property mixedObjectProperty = new Property.Builder()
                .object(new ObjectProperty.Builder()
                        .properties(Map.ofEntries(
                                Map.entry(strings[76], new Property.Builder().integer(new IntegerNumberProperty.Builder().build()).build()),
                                Map.entry(strings[1], new Property.Builder().double_(new DoubleNumberProperty.Builder().build()).build()),
                                Map.entry(strings[82], new Property.Builder()
                                        .object(new ObjectProperty.Builder().enabled(true).build()).build()),
                                Map.entry(strings[84], new Property.Builder().text(new TextProperty.Builder().build()).build()),
                                Map.entry(strings[124], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[13], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                                Map.entry(strings[56], new Property.Builder()
                                        .object(new ObjectProperty.Builder().enabled(true).build()).build())))
                        .build())
                .build();

        TypeMapping mapping = new TypeMapping.Builder()
                .properties(Map.ofEntries(
                        Map.entry(strings[83], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[92], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[43], new Property.Builder().text(new TextProperty.Builder()
                                .fields(strings[110], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build())
                                .build()).build()),
                        Map.entry(strings[97], vectorObjectProperty),
                        Map.entry(strings[9], keywordObjectProperty),
                        Map.entry(strings[78], mixedObjectProperty),
                        Map.entry(strings[7],
                                new Property.Builder().object(new ObjectProperty.Builder().enabled(false).build()).build()),
                        Map.entry(strings[18], new Property.Builder().keyword(new KeywordProperty.Builder().build()).build()),
                        Map.entry(strings[48], new Property.Builder().date(new DateProperty.Builder().build()).build()),
                        Map.entry(strings[80], new Property.Builder().date(new DateProperty.Builder().build()).build())))
                .build();

        IndexSettings settings = new IndexSettings.Builder()
                .numberOfShards("")
                .numberOfReplicas("")
                .knn(true)
                .build();

        CreateIndexRequest request = new CreateIndexRequest.Builder()
                .index(PRODUCT_CONTEXT_INDEX)
                .settings(settings)
                .mappings(mapping)
                .build();

        client.indices().create(request);
        logger.info(strings[21]);
    }

    private boolean indexExists(String indexName) throws IOException {
        return client.indices().exists(request -> request.index(indexName)).value();
    }

    /**
     * Delete all product KG indices
     */
    public void deleteAllIndices() throws IOException {
        String[] indices = { strings[14], strings[50], strings[37] };

        for (String indexName : indices) {
            if (indexExists(indexName)) {
                client.indices().delete(d -> d.index(indexName));
                logger.info(strings[58] + indexName);
            }
        }
    }

    /**
     * Delete all data for a specific collection
     */
    public void deleteCollectionData(String collectionId) throws IOException {
        // Delete entities for this collection
        client.deleteByQuery(d -> d
                .index(PRODUCT_ENTITIES_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(strings[18])
                        .value(FieldValue.of(collectionId)))));

        // Delete relationships for this collection
        client.deleteByQuery(d -> d
                .index(PRODUCT_RELATIONSHIPS_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(strings[18])
                        .value(FieldValue.of(collectionId)))));

        // Delete contexts for this collection
        client.deleteByQuery(d -> d
                .index(PRODUCT_CONTEXT_INDEX)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.term(t -> t
                        .field(strings[107])
                        .value(FieldValue.of(collectionId)))));

        logger.info(strings[2] + collectionId);
    }

    /**
     * Delete all data for a specific product
     */
    public void deleteProductData(String productId, String collectionId) throws IOException {
        // Delete the specific product entity
        client.deleteByQuery(d -> d
                .index(PRODUCT_ENTITIES_INDEX)
                .query(q -> q.bool(b -> b
                        .must(m -> m.term(t -> t
                                .field(strings[66])
                                .value(FieldValue.of(productId))))
                        .must(m -> m.term(t -> t
                                .field(strings[18])
                                .value(FieldValue.of(collectionId)))))));

        // Delete relationships involving this product
        client.deleteByQuery(d -> d
                .index(PRODUCT_RELATIONSHIPS_INDEX)
                .query(q -> q.bool(b -> b
                        .must(m -> m.term(t -> t
                                .field(strings[18])
                                .value(FieldValue.of(collectionId))))
                        .should(s -> s.term(t -> t
                                .field(strings[26])
                                .value(FieldValue.of(productId))))
                        .should(s -> s.term(t -> t
                                .field(strings[11])
                                .value(FieldValue.of(productId))))
                        .minimumShouldMatch(""))));

        // Delete contexts for this product
        client.deleteByQuery(d -> d
                .index(PRODUCT_CONTEXT_INDEX)
                .query(q -> q.bool(b -> b
                        .must(m -> m.term(t -> t
                                .field(strings[62])
                                .value(FieldValue.of(productId))))
                        .must(m -> m.term(t -> t
                                .field(strings[18])
                                .value(FieldValue.of(collectionId)))))));

        logger.info(strings[34] + productId + strings[71] + collectionId);
    }

    /**
     * Refresh all product KG indices
     */
    public void refreshIndices() throws IOException {
        client.indices().refresh(r -> r.index(PRODUCT_ENTITIES_INDEX, PRODUCT_RELATIONSHIPS_INDEX,
                PRODUCT_CONTEXT_INDEX));
    }
}
