/*
 * Captures Map<String, Object> so that Jackson can read a JSON object as a map.
 */
package com.dalteria.searchai.search.recommendations;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class RecommendationsMapTypeReference
		extends TypeReference<Map<String, Object>> {
}
