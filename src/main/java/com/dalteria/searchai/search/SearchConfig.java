/*
 * Holds the tunable settings for one search: field boosts, recency and click weights, vector
 * weight and threshold, query operator, sorting, paging, passage count, reranking and RAG options.
 * The constructor fills every field with fixed defaults, and fromMap and copy both start from such
 * a default instance before overwriting fields. fromMap and toMap translate to and from a
 * string-keyed map whose keys come from the static string table. merge folds another config's
 * non-default values into this one, and getDifferences reports field-by-field changes as text. The
 * string table is built once in the static initializer, which class initialization runs before any
 * constructor or static method.
 */
package com.dalteria.searchai.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration class for search operations.
 */
public class SearchConfig implements Serializable {

	/**
	 * Fixed version id keeps serialized instances readable while the field layout is unchanged;
	 * the static string table is not part of the serialized state.
	 */
	private static final long serialVersionUID = 1L;
	
	// Search boosting factors
	private int titleBoost ;
	private int descriptionBoost ;
	private int keywordsBoost ;
	private int urlBoost ;
	private int recencyDays ;
	private float urlLengthWeight ;
	private float clickWeight ;

	// Vector search parameters
	private double vectorWeight;
	/**
	 * These two are doubles while the other weights are floats, so fromMap reads them with
	 * doubleValue and merge compares them against double literals.
	 */
	private double vectorThreshold ;

	// Advanced search settings
	private float structuredBoost ;
	/**
	 * merge and getDifferences call equals on the string fields, so these must stay non-null once
	 * set.
	 */
	private String queryOperator ;
	private	String sortField ;

	private String sortDirection ;
	private String searchType ;
	private int pageSize ;
	private int passages ;
	
	// Custom relevance template
	private String relevanceTemplate;
	
	// Reranking options
	private boolean useReranking ;
	private int rerankTopK ;
	private String rerankModel ;
	
	// RAG (Retrieval Augmented Generation) options
	private boolean ragEnabled ;
	private int ragTopK ;
	
	/**
	 * Default constructor with sensible defaults
	 */
	public SearchConfig() {
		// Set defaults
		this.titleBoost = 25;
		this.descriptionBoost = 15;
		this.keywordsBoost = 25;
		this.urlBoost = 10;
		// The numeric defaults in this constructor are repeated as literals in merge, where a
		// value equal to the default counts as unset; change both places together.
		this.recencyDays = 1;
		this.urlLengthWeight = 1.0f;
		this.clickWeight = 5.0f;
		this.vectorWeight = 0.2;
		this.vectorThreshold = 0.6;
		this.structuredBoost = 2.0f;
		// The four string defaults come from the static table, and merge compares against a fresh
		// default instance, so these stay in step with merge without a second edit.
		this.queryOperator = strings[18];
		this.sortField = strings[54];
		this.sortDirection = strings[31];
		this.searchType = strings[48];
		this.pageSize = 10 ;
		this.passages = 3 ;
		// null means no template: toMap then omits the key and merge keeps the current template.
		this.relevanceTemplate = null;
		this.useReranking = false;
		this.rerankTopK = 50;
		this.rerankModel = strings[27];
		this.ragEnabled = false;
		this.ragTopK = 5;
	}
	
	
	/**
	 * Create a SearchConfig from a Map
	 */
	public static SearchConfig fromMap(Map<String, Object> map) {
		// Starting from defaults means any key absent from the map leaves the constructor value in
		// place.
		SearchConfig config = new SearchConfig();
		
		// A null map yields a plain default config rather than an exception.
		if (map == null) {
			return config;
		}
		
		if (map.containsKey(strings[40])) {
			// Numeric entries may be any Number subtype; intValue truncates, so 2.7 becomes 2. A
			// present key with a null value throws NullPointerException, and a non-Number value
			// throws ClassCastException.
			config.titleBoost = ((Number) map.get(strings[40])).intValue();
		}
		if (map.containsKey(strings[11])) {
			config.descriptionBoost = ((Number) map.get(strings[11])).intValue();
		}
		if (map.containsKey(strings[16])) {
			config.keywordsBoost = ((Number) map.get(strings[16])).intValue();
		}
		if (map.containsKey(strings[8])) {
			config.urlBoost = ((Number) map.get(strings[8])).intValue();
		}
		if (map.containsKey(strings[10])) {
			config.recencyDays = ((Number) map.get(strings[10])).intValue();
		}
		if (map.containsKey(strings[28])) {
			config.urlLengthWeight = ((Number) map.get(strings[28])).floatValue();
		}
		if (map.containsKey(strings[57])) {
			config.clickWeight = ((Number) map.get(strings[57])).floatValue();
		}
		if (map.containsKey(strings[39])) {
			config.vectorWeight = ((Number) map.get(strings[39])).doubleValue();
		}
		if (map.containsKey(strings[58])) {
			config.vectorThreshold = ((Number) map.get(strings[58])).doubleValue();
		}
		if (map.containsKey(strings[3])) {
			config.structuredBoost = ((Number) map.get(strings[3])).floatValue();
		}
		if (map.containsKey(strings[30])) {
			// String entries are cast directly, so a null value is accepted and stored here, but
			// merge and getDifferences call equals on this field and would then throw.
			config.queryOperator = (String) map.get(strings[30]);
		}
		if (map.containsKey(strings[1])) {
			config.sortField = (String) map.get(strings[1]);
		}
		if (map.containsKey(strings[21])) {
			config.sortDirection = (String) map.get(strings[21]);
		}
		if (map.containsKey(strings[17])) {
			config.searchType = (String) map.get(strings[17]);
		}
		if (map.containsKey(strings[41])) {
			config.pageSize = ((Number) map.get(strings[41])).intValue();
		}
		if (map.containsKey(strings[33])) {
			config.passages = ((Number) map.get(strings[33])).intValue();
		}
		if (map.containsKey(strings[22])) {
			// Unboxing the Boolean throws NullPointerException when the key maps to null.
			config.useReranking = (Boolean) map.get(strings[22]);
		}
		if (map.containsKey(strings[23])) {
			config.rerankTopK = ((Number) map.get(strings[23])).intValue();
		}
		if (map.containsKey(strings[32])) {
			config.rerankModel = (String) map.get(strings[32]);
		}
		if (map.containsKey(strings[13])) {
			config.ragEnabled = (Boolean) map.get(strings[13]);
		}
		if (map.containsKey(strings[45])) {
			config.ragTopK = ((Number) map.get(strings[45])).intValue();
		}
		if (map.containsKey(strings[59])) {
			config.relevanceTemplate = (String) map.get(strings[59]);
		}
		
		return config;
	}
	
