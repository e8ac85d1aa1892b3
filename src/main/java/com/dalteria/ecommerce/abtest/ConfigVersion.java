/*
 * Holds one versioned snapshot of a search configuration together with its authorship, parent
 * link, timestamps, benchmark scores and tags. toMap renders every field, nesting the
 * configuration's own map, while toSummaryMap gives a lighter view without the collection, parent,
 * tags or configuration. Both take their keys from a string table filled once at class load by
 * decodeChunks and maskAt.
 */
package com.dalteria.ecommerce.abtest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A versioned snapshot of product search configuration.
 */
public class ConfigVersion {

	public final String id;
	public final String collectionId;
	public final String name;
	public final String description;
	public final ProductSearchConfig config;
	public final String createdBy;
	public final String parentVersionId;
	public final Instant createdAt;
	/**
	 * The only mutable field; it stays null until activateVersion in SearchConfigVersion stamps
	 * it.
	 */
	public Instant activatedAt;
	/**
	 * Only the references are final: toMap and toSummaryMap insert these live maps rather than
	 * copies, so later score or tag changes show through in maps already returned.
	 */
	public final Map<String, Double> benchmarkScores = new LinkedHashMap<>();
	public final Map<String, String> tags = new LinkedHashMap<>();

	/** Packed string table, decoded once at class load. */
	private static final String[] STRINGS;

	static {
		String[] table = new String[18];
		// The second call starts writing at the index the first returns, so both fill one 18-slot
		// table without gaps.
		int count = decodeChunks("", 11, 72, table, 0);
		decodeChunks("", 6, 38, table, count);
		STRINGS = table;
	}

	public ConfigVersion(String id, String collectionId, String name,
			String description, ProductSearchConfig config,
			String createdBy, String parentVersionId) {
		this.id = id;
		this.collectionId = collectionId;
		this.name = name;
		this.description = description;
		this.config = config;
		this.createdBy = createdBy;
		this.parentVersionId = parentVersionId;
		// The creation time is taken here rather than passed in.
		this.createdAt = Instant.now();
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(STRINGS[1], id);
		map.put(STRINGS[12], collectionId);
		map.put(STRINGS[15], name);
		map.put(STRINGS[14], description);
		map.put(STRINGS[8], createdBy);
		map.put(STRINGS[4], parentVersionId);
		map.put(STRINGS[5], createdAt.toString());
		// When the version was never activated the key is left out instead of mapped to null.
		if (activatedAt != null) {
			map.put(STRINGS[13], activatedAt.toString());
		}
		map.put(STRINGS[9], benchmarkScores);
		map.put(STRINGS[10], tags);
		// config must be non-null here, since the constructor does not check it.
		map.put(STRINGS[16], config.toMap());
		return map;
	}

	public Map<String, Object> toSummaryMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(STRINGS[2], id);
		map.put(STRINGS[3], name);
		map.put(STRINGS[17], description);
		map.put(STRINGS[11], createdBy);
		map.put(STRINGS[7], createdAt.toString());
		if (activatedAt != null) {
			map.put(STRINGS[0], activatedAt.toString());
		}
		map.put(STRINGS[6], benchmarkScores);
		return map;
	}

	/**
	 * Decodes length-prefixed, XOR-masked chunks of {@code packed} into {@code out}
	 * starting at {@code index}; returns the index after the last decoded entry.
	 */
	private static int decodeChunks(String packed, int firstLength, int key, String[] out, int index) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The mask pairs the fixed key with a value that repeats every 7 characters, and i
				// restarts at 0 for each chunk.
				chars[i] = (char) (chars[i] ^ (key ^ maskAt(i)));
			}
			out[index++] = new String(chars).intern();
			position += length;
			if (position >= packed.length()) {
				return index;
			}
			// The character after each chunk gives the length of the next chunk.
			length = packed.charAt(position);
			position++;
		}
	}

	private static int maskAt(int position) {
		switch (position % 7) {
			case 0: return 40;
			case 1: return 46;
			case 2: return 87;
			case 3: return 16;
			case 4: return 39;
			case 5: return 43;
			default: return 80;
		}
	}
}
