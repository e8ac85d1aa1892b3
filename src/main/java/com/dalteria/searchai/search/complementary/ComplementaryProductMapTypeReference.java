/*
 * Captures Map<String, Object> so that Jackson can read one JSON object as a map.
 */
package com.dalteria.searchai.search.complementary;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class ComplementaryProductMapTypeReference
		extends TypeReference<Map<String, Object>> {
}
