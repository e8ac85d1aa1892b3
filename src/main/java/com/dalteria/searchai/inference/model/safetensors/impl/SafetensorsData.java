/*
 * Immutable in-memory form of a parsed safetensors header: it holds where tensor data starts, the
 * metadata map and the tensors keyed by name. It answers the Safetensors queries from those
 * fields.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * {@link Safetensors} implementation
 */
final class SafetensorsData implements Safetensors {
    private final long tensorDataOffset;
    private final Map<String, String> metadata;
    private final Map<String, TensorEntry> tensors;

    SafetensorsData(long tensorDataOffset,
                    Map<String, String> metadata,
                    Map<String, TensorEntry> tensors) {
        // The maps are wrapped in unmodifiable views, not copied, so callers cannot change them
        // through this object, but later changes made by the constructor's caller still show
        // through.
        this.tensorDataOffset = tensorDataOffset;
        this.metadata = Collections.unmodifiableMap(metadata);
        this.tensors = Collections.unmodifiableMap(tensors);
    }

    @Override
    public long getTensorDataOffset() {
        return tensorDataOffset;
    }

    @Override
    public int getAlignment() {
        // Alignment is not stored; MapFreezer derives it from the metadata on every call.
        return MapFreezer.alignment(metadata);
    }

    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public TensorEntry getTensor(String tensorName) {
        // Returns null when no tensor has this name, as Map.get does for a missing key.
        return tensors.get(tensorName);
    }

    @Override
    public Collection<TensorEntry> getTensors() {
        return tensors.values();
    }

    @Override
    public String toString() {
        // Both flags are true, so the text lists every metadata entry and every tensor rather than
        // just their counts.
        return ImplAccessor.toString(this, true, true);
    }
}
