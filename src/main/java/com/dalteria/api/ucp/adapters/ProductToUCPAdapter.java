/*
 * Converts product records into UCP item and checkout line-item objects, either from a
 * ProductEntity or from a raw nested map document. A static initializer fills a string table once,
 * when the class loads. Every conversion reads its map keys, fallback currencies and fixed values
 * (availability, condition, image type) from that table by index, so the indices must stay aligned
 * with the decoded order. toUCPItem is the core path, and toUCPItems and fromProductEntity
 * delegate to it. fromDocument does the same work over map keys, and toAvailability and
 * withoutNulls are helpers shared by both paths.
 */
package com.dalteria.api.ucp.adapters;

import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ucp.models.UCPCheckout;
import com.dalteria.ucp.models.UCPItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Adapter that converts internal ProductEntity objects
 * to UCP-compliant product representations.
 */
public class ProductToUCPAdapter {

    /**
     * Fallback currency used when product data carries no currency of its own; the initializer
     * sets it from table entry 44 as its last step.
     */
    private static final String defaultCurrency;
    /**
     * Decoded string table; every method below reads fixed positions in it.
     */
    private static final String[] strings;

    // Decodes the string table used by the conversions below.
    static {
        // Parts are stored in the order they are decoded, so a value's index equals the position
        // of its part in the packed sequence.
        String[] decoded = new String[57];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first part; after each part, the next char of the packed string gives the
        // length of the part that follows.
        char partLength = '\t';
        int pos = -1;
        outer:
        while (true) {
            // Key for the first pass; the second pass switches to 122 further down.
            int key = 57;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 31;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 11;
                            break;
                        case 3:
                            mask = 18;
                            break;
                        case 4:
                            mask = 95;
                            break;
                        case 5:
                            mask = 31;
                            break;
                        default:
                            mask = 95;
                            break;
                    }
                    // Each char is XORed with the key combined with a mask that cycles by index
                    // modulo 7; applying the same XOR twice restores a char, so this routine both
                    // encodes and decodes.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                // Interning lets equal decoded strings share one instance; the comparisons below
                // still use equals.
                String value = new String(chars).intern();
                // Stage -1 marks the first pass, which on running out resets to a second packed
                // sequence with stage 0. Stage 0 ends the whole loop once its own sequence runs
                // out.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        partLength = '\b';
                        pos = -1;
                        break;
                }
                key = 122;
                pos++;
                part = packed.substring(pos, pos + partLength);
                stage = 0;
            }
        }
        strings = decoded;
        defaultCurrency = strings[44];
    }

    // ---- ProductEntity → UCPItem ----------------------------------

    /**
     * Converts a single ProductEntity to a UCPItem.
     */
    public static UCPItem toUCPItem(ProductEntity product) {
        // Null in gives null out; toUCPItems relies on this to drop entries.
        if (product == null) return null;

        UCPItem item = new UCPItem();
        item.setItemId(product.entityId());
        item.setTitle(product.name());
        item.setDescription(product.description());

        // Product data
        ProductEntity.ProductData pd = product.productData();
        if (pd != null) {
            if (pd.sku() != null) item.setSku(pd.sku());
            // Price fields
            if (pd.price() != null) {
                // Price and sale price share the same currency choice, so both amounts are always
                // in one currency.
                String currency = pd.currency() != null ? pd.currency() : defaultCurrency;
                item.setPrice(UCPItem.Price.of(pd.price(), currency));
            }
            if (pd.salePrice() != null) {
                String currency = pd.currency() != null ? pd.currency() : defaultCurrency;
                item.setSalePrice(UCPItem.Price.of(pd.salePrice(), currency));
            }
            if (pd.availability() != null) {
                item.setAvailability(toAvailability(pd.availability()));
            } else {
                // Missing availability gets the same value that toAvailability returns for
                // unrecognised input.
                item.setAvailability(strings[16]);
            }

            // A rating is created when either the score or the count is present, and the other may
            // stay null.
            if (pd.rating() != null || pd.reviewCount() != null) {
                UCPItem.Rating rating = new UCPItem.Rating();
                rating.setValue(pd.rating());
                rating.setCount(pd.reviewCount());
                item.setRating(rating);
            }

            // Images
            if (pd.imageUrl() != null) {
                UCPItem.Image img = new UCPItem.Image(pd.imageUrl());
                img.setType(strings[1]);
                img.setAltText(product.name());
                // Holds a single-element immutable list; the alt text reuses the product name.
                item.setImages(java.util.List.of(img));
            }

            // URL
            if (pd.productUrl() != null) item.setUrl(pd.productUrl());

            // Attributes
            if (pd.customFields() != null && !pd.customFields().isEmpty()) {
                // Copies the map without null values, so the item never holds null attributes and
                // the product's own map is left untouched.
                item.setAttributes(withoutNulls(pd.customFields()));
            }
        }

        // Enrichment data
        ProductEntity.EnrichmentData ed = product.enrichment();
        if (ed != null) {
            if (ed.inferredBrand() != null) item.setBrand(ed.inferredBrand());
            if (ed.productType() != null) item.setCategory(ed.productType());
            if (ed.extractedUseCases() != null && !ed.extractedUseCases().isEmpty()) {
                // The use-case list is assigned as is, without a copy made here.
                item.setCategories(ed.extractedUseCases());
            }
        }
        // Every item gets the same fixed condition value.
        item.setCondition(strings[56]);

        return item;
    }

    /**
     * Converts a list of ProductEntity objects to UCPItem list.
     */
    public static List<UCPItem> toUCPItems(List<ProductEntity> products) {
        if (products == null) return List.of();
        // A null list gives an empty list, and null elements are dropped. The result of
        // Stream.toList is unmodifiable.
        return products.stream().map(ProductToUCPAdapter::toUCPItem).filter(Objects::nonNull).toList();
    }

    /**
     * Converts a ProductEntity to UCP item; same as {@link #toUCPItem(ProductEntity)}.
     */
    public static UCPItem fromProductEntity(ProductEntity product) {
        return toUCPItem(product);
    }

    // ---- ProductEntity → UCPCheckout.LineItem ---------------------

    /**
     * Converts a product and quantity to a UCP checkout line item.
     */
    public static UCPCheckout.LineItem toLineItem(ProductEntity product, int quantity) {
        if (product == null) return null;

        UCPCheckout.LineItem lineItem = new UCPCheckout.LineItem();
        // Each call draws a fresh random id, so adding the same product twice yields distinct line
        // ids.
        lineItem.setLineItemId(UUID.randomUUID().toString());
        lineItem.setItemId(product.entityId());
        lineItem.setTitle(product.name());
        lineItem.setDescription(product.description());
        lineItem.setQuantity(quantity);

        ProductEntity.ProductData pd = product.productData();
        if (pd != null) {
            String currency = pd.currency() != null ? pd.currency() : strings[42];
            // The sale price wins over the regular price. For example, price 20.0, sale 12.5 and
            // quantity 3 give a unit price of 12.5 and a total of 37.5. With neither price
            // present, no price fields are set.
            Double unitPrice = pd.salePrice() != null ? pd.salePrice() : pd.price();

            if (unitPrice != null) {
                lineItem.setUnitPrice(UCPItem.Price.of(unitPrice, currency));
                // Quantity is not checked: zero gives a total of 0, and a negative quantity gives
                // a negative total.
                lineItem.setTotalPrice(UCPItem.Price.of(unitPrice * quantity, currency));
            }

            if (pd.imageUrl() != null) {
                lineItem.setImageUrl(pd.imageUrl());
            }
        }

        return lineItem;
    }

    // ---- Raw Map → UCPItem ----------------------------------------

    /**
     * Converts a raw document map to UCPItem.
     */
    public static UCPItem fromDocument(Map<String, Object> doc) {
        if (doc == null) return null;

        UCPItem item = new UCPItem();
        // The casts require Strings, Numbers, Maps and Lists in the expected places; any other
        // type throws ClassCastException. A missing key leaves the field null.
        item.setItemId((String) doc.get(strings[24]));
        item.setTitle((String) doc.get(strings[36]));
        item.setDescription((String) doc.get(strings[39]));

        Map<?, ?> pd = (Map<?, ?>) doc.get(strings[33]);
        if (pd != null) {
            item.setSku((String) pd.get(strings[19]));
            String currency = pd.get(strings[20]) != null
                ? (String) pd.get(strings[22]) : defaultCurrency;
            // Amounts pass through Number.doubleValue, so Integer, Long and Double values are all
            // accepted.
            if (pd.get(strings[2]) != null)
                item.setPrice(UCPItem.Price.of(((Number) pd.get(strings[5])).doubleValue(), currency));
            if (pd.get(strings[26]) != null)
                item.setSalePrice(UCPItem.Price.of(((Number) pd.get(strings[28])).doubleValue(), currency));

            if (pd.get(strings[15]) != null)
                item.setAvailability(toAvailability((String) pd.get(strings[52])));
            else
                item.setAvailability(strings[16]);

            if (pd.get(strings[37]) != null || pd.get(strings[10]) != null) {
                UCPItem.Rating rating = new UCPItem.Rating();
                // Each half of the rating is set only when its value is present, so the other half
                // can stay null.
                if (pd.get(strings[32]) != null) rating.setValue(((Number)pd.get(strings[32])).doubleValue());
                if (pd.get(strings[8]) != null) rating.setCount(((Number)pd.get(strings[8])).intValue());
                item.setRating(rating);
            }

            if (pd.get(strings[3]) != null) {
                UCPItem.Image img = new UCPItem.Image((String) pd.get(strings[0]));
                img.setType(strings[47]);
                item.setImages(List.of(img));
            }
            if (pd.get(strings[12]) != null) item.setUrl((String) pd.get(strings[53]));
            if (pd.get(strings[27]) != null) {
                item.setAttributes(withoutNulls((Map<String, Object>) pd.get(strings[11])));
            }
        }

        Map<?, ?> ed = (Map<?, ?>) doc.get(strings[25]);
        if (ed != null) {
            if (ed.get(strings[9]) != null) item.setBrand((String) ed.get(strings[45]));
            if (ed.get(strings[7]) != null) item.setCategory((String) ed.get(strings[40]));
            if (ed.get(strings[13]) != null)
                item.setCategories((List<String>) ed.get(strings[34]));
        }
        item.setCondition(strings[17]);

        return item;
    }

    // ---- Helpers -------------------------------------------------

    private static String toAvailability(String availability) {
        if (availability == null) return strings[29];
        // Upper-casing and trimming make the match ignore case and surrounding whitespace;
        // toUpperCase uses the default locale.
        String val = availability.toUpperCase().trim();
        // Each group of accepted spellings maps to one canonical table value, and the first group
        // that matches decides the result.
        if (val.equals(strings[55]) || val.equals(strings[35]) || val.equals(strings[30])
                || val.equals(strings[16])) {
            return strings[16];
        }
        if (val.equals(strings[43]) || val.equals(strings[41]) || val.equals(strings[31])
                || val.equals(strings[23]) || val.equals(strings[6])) {
            return strings[49];
        }
        if (val.equals(strings[50]) || val.equals(strings[18]) || val.equals(strings[14])) {
            return strings[46];
        }
        if (val.equals(strings[54]) || val.equals(strings[48]) || val.equals(strings[51])) {
            return strings[4];
        }
        if (val.equals(strings[38]) || val.equals(strings[21])) {
            return strings[16];
        }
        // Any unrecognised value falls back to the same result as the first group.
        return strings[16];
    }

    private static Map<String, Object> withoutNulls(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so {a=1, b=null, c=3} becomes {a=1, c=3}. A null
        // map argument would throw here.
        map.forEach((k, v) -> { if (v != null) result.put(k, v); });
        return result;
    }
}
