package com.dalteria.searchai.inference.core.ir.lir.scratch;

import com.dalteria.searchai.inference.core.ir.lir.BufferRef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Byte offsets of scratch buffers inside one workspace allocation. Buffers whose liveness
 * intervals do not overlap may share bytes.
 */
public record ScratchLayout(Map<BufferRef, Long> offsets, long totalBytes) {
    private static final long ALIGNMENT = 64;

    public ScratchLayout {
        offsets = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(offsets));
    }

    public static ScratchLayout empty() {
        return new ScratchLayout(Map.of(), 0L);
    }

    /** Greedy first-fit placement of the intervals, largest buffers first. */
    public static ScratchLayout plan(List<LivenessInterval> intervals) {
        List<LivenessInterval> order = new ArrayList<>(intervals);
        order.sort(Comparator.comparingLong((LivenessInterval i) -> i.buffer().byteSize()).reversed());
        Map<BufferRef, Long> offsets = new LinkedHashMap<>();
        List<LivenessInterval> placed = new ArrayList<>();
        long total = 0;
        for (LivenessInterval interval : order) {
            long size = align(interval.buffer().byteSize());
            long offset = 0;
            boolean moved = true;
            while (moved) {
                moved = false;
                for (LivenessInterval other : placed) {
                    long start = offsets.get(other.buffer());
                    long end = start + align(other.buffer().byteSize());
                    if (interval.overlaps(other) && offset < end && start < offset + size) {
                        offset = end;
                        moved = true;
                    }
                }
            }
            offsets.put(interval.buffer(), offset);
            placed.add(interval);
            total = Math.max(total, offset + size);
        }
        return new ScratchLayout(offsets, total);
    }

    private static long align(long bytes) {
        return (bytes + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
    }
}
