/*
 * Lets Jackson bind a JSON array of strings to a typed List.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

class StringListTypeReference extends TypeReference<List<String>> {
    StringListTypeReference(AIOverviewService service) {
    }
}
