/*
 * Serves read-only catalog endpoints that turn product entities stored in a numbered collection
 * into UCP items wrapped in UCPResponse envelopes. Each endpoint validates `collection_id`, checks
 * that the collection exists, obtains an indexer through getIndexer, queries it, and converts
 * results with ProductToUCPAdapter. The four item endpoints also check first that the catalog is
 * enabled; categories and brands skip that check. Error codes and message prefixes come from the
 * STRINGS table, which the static initializer fills once at class load. Any exception inside an
 * endpoint becomes a 500 response with the exception message appended.
 */
package com.dalteria.api.ucp;

import com.dalteria.api.ucp.adapters.ProductToUCPAdapter;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntity.EnrichmentData;
import com.dalteria.ecommerce.model.ProductEntity.ProductData;
import com.dalteria.ecommerce.model.ProductEntityType;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.models.UCPItem;
import com.dalteria.ucp.models.UCPRequests.PaginatedList;
import com.dalteria.ucp.models.UCPResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * UCP Catalog API services.
 *
 * Provides REST API endpoints for listing/fetching UCP items (products)
 * and searching UCP items with advanced filtering capabilities.
 *
 * Endpoints:
 * - GET  /ucp/v1/items                              — List all items (paginated)
 * - GET  /ucp/v1/items/{itemId}                     — Get item details
 * - GET  /ucp/v1/items/search                       — Search items with filters
 * - GET  /ucp/v1/items/{itemId}/similar             — Get similar items
 * - GET  /ucp/v1/categories                          — List categories
 * - GET  /ucp/v1/brands                              — List brands
 */
@Path("/ucp/v1")
public class UCPCatalogServices {
    /**
     * Positional table read by every error response: the first argument to UCPResponse.error and
     * the message prefix are both taken by index, so reordering entries changes which text each
     * endpoint returns.
     */
    private static final String[] STRINGS;

    // Decodes the packed error codes and messages into STRINGS
    static {
        // Holds indices 0 to 24, which is the range the endpoints read; count advances by one per
        // decoded chunk.
        String[] decoded = new String[25];
        int count = 0;
        // The input is a run of length-prefixed chunks: the char just before each chunk gives that
        // chunk's length, and chunkLength seeds the first one.
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0016';
        // Starts at -1 so the index++ below lands on position 0 for the first chunk.
        int index = -1;
        outer:
        while (true) {
            // The first section is decoded with key 113; the second section switches to key 25
            // further down.
            int key = 113;
            index++;
            String chunk = packed.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    // The mask cycles through seven values by position within the chunk. For j = 0
                    // in the first section, each char is XORed with 113 ^ 100 = 21.
                    switch (j % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 16;
                            break;
                        case 3:
                            mask = 30;
                            break;
                        case 4:
                            mask = 108;
                            break;
                        case 5:
                            mask = 79;
                            break;
                        default:
                            mask = 101;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                // Interning makes equal decoded texts share one instance.
                String value = new String(chars).intern();
                // Stage -1 (the default branch) handles the first section. While chunks remain, it
                // reads the next length and restarts the outer loop, which resets the key to 113.
                // When that section runs out, it loads the second section and falls through to the
                // stage-0 setup.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        // Advancing by chunkLength lands on the next length char; the later
                        // index++ steps past it to the chunk body.
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            break;
                        }
                        // This is the only place STRINGS is assigned, and it happens once the
                        // second section has no more chunks, which satisfies the definite
                        // assignment the static final field requires.
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            continue outer;
                        }
                        // Loads the second section with a first chunk length of 0x19, or 25 chars.
                        // It then breaks out of the switch into the code that sets key 25 and
                        // stage 0.
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0019';
                        index = -1;
                        break;
                }
                // From here the inner loop repeats with key 25 and stage 0 until case 0 exits
                // through break outer.
                key = 25;
                index++;
                chunk = packed.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Get product entity indexer.
     */
    private ProductEntityIndexer getIndexer() {
        // Uses the shared indexer when ProductKGConfig is available. Otherwise each call builds a
        // new ProductEntityIndexer on the shared OpenSearch client, and every endpoint calls this
        // once per request.
        if (ProductKGConfig.isAvailable()) {
            return ProductKGConfig.getInstance().getEntityIndexer();
        }
        // Without an available product KG config, create a fallback indexer
        return new ProductEntityIndexer(OpensearchJavaClient.getInstance().getClient());
    }

