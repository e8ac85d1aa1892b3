/*
 * Turns each chunk map into JSON with one shared Jackson ObjectMapper and writes it to a single
 * output stream as a server-sent event framed by fixed table strings. Every write is flushed, and
 * writeDone writes the closing marker. The class also owns the static flags array that the other
 * classes read through getFlags.
 */
package com.dalteria.searchai.inference.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a sequence of OpenAI-shape SSE events onto the response stream.
 */
public final class NativeOpenAISseWriter {

    private final OutputStream out;
    private static final String[] strings;

    private static final ObjectMapper mapper;

	/**
	 * This array is shared by every instance and by every caller of getFlags.
	 */
	private static int[] flags;

    // Decodes the packed string table, split into length-prefixed chunks.
    static {
        String[] decoded = new String[3];
        int count = 0;
        // setFlags runs first during class initialization, so any later getFlags call sees a
        // non-null array unless setFlags has since replaced it.
        setFlags(new int[3]);
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 14;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (105 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Decoding stops once a chunk ends at or past the end of the packed string. Otherwise
            // the character at pos gives the next chunk's length.
            if ((pos += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        strings = decoded;
        mapper = new ObjectMapper();
    }

    public NativeOpenAISseWriter(OutputStream out) {
        this.out = out;
    }

    public void writeChunk(Map<String, Object> chunk) throws IOException {
        String json = mapper.writeValueAsString(chunk);
        // The JSON sits between a prefix and a suffix entry from the table and is encoded as
        // UTF-8. Flushing after each event sends it at once instead of leaving it in a buffer.
        out.write((strings[2] + json + strings[1]).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void writeDone() throws IOException {
        // Writes the fixed closing entry from the table and flushes it.
        out.write(strings[0].getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

	/** Sets the shared flags array. */
	public static void setFlags(int[] flags) {
		NativeOpenAISseWriter.flags = flags;
	}

	/** Returns the shared flags array. */
	public static int[] getFlags() {
		return flags;
	}
}
