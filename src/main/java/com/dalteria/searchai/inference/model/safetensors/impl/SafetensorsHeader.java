/*
 * Plain holder that pairs a parsed header's string metadata with its tensor entries keyed by name.
 * Both maps are stored as given, not copied.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.util.Map;

/** The two parts of a parsed header: string metadata and tensors by name. */
final class SafetensorsHeader {
    final Map<String, String> metadata;
    final Map<String, TensorEntry> tensors;

    SafetensorsHeader(Map<String, String> metadata, Map<String, TensorEntry> tensors) {
        this.metadata = metadata;
        this.tensors = tensors;
    }
}
