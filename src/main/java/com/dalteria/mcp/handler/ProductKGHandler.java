/*
 * Exposes the product knowledge graph as six MCP tools. product_kg_status always answers, even
 * when the graph is unavailable. Every other tool first requires ProductKGConfig.isAvailable and
 * returns an error result when it is false. Those tools then read the collection and limit and
 * query the ProductGraphQueryService singleton, or ProductRecommendationService for
 * recommendations. A shared Jackson mapper turns the service objects into the JSON result. Tools
 * that answer from several queries wrap the pieces in one result node.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.query.ProductGraphQueryService;
import com.dalteria.ecommerce.query.ProductRecommendationService;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

/**
 * MCP tools over the product knowledge graph: its state, product search, a product with its context,
 * related products, comparison and recommendations, through {@link ProductGraphQueryService} and
 * {@link ProductRecommendationService}.
 */
public class ProductKGHandler extends BaseToolHandler {

    /**
     * JavaTimeModule lets the mapper serialize java.time values in service results. Turning off
     * WRITE_DATES_AS_TIMESTAMPS writes those values as ISO-8601 strings instead of numbers.
     */
    private static final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    public ProductKGHandler() {
        super(ProductKGHandler.class.getName());
        registerTool("product_kg_status", "State and settings of the product knowledge graph", McpTool.createSchema());

        ObjectNode search = McpTool.createSchema("collection", "query");
        McpTool.addStringProperty(search, "collection", "Collection name");
        McpTool.addStringProperty(search, "query", "Text to search products for");
        McpTool.addIntegerProperty(search, "limit", "Maximum products (default 10)");
        registerTool("product_kg_search", "Search products of the graph", search);
        // deepCopy gives the recommend tool its own schema node with the same arguments, so
        // changing one schema cannot change the other.
        registerTool("product_kg_recommend", "Products recommended for a need expressed in words", search.deepCopy());

        ObjectNode product = McpTool.createSchema("collection", "productId");
        McpTool.addStringProperty(product, "collection", "Collection name");
        McpTool.addStringProperty(product, "productId", "Product id");
        registerTool("product_kg_get_product", "A product with its extracted context (use cases, pros, cons)", product);

        // The copy keeps collection and productId required and adds two optional arguments, so
        // product_kg_get_product's schema stays without them.
        ObjectNode related = product.deepCopy();
        McpTool.addStringProperty(related, "relation", "similar, compatible, upgrade or all (default all)");
        McpTool.addIntegerProperty(related, "limit", "Maximum products per relation (default 10)");
        registerTool("product_kg_related", "Products related to a product", related);

        ObjectNode compare = McpTool.createSchema("collection", "productId1", "productId2");
        McpTool.addStringProperty(compare, "collection", "Collection name");
        McpTool.addStringProperty(compare, "productId1", "First product id");
        McpTool.addStringProperty(compare, "productId2", "Second product id");
        registerTool("product_kg_compare", "Compare two products", compare);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        // This branch runs before the availability check. When the graph is missing, it still
        // answers, with available=false and no settings.
        if ("product_kg_status".equals(toolName)) {
            ObjectNode result = createResult();
            boolean available = ProductKGConfig.isAvailable();
            result.put("available", available);
            if (available) {
                ProductKGConfig config = ProductKGConfig.getInstance();
                result.put("enabled", config.isEnabled());
                result.put("indicesInitialized", config.areIndicesInitialized());
                result.put("minConfidence", config.getMinConfidence());
                result.put("computeSimilarity", config.isComputeSimilarity());
                result.put("computeAlternatives", config.isComputeAlternatives());
                result.put("extractionModel", config.getExtractionModel());
            }
            return result;
        }
        if (!ProductKGConfig.isAvailable()) {
            // Unavailability comes back as an error result, not as an McpException.
            return errorResult("The product knowledge graph is not available");
        }
        ProductGraphQueryService graph = ProductGraphQueryService.getInstance();
        // The collection and limit are read for every remaining tool. get_product and compare
        // ignore the limit, and a missing limit becomes 10.
        String collection = getRequiredString(args, "collection");
        int limit = getInt(args, "limit", 10);
        switch (toolName) {
            case "product_kg_search":
                return json.valueToTree(graph.searchProducts(getRequiredString(args, "query"), collection, limit));
            case "product_kg_recommend":
                return json.valueToTree(ProductRecommendationService.getInstance()
                        .recommendForQuery(getRequiredString(args, "query"), collection, limit));
            case "product_kg_get_product": {
                String id = getRequiredString(args, "productId");
                ObjectNode result = createResult();
                // A product or context that is not found becomes JSON null under its key, and the
                // tool does not fail.
                result.set("product", json.valueToTree(graph.getProduct(id, collection).orElse(null)));
                result.set("context", json.valueToTree(graph.getProductContext(id, collection).orElse(null)));
                return result;
            }
            case "product_kg_related": {
                String id = getRequiredString(args, "productId");
                String relation = getString(args, "relation", "all");
                ObjectNode result = createResult();
                // With relation "all", all three keys are filled. With "similar", only "similar"
                // is. The result key for the "upgrade" relation is "upgrades".
                if ("all".equals(relation) || "similar".equals(relation)) {
                    result.set("similar", json.valueToTree(graph.getSimilarProducts(id, collection, limit)));
                }
                if ("all".equals(relation) || "compatible".equals(relation)) {
                    result.set("compatible", json.valueToTree(graph.getCompatibleProducts(id, collection, limit)));
                }
                if ("all".equals(relation) || "upgrade".equals(relation)) {
                    result.set("upgrades", json.valueToTree(graph.getUpgradeOptions(id, collection, limit)));
                }
                // A value such as "parts" matches none of the three tests, so no key is set and
                // the empty result turns into -32602.
                if (result.isEmpty()) {
                    throw new McpException(-32602, "Unknown relation: " + relation);
                }
                return result;
            }
            case "product_kg_compare":
                return json.valueToTree(graph.compareProducts(getRequiredString(args, "productId1"),
                        getRequiredString(args, "productId2"), collection));
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