	/**
	 * Convert this config to a Map
	 */
	public Map<String, Object> toMap() {
		// Primitives are boxed as Integer, Float, Double or Boolean, all of which fromMap can read
		// back through its Number or Boolean casts.
		Map<String, Object> configMap = new HashMap<>();
		configMap.put(strings[40], titleBoost);
		configMap.put(strings[11], descriptionBoost);
		configMap.put(strings[16], keywordsBoost);
		configMap.put(strings[8], urlBoost);
		configMap.put(strings[10], recencyDays);
		configMap.put(strings[28], urlLengthWeight);
		configMap.put(strings[57], clickWeight);
		configMap.put(strings[39], vectorWeight);
		configMap.put(strings[58], vectorThreshold);
		configMap.put(strings[3], structuredBoost);
		configMap.put(strings[30], queryOperator);
		configMap.put(strings[1], sortField);
		configMap.put(strings[21], sortDirection);
		configMap.put(strings[17], searchType);
		configMap.put(strings[41], pageSize);
		configMap.put(strings[33], passages);
		configMap.put(strings[22], useReranking);
		configMap.put(strings[23], rerankTopK);
		configMap.put(strings[32], rerankModel);
		configMap.put(strings[13], ragEnabled);
		configMap.put(strings[45], ragTopK);
		
		// relevanceTemplate is the only field left out of the map, and only when it is null.
		if (relevanceTemplate != null) {
			configMap.put(strings[26], relevanceTemplate);	
		}
		
		return configMap;
	}
	
