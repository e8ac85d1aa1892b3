package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;
import com.dalteria.searchai.inference.core.ir.tir.IotaConstant;
import com.dalteria.searchai.inference.core.ir.tir.ScalarConstant;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryOperations;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;
import com.dalteria.searchai.inference.core.memory.impl.MemoryFactory;
import com.dalteria.searchai.inference.core.random.RandomKey;
import com.dalteria.searchai.inference.core.random.RandomKeys;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

final class TensorFactory {

    private static Device defaultDevice() {
        return Environment.current().defaultDevice();
    }

    private static MemoryDomain<?> defaultMemoryDomain() {
        return Environment.runtimeFor(defaultDevice()).memoryDomain();
    }

    private static Tensor ofNumber(Number number, DataType dtype, Shape shape) {
        return create(number, dtype, shape, defaultDevice());
    }

    private static Tensor reshape(Tensor tensor, Shape shape) {
        return tensor.view(Objects.requireNonNull(shape, strings[35]));
    }

    private static Tensor fromCopy(int size, Shape shape, MemoryViewCopier copier) {
        checkSize(size, shape);
        return fromView(copier.copy(defaultMemoryDomain(), shape));
    }

    static Tensor fromView(MemoryView<?> view) {
        return new MemoryTensor(view);
    }

    static Tensor fromStorage(Operation operation, DataType dType, Layout layout, Device device) {
        return new BufferTensor(operation, dType, layout, device);
    }

    static Tensor iota(long end) {
        if (end < 0)
            throw new IllegalArgumentException(strings[29] + end);
        var shape = Shape.flat(end);
        var device = defaultDevice();
        if (Tracer.isTracing()) {
            return new NodeTensor(new IotaConstant(end, DataType.I64, shape), device);
        }
        var layout = Layout.rowMajor(shape);
        return fromStorage(new ArangeOp(end, device), DataType.I64, layout, device);
    }

    static Tensor iotaOfType(long end, DataType dType) {
        Objects.requireNonNull(dType, strings[31]);
        if (end < 0)
            throw new IllegalArgumentException(strings[11] + end);
        if (dType == DataType.BOOL)
            throw new IllegalArgumentException(strings[23] + dType);
        if (!dType.isIntegral() && !dType.isFloatingPoint())
            throw new IllegalArgumentException(strings[23] + dType);
        if (Tracer.isTracing()) {
            return new NodeTensor(new IotaConstant(end, dType, Shape.flat(end)), defaultDevice());
        }
        var tensor = iota(end);
        return tensor.cast(dType);
    }

    static Tensor zeros(Shape shape) {
        return zeros(Environment.current().defaultFloat(), shape);
    }

    static Tensor zeros(DataType dType, Shape shape) {
        return ofNumber(0, dType, shape);
    }

    static Tensor ones(Shape shape) {
        return ones(Environment.current().defaultFloat(), shape);
    }

    static Tensor ones(DataType dType, Shape shape) {
        return ofNumber(1, dType, shape);
    }

    static RandomKey randomKey(long seed) {
        return RandomKeys.key(seed);
    }

    static Tensor randomUniform(RandomKey key, long size, DataType dType) {
        return randomUniformSamples(key, size, dType, strings[17]);
    }

    static Tensor randomUniform(RandomKey key, Shape shape, DataType dType) {
        return randomUniform(key, shape, 0.0, 1.0, dType);
    }

    static Tensor randomNormal(RandomKey key, long size, DataType dType) {
        return randomNormalSamples(key, size, dType, strings[16]);
    }

    static Tensor randomNormal(RandomKey key, Shape shape, DataType dType) {
        return randomNormal(key, shape, 0.0, 1.0, dType);
    }

    static Tensor randomIntRange(RandomKey key, long min, long maxExclusive, long size, DataType dType) {
        return sampleIntRange(key, min, maxExclusive, size, dType);
    }

    static Tensor randomIntRange(RandomKey key, long min, long maxExclusive, Shape shape, DataType dType) {
        return sampleIntRange(key, min, maxExclusive, shape, dType);
    }

    static Tensor randomUniform(RandomKey key, long size, double min, double max, DataType dType) {
        checkFiniteRange(min, max, strings[0]);
        var samples = randomUniform(key, size, dType);
        if (dType == DataType.FP32) {
            return samples.multiply((float) (max - min)).add((float) min);
        }
        return samples.multiply(max - min).add(min);
    }

    static Tensor randomUniform(RandomKey key, Shape shape, double min, double max, DataType dType) {
        return reshape(randomUniform(key, shape.size(), min, max, dType), shape);
    }

