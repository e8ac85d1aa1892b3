/*
 * Schema tree node with children kept in insertion order, a parent link, key and field-name
 * collections, a fallback node and length bounds.
 */
package com.dalteria.searchai.inference.runtime.batch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class SchemaNode {
    LinkedHashMap<String, SchemaNode> children;
    boolean open = true;
    Set<String> keys;
    List<String> required;
    List<String> optional;
    SchemaNode parent;
    int depth;
    SchemaNode fallback;
    /**
     * By default there is no length limit, from 0 up to Integer.MAX_VALUE.
     */
    int minLength = 0;
    int maxLength = Integer.MAX_VALUE;
}
