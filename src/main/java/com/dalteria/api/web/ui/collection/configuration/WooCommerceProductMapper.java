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
 * Maps WooCommerce product JSON to DalteRia ProductItem.
 */
public class WooCommerceProductMapper {

    private static final SBLogger logger;

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[73];
        int count = 0;
        count = decodeSegment("", 12, 13, decoded, count);
        decodeSegment("", 7, 17, decoded, count);
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[62]);
    }

    /**
     * Decodes length-prefixed encoded chunks of {@code data} into {@code out}, starting at {@code index}.
     * The first chunk has length {@code firstLength}; each following chunk is preceded by its length as a char.
     *
     * @return the next free index in {@code out}
     */
    private static int decodeSegment(String data, int firstLength, int key, String[] out, int index) {
        int position = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            out[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return index;
            }
            chunkLength = data.charAt(position);
            position++;
        }
    }

    /**
     * Converts a single WooCommerce product JSON object to a ProductItem.
     *
     * @param wcProduct WooCommerce product JSON object
     * @return the mapped ProductItem, or null if the input is null
     */
    public static ProductItem mapToProductItem(JSONObject wcProduct) {
        if (wcProduct == null) return null;

        ProductItem item = new ProductItem();

        // Core fields
        item.setProductId(String.valueOf(wcProduct.optInt(STRINGS[1], 0)));
        item.setName(wcProduct.optString(STRINGS[52], ""));

        // Description: prefer the first text, fall back to the second when empty
        String description = wcProduct.optString(STRINGS[12], "");
        if (description.isEmpty()) {
            description = wcProduct.optString(STRINGS[51], "");
        }
        item.setDescription(cleanText(description));

        item.setUrl(wcProduct.optString(STRINGS[34], ""));

        // Price: values arrive as strings and may be empty
        boolean onSale = wcProduct.optBoolean(STRINGS[19], false);
        String regularPrice = wcProduct.optString(STRINGS[57], "");
        String salePrice = wcProduct.optString(STRINGS[5], "");
        String price = wcProduct.optString(STRINGS[42], "");

        try {
            if (onSale && !regularPrice.isEmpty()) {
                item.setPrice(Double.parseDouble(regularPrice));
            } else if (!price.isEmpty()) {
                item.setPrice(Double.parseDouble(price));
            } else if (!salePrice.isEmpty()) {
                item.setPrice(Double.parseDouble(salePrice));
            }
        } catch (NumberFormatException e) {
            logger.warn(STRINGS[61] + regularPrice + STRINGS[54] + salePrice + STRINGS[3] + price + STRINGS[65] + e.getMessage());
            item.setPrice(0.0);
        }

        // SKU
        item.setSku(wcProduct.optString(STRINGS[23], ""));

        // Categories: extract names from categories array
        JSONArray categories = wcProduct.optJSONArray(STRINGS[66]);
        if (categories != null && categories.length() > 0) {
            List<String> catNames = new ArrayList<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.getJSONObject(i);
                String catName = cat.optString(STRINGS[58], "");
                if (!catName.isEmpty()) {
                    catNames.add(catName);
                }
            }
            if (!catNames.isEmpty()) {
                item.setCategory(String.join(STRINGS[49], catNames));
            }
        }

        // Image URL: first image
        JSONArray images = wcProduct.optJSONArray(STRINGS[33]);
        if (images != null && images.length() > 0) {
            JSONObject firstImage = images.getJSONObject(0);
            item.setImageUrl(firstImage.optString(STRINGS[13], ""));
        }

        // Custom fields, kept in insertion order
        Map<String, Object> customFields = new LinkedHashMap<>();

        customFields.put(STRINGS[26], wcProduct.optString(STRINGS[55], STRINGS[29]));
        customFields.put(STRINGS[62], wcProduct.optString(STRINGS[6], STRINGS[9]));

        String listPrice = wcProduct.optString(STRINGS[36], "");
        if (!listPrice.isEmpty()) {
            customFields.put(STRINGS[70], listPrice);
        }

        String stockStatus = wcProduct.optString(STRINGS[67], STRINGS[59]);
        customFields.put(STRINGS[0], stockStatus);

        int stockQty = wcProduct.optInt(STRINGS[22], 0);
        if (stockQty > 0) {
            customFields.put(STRINGS[15], stockQty);
        }

        if (onSale) {
            customFields.put(STRINGS[10], true);
            if (!salePrice.isEmpty()) {
                try {
                    customFields.put(STRINGS[44], Double.parseDouble(salePrice));
                } catch (NumberFormatException e) {
                    logger.warn(STRINGS[43] + salePrice + STRINGS[38] + e.getMessage());
                }
            }
        }

        // Tags
        JSONArray tags = wcProduct.optJSONArray(STRINGS[16]);
        if (tags != null && tags.length() > 0) {
            List<String> tagNames = new ArrayList<>();
            for (int i = 0; i < tags.length(); i++) {
                String tagName = tags.getJSONObject(i).optString(STRINGS[58], "");
                if (!tagName.isEmpty()) tagNames.add(tagName);
            }
            if (!tagNames.isEmpty()) {
                customFields.put(STRINGS[11], String.join(STRINGS[53], tagNames));
            }
        }

        // Attributes: one custom field per named attribute with options
        JSONArray attributes = wcProduct.optJSONArray(STRINGS[69]);
        if (attributes != null && attributes.length() > 0) {
            for(int i=0;i<attributes.length();i++)
            {
                JSONObject attributeItem = attributes.getJSONObject(i);
                String attributeName = attributeItem.optString(STRINGS[58],"").toLowerCase().replace(" ","");
                JSONArray optionsArray = attributeItem.optJSONArray(STRINGS[25]);
                if(!attributeName.isEmpty() && optionsArray!=null && optionsArray.length()>0)
                    {
                        List<String> attrValues = new ArrayList<>();
                        for(int j=0;j<optionsArray.length();j++)
                        {
                            attrValues.add(optionsArray.getString(j));
                        }
                        customFields.put(STRINGS[60]+attributeName,String.join(STRINGS[72], attrValues));
                }
            }
        }
        String reviews = wcProduct.optString(STRINGS[4], "");
        if (!reviews.isEmpty()) {
            customFields.put(STRINGS[39], reviews);
        }

        // Dimensions
        JSONObject dims = wcProduct.optJSONObject(STRINGS[14]);
        if (dims != null) {
            String length = dims.optString(STRINGS[7], "");
            String width = dims.optString(STRINGS[40], "");
            String height = dims.optString(STRINGS[20], "");
            if (!length.isEmpty() || !width.isEmpty() || !height.isEmpty()) {
                customFields.put(STRINGS[37], length + "" + width + "" + height);
            }
        }

        int totalSales = wcProduct.optInt(STRINGS[17], 0);
        String ratingCount = wcProduct.optString(STRINGS[45], "");
        if (totalSales > 0) {
            customFields.put(STRINGS[48], totalSales);
            customFields.put(STRINGS[46], ratingCount);
        }

        String sku = wcProduct.optString(STRINGS[27], "");
        String brand = wcProduct.optString(STRINGS[56], "");
        if (!sku.isEmpty()) customFields.put(STRINGS[64], sku);
        if (!brand.isEmpty()) customFields.put(STRINGS[35], brand);
        boolean featured = wcProduct.optBoolean(STRINGS[21], false);
        if(featured)customFields.put(STRINGS[63],true);

        if (!customFields.isEmpty()) {
            item.setCustomFields(customFields);
        }

        return item;
    }

    /**
     * Maps the entire WooCommerce products array to a list of ProductItems.
     *
     * @param wcProducts JSON array of WooCommerce product objects
     * @return List of ProductItem objects
     */
    public static List<ProductItem> mapToProductItems(JSONArray wcProducts) {
        List<ProductItem> items = new ArrayList<>();
        if (wcProducts == null) return items;

        for (int i = 0; i < wcProducts.length(); i++) {
            JSONObject product = wcProducts.getJSONObject(i);
            ProductItem item = mapToProductItem(product);
            if (item != null && item.getProductId() != null) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Extracts the product ID from a WooCommerce webhook payload.
     *
     * @param webhookPayload the webhook JSON body
     * @return product ID as string, or null if not found
     */
    public static String extractProductId(JSONObject webhookPayload) {
        if (webhookPayload == null) return null;
        int id = webhookPayload.optInt(STRINGS[32], 0);
        return id > 0 ? String.valueOf(id) : null;
    }

    /**
     * Determines if a webhook payload represents a product that should be indexed.
     *
     * @param wcProduct the product JSON from webhook
     * @return true if the product should be indexed
     */
    public static boolean shouldIndex(JSONObject wcProduct) {
        if (wcProduct == null) return false;

        String status = wcProduct.optString(STRINGS[62], STRINGS[71]);
        String type = wcProduct.optString(STRINGS[68], STRINGS[28]);

        if (!STRINGS[71].equalsIgnoreCase(status)) {
            return false;
        }
        return !STRINGS[50].equalsIgnoreCase(type);
    }

    /**
     * Cleans a raw product description to plain text.
     *
     * @param text raw description text
     * @return cleaned text, or an empty string for null or empty input
     */
    private static String cleanText(String text) {
        if (text == null || text.isEmpty()) return "";
        String cleaned = text.replaceAll(STRINGS[30]," ");
        cleaned = cleaned.replaceAll(STRINGS[8]," ").replace(STRINGS[47]," ").replace(STRINGS[31],"").replace(STRINGS[24],"").replace(STRINGS[2],"").replace(STRINGS[41],"").replace(STRINGS[18],"");
        // Trim
        return cleaned.trim();
    }
}