    static Tensor randomNormal(RandomKey key, long size, double mean, double stddev, DataType dType) {
        checkPositive(mean, stddev, strings[4]);
        var samples = randomNormal(key, size, dType);
        if (dType == DataType.FP32) {
            return samples.multiply((float) stddev).add((float) mean);
        }
        return samples.multiply(stddev).add(mean);
    }

    static Tensor randomNormal(RandomKey key, Shape shape, double mean, double stddev, DataType dType) {
        return reshape(randomNormal(key, shape.size(), mean, stddev, dType), shape);
    }

    static Tensor sampleIntRange(RandomKey key, long min, long maxExclusive, long size, DataType dType) {
        Objects.requireNonNull(dType, strings[10]);
        Objects.requireNonNull(key, strings[15]);
        checkIntegral(dType, strings[9]);
        checkIntRange(min, maxExclusive, dType, strings[6]);
        long width = Math.subtractExact(maxExclusive, min);
        var samples = randomUniformSamples(key, size, DataType.FP64, strings[6]);
        var floored = samples.multiply((double) width).cast(DataType.I64).add(min);
        if (dType == DataType.I64) {
            return floored;
        }
        return floored.cast(dType);
    }

    static Tensor sampleIntRange(RandomKey key, long min, long maxExclusive, Shape shape, DataType dType) {
        return reshape(sampleIntRange(key, min, maxExclusive, shape.size(), dType), shape);
    }

    static Tensor randomRounded(RandomKey key, long size, double mean, double stddev, DataType dType) {
        Objects.requireNonNull(dType, strings[10]);
        Objects.requireNonNull(key, strings[32]);
        checkIntegral(dType, strings[30]);
        checkPositive(mean, stddev, strings[28]);
        var samples = randomNormal(key, size, mean, stddev, DataType.FP64);
        var nonNegative = samples.greaterThanOrEqual(Tensor.scalar(0.0, DataType.FP64));
        var rounded = nonNegative.where(samples.add(0.5), samples.subtract(0.5)).cast(DataType.I64);
        var lower = Tensor.scalar(minValue(dType), DataType.I64);
        var upper = Tensor.scalar(maxValue(dType), DataType.I64);
        var bounded = rounded.max(lower).min(upper);
        if (dType == DataType.I64) {
            return bounded;
        }
        return bounded.cast(dType);
    }

    static Tensor randomRounded(RandomKey key, Shape shape, double mean, double stddev, DataType dType) {
        return reshape(randomRounded(key, shape.size(), mean, stddev, dType), shape);
    }

    static Tensor full(float value, Shape shape) {
        return ofNumber(value, DataType.FP32, shape);
    }

    static Tensor full(double value, Shape shape) {
        return ofNumber(value, DataType.FP64, shape);
    }

    static Tensor full(long value, Shape shape) {
        return ofNumber(value, DataType.I64, shape);
    }

    static Tensor full(int value, Shape shape) {
        return ofNumber(value, DataType.I32, shape);
    }

    static Tensor full(Number number, DataType dType, Shape shape) {
        return ofNumber(number, dType, shape);
    }

    static Tensor scalar(int value) {
        return ofNumber(value, DataType.I32, Shape.scalar());
    }

    static Tensor scalar(float value) {
        return ofNumber(value, DataType.FP32, Shape.scalar());
    }

    static Tensor scalar(double value) {
        return ofNumber(value, DataType.FP64, Shape.scalar());
    }

    static Tensor scalar(long value) {
        return ofNumber(value, DataType.I64, Shape.scalar());
    }

    static Tensor scalar(double value, DataType dType) {
        return ofNumber(value, dType, Shape.scalar());
    }

    static Tensor scalar(long value, DataType dType) {
        return ofNumber(value, dType, Shape.scalar());
    }

    static Tensor concat(int dim, Tensor first, Tensor second, Tensor... rest) {
        return TensorOps.concatAll(dim, first, second, rest);
    }

    static Tensor stack(int dim, Tensor first, Tensor second, Tensor... rest) {
        return TensorOps.stack(dim, first, second, rest);
    }

    static Tensor[] split(int dim, Tensor input, long size, long step, long... rest) {
        return TensorOps.split(dim, input, size, step, rest);
    }

    static Tensor fromFloats(float[] v) {
        return fromFloats(v, Shape.flat(v.length));
    }

    static Tensor fromFloats(float[] v, Shape shape) {
        return fromCopy(v.length, shape, (domain, shp) -> copyFloats(domain, v, shp));
    }

