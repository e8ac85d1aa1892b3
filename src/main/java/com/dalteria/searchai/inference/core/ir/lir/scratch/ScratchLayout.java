/*
 * Records where each scratch buffer starts within one workspace allocation, plus the workspace's
 * total size. The layout is kept in insertion order and cannot be changed.
 */
package com.dalteria.searchai.inference.core.ir.lir.scratch;

import com.dalteria.searchai.inference.core.ir.lir.BufferRef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte offsets of scratch buffers inside one workspace allocation. Buffers whose liveness
 * intervals do not overlap may share bytes.
 */
public record ScratchLayout(Map<BufferRef, Long> offsets, long totalBytes) {
    public ScratchLayout {
        // Copying into a LinkedHashMap keeps the caller's order and breaks the link to their map;
        // the wrapper blocks changes.
        offsets = Collections.unmodifiableMap(new LinkedHashMap<>(offsets));
    }

    public static ScratchLayout empty() {
        // No scratch buffers need zero bytes.
        return new ScratchLayout(Map.of(), 0L);
    }
}
