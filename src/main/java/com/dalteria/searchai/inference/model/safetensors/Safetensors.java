/*
 * Gives read access to a parsed safetensors header: where the data section starts, its alignment,
 * the metadata and the tensor descriptors looked up by name. The static read methods are the entry
 * points; parsing itself is left to the implementation behind ImplAccessor.
 */
package com.dalteria.searchai.inference.model.safetensors;

import com.dalteria.searchai.inference.model.safetensors.impl.ImplAccessor;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Map;

/** The parsed header of a safetensors file: metadata and tensor descriptors. */
public interface Safetensors {

    /** Absolute file offset of the first tensor byte. */
    long getTensorDataOffset();

    /** Alignment of the data section in bytes. */
    int getAlignment();

    /**
     * String key and value pairs that the header stores apart from the tensor descriptors.
     */
    Map<String, String> getMetadata();

    /** The tensor of that name, or {@code null}. */
    TensorEntry getTensor(String tensorName);

    /**
     * All tensor descriptors of the header; getTensor looks up one of them by name.
     */
    Collection<TensorEntry> getTensors();

    /** Reads the header of a safetensors file. */
    static Safetensors read(Path path) throws IOException {
        // Opens the file read-only at position 0 and closes it when read returns or throws, so the
        // returned header object cannot read through this channel afterwards.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            return read(channel);
        }
    }

    /** Reads a safetensors header from the start of a channel. */
    static Safetensors read(ReadableByteChannel channel) throws IOException {
        // Reading starts at the channel's current position, so a caller passing its own channel
        // must have it at the start of the header.
        return ImplAccessor.read(channel);
    }
}
