package com.dalteria.admin;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

// Jackson type token for a string-to-string map.
class StringMapTypeReference extends TypeReference<Map<String, String>>
{
    StringMapTypeReference(final AWSManager manager) {
    }
}
