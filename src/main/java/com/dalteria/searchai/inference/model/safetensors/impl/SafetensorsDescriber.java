/*
 * Builds a multi-line text description of a Safetensors header: alignment and tensor-data offset
 * in hex, then either every metadata entry or only the metadata count, then either one line per
 * tensor or only the tensor count, closed by '}'. Its fixed text pieces come from a table built
 * once by the static initializer and looked up by index.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.json.Json;
import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

class SafetensorsDescriber {

    public static String toString(Safetensors safetensors, boolean includeMetadata, boolean includeTensors) {
        StringBuilder sb = new StringBuilder(texts[5]);
        // Numbers are printed in hex without a prefix; an alignment of 64 appears as 40.
        sb.append(texts[1])
                .append(Long.toHexString(safetensors.getAlignment())).append('\n');
        sb.append(texts[17])
                .append(Long.toHexString(safetensors.getTensorDataOffset())).append('\n');
        if (includeMetadata) {
            appendMetadata(sb, safetensors);
        } else {
            // With metadata left out, only the number of entries is written between two fixed
            // pieces.
            sb.append(texts[15])
                    .append(safetensors.getMetadata().size())
            .append(texts[11]);
        }
        if (includeTensors) {
            appendTensors(sb, safetensors);
        } else {
            sb.append(texts[3])
                    .append(safetensors.getTensors()
                            .size())
            .append(texts[4]);
        }

        sb.append('}');
        String desc = sb.toString();
        return desc;
    }

    private static void appendMetadata(StringBuilder sb, Safetensors safetensors) {
        sb.append(texts[6])
                .append(texts[2])
                .append(texts[7]);
        // Entries appear in the map's own iteration order; each key and value goes through
        // Json.stringify, one pair per line.
        for (Map.Entry<String, String> entry : safetensors.getMetadata().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(texts[14])
                    .append(Json.stringify(key, false))
                    .append(texts[10])
                    .append(Json.stringify(value, false));
            sb.append('\n');
        }
        sb.append(texts[16]);
    }

    private static void appendTensors(StringBuilder sb, Safetensors safetensors) {
        Collection<TensorEntry> tensors = safetensors.getTensors();
        sb.append(texts[12]);
        // Each tensor takes one line: name, dtype, the shape as Arrays.toString renders it (for
        // example [2, 3]), and the byte offset in hex, so 4096 shows as 1000.
        for (TensorEntry tensor : tensors) {
            sb.append(texts[9])
                    .append(tensor.name())
                    .append(texts[8])
                    .append(tensor.dtype())
                    .append(' ')
                    .append(Arrays.toString(tensor.shape()))
                    .append(texts[0])
                    .append(Long.toHexString(tensor.byteOffset()))
                    .append("\n");
        }
        sb.append(texts[13]);
    }

    /**
     * Holds 18 pieces, indexed 0 to 17; the methods above depend on each index keeping its
     * position.
     */
    private static final String[] texts;

    // Decodes the packed string table: two packed sources, each split into
    // length-prefixed chunks and XOR-decoded with its own seed.
    static {
        String[] strings = new String[18];
        int index = 0;
        String key = "";
        int length = key.length();
        // Length of the current chunk; after each chunk, the char right after it gives the next
        // chunk's length.
        char keyLong = 12;
        int it = -1;
        // Seed for the current source; each char is XORed with it combined with a mask that
        // repeats every 7 positions.
        int seeded = 96;
        boolean secondSource = false;
        while (true) {
            it++;
            String value = key.substring(it, it + keyLong);

            char[] chars = value.toCharArray();
            for (int itChar = 0; itChar < chars.length; ++itChar) {
                int mask;
                switch (itChar % 7) {
                    case 0:
                        mask = 85;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 123;
                        break;
                    case 4:
                        mask = 57;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                // For example, position 0 of the first source uses 96 ^ 85 = 53.
                chars[itChar] = (char) (chars[itChar] ^ (seeded ^ mask));
            }

            strings[index++] = (new String(chars)).intern();
            // Moves past the chunk; if chars remain, the next one is read as a length rather than
            // decoded.
            it = it + keyLong;
            if (it < length) {
                keyLong = key.charAt(it);
                continue;
            }
            // Stops once the second source runs out, so exactly two sources are read.
            if (secondSource) {
                break;
            }
            // Resets the cursor, chunk length and seed for the second source; index keeps counting
            // so its pieces follow the first source's.
            secondSource = true;
            key = "";
            length = key.length();
            keyLong = 4;
            it = -1;
            seeded = 46;
        }
        texts = strings;
    }
}
