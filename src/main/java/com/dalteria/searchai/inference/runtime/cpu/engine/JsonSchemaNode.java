/*
 * Mutable schema tree node with a parent link; unless changed it is nullable and its count range
 * runs from 0 to Integer.MAX_VALUE, in effect unbounded.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class JsonSchemaNode {
        int kind;
        LinkedHashMap<String, JsonSchemaNode> properties;
        Set<String> required;
        JsonSchemaNode child;
        JsonSchemaNode parent;
        boolean nullable = true;
        List<String> patterns;
        List<String> enumValues;
        int minCount = 0;
        int maxCount = Integer.MAX_VALUE;
    }
