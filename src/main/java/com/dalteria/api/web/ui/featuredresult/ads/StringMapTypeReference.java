/*
 * Jackson type token for Map<String, String> that keeps the generic types a class literal loses.
 */
package com.dalteria.api.web.ui.featuredresult.ads;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class StringMapTypeReference extends TypeReference<Map<String, String>> {
}
