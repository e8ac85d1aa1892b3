package com.dalteria.api.web.ui.collection.configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps Stripe product and price JSON to ProductItem, with extra values
 * stored as custom fields.
 */
public class StripeProductMapper {

    private static final String[] strings;

    // Decodes the string table used for JSON keys and default values.
    static {
        String[] decoded = new String[48];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\b';
        int position = -1;
        outer: while (true) {
            int seed = 30;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int mode = stage;
                int unusedMode = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int key = seed;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] unusedBuffer = buffer;
                    int unusedKey = key;
                    charCount = remaining;
                    if (remaining <= index) {
                        String value = new String(buffer).intern();
                        int unusedCount = charCount;
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        seed = 7;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char[] target = buffer;
                    int xorKey = key;
                    int at = index;
                    char current = target[at];
                    int salt;
                    switch (index % 7) {
                        case 0:
                            salt = 39;
                            break;
                        case 1:
                            salt = 4;
                            break;
                        case 2:
                            salt = 4;
                            break;
                        case 3:
                            salt = 5;
                            break;
                        case 4:
                            salt = 29;
                            break;
                        case 5:
                            salt = 80;
                            break;
                        default:
                            salt = 68;
                            break;
                    }
                    target[at] = (char) (current ^ (xorKey ^ salt));
                    index++;
                }
            }
        }
    }

    /**
     * Maps a Stripe product and its optional default price to a ProductItem;
     * additional product and price values are collected as custom fields.
     */
    public static ProductItem mapToProductItem(JSONObject stripeProduct, JSONObject defaultPrice) {

        if (stripeProduct == null) return null;

        ProductItem item = new ProductItem();

        item.setProductId(stripeProduct.optString(strings[47], ""));
        item.setName(stripeProduct.optString(strings[7], ""));
        item.setDescription(stripeProduct.optString(strings[33], ""));

        String url = stripeProduct.optString(strings[22], "");
        if (!url.isEmpty()) item.setUrl(url);

        JSONArray images = stripeProduct.optJSONArray(strings[46]);
        if (images != null && images.length() > 0) item.setImageUrl(images.getString(0));

        if (defaultPrice != null) {
            String[] priceTable = strings;
            long unitAmount = defaultPrice.optLong(priceTable[10], 0);
            defaultPrice.optString(priceTable[5], priceTable[34]);
            item.setPrice(unitAmount / 100.0);
        }

        Map<String, Object> customFields = new LinkedHashMap<>();

        String[] table = strings;

        customFields.put(table[6], stripeProduct.optBoolean(table[16], true));

        String statement = stripeProduct.optString(table[43], "");
        if (!statement.isEmpty()) customFields.put(table[20], statement);
        boolean shippable = stripeProduct.optBoolean(strings[45], false);
        customFields.put(table[2], shippable);

        if (stripeProduct.has(strings[40]))
            customFields.put(strings[36], stripeProduct.optBoolean(strings[36], false));

        String unitLabel = stripeProduct.optString(strings[12], "");
        if (!unitLabel.isEmpty()) customFields.put(strings[21], unitLabel);

        JSONObject metadata = stripeProduct.optJSONObject(strings[13]);
        if (metadata != null) {
            for (String key : metadata.keySet()) {
                String metaVal = metadata.optString(key, "");
                if (!metaVal.isEmpty()) customFields.put(strings[35] + key, metaVal);
            }
            String category = metadata.optString(strings[19], "");
            if (!category.isEmpty()) item.setCategory(category);

            String brand = metadata.optString(strings[8], "");
            if (!brand.isEmpty()) item.setBrand(brand);

            String sku = metadata.optString(strings[14], "");
            if (!sku.isEmpty()) item.setSku(sku);
        }

        if (defaultPrice != null) {
            String[] priceTable = strings;
            String currency = defaultPrice.optString(priceTable[26], priceTable[9]).toUpperCase();
            customFields.put(priceTable[26], currency);
            String type = defaultPrice.optString(priceTable[27], priceTable[28]);
            customFields.put(priceTable[38], type);

            JSONObject recurring = defaultPrice.optJSONObject(priceTable[4]);
            if (recurring != null) {
                String interval = recurring.optString(priceTable[0], "");
                int intervalCount = recurring.optInt(priceTable[32], 1);
                if (!interval.isEmpty()) {
                    customFields.put(priceTable[15], intervalCount + " " + interval);
                }
            }

            String lookupKey = defaultPrice.optString(priceTable[29], "");
            if (!lookupKey.isEmpty()) customFields.put(priceTable[1], lookupKey);
        }

        long created = stripeProduct.optLong(strings[17], 0);
        long updated = stripeProduct.optLong(strings[24], 0);
        if (created > 0) customFields.put(strings[39], new Date(created * 1000L).toString());
        if (updated > 0) customFields.put(strings[30], new Date(updated * 1000L).toString());

        String taxCode = stripeProduct.optString(strings[3], "");
        if (!taxCode.isEmpty()) customFields.put(strings[18], taxCode);

        String statementDesc = stripeProduct.optString(strings[23], "");
        if (!statementDesc.isEmpty() && defaultPrice == null) customFields.put(strings[31], statementDesc);

        if (!customFields.isEmpty()) {
            item.setCustomFields(customFields);
        }

        return item;
    }

    /** Convenience overload for calls that don't have a price JSONObject. */
    public static ProductItem mapToProductItem(JSONObject stripeProduct) {
        return mapToProductItem(stripeProduct, null);
    }

    public static List<ProductItem> mapToProductItems(JSONArray stripeProducts) {

        List<ProductItem> products = new ArrayList<>();
        if (stripeProducts == null) return products;

        for (int i = 0; i < stripeProducts.length(); i++) {
            ProductItem item = mapToProductItem(stripeProducts.getJSONObject(i));
            if ((item != null)) {
                if ((item.getProductId() != null) && !item.getProductId().isEmpty()) {
                    products.add(item);
                }
            }
        }

        return products;
    }

    /**
     * Extracts the product id from a webhook payload or a raw object;
     * returns null when it is missing or has the wrong prefix.
     */
    public static String extractProductId(JSONObject webhookPayload) {
        if (webhookPayload == null) return null;

        JSONObject dataObject = webhookPayload.optJSONObject(strings[11]);
        if (dataObject != null) {
            JSONObject innerObject = dataObject.optJSONObject(strings[25]);
            if (innerObject != null) {
                String[] table = strings;
                String objId = innerObject.optString(table[29], "");
                if (!objId.isEmpty() && objId.startsWith(strings[42])) {
                    return objId;
                }
            }
        }

        String id = webhookPayload.optString(strings[29], "");
        if (id.isEmpty() || !id.startsWith(strings[42])) return null;
        return id;
    }

    /** Returns the product object from a webhook payload, or the payload itself when it is one. */
    public static JSONObject extractProductObject(JSONObject webhookPayload) {
        if (webhookPayload == null) return null;

        JSONObject dataObject = webhookPayload.optJSONObject(strings[37]);
        if (dataObject != null) {
            return dataObject.optJSONObject(strings[41]);
        }

        if (webhookPayload.has(strings[29]) &&
                webhookPayload.optString(strings[29], "").startsWith(strings[44])) {
            return webhookPayload;
        }

        return null;
    }

    public static String extractEventType(JSONObject webhookPayload) {
        if (webhookPayload == null) return null;
        return webhookPayload.optString(strings[27], null);
    }

    /** Whether the product should be indexed; true when the flag is absent. */
    public static boolean shouldIndex(JSONObject stripeProduct) {
        if (stripeProduct == null) return false;

        return stripeProduct.optBoolean(strings[6], true);
    }
}
