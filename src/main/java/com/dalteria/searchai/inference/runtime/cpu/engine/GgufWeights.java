/*
 * Parses a GGUF file's header and maps the whole file read-only, then locates each tensor by
 * adding the entry's offset to the tensor data offset. Whole tensors are dequantised into float
 * arrays. linear instead dequantises one weight row at a time and dots it against every input row
 * in parallel, so the full matrix is never held as floats.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** A memory-mapped GGUF weight file: tensors read as floats, and row-wise matrix products over its weights. */
final class GgufWeights {
    final GGUF gguf;
    final MemorySegment data;
    final long dataOffset;

    GgufWeights(Path file) throws IOException {
        gguf = GGUF.read(file);
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // The mapping comes from an automatic arena, so it stays valid after the channel
            // closes and is released once it is no longer reachable.
            data = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), Arena.ofAuto());
        }
        dataOffset = gguf.getTensorDataOffset();
    }

    boolean has(String name) {
        return gguf.getTensor(name) != null;
    }

    TensorEntry tensor(String name) {
        TensorEntry t = gguf.getTensor(name);
        if (t == null) throw new IllegalStateException("Tensor missing: " + name);
        return t;
    }

    /** GGUF dimensions, innermost first. */
    long[] shape(String name) {
        return tensor(name).shape();
    }

    /** Number of rows (outermost dimension) of a weight matrix. */
    int rows(String name) {
        long[] s = shape(name);
        return (int) s[s.length - 1];
    }

    int intValue(String key, int fallback) {
        // Any numeric metadata type is accepted and narrowed; an absent key yields the fallback.
        Number n = gguf.getValueOrDefault(Number.class, key, null);
        return n == null ? fallback : n.intValue();
    }

    float floatValue(String key, float fallback) {
        Number n = gguf.getValueOrDefault(Number.class, key, null);
        return n == null ? fallback : n.floatValue();
    }

    /** The whole tensor as floats. */
    float[] floats(String name) {
        TensorEntry t = tensor(name);
        float[] out = new float[(int) t.totalNumberOfElements()];
        QuantMatmul.dequantRow(data, t.ggmlType(), dataOffset + t.offset(), out.length, out);
        return out;
    }

    /** The tensor as floats, or null when absent. */
    float[] floatsOrNull(String name) {
        return has(name) ? floats(name) : null;
    }

    /** {@code y[t] = W x[t] (+ bias)} for a [out][in] weight; the bias tensor is optional. */
    float[][] linear(String weight, String bias, float[][] x) {
        TensorEntry t = tensor(weight);
        int in = (int) t.shape()[0], out = rows(weight);
        // Bytes per weight row, e.g. in = 2048 with 32-element blocks of 18 bytes gives 64 * 18 =
        // 1152; in is taken to be a multiple of the block size.
        long rowBytes = (long) (in / QuantMatmul.blockElems(t.ggmlType())) * QuantMatmul.blockBytes(t.ggmlType());
        long base = dataOffset + t.offset();
        float[] b = bias == null ? null : floatsOrNull(bias);
        float[][] y = new float[x.length][out];
        ParFor.run(out, (lo, hi) -> {
            // Each worker owns its own row buffer, so no dequantised row is shared across threads.
            float[] w = new float[in];
            for (int o = lo; o < hi; o++) {
                QuantMatmul.dequantRow(data, t.ggmlType(), base + o * rowBytes, in, w);
                // Each output index o is written by exactly one worker for all input rows, so y
                // needs no synchronisation.
                for (int r = 0; r < x.length; r++) y[r][o] = QuantMatmul.dot(x[r], w, in) + (b == null ? 0f : b[o]);
            }
        });
        return y;
    }
}
