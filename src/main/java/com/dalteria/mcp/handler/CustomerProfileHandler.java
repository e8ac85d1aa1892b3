package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

import java.util.List;
import java.util.Set;

/**
 * MCP tool handler for customer profile operations
 */
public class CustomerProfileHandler extends BaseToolHandler {
    private static final String[] STRINGS;

    static {
        String[] strings = new String[128];
        int count = decodeBlob(strings, 0, "", '\u000e', 52);
        decodeBlob(strings, count, "", '\u000b', 100);
        STRINGS = strings;
    }

    // Decodes length-prefixed XOR-encoded segments of a blob into the string table
    private static int decodeBlob(String[] out, int count, String blob, int firstLength, int key) {
        int[] mask = {51, 62, 25, 66, 107, 74, 1};
        int segmentLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= blob.length()) {
                return count;
            }
            segmentLength = blob.charAt(pos);
            pos++;
        }
    }

    public CustomerProfileHandler() {
        super(STRINGS[44]);
        defineTool();
    }

    private void defineTool() {
        ObjectNode schema = McpTool.createSchema(new String[] {STRINGS[67], STRINGS[99]});
        McpTool.addStringProperty(schema, STRINGS[65], STRINGS[17]);
        McpTool.addStringProperty(schema, STRINGS[9], STRINGS[50]);
        McpTool.addStringProperty(schema, STRINGS[27], STRINGS[25]);
        McpTool.addStringProperty(schema, STRINGS[87], STRINGS[108]);
        McpTool.addStringProperty(schema, STRINGS[42], STRINGS[53]);
        McpTool.addStringProperty(schema, STRINGS[5], STRINGS[97]);
        McpTool.addStringProperty(schema, STRINGS[22], STRINGS[109]);
        McpTool.addStringProperty(schema, STRINGS[45], STRINGS[100]);
        McpTool.addIntegerProperty(schema, STRINGS[66], STRINGS[23]);

        registerTool(STRINGS[57], STRINGS[82], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws McpException {
        if (toolName.equals(STRINGS[98])) {
            return dispatch(arguments);
        }
        throw new McpException(-32601, STRINGS[71] + toolName);
    }

    private JsonNode dispatch(JsonNode arguments) throws McpException {

        String action = getRequiredString(arguments, STRINGS[65]);

        if (action.equals(STRINGS[68])) {
            return findByEmail(arguments);
        } else if (action.equals(STRINGS[56])) {
            return findByExternalId(arguments);
        } else if (action.equals(STRINGS[55])) {
            return listBySegment(arguments);
        } else if (action.equals(STRINGS[21])) {
            return listMarketingOptedIn(arguments);
        } else if (action.equals(STRINGS[29])) {
            return listByCategory(arguments);
        } else if (action.equals(STRINGS[63])) {
            return listByBrand(arguments);
        } else if (action.equals(STRINGS[51])) {
            return getDetailedProfile(arguments);
        }
        return errorResult(STRINGS[52] + action);
    }

    private JsonNode findByEmail(JsonNode arguments) throws McpException {
        String email = getRequiredString(arguments, STRINGS[110]);
        String collection = getRequiredString(arguments, STRINGS[9]);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        CustomerProfile customer = CustomerProfileService.getInstance()
            .getCustomerByEmail(email, collectionId);

        if (customer == null) {
            ObjectNode result = createResult();
            result.put(STRINGS[88], false);
            result.put(STRINGS[121], STRINGS[6] + email);
            return result;
        }

        return toJson(customer);
    }

    private JsonNode findByExternalId(JsonNode arguments) throws McpException {
        String externalId = getRequiredString(arguments, STRINGS[11]);
        String platform = getRequiredString(arguments, STRINGS[60]);
        String collection = getRequiredString(arguments, STRINGS[9]);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        CustomerProfile customer = CustomerProfileService.getInstance()
            .getCustomerByExternalId(externalId, platform, collectionId);

        if (customer == null) {
            ObjectNode result = createResult();
            result.put(STRINGS[88], false);
            result.put(STRINGS[121], STRINGS[77] + externalId + STRINGS[34] + platform);
            return result;
        }

        return toJson(customer);
    }

    private JsonNode listBySegment(JsonNode arguments) throws McpException {
        String segment = getRequiredString(arguments, STRINGS[102]);
        String collection = getRequiredString(arguments, STRINGS[9]);
        int limit = getInt(arguments, STRINGS[46], 50);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        List<CustomerProfile> customers = CustomerProfileService.getInstance()
            .getCustomersBySegment(segment, collectionId, limit);

        ObjectNode result = createResult();
        result.put(STRINGS[102], segment);
        result.put(STRINGS[58], customers.size());

        ArrayNode customersArray = result.putArray(STRINGS[116]);
        for (CustomerProfile customer : customers) {
            customersArray.add(toSummaryJson(customer));
        }

        return result;
    }

    private JsonNode listMarketingOptedIn(JsonNode arguments) throws McpException {
        String collection = getRequiredString(arguments, STRINGS[9]);
        int limit = getInt(arguments, STRINGS[46], 100);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        List<CustomerProfile> customers = CustomerProfileService.getInstance()
            .getMarketingOptedInCustomers(collectionId, limit);

        ObjectNode result = createResult();
        result.put(STRINGS[89], customers.size());
        result.put(STRINGS[64], true);

        ArrayNode customersArray = result.putArray(STRINGS[91]);
        for (CustomerProfile customer : customers) {
            customersArray.add(toSummaryJson(customer));
        }

        return result;
    }

    private JsonNode listByCategory(JsonNode arguments) throws McpException {
        String category = getRequiredString(arguments, STRINGS[104]);
        String collection = getRequiredString(arguments, STRINGS[9]);
        int limit = getInt(arguments, STRINGS[46], 50);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        List<CustomerProfile> customers = CustomerProfileService.getInstance()
            .getCustomersByCategory(category, collectionId, limit);

        ObjectNode result = createResult();
        result.put(STRINGS[104], category);
        result.put(STRINGS[89], customers.size());

        ArrayNode customersArray = result.putArray(STRINGS[91]);
        for (CustomerProfile customer : customers) {
            customersArray.add(toSummaryJson(customer));
        }

        return result;
    }

    private JsonNode listByBrand(JsonNode arguments) throws McpException {
        String brand = getRequiredString(arguments, STRINGS[106]);
        String collection = getRequiredString(arguments, STRINGS[9]);
        int limit = getInt(arguments, STRINGS[46], 50);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        List<CustomerProfile> customers = CustomerProfileService.getInstance()
            .getCustomersByBrand(brand, collectionId, limit);

        ObjectNode result = createResult();
        result.put(STRINGS[106], brand);
        result.put(STRINGS[89], customers.size());

        ArrayNode customersArray = result.putArray(STRINGS[91]);
        for (CustomerProfile customer : customers) {
            customersArray.add(toSummaryJson(customer));
        }

        return result;
    }

    private JsonNode getDetailedProfile(JsonNode arguments) throws McpException {
        String email = getRequiredString(arguments, STRINGS[110]);
        String collection = getRequiredString(arguments, STRINGS[9]);

        int collectionId = resolveCollectionId(collection);
        checkCollectionAccess(collectionId, collection);

        CustomerProfile customer = CustomerProfileService.getInstance()
            .getCustomerByEmail(email, collectionId);

        if (customer == null) {
            ObjectNode result = createResult();
            result.put(STRINGS[86], false);
            result.put(STRINGS[20], STRINGS[124] + email);
            return result;
        }

        ObjectNode result = createResult();
        result.put(STRINGS[88], true);
        result.put(STRINGS[110], customer.getEmail());
        result.put(STRINGS[123], customer.getDisplayName());

        // Segmentation
        ObjectNode segment = result.putObject(STRINGS[40]);
        segment.put(STRINGS[102], customer.getSegment());
        segment.put(STRINGS[113], customer.isHighValue());
        segment.put(STRINGS[47], customer.isAtRisk());
        segment.put(STRINGS[114], customer.isNew());
        segment.put(STRINGS[74], customer.isAcceptsMarketing());

        // Purchase summary
        ObjectNode purchases = result.putObject(STRINGS[26]);
        purchases.put(STRINGS[117], customer.getTotalOrders());
        purchases.put(STRINGS[83], customer.getTotalSpent());
        purchases.put(STRINGS[69], customer.getAverageOrderValue());
        purchases.put(STRINGS[15], customer.getLifetimeValue());
        purchases.put(STRINGS[43], customer.getDaysSinceLastOrder());
        purchases.put(STRINGS[84], customer.getCurrency());

        // Preferences
        ObjectNode prefs = result.putObject(STRINGS[37]);
        prefs.put(STRINGS[85], customer.getPricePreference());
        putStringSet(prefs, STRINGS[73], customer.getPreferredCategories());
        putStringSet(prefs, STRINGS[119], customer.getPreferredBrands());
        putStringSet(prefs, STRINGS[32], customer.getPurchasedCategories());
        putStringSet(prefs, STRINGS[41], customer.getPurchasedBrands());

        // Tags
        putStringSet(result, STRINGS[95], customer.getTags());

        // Notes derived from the profile flags and preferences
        ArrayNode insights = result.putArray(STRINGS[2]);
        if (customer.isHighValue()) {
            insights.add(STRINGS[8]);
        }
        if (customer.isAtRisk()) {
            insights.add(STRINGS[38]);
        }
        if (customer.isNew()) {
            insights.add(STRINGS[7]);
        }
        if (!customer.getPreferredBrands().isEmpty()) {
            insights.add(STRINGS[1] + String.join(STRINGS[111], customer.getPreferredBrands()));
        }
        if (!customer.getPreferredCategories().isEmpty()) {
            insights.add(STRINGS[35] + String.join(STRINGS[39], customer.getPreferredCategories()));
        }
        if (STRINGS[59].equals(customer.getPricePreference()) ||
            STRINGS[125].equals(customer.getPricePreference())) {
            insights.add(STRINGS[36] + customer.getPricePreference() +
                STRINGS[79]);
        }

        return result;
    }

    // ========== Helper Methods ==========

    private int resolveCollectionId(String collection) throws McpException {
        CollectionManager collectionManager = CollectionManager.getInstance();

        try {
            int id = Integer.parseInt(collection);
            if (collectionManager.isCollectionExist(id)) {
                Collection col = collectionManager.getCollection(id);
                // 226 is the customer collection type
                if (col.getCollectionType() == 226) {
                    return id;
                }
                throw new McpException(-32602, STRINGS[33] + collection + STRINGS[105]);
            }
        } catch (NumberFormatException e) {
            logger.warn(STRINGS[48] + collection + STRINGS[12] + e.getMessage());
        }

        for (Collection col : collectionManager.getCollectionListOnly()) {
            if (col.getName().equalsIgnoreCase(collection) &&
                col.getCollectionType() == 226) {
                return col.getCollectionID();
            }
        }

        throw new McpException(-32602, STRINGS[90] + collection);
    }

    private ObjectNode toJson(CustomerProfile customer) {
        ObjectNode result = createResult();
        result.put(STRINGS[88], true);

        // Basic info
        result.put(STRINGS[126], customer.getCustomerId());
        result.put(STRINGS[11], customer.getExternalId());
        result.put(STRINGS[60], customer.getPlatform());
        result.put(STRINGS[54], customer.getCollectionId());

        // Contact
        result.put(STRINGS[110], customer.getEmail());
        result.put(STRINGS[78], customer.getFirstName());
        result.put(STRINGS[101], customer.getLastName());
        result.put(STRINGS[103], customer.getFullName());
        result.put(STRINGS[3], customer.getPhone());

        // Marketing
        result.put(STRINGS[61], customer.isAcceptsMarketing());
        result.put(STRINGS[94], customer.getMarketingOptInLevel());
        result.put(STRINGS[18], customer.isVerified());

        // State and segmentation
        result.put(STRINGS[0], customer.getCustomerState());
        result.put(STRINGS[102], customer.getSegment());

        // Purchase summary
        result.put(STRINGS[120], customer.getLifetimeValue());
        result.put(STRINGS[81], customer.getTotalOrders());
        result.put(STRINGS[96], customer.getTotalSpent());
        result.put(STRINGS[93], customer.getAverageOrderValue());
        result.put(STRINGS[92], customer.getCurrency());
        result.put(STRINGS[70], customer.getPricePreference());

        // Timeline
        result.put(STRINGS[115], customer.getDaysSinceLastOrder());
        if (customer.getFirstOrderDate() != null) {
            result.put(STRINGS[118], customer.getFirstOrderDate().toString());
        }
        if (customer.getLastOrderDate() != null) {
            result.put(STRINGS[28], customer.getLastOrderDate().toString());
        }

        // Tags and preferences
        putStringSet(result, STRINGS[122], customer.getTags());
        putStringSet(result, STRINGS[31], customer.getPreferredCategories());
        putStringSet(result, STRINGS[127], customer.getPreferredBrands());
        putStringSet(result, STRINGS[62], customer.getPurchasedCategories());
        putStringSet(result, STRINGS[13], customer.getPurchasedBrands());

        // Recent purchases
        if (!customer.getRecentPurchases().isEmpty()) {
            ArrayNode purchases = result.putArray(STRINGS[14]);
            for (CustomerProfile.PurchasedProduct purchase :
                 customer.getRecentPurchases().subList(0, Math.min(10, customer.getRecentPurchases().size()))) {
                ObjectNode purchaseNode = mapper.createObjectNode();
                purchaseNode.put(STRINGS[10], purchase.getProductId());
                purchaseNode.put(STRINGS[49], purchase.getProductName());
                purchaseNode.put(STRINGS[76], purchase.getSku());
                purchaseNode.put(STRINGS[106], purchase.getBrand());
                purchaseNode.put(STRINGS[104], purchase.getCategory());
                purchaseNode.put(STRINGS[107], purchase.getPrice());
                purchaseNode.put(STRINGS[16], purchase.getQuantity());
                if (purchase.getPurchaseDate() != null) {
                    purchaseNode.put(STRINGS[24], purchase.getPurchaseDate().toString());
                }
                purchases.add(purchaseNode);
            }
        }

        // Default address
        if (customer.getDefaultAddress() != null) {
            ObjectNode addressNode = result.putObject(STRINGS[4]);
            CustomerProfile.Address addr = customer.getDefaultAddress();
            addressNode.put(STRINGS[80], addr.getCity());
            addressNode.put(STRINGS[75], addr.getProvince());
            addressNode.put(STRINGS[112], addr.getCountry());
            addressNode.put(STRINGS[19], addr.getCountryCode());
        }

        // Note
        if (customer.getNote() != null) {
            result.put(STRINGS[72], customer.getNote());
        }

        return result;
    }

    private ObjectNode toSummaryJson(CustomerProfile customer) {
        ObjectNode result = createResult();

        result.put(STRINGS[110], customer.getEmail());
        result.put(STRINGS[30], customer.getDisplayName());
        result.put(STRINGS[102], customer.getSegment());
        result.put(STRINGS[120], customer.getLifetimeValue());
        result.put(STRINGS[81], customer.getTotalOrders());
        result.put(STRINGS[61], customer.isAcceptsMarketing());
        result.put(STRINGS[115], customer.getDaysSinceLastOrder());

        return result;
    }

    private void putStringSet(ObjectNode parent, String fieldName, Set<String> values) {
        if (values != null && !values.isEmpty()) {
            ArrayNode array = parent.putArray(fieldName);
            for (String value : values) {
                array.add(value);
            }
        }
    }

}