    static Tensor fromDoubles(double[] v) {
        return fromDoubles(v, Shape.flat(v.length));
    }

    static Tensor fromDoubles(double[] v, Shape shape) {
        return fromCopy(v.length, shape, (domain, shp) -> copyDoubles(domain, v, shp));
    }

    static Tensor fromInts(int[] v) {
        return fromInts(v, Shape.flat(v.length));
    }

    static Tensor fromInts(int[] v, Shape shape) {
        return fromCopy(v.length, shape, (domain, shp) -> copyInts(domain, v, shp));
    }

    static Tensor fromLongs(long[] v) {
        return fromLongs(v, Shape.flat(v.length));
    }

    static Tensor fromLongs(long[] v, Shape shape) {
        return fromCopy(v.length, shape, (domain, shp) -> copyLongs(domain, v, shp));
    }

    static Tensor fromBooleans(boolean[] v) {
        return fromBooleans(v, Shape.flat(v.length));
    }

    static Tensor fromBooleans(boolean[] v, Shape shape) {
        return fromCopy(v.length, shape, (domain, shp) -> copyBooleans(domain, v, shp));
    }

    private static Tensor create(Number number, DataType dType, Shape shape, Device device) {
        Objects.requireNonNull(number, strings[26]);
        Objects.requireNonNull(dType, strings[10]);
        Objects.requireNonNull(shape, strings[35]);
        Objects.requireNonNull(device, strings[18]);

        var layout = Layout.of(shape, Stride.zeros(shape));
        if (Tracer.isTracing()) {
            return broadcastScalar(number, dType, shape, device);
        }
        return fromStorage(ConstantTensor.of(number, dType, shape, device), dType, layout, device);
    }

    private static void checkFloatType(DataType dType, String name) {
        if (dType != DataType.FP32 && dType != DataType.FP64)
            throw new IllegalArgumentException(name + strings[13] + dType);
    }

    private static Tensor randomUniformSamples(RandomKey key, long size, DataType dType, String name) {
        Objects.requireNonNull(dType, strings[10]);
        Objects.requireNonNull(key, strings[32]);
        checkFloatType(dType, name);
        var shape = flatShape(size, name);
        var layout = Layout.rowMajor(shape);
        var device = defaultDevice();
        return fromStorage(new ShapedRandomTensor(shape, dType, device, key), dType, layout, device);
    }

    private static Tensor randomNormalSamples(RandomKey key, long size, DataType dType, String name) {
        Objects.requireNonNull(dType, strings[10]);
        Objects.requireNonNull(key, strings[32]);
        checkFloatType(dType, name);
        var firstKey = key.split(0L);
        var secondKey = key.split(1L);
        var first = randomUniformSamples(firstKey, size, dType, name);
        var second = randomUniformSamples(secondKey, size, dType, name);
        if (dType == DataType.FP64) {
            var radius = second.clip(1e-15, 0.999999999999999).multiply(-1.0).add(1.0).log().multiply(-2.0).sqrt();
            return first.multiply(2.0 * Math.PI).cos().multiply(radius);
        }
        var radius = second.clip(1e-07, 0.9999999).multiply(-1.0F).add(1.0F).log().multiply(-2.0F).sqrt();
        return first.multiply((float) (2.0 * Math.PI)).cos().multiply(radius);
    }

    private static void checkIntegral(DataType dType, String name) {
        if (dType == DataType.BOOL || !dType.isIntegral())
            throw new IllegalArgumentException(name + strings[22] + dType);
    }

    private static void checkFiniteRange(double min, double max, String name) {
        if (!Double.isFinite(min) || !Double.isFinite(max))
            throw new IllegalArgumentException(name + strings[21]);
        if (max <= min)
            throw new IllegalArgumentException(name + strings[2] + min + strings[5] + max + "");
    }

    private static void checkPositive(double mean, double stddev, String name) {
        if (!Double.isFinite(mean) || !Double.isFinite(stddev))
            throw new IllegalArgumentException(name + strings[8]);
        if (stddev <= 0.0)
            throw new IllegalArgumentException(name + strings[20] + stddev);
    }

    private static void checkIntRange(long min, long max, DataType dType, String name) {
        if (max <= min)
            throw new IllegalArgumentException(name + strings[34] + min + strings[1] + max + "");
        long lower = minValue(dType);
        long upper = maxValue(dType);
        long last = max - 1;
        if (min < lower || last > upper)
            throw new IllegalArgumentException(name + strings[24] + min + strings[1] + max + strings[27] + dType);
    }

    private static Shape flatShape(long size, String name) {
        if (size < 0)
            throw new IllegalArgumentException(name + strings[7] + size);
        return Shape.flat(size);
    }