	/**
	 * Create a copy of this SearchConfig object
	 */
	public SearchConfig copy() {
		// Every field is overwritten after construction, so the result does not depend on the
		// constructor defaults; String fields share the same instances with this object.
		SearchConfig newConfig = new SearchConfig();
		newConfig.titleBoost = this.titleBoost;
		newConfig.descriptionBoost = this.descriptionBoost;
		newConfig.keywordsBoost = this.keywordsBoost;
		newConfig.urlBoost = this.urlBoost;
		newConfig.recencyDays = this.recencyDays;
		newConfig.urlLengthWeight = this.urlLengthWeight;
		newConfig.clickWeight = this.clickWeight;
		newConfig.vectorWeight = this.vectorWeight;
		newConfig.vectorThreshold = this.vectorThreshold;
		newConfig.structuredBoost = this.structuredBoost;
		newConfig.queryOperator = this.queryOperator;
		newConfig.sortField = this.sortField;
		newConfig.sortDirection = this.sortDirection;
		newConfig.searchType = this.searchType;
		newConfig.pageSize = this.pageSize;
		newConfig.passages = this.passages;
		newConfig.relevanceTemplate = this.relevanceTemplate;
		newConfig.useReranking = this.useReranking;
		newConfig.rerankTopK = this.rerankTopK;
		newConfig.rerankModel = this.rerankModel;
		newConfig.ragEnabled = this.ragEnabled;
		newConfig.ragTopK = this.ragTopK;
		return newConfig;
	}
	
	/**
	 * Merge values from another SearchConfig.
	 * Only values that differ from the defaults are taken over.
	 */
	public void merge(SearchConfig other) {
		// A null argument leaves this config unchanged.
		if (other == null) {
			return;
		}
		
		// A fresh default instance supplies the string defaults to compare against.
		SearchConfig defaults = new SearchConfig();
		
		// A field is taken over only when other's value differs from its default, so other can
		// never reset a field back to the default: with this.titleBoost 40 and other.titleBoost
		// 25, titleBoost stays 40.
		if (other.titleBoost != 25) { 
			this.titleBoost = other.titleBoost;
		}
		if (other.descriptionBoost != 15) {
			this.descriptionBoost = other.descriptionBoost;
		}
		if (other.keywordsBoost != 25) {
			this.keywordsBoost = other.keywordsBoost;
		}
		if (other.urlBoost != 10) {
			this.urlBoost = other.urlBoost;
		}
		
		if (other.recencyDays != 1) {
			this.recencyDays = other.recencyDays;
		}
		
		// Floats are compared exactly here: 1.0f against 1.00001f counts as different, unlike
		// getDifferences, which ignores gaps up to 0.001.
		if (other.urlLengthWeight != 1.0f) {
			this.urlLengthWeight = other.urlLengthWeight;
		}
		
		if (other.clickWeight != 5.0f) {
			this.clickWeight = other.clickWeight;
		}
		
		if (other.vectorWeight != 0.2) {
			this.vectorWeight = other.vectorWeight;
		}
		
		if (other.vectorThreshold != 0.6) {
			this.vectorThreshold = other.vectorThreshold;
		}
		
		if (other.structuredBoost != 2.0f) {
			this.structuredBoost = other.structuredBoost;
		}
		
		// other's string fields must be non-null, since equals is called on them.
		if (!other.queryOperator.equals(defaults.queryOperator)) {
			this.queryOperator = other.queryOperator;
		}
		
		if (!other.sortField.equals(defaults.sortField)) {
			this.sortField = other.sortField;
		}
		
		if (!other.sortDirection.equals(defaults.sortDirection)) {
			this.sortDirection = other.sortDirection;
		}
		
		if (!other.searchType.equals(defaults.searchType)) {
			this.searchType = other.searchType;
		}
		
		if (other.pageSize != 10) {
			this.pageSize = other.pageSize;
		}
		
		if (other.passages != 3) {
			this.passages = other.passages;
		}
		
		// Any non-null template in other replaces the current one.
		if (other.relevanceTemplate != null) {
			this.relevanceTemplate = other.relevanceTemplate;
		}
	}
	
