/*
 * Named TypeReference that lets Jackson read JSON into a Map of String to String, keeping the
 * generic type at runtime.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class StringMapTypeReference extends TypeReference<Map<String, String>> {
}