    private static void checkSize(int size, Shape shape) {
        Objects.requireNonNull(shape, strings[25]);
        if (size != shape.size())
            throw new IllegalArgumentException(strings[19] + size + strings[12] + shape.size());
    }

    private static long minValue(DataType dType) {
        if (dType == DataType.I8) return Byte.MIN_VALUE;
        if (dType == DataType.I16) return Short.MIN_VALUE;
        if (dType == DataType.I32) return Integer.MIN_VALUE;
        if (dType == DataType.I64) return Long.MIN_VALUE;
        throw new IllegalArgumentException(strings[3] + dType);
    }

    private static long maxValue(DataType dType) {
        if (dType == DataType.I8) return Byte.MAX_VALUE;
        if (dType == DataType.I16) return Short.MAX_VALUE;
        if (dType == DataType.I32) return Integer.MAX_VALUE;
        if (dType == DataType.I64) return Long.MAX_VALUE;
        throw new IllegalArgumentException(strings[14] + dType);
    }

    private static Tensor broadcastScalar(Number number, DataType dType, Shape shape, Device device) {
        long bits;
        if (dType == DataType.FP32) {
            bits = Float.floatToIntBits(number.floatValue());
        } else if (dType == DataType.FP64) {
            bits = Double.doubleToLongBits(number.doubleValue());
        } else if (dType == DataType.BOOL || dType.isIntegral()) {
            bits = number.longValue();
        } else if (dType == DataType.FP16 || dType == DataType.BF16) {
            bits = Float.floatToIntBits(number.floatValue());
        } else {
            throw new IllegalArgumentException(strings[33] + dType);
        }
        ScalarConstant constant = ScalarConstant.broadcast(bits, dType, shape);
        return new NodeTensor(constant, device);
    }

    private static <B> MemoryView<B> copyFloats(MemoryDomain<B> domain, float[] v, Shape shape) {
        Memory target = domain.memoryAllocator().allocateMemory(DataType.FP32, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L,
                domain.memoryOperations(), target, 0L, (long) v.length * Float.BYTES);
        return MemoryView.of(target, DataType.FP32, Layout.rowMajor(shape));
    }

    private static <B> MemoryView<B> copyDoubles(MemoryDomain<B> domain, double[] v, Shape shape) {
        Memory target = domain.memoryAllocator().allocateMemory(DataType.FP64, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L,
                domain.memoryOperations(), target, 0L, (long) v.length * Double.BYTES);
        return MemoryView.of(target, DataType.FP64, Layout.rowMajor(shape));
    }

    private static <B> MemoryView<B> copyInts(MemoryDomain<B> domain, int[] v, Shape shape) {
        Memory target = domain.memoryAllocator().allocateMemory(DataType.I32, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L,
                domain.memoryOperations(), target, 0L, (long) v.length * Integer.BYTES);
        return MemoryView.of(target, DataType.I32, Layout.rowMajor(shape));
    }

    private static <B> MemoryView<B> copyLongs(MemoryDomain<B> domain, long[] v, Shape shape) {
        Memory target = domain.memoryAllocator().allocateMemory(DataType.I64, v.length);
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(v));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L,
                domain.memoryOperations(), target, 0L, (long) v.length * Long.BYTES);
        return MemoryView.of(target, DataType.I64, Layout.rowMajor(shape));
    }

    private static <B> MemoryView<B> copyBooleans(MemoryDomain<B> domain, boolean[] v, Shape shape) {
        Memory target = domain.memoryAllocator().allocateMemory(DataType.BOOL, v.length);
        byte[] raw = new byte[v.length];
        for (int index = 0; index < v.length; index++) {
            raw[index] = (byte) (v[index] ? 1 : 0);
        }
        Memory source = MemoryFactory.ofMemorySegment(MemorySegment.ofArray(raw));
        MemoryOperations.copy(DomainFactory.ofMemorySegment().memoryOperations(), source, 0L,
                domain.memoryOperations(), target, 0L, (long) v.length * Byte.BYTES);
        return MemoryView.of(target, DataType.BOOL, Layout.rowMajor(shape));
    }

    private static final java.lang.String[] strings;

    // Decodes the message table from its encoded chunks.
    static {
        String[] decoded = new String[36];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int key = 6;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '.';
                                position = -1;
                                break;
                        }
                        key = 3;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 30;
                            break;
                        case 2:
                            mask = 99;
                            break;
                        case 3:
                            mask = 106;
                            break;
                        case 4:
                            mask = 104;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 70;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