	/**
	 * Get differences between this config and another
	 */
	public Map<String, String> getDifferences(SearchConfig other) {
		// other must be non-null, as it is dereferenced without a check. Each entry maps a key
		// from the table to this value, a separator string and other's value, in that order; equal
		// fields add nothing, so two identical configs give an empty map.
		Map<String, String> differences = new HashMap<>();
		
		if (this.titleBoost != other.titleBoost) {
			differences.put(strings[15], this.titleBoost + strings[51] + other.titleBoost);
		}
		if (this.descriptionBoost != other.descriptionBoost) {
			differences.put(strings[12], this.descriptionBoost + strings[36] + other.descriptionBoost);
		}
		if (this.keywordsBoost != other.keywordsBoost) {
			differences.put(strings[44], this.keywordsBoost + strings[36] + other.keywordsBoost);
		}
		if (this.urlBoost != other.urlBoost) {
			differences.put(strings[14], this.urlBoost + strings[36] + other.urlBoost);
		}
		
		if (this.recencyDays != other.recencyDays) {
			differences.put(strings[47], this.recencyDays + strings[36] + other.recencyDays);
		}
		
		// Float and double fields count as different only beyond 0.001: clickWeight 5.0 against
		// 5.0005 adds no entry, while 5.0 against 5.01 does.
		if (Math.abs(this.urlLengthWeight - other.urlLengthWeight) > 0.001) {
			differences.put(strings[34], this.urlLengthWeight + strings[36] + other.urlLengthWeight);
		}
		
		if (Math.abs(this.clickWeight - other.clickWeight) > 0.001) {
			differences.put(strings[25], this.clickWeight + strings[36] + other.clickWeight);
		}
		
		if (Math.abs(this.vectorWeight - other.vectorWeight) > 0.001) {
			differences.put(strings[29], this.vectorWeight + strings[36] + other.vectorWeight);
		}
		
		if (Math.abs(this.vectorThreshold - other.vectorThreshold) > 0.001) {
			differences.put(strings[56], this.vectorThreshold + strings[36] + other.vectorThreshold);
		}
		
		if (Math.abs(this.structuredBoost - other.structuredBoost) > 0.001) {
			differences.put(strings[19], this.structuredBoost + strings[36] + other.structuredBoost);
		}
		
		// This config's string fields must be non-null, since equals is called on them.
		if (!this.queryOperator.equals(other.queryOperator)) {
			differences.put(strings[46], this.queryOperator + strings[36] + other.queryOperator);
		}
		
		if (!this.sortField.equals(other.sortField)) {
			differences.put(strings[5], this.sortField + strings[36] + other.sortField);
		}
		
		if (!this.sortDirection.equals(other.sortDirection)) {
			differences.put(strings[0], this.sortDirection + strings[36] + other.sortDirection);
		}
		
		if (!this.searchType.equals(other.searchType)) {
			differences.put(strings[24], this.searchType + strings[36] + other.searchType);
		}
		
		if (this.pageSize != other.pageSize) {
			differences.put(strings[20], this.pageSize + strings[36] + other.pageSize);
		}
		
		if (this.passages != other.passages) {
			differences.put(strings[38], this.passages + strings[36] + other.passages);
		}
		
		// Boolean values appear in the entry as true or false through string concatenation.
		if (this.useReranking != other.useReranking) {
			differences.put(strings[49], this.useReranking + strings[36] + other.useReranking);
		}
		
		if (this.rerankTopK != other.rerankTopK) {
			differences.put(strings[50], this.rerankTopK + strings[36] + other.rerankTopK);
		}
		
		if (!this.rerankModel.equals(other.rerankModel)) {
			differences.put(strings[52], this.rerankModel + strings[36] + other.rerankModel);
		}
		
		if (this.ragEnabled != other.ragEnabled) {
			differences.put(strings[6], this.ragEnabled + strings[36] + other.ragEnabled);
		}
		
		if (this.ragTopK != other.ragTopK) {
			differences.put(strings[2], this.ragTopK + strings[36] + other.ragTopK);
		}
		
		return differences;
	}
	
	//----------------------------- Getters and Setters ------------------------------------
	
	public int getTitleBoost() {
		return titleBoost;
	}

	/**
	 * Setters store values as given, with no range checks; negative boosts or page sizes pass
	 * through unchanged.
	 */
	public void setTitleBoost(int titleBoost) {
		this.titleBoost = titleBoost;
	}

	public int getDescriptionBoost() {
		return descriptionBoost;
	}

	public void setDescriptionBoost(int descriptionBoost) {
		this.descriptionBoost = descriptionBoost;
	}

	public int getKeywordsBoost() {
		return keywordsBoost;
	}

	public void setKeywordsBoost(int keywordsBoost) {
		this.keywordsBoost = keywordsBoost;
	}

	public int getUrlBoost() {
		return urlBoost;
	}

	public void setUrlBoost(int urlBoost) {
		this.urlBoost = urlBoost;
	}

	public int getRecencyDays() {
		return recencyDays;
	}

	public void setRecencyDays(int recencyDays) {
		this.recencyDays = recencyDays;
	}

	public float getUrlLengthWeight() {
		return urlLengthWeight;
	}

	public void setUrlLengthWeight(float urlLengthWeight) {
		this.urlLengthWeight = urlLengthWeight;
	}

