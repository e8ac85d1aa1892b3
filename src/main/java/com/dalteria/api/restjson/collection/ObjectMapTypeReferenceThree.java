package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class ObjectMapTypeReferenceThree extends TypeReference<Map<String, Object>> {
}