    /**
     * List all UCP items (products) in a collection with pagination.
     */
    @GET
    @Path("/items")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listItems(
            @QueryParam("collection_id") Integer collectionId,
            @DefaultValue("20") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset) {
        // Checks run in a fixed order: catalog enabled (503), collection_id present (400),
        // collection exists (404), collection type (400). Only then does the indexer get touched.
        try {
            // Check if catalog is enabled
            if (!UCPConfig.getInstance().isCatalogEnabled()) {
                return Response.status(Status.SERVICE_UNAVAILABLE)
                        .entity(UCPResponse.error(STRINGS[3], STRINGS[14]))
                        .build();
            }

            // Validate collection ID
            if (collectionId == null) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[2], STRINGS[23]))
                        .build();
            }

            CollectionManager manager = CollectionManager.getInstance();

            // Check if collection exists
            if (!manager.isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[4], STRINGS[24] + collectionId))
                        .build();
            }

            // Verify it's a product KG collection
            if (manager.getCollection(collectionId).getCollectionType() != 226) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[22]))
                        .build();
            }

            // The indexer identifies collections by the decimal string of the id, for example 7
            // becomes "7".
            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // Get products from collection
            List<ProductEntity> products = indexer.getEntitiesByType(
                    ProductEntityType.PRODUCT, collectionName, limit + offset);

            // Apply pagination
            List<ProductEntity> paginatedProducts;
            // If the fetch returned offset or fewer products, the page is empty. A negative offset
            // makes subList throw, and that surfaces as a 500.
            if (products.size() > offset) {
                int end = Math.min(products.size(), offset + limit);
                paginatedProducts = products.subList(offset, end);
            } else {
                paginatedProducts = new ArrayList<>();
            }

            // Convert to UCP items
            List<UCPItem> ucpItems = new ArrayList<>();
            for (ProductEntity product : paginatedProducts) {
                // Entities the adapter maps to null are dropped, so a page can be shorter than
                // limit even when more products exist.
                UCPItem item = ProductToUCPAdapter.fromProductEntity(product);
                if (item != null) {
                    ucpItems.add(item);
                }
            }

            // Get total count
            long totalCount = indexer.countEntitiesByType(ProductEntityType.PRODUCT, collectionName);

            PaginatedList<UCPItem> result = new PaginatedList<>(
                    ucpItems, (int) totalCount, limit, offset);

            return Response.ok(UCPResponse.success(result)).build();

        } catch (Exception e) {
            // Indexer or adapter failures all land here; the response text is the message prefix
            // followed by e.getMessage().
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[1], STRINGS[5] + e.getMessage()))
                    .build();
        }
    }

    /**
     * Get details for a specific UCP item by its ID.
     */
    @GET
    @Path("/items/{itemId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getItem(
            @PathParam("itemId") String itemId,
            @QueryParam("collection_id") Integer collectionId) {
        try {
            // Check if catalog is enabled
            if (!UCPConfig.getInstance().isCatalogEnabled()) {
                return Response.status(Status.SERVICE_UNAVAILABLE)
                        .entity(UCPResponse.error(STRINGS[12], STRINGS[21]))
                        .build();
            }

            // Validate collection ID
            if (collectionId == null) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[11]))
                        .build();
            }

            // Check if collection exists
            if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[0] + collectionId))
                        .build();
            }

            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // Get product by entity ID or product ID
            Optional<ProductEntity> productOpt = indexer.getEntity(itemId);
            if (productOpt.isEmpty()) {
                productOpt = indexer.findByProductId(itemId, collectionName);
            }

            // A 404 here means neither lookup matched, and the message carries the requested
            // itemId.
            if (productOpt.isEmpty()) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[8], STRINGS[19] + itemId))
                        .build();
            }

            // The adapter result is returned as-is inside the success envelope.
            UCPItem item = ProductToUCPAdapter.fromProductEntity(productOpt.get());
            return Response.ok(UCPResponse.success(item)).build();

        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[7], STRINGS[10] + e.getMessage()))
                    .build();
        }
    }

    /**
     * Search UCP items with advanced filtering.
     */
    @GET
    @Path("/items/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchItems(
            @QueryParam("query") String query,
            @QueryParam("collection_id") Integer collectionId,
            @QueryParam("category") String category,
            @QueryParam("brand") String brand,
            @QueryParam("min_price") Double minPrice,
            @QueryParam("max_price") Double maxPrice,
            @QueryParam("availability") String availability,
            @DefaultValue("20") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("relevance") @QueryParam("sort_by") String sortBy,
            @DefaultValue("desc") @QueryParam("sort_order") String sortOrder) {
        try {
            // Check if catalog is enabled
            if (!UCPConfig.getInstance().isCatalogEnabled()) {
                return Response.status(Status.SERVICE_UNAVAILABLE)
                        .entity(UCPResponse.error(STRINGS[12], STRINGS[21]))
                        .build();
            }

            // Validate collection ID
            if (collectionId == null) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[11]))
                        .build();
            }

            // Check if collection exists
            if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[0] + collectionId))
                        .build();
            }

            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // Search products
            List<ProductEntity> products;
            int totalCount;

            // Fetches twice limit + offset because the filters below can drop entries; for
            // example, limit 20 and offset 0 fetches 40. totalCount therefore counts only matches
            // found within this fetch, not all matches in the collection.
            int fetchSize = (limit + offset) * 2; // Fetch more for filtering

            // A null or whitespace-only query is sent to the search as an empty string.
            String searchQuery = query != null && !query.trim().isEmpty() ? query : "";
            // A non-empty brand takes precedence: the brand lookup replaces the text search, so
            // query is then ignored.
            if (brand != null && !brand.isEmpty()) {
                products = indexer.getProductsByBrand(brand, collectionName, fetchSize);
            } else {
                products = indexer.searchEntities(searchQuery, collectionName, fetchSize);
            }

            // Apply additional filters
            List<ProductEntity> filteredProducts = new ArrayList<>();
            for (ProductEntity product : products) {
                // Only PRODUCT entities pass, whichever lookup produced the list.
                if (product.entityType() != ProductEntityType.PRODUCT) continue;

                // Apply price filter; products without price data are kept
                if (minPrice != null || maxPrice != null) {
                    ProductData data = product.productData();
                    if (data != null) {
                        Double price = data.price();
                        if (price != null) {
                            if (minPrice != null && price < minPrice) continue;
                            if (maxPrice != null && price > maxPrice) continue;
                        }
                    }
                }

                // Apply category filter
                if (category != null && !category.isEmpty()) {
                    EnrichmentData enrichment = product.enrichment();
                    if (enrichment == null || !category.equalsIgnoreCase(enrichment.productType())) continue;
                }

                // Apply availability filter, on the availability the item shows
                if (availability != null && !availability.isEmpty()
                        && !availability.equalsIgnoreCase(ProductToUCPAdapter.fromProductEntity(product).getAvailability())) continue;

                filteredProducts.add(product);
            }

            // The count is taken after filtering and before slicing, so it reports filtered
            // matches rather than the page size.
            totalCount = filteredProducts.size();

            // Apply pagination
            List<ProductEntity> paginatedProducts;
            // The same slicing as listItems applies, but to the filtered list. With 25 matches,
            // offset 20 and limit 20, the page holds positions 20 to 24.
            if (filteredProducts.size() > offset) {
                int end = Math.min(filteredProducts.size(), offset + limit);
                paginatedProducts = filteredProducts.subList(offset, end);
            } else {
                paginatedProducts = new ArrayList<>();
            }

            // Convert to UCP items
            List<UCPItem> ucpItems = new ArrayList<>();
            for (ProductEntity product : paginatedProducts) {
                UCPItem item = ProductToUCPAdapter.fromProductEntity(product);
                if (item != null) {
                    ucpItems.add(item);
                }
            }

            // sortBy and sortOrder are not consulted; the order is whatever the indexer returned.
            PaginatedList<UCPItem> result = new PaginatedList<>(
                    ucpItems, totalCount, limit, offset);

            return Response.ok(UCPResponse.success(result)).build();

        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[7], STRINGS[6] + e.getMessage()))
                    .build();
        }
    }

    /**
     * Get similar items to a given item.
     */
    @GET
    @Path("/items/{itemId}/similar")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSimilarItems(
            @PathParam("itemId") String itemId,
            @QueryParam("collection_id") Integer collectionId,
            @DefaultValue("10") @QueryParam("limit") int limit) {
        try {
            // Check if catalog is enabled
            if (!UCPConfig.getInstance().isCatalogEnabled()) {
                return Response.status(Status.SERVICE_UNAVAILABLE)
                        .entity(UCPResponse.error(STRINGS[12], STRINGS[21]))
                        .build();
            }

            // Validate collection ID
            if (collectionId == null) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[11]))
                        .build();
            }

            // Check if collection exists
            if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[0] + collectionId))
                        .build();
            }

            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // Get source product
            Optional<ProductEntity> productOpt = indexer.getEntity(itemId);
            // The source item is resolved the same way as in getItem: first by raw id, then by
            // product id within the collection.
            if (productOpt.isEmpty()) {
                productOpt = indexer.findByProductId(itemId, collectionName);
            }

            if (productOpt.isEmpty()) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[9], STRINGS[18] + itemId))
                        .build();
            }

            ProductEntity sourceProduct = productOpt.get();

            // Find similar products using embeddings
            List<UCPItem> similarItems = new ArrayList<>();
            // Similarity uses the source product's stored embedding vector; without a non-empty
            // vector, the response is a 200 with an empty list.
            float[] embedding = sourceProduct.embedding();

            if (embedding != null && embedding.length > 0) {
                // Asks for one extra result so that dropping the source product below still leaves
                // up to limit items; 0.5 is passed through unchanged.
                List<ProductEntity> similar = indexer.findSimilarEntities(
                        embedding, ProductEntityType.PRODUCT, collectionName, 0.5, limit + 1);

                for (ProductEntity entity : similar) {
                    // Skip the source product itself
                    if (entity.entityId().equals(sourceProduct.entityId())) {
                        continue;
                    }

                    UCPItem item = ProductToUCPAdapter.fromProductEntity(entity);
                    if (item != null) {
                        similarItems.add(item);
                    }

                    // Stops as soon as limit items are collected. Null adapter results do not
                    // count toward the limit.
                    if (similarItems.size() >= limit) break;
                }
            }

            // The similar items are returned as a plain list, not a PaginatedList, so no total or
            // offset is reported.
            return Response.ok(UCPResponse.success(similarItems)).build();

        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[7], STRINGS[17] + e.getMessage()))
                    .build();
        }
    }

    /**
     * Get list of unique categories in a collection.
     */
    @GET
    @Path("/categories")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCategories(@QueryParam("collection_id") Integer collectionId) {
        try {
            // Validate collection ID
            if (collectionId == null) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[11]))
                        .build();
            }

            // Check if collection exists
            if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[0] + collectionId))
                        .build();
            }

            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // The indexer's list is returned unchanged, so ordering and deduplication depend on
            // getUniqueCategories.
            List<String> categories = indexer.getUniqueCategories(collectionName);
            return Response.ok(UCPResponse.success(categories)).build();

        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[7], STRINGS[15] + e.getMessage()))
                    .build();
        }
    }

    /**
     * Get list of unique brands in a collection.
     */
    @GET
    @Path("/brands")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBrands(@QueryParam("collection_id") Integer collectionId) {
        try {
            // Validate collection ID
            if (collectionId == null) {
                // This follows the same validation order as getCategories, with no catalog-enabled
                // check.
                return Response.status(Status.BAD_REQUEST)
                        .entity(UCPResponse.error(STRINGS[13], STRINGS[11]))
                        .build();
            }

            // Check if collection exists
            if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
                return Response.status(Status.NOT_FOUND)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[0] + collectionId))
                        .build();
            }

            String collectionName = String.valueOf(collectionId);
            ProductEntityIndexer indexer = getIndexer();

            // The list is returned as produced by getUniqueBrands. The brand filter in searchItems
            // uses these names through getProductsByBrand.
            List<String> brands = indexer.getUniqueBrands(collectionName);
            return Response.ok(UCPResponse.success(brands)).build();

        } catch (Exception e) {
            // Failures return 500 with the brands-specific message prefix and the exception text.
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(UCPResponse.error(STRINGS[7], STRINGS[20] + e.getMessage()))
                    .build();
        }
    }
}