	public float getClickWeight() {
		return clickWeight;
	}

	public void setClickWeight(float clickWeight) {
		this.clickWeight = clickWeight;
	}

	public double getVectorWeight() {
		return vectorWeight;
	}

	public void setVectorWeight(double vectorWeight) {
		this.vectorWeight = vectorWeight;
	}

	public double getVectorThreshold() {
		return vectorThreshold;
	}

	public void setVectorThreshold(double vectorThreshold) {
		this.vectorThreshold = vectorThreshold;
	}

	public float getStructuredBoost() {
		return structuredBoost;
	}

	public void setStructuredBoost(float structuredBoost) {
		this.structuredBoost = structuredBoost;
	}

	public String getQueryOperator() {
		return queryOperator;
	}

	/**
	 * A null stored here makes merge or getDifferences throw when they compare this field.
	 */
	public void setQueryOperator(String queryOperator) {
		this.queryOperator = queryOperator;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPassages() {
		return passages;
	}

	public void setPassages(int passages) {
		this.passages = passages;
	}

	public String getRelevanceTemplate() {
		return relevanceTemplate;
	}

	public void setRelevanceTemplate(String relevanceTemplate) {
		this.relevanceTemplate = relevanceTemplate;
	}

	public boolean isUseReranking() {
		return useReranking;
	}

	public void setUseReranking(boolean useReranking) {
		this.useReranking = useReranking;
	}

	public int getRerankTopK() {
		return rerankTopK;
	}

	public void setRerankTopK(int rerankTopK) {
		this.rerankTopK = rerankTopK;
	}

	public String getRerankModel() {
		return rerankModel;
	}

	public void setRerankModel(String rerankModel) {
		this.rerankModel = rerankModel;
	}

	public boolean isRagEnabled() {
		return ragEnabled;
	}

	public void setRagEnabled(boolean ragEnabled) {
		this.ragEnabled = ragEnabled;
	}

	public int getRagTopK() {
		return ragTopK;
	}

	public void setRagTopK(int ragTopK) {
		this.ragTopK = ragTopK;
	}
	
	@Override
	public String toString() {
		// Includes only the boosts, vector settings, query operator and search type, each preceded
		// by a string from the table.
		return strings[7]+titleBoost+strings[35]+descriptionBoost+strings[9]+keywordsBoost+strings[37]
				+urlBoost+strings[42]+vectorWeight+strings[4]+vectorThreshold+strings[43]+queryOperator+strings[55]+
				searchType+strings[53];
	}
	/**
	 * Shared table of map keys, default strings and text pieces used throughout the class, filled
	 * once by the static initializer below.
	 */
	private static final String strings[];
	static {
		// Decodes the string table from two encoded blocks of length-prefixed chunks
		String[] decoded = new String[60];
		// count is the next free slot; each chunk fills one slot in order, so table indices follow
		// chunk order across both blocks.
		int count = 0;
		String source = "";
		int length = source.length();
		int key = 67;
		boolean secondBlock = false;
		// The first chunk of each block has a fixed length, 13 here and 15 for the second block;
		// after that, each chunk's length is the character just before it in the source.
		char chunkLength = 13;
		int pos = -1;
		while (true) {
			// Pre-incrementing pos skips the length character, or moves from -1 to 0 for a block's
			// first chunk.
			String chunk = source.substring(++pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles through seven constants by character position and is XORed with
				// the block key; at position 9, i % 7 is 2, so that character is XORed with 67 ^
				// 34 = 97.
				switch (i % 7) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 93;
					break;
				case 4:
					mask = 69;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 21;
					break;
				}
				chars[i] ^= key ^ mask;
			}
			// Interning makes equal table entries share one instance.
			chunk = new String(chars).intern();
			decoded[count++] = chunk;
			// Advance past the chunk; if characters remain, the next one is the length of the
			// following chunk.
			if ((pos += chunkLength) < length) {
				chunkLength = source.charAt(pos);
				continue;
			}
			// Once the second block is exhausted, the table is complete.
			if (secondBlock) {
				break;
			}
			// Switch to the second block with its own key and first-chunk length, restarting pos
			// at -1.
			source = "";
			length = source.length();
			chunkLength = 15;
			pos = -1;
			key = 5;
			secondBlock = true;
		}
		// The table is published only after both blocks are decoded.
		strings = decoded;
	}
	
}
