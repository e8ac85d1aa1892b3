/*
 * Captures the List-of-Map generic type so Jackson can bind a JSON array of objects to it.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

class MapListTypeReference extends TypeReference<List<Map<String, Object>>> {
    MapListTypeReference(AIOverviewService service) {
    }
}
