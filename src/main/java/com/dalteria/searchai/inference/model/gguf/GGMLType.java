/*
 * Lists the GGUF tensor element types, each with its numeric id and block geometry. fromId maps a
 * stored id back to a constant through a table built once when the class loads. byteSizeFor turns
 * an element count into a byte size in whole blocks.
 */
package com.dalteria.searchai.inference.model.gguf;

/** Tensor element types of the GGUF/ggml format: type id, elements per block and bytes per block. */
public enum GGMLType {
    F32(0, 1, 4), F16(1, 1, 2), Q4_0(2, 32, 18), Q4_1(3, 32, 20), Q5_0(6, 32, 22), Q5_1(7, 32, 24),
    Q8_0(8, 32, 34), Q8_1(9, 32, 36), Q2_K(10, 256, 84), Q3_K(11, 256, 110), Q4_K(12, 256, 144),
    Q5_K(13, 256, 176), Q6_K(14, 256, 210), Q8_K(15, 256, 292), IQ2_XXS(16, 256, 66), IQ2_XS(17, 256, 74),
    IQ3_XXS(18, 256, 98), IQ1_S(19, 256, 50), IQ4_NL(20, 32, 18), IQ3_S(21, 256, 110), IQ2_S(22, 256, 82),
    IQ4_XS(23, 256, 136), I8(24, 1, 1), I16(25, 1, 2), I32(26, 1, 4), I64(27, 1, 8), F64(28, 1, 8),
    IQ1_M(29, 256, 56), BF16(30, 1, 2), TQ1_0(34, 256, 54), TQ2_0(35, 256, 66), MXFP4(39, 32, 17);

    /**
     * Has 40 slots for ids 0 through 39; ids with no constant stay null.
     */
    private static final GGMLType[] BY_ID = new GGMLType[40];

    static {
        for (GGMLType type : values()) {
            BY_ID[type.id] = type;
        }
    }

    private final int id;
    private final int blockSize;
    private final int typeSize;

    GGMLType(int id, int blockSize, int typeSize) {
        this.id = id;
        this.blockSize = blockSize;
        this.typeSize = typeSize;
    }

    /** The type for a ggml type id. */
    public static GGMLType fromId(int id) {
        // Negative ids, ids of 40 or more, and ids in gaps (for example 4) all end up null and
        // throw.
        GGMLType type = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        if (type == null) {
            throw new IllegalArgumentException("Unknown ggml type id: " + id);
        }
        return type;
    }

    /** Elements per quantisation block. */
    public int getBlockSize() {
        return blockSize;
    }

    /** Bytes per quantisation block. */
    public int getTypeSize() {
        return typeSize;
    }

    /** Bytes occupied by {@code elements} elements (a whole number of blocks). */
    public long byteSizeFor(long elements) {
        // For example, Q4_0 with 64 elements gives 64 / 32 = 2 blocks, so 2 * 18 = 36 bytes; 48
        // elements is rejected. multiplyExact throws on overflow instead of wrapping.
        if (elements % blockSize != 0) {
            throw new IllegalArgumentException(elements + " elements is not a multiple of the " + this + " block size " + blockSize);
        }
        return Math.multiplyExact(elements / blockSize, (long) typeSize);
    }
}
