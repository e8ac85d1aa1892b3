/*
 * Holds the tunable parameters of a product search experiment: relevance boosts, persona weights,
 * merchandising factors, hybrid vector and image settings, display options, recommendations and
 * filters. Instances come from the no-argument constructor with field defaults, from the Builder,
 * from the copy constructor, or from fromMap, which reads a nested map of sections. toMap writes
 * the same fields back out as seven nested sections. Every map key, and several default strings,
 * are entries of the static STRINGS table, which the static initializer fills once before any
 * instance exists. The fields are package-private, so classes in this package can also change them
 * directly.
 */
package com.dalteria.ecommerce.abtest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Configuration object for product search A/B testing.
 * Contains all parameters that can be varied in experiments.
 */
public class ProductSearchConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // Relevance tuning
    double nameBoost = 3.0;
    double brandBoost = 2.5;
    double categoryBoost = 2.0;
    double descriptionBoost = 1.0;
    double featureBoost = 1.5;
    double skuBoost = 5.0;

    // Persona settings
    double personaWeight = 1.5;
    double useCaseWeight = 1.3;
    double behaviorWeight = 1.2;
    boolean personaReranking = true;

    // Merchandising
    double priceSensitivity = 0.0;
    double marginBoost = 0.0;
    double inventoryPriority = 1.0;
    double newProductBoost = 0.0;
    double promotionBoost = 0.0;
    double ratingWeight = 0.5;
    double popularityWeight = 0.3;

    // Hybrid search
    double vectorWeight = 0.3;
    double vectorThreshold = 0.7;
    boolean imageSearchEnabled = false;
    double imageSimilarityWeight = 0.2;

    // Display settings
    int pageSize = 20;
    boolean facetsEnabled = true;
    int maxFacetValues = 10;
    /**
     * Each instance starts with its own fixed-size list from Arrays.asList, so adding to the list
     * returned by getFacetFields throws UnsupportedOperationException. The copy constructor and
     * Builder.facetFields replace it with a resizable ArrayList.
     */
    List<String> facetFields = Arrays.asList(STRINGS[4], STRINGS[41], STRINGS[78], STRINGS[87]);
    String defaultSort = STRINGS[57];
    /**
     * This field is private and the Builder has no setter for it, so within this class only
     * fromMap sets it, and the copy constructor carries it over.
     */
    private boolean spellingSuggestions =true;

    // Recommendations
    boolean relatedProductsEnabled = true;
    int relatedProductsCount = 4;
    /**
     * Like defaultSort and the facet names, this default is read from STRINGS. That works because
     * the static table is complete before any instance initializer runs.
     */
    String relatedProductsAlgorithm = STRINGS[36];

    // Filters
    boolean excludeOutOfStock = false;
    double minRating = 0.0;
    /**
     * Boxed so that null can mean no bound is set. toMap leaves a null price out of the filters
     * section, and Builder.priceRange may pass null for either side.
     */
    Double minPrice = null;
    Double maxPrice = null;

    /**
     * Indexed by position. Each slot holds the chunk decoded in that order by the static block,
     * and every key in toMap, fromMap and toString is looked up here by index.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table used for map keys and text
    static {
        // Up to 94 decoded entries. count is the index of the next free slot and advances once per
        // chunk.
        String[] decoded = new String[94];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Only the first chunk of a segment has a fixed length. Every later chunk's length is the
        // character stored right after the previous chunk.
        int chunkLength = 4;
        // Starts at -1 because the loop increments offset before reading, so the first substring
        // begins at 0.
        int offset = -1;
        int key = 51;
        boolean secondPart = false;
        while (true) {
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles with period 7 over the position inside the current chunk and
                // restarts at 0 for every chunk. For example, position 9 gives 9 % 7 = 2, so it
                // uses mask 57.
                switch (pos % 7) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 4;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                // Each character is XORed with key ^ mask. The key stays fixed for a whole
                // segment, so only the position changes the mask within it.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // Interned so that equal keys share one String instance.
            decoded[count++] = new String(chars).intern();
            // After this step, offset points at the length character. With a 4-character chunk at
            // 0..3, offset becomes 4, that character gives the next length, and the loop's
            // increment moves offset to 5, where the next chunk begins.
            offset += chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // The loop stops only after the second segment has been read to its end.
            if (secondPart) {
                break;
            }
            // The second segment starts over with its own first chunk length of 14 and key 50. Its
            // entries keep filling decoded after the first segment's.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 14;
            offset = -1;
            key = 50;
            secondPart = true;
        }
        // Assigned only once the whole table is built, so the final static field is never seen
        // half-filled.
        STRINGS = decoded;
    }

    public ProductSearchConfig() {
    }

    // Copy constructor
    public ProductSearchConfig(ProductSearchConfig other) {
        this.nameBoost = other.nameBoost;
        this.brandBoost = other.brandBoost;
        this.categoryBoost = other.categoryBoost;
        this.descriptionBoost = other.descriptionBoost;
        this.featureBoost = other.featureBoost;
        this.skuBoost = other.skuBoost;

        this.personaWeight = other.personaWeight;
        this.useCaseWeight = other.useCaseWeight;
        this.behaviorWeight = other.behaviorWeight;
        this.personaReranking = other.personaReranking;

        this.priceSensitivity = other.priceSensitivity;
        this.marginBoost = other.marginBoost;
        this.inventoryPriority = other.inventoryPriority;
        this.newProductBoost = other.newProductBoost;
        this.promotionBoost = other.promotionBoost;
        this.ratingWeight = other.ratingWeight;
        this.popularityWeight = other.popularityWeight;

        this.vectorWeight = other.vectorWeight;
        this.vectorThreshold = other.vectorThreshold;
        this.imageSearchEnabled = other.imageSearchEnabled;
        this.imageSimilarityWeight = other.imageSimilarityWeight;

        this.pageSize = other.pageSize;
        this.facetsEnabled = other.facetsEnabled;
        this.maxFacetValues = other.maxFacetValues;
        this.facetFields = new ArrayList<>(other.facetFields);
        this.defaultSort = other.defaultSort;
        this.spellingSuggestions = other.spellingSuggestions;

        this.relatedProductsEnabled = other.relatedProductsEnabled;
        this.relatedProductsCount = other.relatedProductsCount;
        this.relatedProductsAlgorithm = other.relatedProductsAlgorithm;

        this.excludeOutOfStock = other.excludeOutOfStock;
        this.minRating = other.minRating;
        this.minPrice = other.minPrice;
        this.maxPrice = other.maxPrice;
    }

    /**
     * Creates a builder for this config.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts this config to a map.
     */
    public Map<String, Object> toMap() {
        // Builds seven section maps in a fixed order. LinkedHashMap keeps both the section order
        // and the key order inside each section. Primitive fields are autoboxed. facetFields is
        // stored by reference, so changing the list taken from the map changes this config as
        // well.
        Map<String, Object> map = new LinkedHashMap<>();

        Map<String, Object> relevance = new LinkedHashMap<>();
        relevance.put(STRINGS[22], nameBoost);
        relevance.put(STRINGS[73], brandBoost);
        relevance.put(STRINGS[18], categoryBoost);
        relevance.put(STRINGS[62], descriptionBoost);
        relevance.put(STRINGS[82], featureBoost);
        relevance.put(STRINGS[53], skuBoost);
        map.put(STRINGS[79], relevance);

        Map<String, Object> persona = new LinkedHashMap<>();
        persona.put(STRINGS[2], personaWeight);
        persona.put(STRINGS[54], useCaseWeight);
        persona.put(STRINGS[71], behaviorWeight);
        persona.put(STRINGS[33], personaReranking);
        map.put(STRINGS[23], persona);

        Map<String, Object> merch = new LinkedHashMap<>();
        merch.put(STRINGS[5], priceSensitivity);
        merch.put(STRINGS[24], marginBoost);
        merch.put(STRINGS[89], inventoryPriority);
        merch.put(STRINGS[43], newProductBoost);
        merch.put(STRINGS[76], promotionBoost);
        merch.put(STRINGS[17], ratingWeight);
        merch.put(STRINGS[31], popularityWeight);
        map.put(STRINGS[27], merch);

        Map<String, Object> hybrid = new LinkedHashMap<>();
        hybrid.put(STRINGS[83], vectorWeight);
        hybrid.put(STRINGS[81], vectorThreshold);
        hybrid.put(STRINGS[90], imageSearchEnabled);
        hybrid.put(STRINGS[66], imageSimilarityWeight);
        map.put(STRINGS[10], hybrid);

        Map<String, Object> display = new LinkedHashMap<>();
        display.put(STRINGS[34], pageSize);
        display.put(STRINGS[45], facetsEnabled);
        display.put(STRINGS[13], maxFacetValues);
        display.put(STRINGS[64], facetFields);
        display.put(STRINGS[69], defaultSort);
        display.put(STRINGS[67], spellingSuggestions);
        map.put(STRINGS[55], display);

        Map<String, Object> recommendations = new LinkedHashMap<>();
        recommendations.put(STRINGS[1], relatedProductsEnabled);
        recommendations.put(STRINGS[15], relatedProductsCount);
        recommendations.put(STRINGS[58], relatedProductsAlgorithm);
        map.put(STRINGS[11], recommendations);

        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put(STRINGS[49], excludeOutOfStock);
        filters.put(STRINGS[93], minRating);
        // The optional prices appear only when set. An absent key, rather than a null value, marks
        // a missing bound.
        if (minPrice != null) {
        	filters.put(STRINGS[37], minPrice);
		}
        if (maxPrice != null) {
        	filters.put(STRINGS[28], maxPrice);
		}
        map.put(STRINGS[85], filters);
        return map;
    }

    /**
     * Creates a config from a map.
     */
    @SuppressWarnings("unchecked")
    public static ProductSearchConfig fromMap(Map<String, Object> map) {
        // Starts from the field defaults. Every section and every key inside it is optional, so
        // anything missing keeps its default value.
        ProductSearchConfig config = new ProductSearchConfig();

        if (map.containsKey(STRINGS[35])) {
            // A section value that is not a Map throws ClassCastException. A null section value
            // throws NullPointerException at the next containsKey call.
            Map<String, Object> relevance = (Map<String, Object>) map.get(STRINGS[35]);
            if (relevance.containsKey(STRINGS[0])) {
				config.nameBoost = asDouble(relevance.get(STRINGS[0]));
			}
            if (relevance.containsKey(STRINGS[73])) {
				config.brandBoost = asDouble(relevance.get(STRINGS[73]));
			}
            if (relevance.containsKey(STRINGS[18])) {
				config.categoryBoost = asDouble(relevance.get(STRINGS[18]));
			}
            if (relevance.containsKey(STRINGS[21])) {
				config.descriptionBoost = asDouble(relevance.get(STRINGS[21]));
			}
            if (relevance.containsKey(STRINGS[38])) {
				config.featureBoost = asDouble(relevance.get(STRINGS[38]));
			}
            if (relevance.containsKey(STRINGS[19])) {
				config.skuBoost = asDouble(relevance.get(STRINGS[19]));
			}
        }

        if (map.containsKey(STRINGS[77])) {
            Map<String, Object> persona = (Map<String, Object>) map.get(STRINGS[77]);
            if (persona.containsKey(STRINGS[40])) {
				config.personaWeight = asDouble(persona.get(STRINGS[40]));
			}
            if (persona.containsKey(STRINGS[7])) {
				config.useCaseWeight = asDouble(persona.get(STRINGS[7]));
			}
            if (persona.containsKey(STRINGS[59])) {
				config.behaviorWeight = asDouble(persona.get(STRINGS[59]));
			}
            if (persona.containsKey(STRINGS[63])) {
				// The Boolean fields accept only Boolean values. A null value fails on unboxing,
				// and a String such as "true" throws ClassCastException, whereas the numeric
				// fields also accept numeric strings through asDouble and asInt.
				config.personaReranking = (Boolean) persona.get(STRINGS[63]);
			}
        }

        if (map.containsKey(STRINGS[6])) {
            Map<String, Object> merch = (Map<String, Object>) map.get(STRINGS[6]);
            if (merch.containsKey(STRINGS[3])) {
				config.priceSensitivity = asDouble(merch.get(STRINGS[3]));
			}
            if (merch.containsKey(STRINGS[44])) {
				config.marginBoost = asDouble(merch.get(STRINGS[44]));
			}
            if (merch.containsKey(STRINGS[61])) {
				config.inventoryPriority = asDouble(merch.get(STRINGS[61]));
			}
            if (merch.containsKey(STRINGS[46])) {
				config.newProductBoost = asDouble(merch.get(STRINGS[46]));
			}
            if (merch.containsKey(STRINGS[20])) {
				config.promotionBoost = asDouble(merch.get(STRINGS[20]));
			}
            if (merch.containsKey(STRINGS[65])) {
				config.ratingWeight = asDouble(merch.get(STRINGS[65]));
			}
            if (merch.containsKey(STRINGS[86])) {
				config.popularityWeight = asDouble(merch.get(STRINGS[86]));
			}
        }

        if (map.containsKey(STRINGS[84])) {
            Map<String, Object> hybrid = (Map<String, Object>) map.get(STRINGS[84]);
            if (hybrid.containsKey(STRINGS[50])) {
				config.vectorWeight = asDouble(hybrid.get(STRINGS[50]));
			}
            if (hybrid.containsKey(STRINGS[29])) {
				config.vectorThreshold = asDouble(hybrid.get(STRINGS[29]));
			}
            if (hybrid.containsKey(STRINGS[9])) {
				config.imageSearchEnabled = (Boolean) hybrid.get(STRINGS[9]);
			}
            if (hybrid.containsKey(STRINGS[16])) {
				config.imageSimilarityWeight = asDouble(hybrid.get(STRINGS[16]));
			}
        }

        if (map.containsKey(STRINGS[88])) {
            Map<String, Object> display = (Map<String, Object>) map.get(STRINGS[88]);
            if (display.containsKey(STRINGS[39])) {
				// asInt truncates fractional numbers, so a Double 20.9 gives a page size of 20.
				config.pageSize = asInt(display.get(STRINGS[39]));
			}
            if (display.containsKey(STRINGS[48])) {
				config.facetsEnabled = (Boolean) display.get(STRINGS[48]);
			}
            if (display.containsKey(STRINGS[75])) {
				config.maxFacetValues = asInt(display.get(STRINGS[75]));
			}
            if (display.containsKey(STRINGS[42])) {
				// The list is stored as given, without a copy, and the unchecked cast does not
				// check the element types. A later change to the caller's list is therefore seen
				// by this config.
				config.facetFields = (List<String>) display.get(STRINGS[42]);
			}
            if (display.containsKey(STRINGS[80])) {
				// A non-String value throws ClassCastException. A null value is stored as null.
				config.defaultSort = (String) display.get(STRINGS[80]);
			}
            if (display.containsKey(STRINGS[51])) {
				config.spellingSuggestions = (Boolean) display.get(STRINGS[51]);
			}
        }

        if (map.containsKey(STRINGS[12])) {
            Map<String, Object> rec = (Map<String, Object>) map.get(STRINGS[12]);
            if (rec.containsKey(STRINGS[14])) {
				config.relatedProductsEnabled = (Boolean) rec.get(STRINGS[14]);
			}
            if (rec.containsKey(STRINGS[91])) {
				config.relatedProductsCount = asInt(rec.get(STRINGS[91]));
			}
            if (rec.containsKey(STRINGS[74])) {
				config.relatedProductsAlgorithm = (String) rec.get(STRINGS[74]);
			}
        }

        if (map.containsKey(STRINGS[30])) {
            Map<String, Object> filters = (Map<String, Object>) map.get(STRINGS[30]);
            if (filters.containsKey(STRINGS[70])) {
				config.excludeOutOfStock = (Boolean) filters.get(STRINGS[70]);
			}
            if (filters.containsKey(STRINGS[60])) {
				config.minRating = asDouble(filters.get(STRINGS[60]));
			}
            if (filters.containsKey(STRINGS[52])) {
				// asDouble returns a primitive that is then autoboxed, so a present key can never
				// leave minPrice null. A null value throws NullPointerException instead.
				config.minPrice = asDouble(filters.get(STRINGS[52]));
			}
            if (filters.containsKey(STRINGS[68])) {
				config.maxPrice = asDouble(filters.get(STRINGS[68]));
			}
        }

        return config;
    }

    /**
     * A Number is widened directly, so Integer 3 becomes 3.0. Anything else is parsed from its
     * toString, so "2.5" becomes 2.5. A null value throws NullPointerException, and unparseable
     * text throws NumberFormatException.
     */
    private static double asDouble(Object value) {
        if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
        return Double.parseDouble(value.toString());
    }

    /**
     * Number.intValue truncates toward zero, so 7.8 becomes 7. The string path uses
     * Integer.parseInt, so "20.5" throws NumberFormatException even though the number 20.5 is
     * accepted.
     */
    private static int asInt(Object value) {
        if (value instanceof Number) {
			return ((Number) value).intValue();
		}
        return Integer.parseInt(value.toString());
    }

    // Getters

    public double getNameBoost() {
        return nameBoost;
    }

    public double getBrandBoost() {
        return brandBoost;
    }

    public double getCategoryBoost() {
        return categoryBoost;
    }

    public double getDescriptionBoost() {
        return descriptionBoost;
    }

    public double getFeatureBoost() {
        return featureBoost;
    }

    public double getSkuBoost() {
        return skuBoost;
    }

    public double getPersonaWeight() {
        return personaWeight;
    }

    public double getUseCaseWeight() {
        return useCaseWeight;
    }

    public double getBehaviorWeight() {
        return behaviorWeight;
    }

    public boolean isPersonaReranking() {
        return personaReranking;
    }

    public double getPriceSensitivity() {
        return priceSensitivity;
    }

    public double getMarginBoost() {
        return marginBoost;
    }

    public double getInventoryPriority() {
        return inventoryPriority;
    }

    public double getNewProductBoost() {
        return newProductBoost;
    }

    public double getPromotionBoost() {
        return promotionBoost;
    }

    public double getRatingWeight() {
        return ratingWeight;
    }

    public double getPopularityWeight() {
        return popularityWeight;
    }

    public double getVectorWeight() {
        return vectorWeight;
    }

    public double getVectorThreshold() {
        return vectorThreshold;
    }

    public boolean isImageSearchEnabled() {
        return imageSearchEnabled;
    }

    public double getImageSimilarityWeight() {
        return imageSimilarityWeight;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isFacetsEnabled() {
        return facetsEnabled;
    }

    public int getMaxFacetValues() {
        return maxFacetValues;
    }

    public List<String> getFacetFields() {
        // Returns the live list, not a copy. Whether callers can change it depends on how it was
        // set: the default and fromMap lists may be fixed-size, while copies are resizable.
        return facetFields;
    }

    public String getDefaultSort() {
        return defaultSort;
    }

    public boolean isSpellingSuggestions() {
        return spellingSuggestions;
    }

    public boolean isRelatedProductsEnabled() {
        return relatedProductsEnabled;
    }

    public int getRelatedProductsCount() {
        return relatedProductsCount;
    }

    public String getRelatedProductsAlgorithm() {
        return relatedProductsAlgorithm;
    }

    public boolean isExcludeOutOfStock() {
        return excludeOutOfStock;
    }

    public double getMinRating() {
        return minRating;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    @Override
    public String toString() {
        // Shows only four fields, vectorWeight, personaWeight, priceSensitivity and marginBoost,
        // joined by label text from STRINGS. Changes to the other fields do not show up here.
        return STRINGS[32] +
                vectorWeight +
                STRINGS[26] + personaWeight +
                STRINGS[25] + priceSensitivity +
                STRINGS[92] + marginBoost +
                "";
    }

	/**
	 * Builder for ProductSearchConfig.
	 */
	public static class Builder {
		/**
		 * One mutable config that every setter changes in place. It never leaves the builder
		 * directly, only as a copy made by build.
		 */
		private final ProductSearchConfig config = new ProductSearchConfig();

		public Builder nameBoost(double boost) {
			config.nameBoost = boost;
			return this;
		}

		public Builder brandBoost(double boost) {
			config.brandBoost = boost;
			return this;
		}

		public Builder categoryBoost(double boost) {
			config.categoryBoost = boost;
			return this;
		}

		public Builder descriptionBoost(double boost) {
			config.descriptionBoost = boost;
			return this;
		}

		public Builder featureBoost(double boost) {
			config.featureBoost = boost;
			return this;
		}

		public Builder skuBoost(double boost) {
			config.skuBoost = boost;
			return this;
		}

		public Builder personaWeight(double weight) {
			config.personaWeight = weight;
			return this;
		}

		public Builder useCaseWeight(double weight) {
			config.useCaseWeight = weight;
			return this;
		}

		public Builder behaviorWeight(double weight) {
			config.behaviorWeight = weight;
			return this;
		}

		public Builder personaReranking(boolean enabled) {
			config.personaReranking = enabled;
			return this;
		}

		public Builder priceSensitivity(double sensitivity) {
			config.priceSensitivity = sensitivity;
			return this;
		}

		public Builder marginBoost(double boost) {
			config.marginBoost = boost;
			return this;
		}

		public Builder inventoryPriority(double priority) {
			config.inventoryPriority = priority;
			return this;
		}

		public Builder newProductBoost(double boost) {
			config.newProductBoost = boost;
			return this;
		}

		public Builder promotionBoost(double boost) {
			config.promotionBoost = boost;
			return this;
		}

		public Builder ratingWeight(double weight) {
			config.ratingWeight = weight;
			return this;
		}

		public Builder popularityWeight(double weight) {
			config.popularityWeight = weight;
			return this;
		}

		public Builder vectorWeight(double weight) {
			config.vectorWeight = weight;
			return this;
		}

		public Builder vectorThreshold(double threshold) {
			config.vectorThreshold = threshold;
			return this;
		}

		public Builder imageSearchEnabled(boolean enabled) {
			config.imageSearchEnabled = enabled;
			return this;
		}

		public Builder imageSimilarityWeight(double weight) {
			config.imageSimilarityWeight = weight;
			return this;
		}

		public Builder pageSize(int size) {
			config.pageSize = size;
			return this;
		}

		public Builder facetsEnabled(boolean enabled) {
			config.facetsEnabled = enabled;
			return this;
		}

		public Builder maxFacetValues(int max) {
			config.maxFacetValues = max;
			return this;
		}

		public Builder facetFields(List<String> fields) {
			// Copies the argument, so later changes to the caller's list do not reach the config.
			// A null argument throws NullPointerException.
			config.facetFields = new ArrayList<>(fields);
			return this;
		}

		public Builder defaultSort(String sort) {
			config.defaultSort = sort;
			return this;
		}

		public Builder relatedProductsEnabled(boolean enabled) {
			config.relatedProductsEnabled = enabled;
			return this;
		}

		public Builder relatedProductsCount(int count) {
			config.relatedProductsCount = count;
			return this;
		}

		public Builder relatedProductsAlgorithm(String algorithm) {
			config.relatedProductsAlgorithm = algorithm;
			return this;
		}

		public Builder excludeOutOfStock(boolean exclude) {
			config.excludeOutOfStock = exclude;
			return this;
		}

		public Builder minRating(double rating) {
			config.minRating = rating;
			return this;
		}

		/**
		 * Sets both bounds in one call, and either may be null. Calling it again replaces both
		 * bounds, including resetting one to null.
		 */
		public Builder priceRange(Double min, Double max) {
			config.minPrice = min;
			config.maxPrice = max;
			return this;
		}

		public ProductSearchConfig build() {
			// Returns a copy through the copy constructor, so setter calls after build do not
			// affect configs already built. Calling build twice gives two independent objects.
			return new ProductSearchConfig(config);
		}
	}
}
