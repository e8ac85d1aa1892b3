package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;
import com.dalteria.searchai.inference.core.memory.impl.MemoryFactory;
import com.dalteria.searchai.inference.core.random.RandomAlgorithms;
import com.dalteria.searchai.inference.core.random.RandomKey;

import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Map;

final class ShapedRandomTensor implements Operation {
    private final Shape shape;
    private final DataType dataType;
    private final Device device;
    private final RandomKey randomKey;
    private static final String[] __OBFUSCATED_STRINGS;

    static {
        // Two encoded parts of length-prefixed chunks, each decoded with its own seed
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        int seed = 126;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0: key = 34; break;
                    case 1: key = 123; break;
                    case 2: key = 5; break;
                    case 3: key = 41; break;
                    case 4: key = 48; break;
                    case 5: key = 42; break;
                    default: key = 51; break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0006';
            pos = -1;
            seed = 76;
            secondPart = true;
        }
        __OBFUSCATED_STRINGS = decoded;
    }

    ShapedRandomTensor(Shape shape, DataType dataType, Device device, RandomKey randomKey) {
        this.shape = shape;
        this.dataType = dataType;
        this.device = device;
        this.randomKey = randomKey;
    }

    Shape getShape() { return shape; }
    DataType getDataType() { return dataType; }
    RandomKey getRandomKey() { return randomKey; }

    @Override  public List<Tensor> inputs() { return List.of(); }
    @Override  public Map<String, Object> attributes() { return Map.of(__OBFUSCATED_STRINGS[1], shape
            , __OBFUSCATED_STRINGS[0], dataType
            , __OBFUSCATED_STRINGS[3], device.toString()
            , __OBFUSCATED_STRINGS[4], randomKey); }
    @Override
    public MemoryView<?> execute() {
        boolean flag = Tracer.getMarker() != null;
        long length = shape.size();
        MemoryDomain<?> memoryDomain = Environment.memoryDomainFor(device);

        DataType expected = DataType.FP32;
        if (flag) {
            if (dataType == DataType.FP32) {
                float[] data = new float[Math.toIntExact(length)];
                fillUniformFp32(data);
                return allocateFp32View(memoryDomain, data, shape);
            }
            expected = DataType.FP64;
        }

        if (dataType == expected) {
            double[] data = new double[Math.toIntExact(length)];
            fillUniformFp64(data);
            return allocateFp64View(memoryDomain, data, shape);
        }

        throw new IllegalArgumentException(__OBFUSCATED_STRINGS[2] + String.valueOf(dataType));
    }
    private static <B> MemoryView<B> allocateFp32View(MemoryDomain<B> memoryDomain, float[] v, Shape shape) {
        Memory handle = memoryDomain.memoryAllocator().allocateMemory(DataType.FP32, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L, memoryDomain.memoryOperations(), handle, 0L, (long)v.length * 4L);
        return MemoryView.of(handle, DataType.FP32, Layout.rowMajor(shape));
    }
    private static <B> MemoryView<B> allocateFp64View(MemoryDomain<B> memoryDomain, double[] v, Shape shape) {
        Memory handle = memoryDomain.memoryAllocator().allocateMemory(DataType.FP64, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L, memoryDomain.memoryOperations(), handle, 0L, (long)v.length * 8L);
        return MemoryView.of(handle, DataType.FP64, Layout.rowMajor(shape));
    }
    private void fillUniformFp32(float[] v) {
        boolean flag = Tracer.getMarker() != null;
        int i = 0;
        while (flag ? i < v.length : i < v.length) {
            v[i] = RandomAlgorithms.uniformFp32(i, randomKey);
            i++;
            if (!flag) break;
        }
    }
    private void fillUniformFp64(double[] v) {
        boolean flag = Tracer.getMarker() != null;
        int i = 0;
        while (flag ? i < v.length : i < v.length) {
            v[i] = RandomAlgorithms.uniformFp64(i, randomKey);
            i++;
            if (!flag) break;
        }
    }
}
