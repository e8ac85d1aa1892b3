/*
 * Parses the header of a GGUF file from a channel. Reader buffers the little-endian input and
 * counts every byte consumed. read() checks the magic number and version, then reads the metadata
 * key/value pairs, then the tensor descriptors. The header's end position is rounded up to the
 * alignment to give the start of the data section. Metadata values are kept as boxed numbers,
 * Booleans, Strings or arrays, and are converted to the requested type on lookup.
 */
package com.dalteria.searchai.inference.model.gguf;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsed header of a GGUF file (versions 2 and 3): metadata key/values and tensor descriptors. Tensor data is not
 * read; {@link #getTensorDataOffset()} gives the file offset its section starts at.
 */
public final class GGUF {
    /** "GGUF" read as a little-endian int. */
    public static final int MAGIC = 0x46554747;
    /**
     * Used when the metadata has no numeric general.alignment entry.
     */
    public static final int DEFAULT_ALIGNMENT = 32;
    public static final String ALIGNMENT_KEY = "general.alignment";

    /**
     * Value type tags as they appear in the file, selecting how Reader.value decodes the bytes
     * that follow.
     */
    private static final int UINT8 = 0, INT8 = 1, UINT16 = 2, INT16 = 3, UINT32 = 4, INT32 = 5, FLOAT32 = 6,
            BOOL = 7, STRING = 8, ARRAY = 9, UINT64 = 10, INT64 = 11, FLOAT64 = 12;

    private final Map<String, Object> metadata;
    private final Map<String, TensorEntry> tensors;
    private final long tensorDataOffset;

    private GGUF(Map<String, Object> metadata, Map<String, TensorEntry> tensors, long tensorDataOffset) {
        // Both maps are LinkedHashMaps, so file order is preserved in iteration, for example in
        // getTensors().
        this.metadata = Collections.unmodifiableMap(metadata);
        this.tensors = Collections.unmodifiableMap(tensors);
        this.tensorDataOffset = tensorDataOffset;
    }

    /** Reads the header of a GGUF file. */
    public static GGUF read(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            return read(channel);
        }
    }

    /** Reads a GGUF header from the start of a channel. */
    public static GGUF read(ReadableByteChannel channel) throws IOException {
        Reader in = new Reader(channel);
        // The magic is read little-endian, the same as every other field.
        int magic = in.i32();
        if (magic != MAGIC) {
            throw new IOException("Not a GGUF file (magic 0x" + Integer.toHexString(magic) + ")");
        }
        int version = in.i32();
        if (version < 2 || version > 3) {
            throw new IOException("Unsupported GGUF version " + version);
        }
        // Counts are read as 64-bit values, and negative ones are rejected by count().
        long tensorCount = in.count();
        long kvCount = in.count();
        Map<String, Object> metadata = new LinkedHashMap<>();
        for (long i = 0; i < kvCount; i++) {
            String key = in.string();
            // Each metadata value is preceded by its type tag. A repeated key replaces the earlier
            // value.
            metadata.put(key, in.value(in.i32()));
        }
        int alignment = DEFAULT_ALIGNMENT;
        // A present but non-numeric alignment entry is ignored, and the default stays in effect.
        if (metadata.get(ALIGNMENT_KEY) instanceof Number n) {
            alignment = n.intValue();
            // Only positive powers of two are accepted; for example, 24 is rejected and 64 is
            // accepted.
            if (alignment <= 0 || Integer.bitCount(alignment) != 1) {
                throw new IOException("Invalid GGUF alignment " + alignment);
            }
        }
        Map<String, TensorEntry> tensors = new LinkedHashMap<>();
        for (long i = 0; i < tensorCount; i++) {
            String name = in.string();
            int dims = in.i32();
            // Dimension counts from 0 to 8 inclusive are accepted.
            if (dims < 0 || dims > 8) {
                throw new IOException("Invalid dimension count " + dims + " for tensor " + name);
            }
            long[] shape = new long[dims];
            for (int d = 0; d < dims; d++) {
                shape[d] = in.count();
            }
            GGMLType type = GGMLType.fromId(in.i32());
            long offset = in.i64();
            // Each tensor offset must be a multiple of the alignment; an offset of 40 with
            // alignment 32 fails.
            if (offset % alignment != 0) {
                throw new IOException("Tensor " + name + " offset " + offset + " is not aligned to " + alignment);
            }
            // Unlike metadata keys, a repeated tensor name is an error.
            if (tensors.put(name, new TensorEntry(name, shape, type, offset)) != null) {
                throw new IOException("Duplicate tensor " + name);
            }
        }
        long position = in.position;
        // Rounds up to the alignment; for example, a header ending at byte 1000 with alignment 32
        // gives (1031 / 32) * 32 = 1024.
        long dataOffset = (position + alignment - 1) / alignment * alignment;
        return new GGUF(metadata, tensors, dataOffset);
    }

    /** File offset where the tensor data section starts. */
    public long getTensorDataOffset() {
        return tensorDataOffset;
    }

    public boolean containsKey(String key) {
        return metadata.containsKey(key);
    }

    /** The value of a metadata key converted to {@code type}, or {@code null} when absent. */
    public <T> T getValue(Class<T> type, String key) {
        Object value = metadata.get(key);
        return value == null ? null : convert(type, key, value);
    }

    /** The value of a metadata key converted to {@code type}, or {@code defaultValue} when absent. */
    public <T> T getValueOrDefault(Class<T> type, String key, T defaultValue) {
        Object value = metadata.get(key);
        return value == null ? defaultValue : convert(type, key, value);
    }

    /** The tensor of that name, or {@code null}. */
    public TensorEntry getTensor(String name) {
        return tensors.get(name);
    }

    public Collection<TensorEntry> getTensors() {
        return tensors.values();
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Class<T> type, String key, Object value) {
        // Requesting Object.class, or a type the stored value already is, returns the value
        // unchanged.
        if (type == Object.class || type.isInstance(value)) {
            return (T) value;
        }
        // Numbers convert between numeric types by narrowing or widening. For example, a UINT32
        // stored as Long 4294967295 requested as Integer gives intValue() = -1.
        if (value instanceof Number n) {
            Object converted = null;
            if (type == int.class || type == Integer.class) {
                converted = n.intValue();
            } else if (type == long.class || type == Long.class) {
                converted = n.longValue();
            } else if (type == float.class || type == Float.class) {
                converted = n.floatValue();
            } else if (type == double.class || type == Double.class) {
                converted = n.doubleValue();
            } else if (type == short.class || type == Short.class) {
                converted = n.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                converted = n.byteValue();
            }
            if (converted != null) {
                return (T) converted;
            }
        }
        // The primitive boolean.class fails isInstance on a Boolean, so it needs this separate
        // check.
        if (value instanceof Boolean && type == boolean.class) {
            return (T) value;
        }
        throw new ClassCastException("GGUF key " + key + " holds " + value.getClass().getSimpleName()
                + ", not " + type.getSimpleName());
    }

    /** Buffered little-endian reader that tracks the absolute position. */
    private static final class Reader {
        private final ReadableByteChannel channel;
        /**
         * Created flipped, so it starts out empty for reading, and the first need() call fills it
         * from the channel.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN).flip();
        /**
         * The absolute number of header bytes consumed so far, which becomes the header end in
         * read().
         */
        long position;

        Reader(ReadableByteChannel channel) {
            this.channel = channel;
        }

        private ByteBuffer need(int n) throws IOException {
            // Keeps unread bytes by compacting, then reads until at least n bytes are buffered,
            // and finally flips back for reading. n must not exceed the buffer's capacity.
            if (buffer.remaining() < n) {
                buffer.compact();
                while (buffer.position() < n) {
                    if (channel.read(buffer) < 0) {
                        throw new EOFException("Truncated GGUF header at byte " + position);
                    }
                }
                buffer.flip();
            }
            // Advanced when the bytes are reserved, before the caller actually consumes them from
            // the buffer.
            position += n;
            return buffer;
        }

        int i32() throws IOException {
            return need(4).getInt();
        }

        long i64() throws IOException {
            return need(8).getLong();
        }

        long count() throws IOException {
            long n = i64();
            if (n < 0) {
                // position already includes the 8 bytes just read, so subtracting 8 reports where
                // the count began.
                throw new IOException("Negative count " + n + " at byte " + (position - 8));
            }
            return n;
        }

        String string() throws IOException {
            long length = count();
            // Lengths close to Integer.MAX_VALUE are rejected before the array is allocated.
            if (length > Integer.MAX_VALUE - 16) {
                throw new IOException("String too long: " + length);
            }
            byte[] bytes = new byte[(int) length];
            int done = 0;
            while (done < bytes.length) {
                // Chunks are capped at the buffer capacity because need() can supply at most that
                // much at once.
                int chunk = Math.min(bytes.length - done, buffer.capacity());
                need(chunk).get(bytes, done, chunk);
                done += chunk;
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        Object value(int type) throws IOException {
            return switch (type) {
                // Unsigned 8-bit and 16-bit values are masked and boxed as non-negative Integers;
                // for example, byte 0xFF becomes 255.
                case UINT8 -> need(1).get() & 0xFF;
                case INT8 -> (int) need(1).get();
                case UINT16 -> need(2).getShort() & 0xFFFF;
                case INT16 -> (int) need(2).getShort();
                // UINT32 is widened to Long so values above Integer.MAX_VALUE stay positive.
                case UINT32 -> i32() & 0xFFFFFFFFL;
                case INT32 -> i32();
                case FLOAT32 -> need(4).getFloat();
                case BOOL -> need(1).get() != 0;
                case STRING -> string();
                // UINT64 is read into a signed long, so values at or above 2^63 come back
                // negative.
                case UINT64, INT64 -> i64();
                case FLOAT64 -> need(8).getDouble();
                case ARRAY -> array();
                default -> throw new IOException("Unknown GGUF value type " + type + " at byte " + position);
            };
        }

        private Object array() throws IOException {
            int type = i32();
            long count = count();
            if (count > Integer.MAX_VALUE - 16) {
                throw new IOException("Array too long: " + count);
            }
            int n = (int) count;
            switch (type) {
                // Unsigned arrays are kept in signed Java arrays holding the raw bits; they are
                // not widened the way single values are.
                case UINT8, INT8 -> {
                    byte[] a = new byte[n];
                    for (int i = 0; i < n; i++) a[i] = need(1).get();
                    return a;
                }
                case UINT16, INT16 -> {
                    short[] a = new short[n];
                    for (int i = 0; i < n; i++) a[i] = need(2).getShort();
                    return a;
                }
                case UINT32, INT32 -> {
                    int[] a = new int[n];
                    for (int i = 0; i < n; i++) a[i] = i32();
                    return a;
                }
                case UINT64, INT64 -> {
                    long[] a = new long[n];
                    for (int i = 0; i < n; i++) a[i] = i64();
                    return a;
                }
                case FLOAT32 -> {
                    float[] a = new float[n];
                    for (int i = 0; i < n; i++) a[i] = need(4).getFloat();
                    return a;
                }
                case FLOAT64 -> {
                    double[] a = new double[n];
                    for (int i = 0; i < n; i++) a[i] = need(8).getDouble();
                    return a;
                }
                case BOOL -> {
                    boolean[] a = new boolean[n];
                    for (int i = 0; i < n; i++) a[i] = need(1).get() != 0;
                    return a;
                }
                case STRING -> {
                    String[] a = new String[n];
                    for (int i = 0; i < n; i++) a[i] = string();
                    return a;
                }
                // Any other element type, including nested arrays, is read one element at a time
                // through value(), which recurses into array() for ARRAY and throws for unknown
                // tags.
                default -> {
                    Object[] a = new Object[n];
                    for (int i = 0; i < n; i++) a[i] = value(type);
                    return a;
                }
            }
        }
    }
}
