package com.dalteria.index;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Reusable type reference for a list of string maps.
 * 
 *
 */

class ElasticMapListType extends TypeReference<List<HashMap<String,String>>>{

	ElasticMapListType(ElasticRestClient elasticRestClient) {
		Objects.requireNonNull(elasticRestClient);
	}


}
