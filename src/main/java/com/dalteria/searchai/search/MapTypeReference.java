package com.dalteria.searchai.search;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * TypeReference for Map&lt;String, Object&gt; used with Jackson ObjectMapper.
 */
class MapTypeReference extends TypeReference<Map<String, Object>> {
	MapTypeReference(AIOverviewService service) {
		super();
	}
}
