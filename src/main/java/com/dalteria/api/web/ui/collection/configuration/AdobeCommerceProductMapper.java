package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transforms Adobe Commerce product JSON into
 * {@link ProductItem} objects suitable for indexing.
 *
 * The storefront base URL is supplied separately by the caller.
 */
public class AdobeCommerceProductMapper {

    private static final SBLogger logger;
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        String[] strings = new String[76];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\n';
        int index = -1;
        int key = 33;
        boolean lastPart = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    case 4:
                        mask = 127;
                        break;
                    case 5:
                        mask = 30;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u001a';
            index = -1;
            key = 113;
            lastPart = true;
        }
        STRINGS = strings;
        logger = LogManager.getLogger(STRINGS[12]);
    }

    /**
     * Transform a single Adobe Commerce product JSON object into a {@link ProductItem}.
     *
     * @param acProduct  single product JSON object
     * @param baseUrl    storefront base URL, may be null
     * @return populated {@link ProductItem}, or null if acProduct is null
     */
    public static ProductItem mapToProductItem(JSONObject acProduct, String baseUrl) {
        if (acProduct == null) return null;

        ProductItem item = new ProductItem();

        // --- Special Fields ---
        String sku = acProduct.optString(STRINGS[63], "");
        int id = acProduct.optInt(STRINGS[50], 0);
        // Use the numeric id as product id when there is no SKU
        item.setProductId(sku.isEmpty() ? String.valueOf(id) : sku);
        item.setSku(sku);
        item.setName(acProduct.optString(STRINGS[42], ""));
        double price = acProduct.optDouble(STRINGS[26], 0.0);
        item.setPrice(price);

        Map<String, Object> attrs = collectAttributes(acProduct);

        // Description: prefer the second attribute, fall back to the first
        String fallbackDescription = (String) attrs.getOrDefault(STRINGS[35], "");
        String description = (String) attrs.getOrDefault(STRINGS[53], "");
        if (description.isEmpty()) {
            description = fallbackDescription;
        }
        item.setDescription(cleanDescription(description));

        // URL is only set when the attribute is present
        String urlPath = (String) attrs.getOrDefault(STRINGS[40], "");
        if (!urlPath.isEmpty()) {
            String url;
            if (baseUrl != null) {
                url = baseUrl + "" + urlPath + STRINGS[19];
            } else {
                url = "" + urlPath + STRINGS[66];
            }
            item.setUrl(url);
        }

        // Brand
        String brand = (String) attrs.getOrDefault(STRINGS[14], "");
        if (!brand.isEmpty()) item.setBrand(brand);

        // Image
        String image = extractImageUrl(acProduct, attrs);
        if (!image.isEmpty() && baseUrl != null) {
            item.setImageUrl(baseUrl + STRINGS[74] + image);
        } else if (!image.isEmpty()) {
            item.setImageUrl(image);
        }

        // Category path
        String category = extractCategoryPath(acProduct, attrs);
        if (!category.isEmpty()) item.setCategory(category);

        // --- Custom Fields ---
        Map<String, Object> customFields = new LinkedHashMap<>();

        String kind = acProduct.optString(STRINGS[32], STRINGS[18]);
        customFields.put(STRINGS[30], kind);

        int status = acProduct.optInt(STRINGS[24], 1);
        customFields.put(STRINGS[12], status == 1 ? STRINGS[7] : STRINGS[15]);

        int level = acProduct.optInt(STRINGS[45], 4);
        customFields.put(STRINGS[8], levelLabel(level));

        double amount = acProduct.optDouble(STRINGS[4], 0.0);
        if (amount > 0) customFields.put(STRINGS[64], amount);

        JSONObject nested = acProduct.optJSONObject(STRINGS[47]);
        if (nested != null) {
            JSONObject inner = nested.optJSONObject(STRINGS[52]);
            if (inner != null) {
                int count = inner.optInt(STRINGS[6], 0);
                boolean flag = inner.optBoolean(STRINGS[22], true);
                customFields.put(STRINGS[13], count);
                customFields.put(STRINGS[31], flag);
            }
        }

        // A numeric attribute value above zero and below the price is recorded with a flag
        Object attributeValue = attrs.get(STRINGS[57]);
        if (attributeValue != null) {
            try {
                double parsed = Double.parseDouble(attributeValue.toString());
                if (parsed > 0.0 && parsed < price) {
                    customFields.put(STRINGS[27], parsed);
                    customFields.put(STRINGS[58], true);
                }
            } catch (NumberFormatException e) {
                logger.warn(STRINGS[20] + String.valueOf(attributeValue) + STRINGS[16] + e.getMessage());
            }
        }

        String firstText = acProduct.optString(STRINGS[43], "");
        String secondText = acProduct.optString(STRINGS[9], "");
        if (!firstText.isEmpty()) customFields.put(STRINGS[1], firstText);
        if (!secondText.isEmpty()) customFields.put(STRINGS[70], secondText);

        // Remaining attributes are copied under a prefixed key
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            String key = entry.getKey();
            if (!key.equals(STRINGS[59]) && !key.equals(STRINGS[2])
                    && !key.equals(STRINGS[28]) && !key.equals(STRINGS[41])
                    && !key.equals(STRINGS[38]) && !key.equals(STRINGS[48])
                    && !key.equals(STRINGS[27])) {
                customFields.put(STRINGS[46] + key, entry.getValue());
            }
        }

        if (!customFields.isEmpty()) {
            item.setCustomFields(customFields);
        }

        return item;
    }

    /**
     * Transform an array of Adobe Commerce products into a list of ProductItems.
     *
     * @param acProducts  array of product JSON objects
     * @param baseUrl     storefront base URL
     * @return list of ProductItem objects; never null
     */
    public static List<ProductItem> mapToProductItems(JSONArray acProducts, String baseUrl) {
        List<ProductItem> items = new ArrayList<>();
        if (acProducts == null) return items;
        for (int i = 0; i < acProducts.length(); i++) {
            ProductItem item = mapToProductItem(acProducts.getJSONObject(i), baseUrl);
            if (item != null && item.getProductId() != null && !item.getProductId().isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Extract the product identifier from a webhook payload.
     * A nested object is checked first, then the top-level object.
     *
     * @param webhookPayload  the webhook JSON body
     * @return product identifier or null
     */
    public static String extractProductId(JSONObject webhookPayload) {
        if (webhookPayload == null) return null;

        JSONObject nested = webhookPayload.optJSONObject(STRINGS[23]);
        if (nested != null) {
            String nestedValue = nested.optString(STRINGS[68], "");
            if (!nestedValue.isEmpty()) return nestedValue;
            int nestedId = nested.optInt(STRINGS[21], 0);
            if (nestedId > 0) return String.valueOf(nestedId);
        }

        String sku = webhookPayload.optString(STRINGS[63], "");
        if (!sku.isEmpty()) return sku;

        int id = webhookPayload.optInt(STRINGS[50], 0);
        if (id > 0) return String.valueOf(id);

        return null;
    }

    /**
     * Extract the webhook event type from the payload.
     * The first field is returned if present, otherwise the second one;
     * if neither is present, null is returned.
     *
     * @param webhookPayload  the webhook JSON body
     * @return event type string or null
     */
    public static String extractEventType(JSONObject webhookPayload) {
        if (webhookPayload == null)
            return null;
        String eventType = webhookPayload.optString(STRINGS[3], "");
        return !eventType.isEmpty() ? eventType : webhookPayload.optString(STRINGS[67], null);
    }

    /**
     * Returns whether the product should be indexed: its status must be 1
     * and its level at least 3.
     *
     * @param acProduct single product JSON object
     * @return true if product should be indexed
     */
    public static boolean shouldIndex(JSONObject acProduct) {
        if (acProduct == null) return false;
        if(acProduct.optInt(STRINGS[12], 1) == 1) {
            int level = acProduct.optInt(STRINGS[8], 4);
            return level >= 3;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Collects the keyed entries of the product's attribute array into a map. */
    private static Map<String, Object> collectAttributes(JSONObject product) {
        Map<String, Object> map = new LinkedHashMap<>();
        JSONArray customAttrs = product.optJSONArray(STRINGS[36]);
        if (customAttrs != null) {
            for (int i = 0; i < customAttrs.length(); i++) {
                JSONObject attr = customAttrs.getJSONObject(i);
                String code = attr.optString(STRINGS[34], "");
                Object value = attr.opt(STRINGS[56]);
                if (!code.isEmpty() && value != null) {
                    map.put(code, value);
                }
            }
        }
        return map;
    }

    /**
     * Extract the product image path.
     * Prefers the attribute value, then the first matching entry of the product's array.
     */
    private static String extractImageUrl(JSONObject product, Map<String, Object> attrs) {
        Object imgAttr = attrs.get(STRINGS[54]);
        if (imgAttr != null && !imgAttr.toString().isEmpty() && !imgAttr.toString().equals(STRINGS[49])) {
            return imgAttr.toString();
        }
        JSONArray entries = product.optJSONArray(STRINGS[25]);
        if (entries != null && entries.length() > 0) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (STRINGS[41].equals(entry.optString(STRINGS[0], ""))) {
                    String file = entry.optString(STRINGS[51], "");
                    if (!file.isEmpty()) {
                        return file;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Joins the category values from the attribute map, falling back to
     * values in a nested array of the product.
     */
    private static String extractCategoryPath(JSONObject product, Map<String, Object> attrs) {
        Object categoryValue = attrs.get(STRINGS[37]);
        if (categoryValue instanceof JSONArray) {
            JSONArray array = (JSONArray) categoryValue;
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            if (!values.isEmpty()) return String.join(STRINGS[73], values);
        } else if (categoryValue instanceof String) {
            return (String) categoryValue;
        }

        JSONObject nested = product.optJSONObject(STRINGS[44]);
        if (nested != null) {
            JSONArray entries = nested.optJSONArray(STRINGS[62]);
            if (entries == null)  return "";
            if (entries.length() > 0) {
                List<String> parts = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    String part = entries.getJSONObject(i).optString(STRINGS[69], "");
                    if (!part.isEmpty()) parts.add(part);
                }
                if (!parts.isEmpty()) return String.join(STRINGS[71], parts);
            }
        }
        return "";
    }

    private static String levelLabel(int level) {
        switch (level) {
            case 1: return STRINGS[11];
            case 2: return STRINGS[39];
            case 3: return STRINGS[75];
            case 4: return STRINGS[60];
            default: return STRINGS[72];
        }
    }

    /** Cleans description text before it is stored. */
    private static String cleanDescription(String html) {
        if (html == null || html.isEmpty()) return "";
        return html.replaceAll(STRINGS[61], " ")
                   .replaceAll(STRINGS[5], " ")
                   .replace(STRINGS[55], " ")
                   .replace(STRINGS[10], "").replace(STRINGS[29], "")
                   .replace(STRINGS[33], "").replace(STRINGS[65], "")
                   .replace(STRINGS[17], "")
                   .trim();
    }
}
