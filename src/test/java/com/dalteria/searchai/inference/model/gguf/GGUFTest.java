/*
 * Builds a small GGUF file in memory and checks that the reader returns its typed metadata, its
 * tensor descriptions and the start of its data section. It also checks that the reader rejects a
 * truncated file and a wrong magic. All fields are written little-endian in the order the reader
 * consumes them, so the helper and sample() must keep that layout.
 */
package com.dalteria.searchai.inference.model.gguf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class GGUFTest {
    @TempDir
    Path dir;

    /**
     * Writes a GGUF string as a 64-bit byte length followed by the UTF-8 bytes.
     */
    private static void str(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.putLong(bytes.length).put(bytes);
    }

    /** A GGUF v3 file with four metadata entries, two tensors and their data. */
    private static byte[] sample() {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic, version 3, then a count of two tensors and a count of four metadata
        // entries.
        b.putInt(GGUF.MAGIC).putInt(3).putLong(2).putLong(4);
        // Each metadata entry is a key string, a 32-bit type code and the value.
        str(b, "general.architecture"); b.putInt(8); str(b, "llama");
        str(b, "llama.block_count"); b.putInt(4); b.putInt(7);
        // Array values add an element type code and a 64-bit count before the elements.
        str(b, "tokenizer.ggml.tokens"); b.putInt(9); b.putInt(8); b.putLong(2); str(b, "a"); str(b, "\u2581b");
        str(b, "tokenizer.ggml.scores"); b.putInt(9); b.putInt(6); b.putLong(2); b.putFloat(-1f); b.putFloat(0.5f);
        // Tensor descriptions follow: name, dimension count, each dimension, type code and offset
        // into the data section; w is 2x2 at offset 0.
        str(b, "w"); b.putInt(2); b.putLong(2); b.putLong(2); b.putInt(0); b.putLong(0);
        // q has 32 elements starting 32 bytes into the data section.
        str(b, "q"); b.putInt(1); b.putLong(32); b.putInt(8); b.putLong(32);
        while (b.position() % 32 != 0) b.put((byte) 0);
        // After zero padding to a 32-byte boundary comes w's data, the floats 1 to 4.
        b.putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f);
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    void readsMetadataTensorsAndDataOffset() throws IOException {
        byte[] bytes = sample();
        Path file = Files.write(dir.resolve("m.gguf"), bytes);
        GGUF gguf = GGUF.read(file);

        assertEquals("llama", gguf.getValue(String.class, "general.architecture"));
        assertEquals(7, gguf.getValue(int.class, "llama.block_count"));
        assertArrayEquals(new String[]{"a", "\u2581b"}, gguf.getValue(String[].class, "tokenizer.ggml.tokens"));
        assertArrayEquals(new float[]{-1f, 0.5f}, gguf.getValue(float[].class, "tokenizer.ggml.scores"));
        assertNull(gguf.getValue(String.class, "missing"));
        assertEquals("x", gguf.getValueOrDefault(String.class, "missing", "x"));

        TensorEntry w = gguf.getTensor("w");
        assertEquals(GGMLType.F32, w.ggmlType());
        assertArrayEquals(new long[]{2, 2}, w.shape());
        assertEquals(4, w.totalNumberOfElements());
        TensorEntry q = gguf.getTensor("q");
        assertEquals(GGMLType.Q8_0, q.ggmlType());
        // One Q8_0 block covers 32 elements, so a 2-byte scale plus 32 one-byte values gives 34.
        assertEquals(34, q.byteSize());

        long data = gguf.getTensorDataOffset();
        assertEquals(0, data % 32);
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 8 of w's data is its third float, which was written as 3.
        assertEquals(3f, in.getFloat((int) (data + w.offset() + 8)));
    }

    @Test
    void rejectsWrongMagicAndTruncation() throws IOException {
        byte[] bytes = sample();
        // The 24-byte header, the 28-byte first key and its 4-byte type code reach byte 56. The
        // value's 8-byte length then runs past 60 and hits end of file.
        assertThrows(EOFException.class, () -> GGUF.read(Files.write(dir.resolve("t.gguf"), Arrays.copyOf(bytes, 60))));
        bytes[0] = 'X';
        // Overwriting the first byte breaks the magic, and the message says so.
        IOException e = assertThrows(IOException.class, () -> GGUF.read(Files.write(dir.resolve("x.gguf"), bytes)));
        assertTrue(e.getMessage().contains("Not a GGUF"));
    }
}
