/*
 * Looks up which file under a root path holds each named tensor. The static load method delegates
 * to the implementation package through ImplAccessor, so callers use only this interface and never
 * name the package-private classes.
 */
package com.dalteria.searchai.inference.model.safetensors;

import com.dalteria.searchai.inference.model.safetensors.impl.ImplAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

/** Maps tensor names to the safetensors file (single file or shard) that holds them. */
public interface SafetensorsIndex {

    Path getRootPath();

    /** The file holding the tensor, or {@code null}. */
    Path getSafetensorsPath(String tensorName);

    Collection<String> getTensorNames();

    /** Loads the index of a safetensors file or of a model directory (sharded or single-file). */
    static SafetensorsIndex load(Path path) throws IOException {
        // The path may be a single safetensors file or a model directory; the implementation
        // decides which.
        return ImplAccessor.loadIndex(path);
    }
}
