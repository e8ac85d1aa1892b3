package com.dalteria.api.web.ui.collection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for mapping Salesforce Commerce Cloud product JSON to
 * {@link ProductItem} beans.
 * <p>
 * Handles both search hits and product details, producing a ProductItem with
 * name, description, price, brand, category, url, sku, image url and
 * additional custom fields.
 * </p>
 */
public class SalesforceCommerceCloudProductMapper {

    private static final String[] STRINGS;

    // String table, decoded when the class is loaded
    static {
        String[] decoded = new String[88];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u0007';
        int position = -1;
        int key = 96;
        boolean secondChunk = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 91;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondChunk) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\u0006';
            position = -1;
            key = 73;
            secondChunk = true;
        }
        STRINGS = decoded;
    }

    /**
     * Convert a product JSON object from a search hit to a ProductItem.
     *
     * @param searchHit  JSON object of a single search hit
     * @param siteId     site identifier
     * @return ProductItem populated with mapped data, or null if the hit is null
     */
    public static ProductItem mapSearchHitToProductItem(JSONObject searchHit, String siteId) {
        if (searchHit == null) {
            return null;
        }

        ProductItem product = new ProductItem();

        String productId = searchHit.optString(STRINGS[26], "");
        if (productId.isEmpty()) {
            productId = searchHit.optString(STRINGS[51], "");
        }
        product.setProductId(productId);

        String name = searchHit.optString(STRINGS[70], "");
        if (name.isEmpty()) {
            name = searchHit.optString(STRINGS[23], "");
        }
        product.setName(name);

        String description = searchHit.optString(STRINGS[8], "");
        if (description.isEmpty()) {
            description = searchHit.optString(STRINGS[52], "");
        }
        product.setDescription(normalizeText(description));

        double price = searchHit.optDouble(STRINGS[76], 0.0);
        if (price == 0.0) {
            price = searchHit.optDouble(STRINGS[67], 0.0);
        }
        product.setPrice(price);

        String category = searchHit.optString(STRINGS[53], "");
        product.setCategory(category);

        String brand = searchHit.optString(STRINGS[48], "");
        product.setBrand(brand);

        // Image URL from a single image object, else from the first image of the first array entry
        JSONObject imageObject = searchHit.optJSONObject(STRINGS[32]);
        if (imageObject != null) {
            product.setImageUrl(imageObject.optString(STRINGS[81], ""));
        } else {
            JSONArray imageEntries = searchHit.optJSONArray(STRINGS[65]);
            if (imageEntries != null && imageEntries.length() > 0) {
                JSONArray images = imageEntries.getJSONObject(0).optJSONArray(STRINGS[87]);
                if (images != null && images.length() > 0) {
                    product.setImageUrl(images.getJSONObject(0).optString(STRINGS[81], ""));
                }
            }
        }

        // Build product URL from product ID
        String baseProductUrl = "";
        product.setUrl(baseProductUrl + productId + STRINGS[54]);

        product.setSku(productId);

        // Build custom fields with additional data
        Map<String, Object> customFields = new LinkedHashMap<>();

        String typeValue = searchHit.optString(STRINGS[40], STRINGS[7]);
        customFields.put(STRINGS[40], typeValue);

        // Both prices are stored only when they differ
        double alternatePrice = searchHit.optDouble(STRINGS[64], price);
        if (alternatePrice != price) {
            customFields.put(STRINGS[68], price);
            customFields.put(STRINGS[21], alternatePrice);
        }

        // Status derived from the first set flag
        JSONObject statusFlags = searchHit.optJSONObject(STRINGS[69]);
        if (statusFlags != null) {
            if (statusFlags.optBoolean(STRINGS[14], false)) {
                customFields.put(STRINGS[72], STRINGS[22]);
            } else if (statusFlags.optBoolean(STRINGS[18], false)) {
                customFields.put(STRINGS[42], STRINGS[56]);
            } else if (statusFlags.optBoolean(STRINGS[2], false)) {
                customFields.put(STRINGS[42], STRINGS[41]);
            } else if (statusFlags.optBoolean(STRINGS[66], false)) {
                customFields.put(STRINGS[42], STRINGS[6]);
            } else {
                customFields.put(STRINGS[42], STRINGS[29]);
            }
        }

        // Quantity, flag, and whether the quantity is positive with the flag set
        JSONObject quantityInfo = searchHit.optJSONObject(STRINGS[38]);
        if (quantityInfo != null) {
            int quantity = quantityInfo.optInt(STRINGS[37], 0);
            boolean flag = quantityInfo.optBoolean(STRINGS[19], true);
            customFields.put(STRINGS[82], quantity);
            customFields.put(STRINGS[24], flag);
            customFields.put(STRINGS[62], quantity > 0 && flag);
        }

        // Attribute values, joined per attribute key
        JSONArray attributes = searchHit.optJSONArray(STRINGS[10]);
        if (attributes != null) {
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attr = attributes.getJSONObject(i);
                String attrId = attr.optString(STRINGS[51], "").toLowerCase();
                String attrName = attr.optString(STRINGS[23], "");
                JSONArray values = attr.optJSONArray(STRINGS[77]);
                if (values != null && !attrId.isEmpty()) {
                    List<String> valNames = new ArrayList<>();
                    for (int j = 0; j < values.length(); j++) {
                        JSONObject val = values.getJSONObject(j);
                        String valName = val.optString(STRINGS[23], val.optString(STRINGS[4], ""));
                        if (!valName.isEmpty()) {
                            valNames.add(valName);
                        }
                    }
                    if (!valNames.isEmpty()) {
                        customFields.put(STRINGS[49] + attrId, String.join(STRINGS[73], valNames));
                    }
                }
            }
        }

        // Joined non-empty labels of another list
        JSONArray labelEntries = searchHit.optJSONArray(STRINGS[39]);
        if (labelEntries != null && labelEntries.length() > 0) {
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < labelEntries.length(); i++) {
                JSONObject entry = labelEntries.getJSONObject(i);
                String label = entry.optString(STRINGS[34], entry.optString(STRINGS[13], ""));
                if (!label.isEmpty()) {
                    labels.add(label);
                }
            }
            if (!labels.isEmpty()) {
                customFields.put(STRINGS[84], String.join(STRINGS[73], labels));
            }
        }

        JSONArray countedEntries = searchHit.optJSONArray(STRINGS[43]);
        if (countedEntries != null) {
            customFields.put(STRINGS[50], countedEntries.length());
        }

        // Site id
        customFields.put(STRINGS[85], siteId);

        if (!customFields.isEmpty()) {
            product.setCustomFields(customFields);
        }

        return product;
    }

    /**
     * Convert a product detail JSON object to a ProductItem.
     *
     * @param product  JSON object of a product detail
     * @param siteId   site identifier
     * @return ProductItem populated with mapped data, or null if the product is null
     */
    public static ProductItem mapProductDetailToProductItem(JSONObject product, String siteId) {
        if (product == null) {
            return null;
        }

        ProductItem item = new ProductItem();

        String productId = product.optString(STRINGS[28], "");
        item.setProductId(productId);

        String name = product.optString(STRINGS[60], "");
        item.setName(name);

        String shortDesc = product.optString(STRINGS[83], "");
        if (shortDesc.isEmpty()) {
            shortDesc = product.optString(STRINGS[44], "");
        }
        item.setDescription(normalizeText(shortDesc));

        double price = product.optDouble(STRINGS[58], 0.0);
        item.setPrice(price);

        String category = product.optString(STRINGS[3], "");
        item.setCategory(category);

        String brand = product.optString(STRINGS[63], "");
        item.setBrand(brand);

        // Image URL: an entry of the preferred view wins, else the first entry with images
        JSONArray images = product.optJSONArray(STRINGS[45]);
        if (images != null) {
            String imageUrl = null;
            for (int i = 0; i < images.length(); i++) {
                JSONObject img = images.getJSONObject(i);
                String view = img.optString(STRINGS[61], "");
                JSONArray imgList = img.optJSONArray(STRINGS[25]);
                if (imgList != null && imgList.length() > 0) {
                    String preferredView = STRINGS[33];
                    if (preferredView.equals(view)) {
                        imageUrl = imgList.getJSONObject(0).optString(STRINGS[9], "");
                    } else if (imageUrl == null) {
                        imageUrl = imgList.getJSONObject(0).optString(STRINGS[9], "");
                    }
                }
            }
            item.setImageUrl(imageUrl);
        }

        String baseProductUrl = "";
        item.setUrl(baseProductUrl + productId + STRINGS[30]);

        item.setSku(productId);

        // Build custom fields
        Map<String, Object> customFields = new LinkedHashMap<>();
        customFields.put(STRINGS[27], product.optString(STRINGS[40], STRINGS[79]));
        customFields.put(STRINGS[0], siteId);

        // Entry count and the joined non-empty texts of the entries
        JSONArray entries = product.optJSONArray(STRINGS[71]);
        if (entries != null) {
            customFields.put(STRINGS[31], entries.length());
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String text = entry.optString(STRINGS[80], "");
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
            if (!texts.isEmpty()) {
                customFields.put(STRINGS[59], String.join(STRINGS[5], texts));
            }
        }

        // Attribute values, joined per attribute key
        JSONArray attributes = product.optJSONArray(STRINGS[47]);
        if (attributes != null) {
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attr = attributes.getJSONObject(i);
                String attrId = attr.optString(STRINGS[51], "").toLowerCase();
                JSONArray values = attr.optJSONArray(STRINGS[36]);
                if (values != null && !attrId.isEmpty()) {
                    List<String> valNames = new ArrayList<>();
                    for (int j = 0; j < values.length(); j++) {
                        String valName = values.getJSONObject(j).optString(STRINGS[23], "");
                        if (!valName.isEmpty()) {
                            valNames.add(valName);
                        }
                    }
                    if (!valNames.isEmpty()) {
                        customFields.put(STRINGS[75] + attrId, String.join(STRINGS[73], valNames));
                    }
                }
            }
        }

        if (!customFields.isEmpty()) {
            item.setCustomFields(customFields);
        }

        return item;
    }

    /**
     * Convert a search hits JSONArray to a list of ProductItems, skipping
     * items without a product id.
     *
     * @param searchHits  JSONArray of search hit objects
     * @param siteId      site identifier
     * @return list of ProductItem objects
     */
    public static List<ProductItem> mapSearchHitsToProductItems(JSONArray searchHits, String siteId) {
        List<ProductItem> products = new ArrayList<>();
        if (searchHits == null) {
            return products;
        }
        for (int i = 0; i < searchHits.length(); i++) {
            ProductItem item = mapSearchHitToProductItem(searchHits.getJSONObject(i), siteId);
            if (item != null && item.getProductId() != null && !item.getProductId().isEmpty()) {
                products.add(item);
            }
        }
        return products;
    }

    /**
     * Extracts the product id from a webhook payload.
     *
     * @param webhookPayload JSON object from webhook body
     * @return productId string, or null if unable to determine
     */
    public static String extractProductId(JSONObject webhookPayload) {
        if (webhookPayload == null) {
            return null;
        }
        String productId = webhookPayload.optString(STRINGS[26], "");
        if (productId.isEmpty()) {
            productId = webhookPayload.optString(STRINGS[51], "");
        }
        if (productId.isEmpty()) {
            // Fall back to a nested object
            JSONObject productData = webhookPayload.optJSONObject(STRINGS[15]);
            if (productData != null) {
                productId = productData.optString(STRINGS[26], productData.optString(STRINGS[51], ""));
            }
        }
        return productId.isEmpty() ? null : productId;
    }

    /**
     * Check if a product should be indexed based on its status flags.
     *
     * @param product JSON object from search hit or product detail
     * @return true if the product should be indexed
     */
    public static boolean shouldIndex(JSONObject product) {
        if (product == null) {
            return false;
        }

        // A nested settings object can exclude the product
        JSONObject settings = product.optJSONObject(STRINGS[12]);
        if (settings != null) {
            if (!settings.optBoolean(STRINGS[24], true)) {
                return false;
            }
        }

        if (product.has(STRINGS[57])) {
            return product.optBoolean(STRINGS[78], true);
        }
        if (product.has(STRINGS[55])) {
            return product.optBoolean(STRINGS[20], true);
        }

        return true;
    }

    /**
     * Normalize text by applying replacements and trimming; null or empty
     * input gives an empty string.
     */
    private static String normalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text.replaceAll(STRINGS[74], " ")
                .replaceAll(STRINGS[1], " ")
                .replace(STRINGS[86], " ")
                .replace(STRINGS[46], "")
                .replace(STRINGS[35], "")
                .replace(STRINGS[11], "")
                .replace(STRINGS[16], "")
                .replace(STRINGS[17], "")
                .trim();
    }
}
