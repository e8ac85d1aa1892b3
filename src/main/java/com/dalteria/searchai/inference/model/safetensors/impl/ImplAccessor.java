/*
 * Public entry point that forwards each call to a package-private class in this package: the
 * reader, the file index and the describer. Types in the parent package reach them through it
 * without those classes being made public. It holds no state, and each method is a one-line
 * delegation.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.SafetensorsIndex;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;

/** Public bridge from the safetensors API to its package-private implementation. */
public final class ImplAccessor {
    private ImplAccessor() {
    }

    public static Safetensors read(ReadableByteChannel channel) throws IOException {
        return SafetensorsReader.readSafetensors(channel);
    }

    public static SafetensorsIndex loadIndex(Path path) throws IOException {
        return SafetensorsFileIndex.load(path);
    }

    public static String toString(Safetensors safetensors, boolean includeMetadata, boolean includeTensors) {
        return SafetensorsDescriber.toString(safetensors, includeMetadata, includeTensors);
    }
}
