/*
 * Creates tensors whose every element holds one scalar value, stored as a single raw bit pattern
 * in a long. The value is encoded on construction and decoded by value(). Executing allocates
 * memory for just one element and returns a view whose strides are all zero, so every index of the
 * shape reads that element. If the target device's memory cannot be written directly, the scalar
 * is written in the first directly writable domain found and then copied across.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Lazy scalar-constant/fill tensor. */
record ConstantTensor(long rawBits, DataType dataType, Shape shape, Device device) implements Operation {
    /**
     * Holds the attribute keys and exception messages used below, filled once by the static
     * initializer.
     */
    private static final String[] STRINGS;

    // Decodes the string constants used by this class.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int key = 109;
        int segmentLength = '\b';
        int index = -1;
        boolean lastBlock = false;
        // Each pass XORs one segment with the key and a mask chosen by character position, interns
        // it, and reads the next segment's length from the character after it; when the first
        // block runs out, a second block with its own key and length is processed once.
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask = switch (j % 7) {
                    case 0 -> 102;
                    case 1 -> 36;
                    case 2 -> 115;
                    case 3 -> 58;
                    case 4 -> 21;
                    case 5 -> 12;
                    default -> 91;
                };
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += segmentLength;
            if (index < packed.length()) {
                segmentLength = packed.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            key = 18;
            segmentLength = 'B';
            index = -1;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /**
     * Encodes the number once, so the record holds only a long; for example, FP32 1.0 is stored as
     * 0x3F800000.
     */
    public static ConstantTensor of(Number value, DataType dataType, Shape shape, Device device) {
        return new ConstantTensor(toRawBits(value, dataType), dataType, shape, device);
    }

    /**
     * Decoding is lossy where encoding was: BF16 keeps only the top 16 float bits, so 1.1f comes
     * back as a nearby value rather than 1.1.
     */
    public Number value() {
        return fromRawBits(rawBits, dataType);
    }

    @Override
    public List<Tensor> inputs() {
        return List.of();
    }

    @Override
    public Map<String, Object> attributes() {
        return Map.of(STRINGS[4], value(), STRINGS[0], dataType, STRINGS[3], shape);
    }

    @Override
    public MemoryView<?> execute() {
        return materialize(Environment.memoryDomainFor(device));
    }

    @SuppressWarnings("unchecked")
    private <B> MemoryView<B> materialize(MemoryDomain<B> domain) {
        // Only one element is allocated; zero strides make a shape such as [1000, 1000] read that
        // same element everywhere.
        Memory<B> memory = domain.memoryAllocator().allocateMemory(dataType, 1);
        MemoryAccess<B> direct = domain.directAccess();
        // Writes in place when the target domain can be accessed directly.
        if (direct != null) {
            writeRaw(direct, memory, 0, rawBits, dataType);
            return MemoryView.of(memory, dataType, Layout.of(shape, Stride.zeros(shape)));
        }

        // Otherwise the scalar is staged in another domain that has direct access and copied over
        // as a one-element row-major view.
        MemoryDomain scalarDomain = findDirectDomain(Environment.current());
        MemoryAccess scalarAccess = scalarDomain.directAccess();
        if (scalarAccess == null) throw new UnsupportedOperationException(STRINGS[2]);
        Memory scalarMemory = scalarDomain.memoryAllocator().allocateMemory(dataType, 1);
        writeRaw(scalarAccess, scalarMemory, 0, rawBits, dataType);
        MemoryDomain.copy(scalarDomain, MemoryView.of(scalarMemory, dataType, Layout.rowMajor(Shape.scalar())),
                domain, MemoryView.of(memory, dataType, Layout.rowMajor(Shape.scalar())));
        return MemoryView.of(memory, dataType, Layout.of(shape, Stride.zeros(shape)));
    }

    /**
     * The low bits hold the value and masks stop sign extension; I8 -1 becomes 0xFF. BOOL takes
     * intValue, so 0.5 becomes 0. BF16 truncates the float bits rather than rounding them.
     */
    private static long toRawBits(Number number, DataType dataType) {
        return switch (dataType) {
            case BOOL -> number.intValue() == 0 ? 0L : 1L;
            case I8 -> number.byteValue() & 0xFFL;
            case I16 -> number.shortValue() & 0xFFFFL;
            case I32 -> number.intValue() & 0xFFFF_FFFFL;
            case I64 -> number.longValue();
            case FP16 -> Float.floatToFloat16(number.floatValue()) & 0xFFFFL;
            case BF16 -> Float.floatToRawIntBits(number.floatValue()) >>> 16 & 0xFFFFL;
            case FP32 -> Float.floatToRawIntBits(number.floatValue()) & 0xFFFF_FFFFL;
            case FP64 -> Double.doubleToRawLongBits(number.doubleValue());
            case null, default -> throw new IllegalArgumentException(STRINGS[1] + dataType);
        };
    }

    /**
     * Narrowing casts restore the sign, so 0xFF read as I8 gives -1. BOOL comes back as an Integer
     * 1 or 0.
     */
    private static Number fromRawBits(long rawBits, DataType dataType) {
        return switch (dataType) {
            case BOOL -> rawBits != 0 ? 1 : 0;
            case I8 -> (byte) rawBits;
            case I16 -> (short) rawBits;
            case I32 -> (int) rawBits;
            case I64 -> rawBits;
            case FP32 -> Float.intBitsToFloat((int) rawBits);
            case FP64 -> Double.longBitsToDouble(rawBits);
            case FP16 -> Float.float16ToFloat((short) rawBits);
            case BF16 -> Float.intBitsToFloat((int) rawBits << 16);
            case null, default -> throw new IllegalArgumentException(STRINGS[6] + dataType);
        };
    }

    /**
     * Picks the write width from the element size and writes at an element index, not a byte
     * offset.
     */
    private static <B> void writeRaw(MemoryAccess<B> access, Memory<B> memory, long index, long rawBits, DataType dataType) {
        switch (dataType) {
            case BOOL, I8 -> access.writeByte(memory, index, (byte) rawBits);
            case I16, FP16, BF16 -> access.writeShort(memory, index, (short) rawBits);
            case I32, FP32 -> access.writeInt(memory, index, (int) rawBits);
            case I64, FP64 -> access.writeLong(memory, index, rawBits);
            case null, default -> throw new IllegalArgumentException(STRINGS[6] + dataType);
        }
    }

    /**
     * The insertion-ordered set removes repeated devices but keeps first-added priority: native,
     * default, then fixed device types, then all runtime devices.
     */
    private static MemoryDomain<?> findDirectDomain(Environment environment) {
        LinkedHashSet<Device> candidates = new LinkedHashSet<>();
        candidates.add(environment.nativeDevice());
        candidates.add(environment.defaultDevice());
        candidates.add(DeviceType.PANAMA.deviceIndex(0));
        candidates.add(DeviceType.C.deviceIndex(0));
        candidates.add(DeviceType.JAVA.deviceIndex(0));
        candidates.addAll(environment.runtimes().devices());

        for (Device device : candidates) {
            // Devices without a registered runtime are skipped; the first domain with direct
            // access wins.
            if (!environment.runtimes().hasRuntimeFor(device)) continue;
            MemoryDomain<?> domain = Environment.runtimeFor(device).memoryDomain();
            if (domain.directAccess() != null) return domain;
        }
        throw new UnsupportedOperationException(STRINGS[5]);
    }
}
