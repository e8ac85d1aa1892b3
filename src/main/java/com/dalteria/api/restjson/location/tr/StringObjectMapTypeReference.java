/*
 * Carries the generic type Map<String, Object> at runtime so that Jackson can read JSON into a map
 * of that shape.
 */
package com.dalteria.api.restjson.location.tr;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class StringObjectMapTypeReference extends TypeReference<Map<String, Object>> {
    StringObjectMapTypeReference() {
    }

    StringObjectMapTypeReference(LocationManager_TR tr) {
        super();
    }
}
