package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.json.Json;
import com.dalteria.searchai.inference.model.safetensors.DType;
import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.SafetensorsFormatException;
import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SafetensorsReader {
    static final String METADATA_KEY;
    static final int HEADER_LENGTH_SIZE = Long.BYTES;
    private static final long MAX_DATA_OFFSET = (1L << 48) - 1;
    private static final int INITIAL_HEADER_CAPACITY = 1 << 16;
    private static final String DTYPE_KEY;
    private static final String SHAPE_KEY;
    private static final String DATA_OFFSETS_KEY;
    private static final Set<String> REQUIRED_KEYS;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] strings = new String[38];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000f';
        int position = -1;
        int xorKey = 15;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (xorKey ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0017';
            position = -1;
            xorKey = 43;
            secondPart = true;
        }
        STRINGS = strings;
        DATA_OFFSETS_KEY = STRINGS[22];
        SHAPE_KEY = STRINGS[17];
        METADATA_KEY = STRINGS[31];
        DTYPE_KEY = STRINGS[37];
        REQUIRED_KEYS = Set.of(STRINGS[37], STRINGS[17], STRINGS[22]);
    }

    static Safetensors readSafetensors(ReadableByteChannel channel) throws IOException {
        var header = ByteBuffer.allocate(HEADER_LENGTH_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        if (readFully(channel, header) != HEADER_LENGTH_SIZE) {
            throw new IOException(STRINGS[18]);
        }
        header.flip();
        long headerLength = header.getLong();

        if (headerLength <= 0 || headerLength > Integer.MAX_VALUE) {
            throw new SafetensorsFormatException(STRINGS[24] + headerLength);
        }

        var headerBuf = readHeaderBytes(channel, Math.toIntExact(headerLength));
        int read = headerBuf.position();
        if (read != headerLength) {
            throw new IOException(STRINGS[30] + headerLength + STRINGS[33]);
        }
        headerBuf.flip();

        // The header JSON must start with '{'.
        if (headerBuf.get(0) != '{') {
            throw new SafetensorsFormatException(STRINGS[35]);
        }

        String jsonText = StandardCharsets.UTF_8.decode(headerBuf).toString();

        Map<?, ?> parsed;
        try {
            parsed = Json.parseMap(jsonText);
        } catch (Json.ParseException e) {
            throw new SafetensorsFormatException(STRINGS[28] + e.getMessage(), e);
        }

        var header0 = parseHeader(parsed);

        long dataStart = HEADER_LENGTH_SIZE + headerLength;
        validateNoOverlap(header0.tensors.values());

        return new SafetensorsData(dataStart, header0.metadata, header0.tensors);
    }

    private static SafetensorsHeader parseHeader(Map<?, ?> parsed) {
        Map<String, String> metadata = new LinkedHashMap<>();
        Map<String, TensorEntry> tensors = new LinkedHashMap<>();
        for (var entry : parsed.entrySet()) {
            String name = asString(entry.getKey(), STRINGS[13]);
            if (STRINGS[34].equals(name)) {
                collectStringMetadata(entry.getValue(), metadata);
            } else {
                tensors.put(name, parseTensorEntry(name, entry.getValue()));
            }
        }
        return new SafetensorsHeader(metadata, tensors);
    }

    private static void collectStringMetadata(Object metadataValue, Map<String, String> metadata) {
        Map<?, ?> metadataMap = asMap(metadataValue, STRINGS[2]);
        for (var entry : metadataMap.entrySet()) {
            String key = asString(entry.getKey(), STRINGS[3]);
            String value = asString(entry.getValue(), STRINGS[20] + key);
            metadata.put(key, value);
        }
        MapFreezer.checkMetadata(metadata);
    }

    private static TensorEntry parseTensorEntry(String name, Object node) {
        String label = tensorLabel(name);
        Map<?, ?> map = asMap(node, STRINGS[5] + label);
        checkRequiredKeys(name, map);

        DType dtype = parseDType(name, map.get(STRINGS[8]));
        long[] shape = parseShape(name, map.get(STRINGS[17]));
        long[] offsets = parseDataOffsets(name, map.get(STRINGS[27]));

        long offsetBegin = offsets[0];
        long offsetEnd = offsets[1];
        validateOffsets(name, offsetBegin, offsetEnd);

        long dataLength = offsetEnd - offsetBegin;
        long expectedSize = dtype.byteSizeForShape(shape);
        if (expectedSize != dataLength) {
            throw new SafetensorsFormatException(STRINGS[15] + tensorLabel(name) + STRINGS[26]
                    + expectedSize + STRINGS[23] + dataLength);
        }

        return TensorEntry.create(name, dtype, shape, offsetBegin);
    }

    private static void validateOffsets(String name, long offsetBegin, long offsetEnd) {
        if (offsetBegin < 0 || offsetEnd < 0 || offsetBegin > offsetEnd) {
            throw new SafetensorsFormatException(STRINGS[4] + tensorLabel(name));
        }
    }

    private static void checkRequiredKeys(String name, Map<?, ?> map) {
        if (map.keySet().containsAll(REQUIRED_KEYS)) {
            if (map.size() != REQUIRED_KEYS.size()) {
                throw new SafetensorsFormatException(
                        STRINGS[0] + tensorLabel(name));
            }
        } else {
            throw new SafetensorsFormatException(
                    STRINGS[11] + tensorLabel(name));
        }
    }

    private static DType parseDType(String name, Object dtypeNode) {
        String dtypeName = asString(dtypeNode, STRINGS[36] + tensorLabel(name));
        try {
            return DType.valueOf(dtypeName);
        } catch (IllegalArgumentException e) {
            throw new SafetensorsFormatException(STRINGS[6] + dtypeName + STRINGS[9] + tensorLabel(name));
        }
    }

    private static long[] parseShape(String name, Object shapeNode) {
        return parseLongArray(shapeNode, STRINGS[1], name, -1);
    }

    private static long[] parseDataOffsets(String name, Object offsetsNode) {
        return parseLongArray(offsetsNode, STRINGS[22], name, 2);
    }

    private static long[] parseLongArray(
            Object node, String key, String tensorName, int expectedSize) {
        List<?> list = asList(node, key + STRINGS[10] + tensorLabel(tensorName));
        if (expectedSize >= 0 && list.size() != expectedSize) {
            throw new SafetensorsFormatException(key + STRINGS[14] + expectedSize
                    + STRINGS[12] + tensorLabel(tensorName));
        }
        long[] array = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = parseLong(list.get(i), key + "" + i + "", tensorName);
        }
        return array;
    }

    private static long parseLong(Object node, String label, String tensorName) {
        long value = toLong(node, label, tensorName);
        if (value >= 0 && value <= MAX_DATA_OFFSET) {
            return value;
        }
        throw new SafetensorsFormatException(label + STRINGS[32] + tensorLabel(tensorName));
    }

    private static long toLong(Object node, String label, String tensorName) {
        if (!(node instanceof Number)) {
            throw new SafetensorsFormatException(
                    label + STRINGS[7] + tensorLabel(tensorName));
        }
        if (node instanceof BigDecimal bigDecimal) {
            try {
                return bigDecimal.toBigIntegerExact().longValueExact();
            } catch (ArithmeticException e) {
                throw new SafetensorsFormatException(
                        label + STRINGS[29] + tensorLabel(tensorName));
            }
        }
        if (node instanceof BigInteger bigInt) {
            if (bigInt.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0
                    && bigInt.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                return bigInt.longValue();
            }
            throw new SafetensorsFormatException(
                    label + STRINGS[16] + tensorLabel(tensorName));
        }
        if (node instanceof Double || node instanceof Float) {
            double value = ((Number) node).doubleValue();
            // Accept floating-point values that hold a whole number within the long range.
            if (Double.isFinite(value) && value == Math.rint(value)
                    && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
                return (long) value;
            }
            throw new SafetensorsFormatException(
                    label + STRINGS[25] + tensorLabel(tensorName));
        }
        return ((Number) node).longValue();
    }

    private static Map<?, ?> asMap(Object node, String message) {
        if (!(node instanceof Map<?, ?> map)) {
            throw new SafetensorsFormatException(message);
        }
        return map;
    }

    private static List<?> asList(Object node, String message) {
        if (!(node instanceof List<?> list)) {
            throw new SafetensorsFormatException(message);
        }
        return list;
    }

    private static String asString(Object node, String message) {
        if (!(node instanceof String s)) {
            throw new SafetensorsFormatException(message);
        }
        return s;
    }

    private static String tensorLabel(String tensorName) {
        return STRINGS[21] + tensorName + "";
    }

    private static void validateNoOverlap(Collection<TensorEntry> tensors) {
        if (tensors.isEmpty()) {
            return;
        }
        List<TensorEntry> sorted = new ArrayList<>(tensors);
        sorted.sort(Comparator.comparingLong(TensorEntry::byteOffset));
        long expectedOffset = 0;
        for (TensorEntry tensor : sorted) {
            if (tensor.byteOffset() < expectedOffset) {
                throw new SafetensorsFormatException(STRINGS[19]);
            }
            expectedOffset = tensor.byteOffset() + tensor.byteSize();
        }
    }

    private static ByteBuffer readHeaderBytes(ReadableByteChannel channel, int length) throws IOException {
        var buffer = ByteBuffer.allocate(Math.min(length, INITIAL_HEADER_CAPACITY));
        while (true) {
            readFully(channel, buffer);
            if (buffer.hasRemaining() || buffer.capacity() == length) {
                return buffer;
            }
            int newCapacity = (int) Math.min((long) buffer.capacity() * 2, length);
            buffer = ByteBuffer.allocate(newCapacity).put(buffer.flip());
        }
    }

    private static int readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        int total = 0;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer);
            if (read < 0) {
                return total;
            }
            total += read;
        }
        return total;
    }
}
