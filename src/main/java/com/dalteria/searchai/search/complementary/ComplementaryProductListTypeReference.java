/*
 * Captures the generic type List<Map<String, Object>> so that Jackson can read a JSON array of
 * objects into it.
 */
package com.dalteria.searchai.search.complementary;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

class ComplementaryProductListTypeReference
		extends TypeReference<List<Map<String, Object>>> {
}
