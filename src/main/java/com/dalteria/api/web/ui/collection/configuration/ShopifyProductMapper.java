/*
 * Turns one Shopify product JSON object into a ProductItem: the fixed fields come from the top
 * level and from the first variant and first image, and derived values go into an
 * insertion-ordered custom-field map. Every JSON key, literal, regex and log fragment is read by
 * index from a string table that the static initializer fills once before any method runs, and the
 * logger's name also comes from that table. mapToProductItems applies the single mapping to each
 * array element, extractProductId reads a positive numeric id from a payload, and shouldIndex
 * checks a status value.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopifyProductMapper {
    // Per-position XOR keys of the string table encoding
    private static final int[] XOR_KEYS = {61, 20, 37, 67, 25, 70, 50};

    /**
     * Code reads entries by fixed index, so each index must match the order in which the two
     * decodeBlock calls write entries; the highest index read is 57.
     */
    private static final String[] stringConstants;
    private static final SBLogger logger;

    static {
        // Both blocks together must write no more than 58 entries, or decodeBlock overruns the
        // array.
        String[] decoded = new String[58];
        int count = decodeBlock("", 5, 106, decoded, 0);
        // Starts at the count returned by the first block, so its entries follow the first block's
        // entries directly.
        decodeBlock("", 6, 122, decoded, count);
        stringConstants = decoded;
        // Must come after the table is assigned, because the logger name is entry 6.
        logger = LogManager.getLogger(stringConstants[6]);
    }

    public static ProductItem mapToProductItem(JSONObject shopifyProduct) {
        if (shopifyProduct == null) {
            return null;
        }
        ProductItem item = new ProductItem();

        // optLong defaults to 0, so a missing id yields the string "0" rather than null.
        item.setProductId(String.valueOf(shopifyProduct.optLong(stringConstants[2], 0L)));
        item.setName(shopifyProduct.optString(stringConstants[0], ""));
        item.setDescription(cleanText(shopifyProduct.optString(stringConstants[18], "")));

        String handle = shopifyProduct.optString(stringConstants[11], "");
        if (!handle.isEmpty()) {
            // The URL is set only for a non-empty handle, as a fixed table prefix followed by the
            // handle.
            item.setUrl(stringConstants[42] + handle);
        }

        item.setBrand(shopifyProduct.optString(stringConstants[51], ""));
        item.setCategory(shopifyProduct.optString(stringConstants[13], ""));

        JSONArray variants = shopifyProduct.optJSONArray(stringConstants[19]);
        if (variants != null && variants.length() > 0) {
            // Only the first variant supplies price and SKU; the other variants feed only the
            // colour, price-range and inventory steps.
            JSONObject firstVariant = variants.getJSONObject(0);

            String priceStr = firstVariant.optString(stringConstants[45], "");
            try {
                // A missing value gives "", which throws NumberFormatException, so the price falls
                // back to 0.0 rather than failing the mapping.
                item.setPrice(Double.parseDouble(priceStr));
            } catch (NumberFormatException e) {
                item.setPrice(0.0);
            }

            item.setSku(firstVariant.optString(stringConstants[48], ""));
        }

        JSONArray images = shopifyProduct.optJSONArray(stringConstants[50]);
        if (images != null && images.length() > 0) {
            JSONObject firstImage = images.getJSONObject(0);
            item.setImageUrl(firstImage.optString(stringConstants[47], ""));
        }

        // LinkedHashMap keeps the order in which the steps below add entries.
        Map<String, Object> customFields = new LinkedHashMap<>();

        if (variants != null && variants.length() > 0) {
            JSONObject firstVariant = variants.getJSONObject(0);
            String comparePriceStr = firstVariant.optString(stringConstants[49], "");
            // Skipped when the value is empty or equals a fixed table literal; a parsed value is
            // stored only if it is above zero, and a parse error is only logged.
            if (!comparePriceStr.isEmpty() && !stringConstants[25].equals(comparePriceStr)) {
                try {
                    double compareAtPrice = Double.parseDouble(comparePriceStr);
                    if (compareAtPrice > 0.0) {
                        customFields.put(stringConstants[53], compareAtPrice);
                    }
                } catch (NumberFormatException e) {
                    logger.warn(stringConstants[34] + comparePriceStr + stringConstants[36] + e.getMessage());
                }
            }
        }

        if (variants != null && variants.length() > 0) {
            JSONObject firstVariant = variants.getJSONObject(0);
            String gtin = firstVariant.optString(stringConstants[5], stringConstants[33]);
            firstVariant.optString(stringConstants[31], stringConstants[43]);
            if (!stringConstants[14].equals(gtin) && stringConstants[46].equals(gtin)) {
                // Evaluated but has no effect on the result
            }
        }
        // Always stored, with a table default when absent, so customFields is never empty when it
        // is checked at the end.
        String status = shopifyProduct.optString(stringConstants[44], stringConstants[10]);
        customFields.put(stringConstants[6], status);

        String vendor = shopifyProduct.optString(stringConstants[20], "");
        if (!vendor.isEmpty()) {
            customFields.put(stringConstants[8], vendor);
        }

        if (!handle.isEmpty()) {
            customFields.put(stringConstants[39], handle);
        }

        String productType = shopifyProduct.optString(stringConstants[57], "");
        String shopifyTags = shopifyProduct.optString(stringConstants[9], "");
        if (!productType.isEmpty()) {
            customFields.put(stringConstants[24], productType);
        }
        if (!shopifyTags.isEmpty()) {
            customFields.put(stringConstants[1], shopifyTags);
        }

        // Runs only with two or more variants; blank option values are dropped, so three variants
        // with one blank give two joined entries.
        if (variants != null && variants.length() > 1) {
            List<String> colors = new ArrayList<>();
            for (int i = 0; i < variants.length(); i++) {
                String colorOption = variants.getJSONObject(i).optString(stringConstants[54], "");
                if (!colorOption.isEmpty()) {
                    colors.add(colorOption);
                }
            }
            if (!colors.isEmpty()) {
                customFields.put(stringConstants[12], String.join(stringConstants[32], colors));
            }
        }

        if (variants != null && variants.length() > 1) {
            // A variant whose price does not parse is logged and left out of the range.
            double minPrice = Double.MAX_VALUE;
            double maxPrice = Double.MIN_VALUE;

            for (int i = 0; i < variants.length(); i++) {
                try {
                    double price = Double.parseDouble(variants.getJSONObject(i).optString(stringConstants[22], ""));
                    minPrice = Math.min(minPrice, price);
                    maxPrice = Math.max(maxPrice, price);
                } catch (NumberFormatException e) {
                    logger.warn(stringConstants[55] + variants.getJSONObject(i).optString(stringConstants[22], "")
                            + stringConstants[38] + e.getMessage());
                }
            }

            // Both bounds stay at their starting values only if no price parsed. The range is
            // stored only when the prices differ: prices 10 and 15 store 10 and 15, while 10 and
            // 10 store nothing.
            if (minPrice != Double.MAX_VALUE && maxPrice != Double.MIN_VALUE) {
                if (minPrice != maxPrice) {
                    customFields.put(stringConstants[37], minPrice);
                    customFields.put(stringConstants[16], maxPrice);
                }
            }
        }

        if (variants != null) {
            // Sums every variant, with missing quantities counting as 0; an empty array stores 0,
            // while an absent array stores no entry.
            int totalInventory = 0;
            for (int i = 0; i < variants.length(); i++) {
                totalInventory += variants.getJSONObject(i).optInt(stringConstants[4], 0);
            }
            customFields.put(stringConstants[15], totalInventory);
        }

        JSONArray options = shopifyProduct.optJSONArray(stringConstants[27]);
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                // The name is lower-cased and stripped of spaces before it is appended to a table
                // prefix, so "Frame Size" gives the suffix "framesize". Options that normalize to
                // the same name overwrite the earlier entry.
                String optionName = option.optString(stringConstants[26], "").toLowerCase().replace(" ", "");
                JSONArray values = option.optJSONArray(stringConstants[7]);
                // An option with no values array or an empty name adds no entry.
                if (values != null && !optionName.isEmpty()) {
                    List<String> valueList = new ArrayList<>();
                    for (int j = 0; j < values.length(); j++) {
                        valueList.add(values.getString(j));
                    }
                    customFields.put(stringConstants[17] + optionName, String.join(stringConstants[52], valueList));
                }
            }
        }

        // Always true here, because the status entry is added unconditionally.
        if (!customFields.isEmpty()) {
            item.setCustomFields(customFields);
        }

        return item;
    }

    /**
     * Map a JSON array of Shopify products to ProductItems, skipping entries without a product ID.
     */
    public static List<ProductItem> mapToProductItems(JSONArray shopifyProducts) {
        // A null array gives an empty list rather than null.
        List<ProductItem> items = new ArrayList<>();
        if (shopifyProducts == null) {
            return items;
        }

        for (int i = 0; i < shopifyProducts.length(); i++) {
            JSONObject shopifyProduct = shopifyProducts.getJSONObject(i);
            ProductItem item = mapToProductItem(shopifyProduct);
            if (item != null && item.getProductId() != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Extract product ID from Shopify webhook payload.
     */
    public static String extractProductId(JSONObject webhookPayload) {
        if (webhookPayload == null) {
            return null;
        }
        // A missing, zero or negative id such as -5 gives null.
        long id = webhookPayload.optLong(stringConstants[29], 0L);
        if (id <= 0L) {
            return null;
        }
        return String.valueOf(id);
    }

    // ===========================================================================
    // Helper methods
    // ===========================================================================

    private static String cleanText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // The first two replacements take regular expressions and put a space in place of each
        // match. The later ones replace literal text, so their table entries are not treated as
        // patterns. trim then removes the spaces left at either end.
        return text
                .replaceAll(stringConstants[23], " ")
                .replaceAll(stringConstants[41], " ")
                .replace(stringConstants[56], " ")
                .replace(stringConstants[35], "")
                .replace(stringConstants[21], "")
                .replace(stringConstants[3], "")
                .replace(stringConstants[28], "")
                .replace(stringConstants[30], "")
                .trim();
    }

    /**
     * Check if a Shopify product is eligible for indexing.
     */
    public static boolean shouldIndex(JSONObject shopifyProduct) {
        if (shopifyProduct == null) {
            return false;
        }

        // The default is the same literal that the status is compared with, so a product with no
        // status counts as eligible; case is ignored.
        String status = shopifyProduct.optString(stringConstants[6], stringConstants[40]);
        return stringConstants[40].equalsIgnoreCase(status);
    }

    /**
     * Decodes a packed block of XOR-encoded strings into {@code out}, starting at {@code count}.
     * Each chunk is followed by a character holding the length of the next chunk.
     * Returns the new count of decoded strings.
     */
    private static int decodeBlock(String data, int firstLength, int seed, String[] out, int count) {
        // Reads chunks until pos reaches the end. The character after each chunk is read as a
        // number that gives the next chunk's length.
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // k restarts at 0 for each chunk, so the key sequence depends on the position
                // within the chunk; the ninth character uses XOR_KEYS[1].
                chars[k] = (char) (chars[k] ^ (seed ^ XOR_KEYS[k % 7]));
            }
            // intern makes equal decoded strings share one instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }
}
