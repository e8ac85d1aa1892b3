package com.dalteria.searchai.inference.tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Reversible bijection between raw bytes and printable unicode symbols.
 */
public final class ByteLevel {
    private static final char symbolOffset = 256;
    private static final Map<Integer, Integer> byteEncoder = buildByteEncoder();
    private static final char[] encodeTable = buildEncodeTable(byteEncoder);
    private static final byte[] decodeTable = buildDecodeTable(byteEncoder);

    private ByteLevel() {
    }

    /**
     * Encodes a byte array into its ByteLevel symbol representation.
     */
    public static String encode(byte[] bytes) {
        Objects.requireNonNull(bytes, messages[0]);

        StringBuilder builder = new StringBuilder(bytes.length);
        for (var b : bytes) {
            builder.append(encodeSingle(b));
        }

        return builder.toString();
    }

    /**
     * Decodes a ByteLevel symbol representation into a byte array.
     */
    public static byte[] decode(String symbols) {
        Objects.requireNonNull(symbols, messages[3]);

        byte[] out = new byte[symbols.length()];
        for (var i = 0; i < symbols.length(); i++) {
            out[i] = decodeSingle(symbols.charAt(i));
        }

        return out;
    }

    /**
     * @return true if {@code symbols} contains only code points in the byte/unicode mapping.
     */
    public static boolean isValidEncoding(CharSequence symbols) {
        Objects.requireNonNull(symbols, messages[4]);

        for (var i = 0; i < symbols.length(); i++) {
            char symbol = symbols.charAt(i);

            if (symbol >= decodeTable.length) {
                return false;
            }

            int mapped = decodeTable[symbol];
            if (mapped == 0 && symbol != symbolOffset) {
                return false;
            }
        }

        return true;
    }

    private static Map<Integer, Integer> buildByteEncoder() {
        List<Integer> bytes = new ArrayList<>();
        boolean[] used = new boolean[256];

        IntStream.rangeClosed('!', '~').forEach(i -> bytes.add(i));
        IntStream.rangeClosed(0xA1, 0xAC).forEach(i -> bytes.add(i));
        IntStream.rangeClosed(0xAE, 0xFF).forEach(i -> bytes.add(i));
        for (var b : bytes) {
            used[b] = true;
        }

        List<Integer> unicode = new ArrayList<>(bytes);

        int extra = 0;
        for (int b = 0; b < 256; b++) {
            if (!used[b]) {
                bytes.add(b);
                unicode.add(symbolOffset + extra++);
            }
        }

        return IntStream
                .range(0, bytes.size())
                .boxed()
                .collect(Collectors.toUnmodifiableMap(bytes::get, unicode::get));
    }

    private static char[] buildEncodeTable(Map<Integer, Integer> encoder) {
        char[] table = new char[encoder.keySet().stream().mapToInt(i -> i).max().orElseThrow() + 1];
        for (var entry : encoder.entrySet()) {
            table[entry.getKey()] = (char) entry.getValue().intValue();
        }
        return table;
    }

    private static byte[] buildDecodeTable(Map<Integer, Integer> encoder) {
        byte[] table = new byte[encoder.values().stream().mapToInt(i -> i).max().orElseThrow() + 1];
        for (var entry : encoder.entrySet()) {
            table[entry.getValue()] = (byte) ((int) entry.getKey());
        }
        return table;
    }

    /**
     * Decodes a single ByteLevel symbol into its original byte value.
     */
    public static byte decodeSingle(char symbol) {
        if (symbol >= decodeTable.length || decodeTable[symbol] == 0 && symbol != symbolOffset) {
            throw invalidSymbol(symbol);
        } else {
            return decodeTable[symbol];
        }
    }

    private static IllegalArgumentException invalidSymbol(char symbol) {
        return new IllegalArgumentException(messages[2] + String.format(messages[1], (int) symbol));
    }

    /**
     * Encodes a single byte into its ByteLevel symbol representation.
     */
    public static char encodeSingle(byte data) {
        return encodeTable[Byte.toUnsignedInt(data)];
    }
    private static final String[] messages;

    static {
        // Unpacks the XOR-masked message table, stored in two packed parts.
        int[] mask = {65, 86, 9, 41, 42, 1, 83};
        String[] decoded = new String[5];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 108;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 30;
            lastPart = true;
        }
        messages = decoded;
    }

}
