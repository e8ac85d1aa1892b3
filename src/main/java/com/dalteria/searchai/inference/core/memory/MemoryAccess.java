/*
 * Reads and writes single primitive values of a Memory at byte offsets, with a read and write pair
 * for each width from 1 to 8 bytes. The type parameter ties an implementation to one kind of base
 * storage. A domain that cannot offer this returns null from directAccess and must be reached
 * through bulk copies instead.
 */
package com.dalteria.searchai.inference.core.memory;

/**
 * Element reads and writes at byte offsets of a {@link Memory}.
 */
public interface MemoryAccess<B> {
    byte readByte(Memory<B> memory, long byteOffset);

    short readShort(Memory<B> memory, long byteOffset);

    int readInt(Memory<B> memory, long byteOffset);

    float readFloat(Memory<B> memory, long byteOffset);

    long readLong(Memory<B> memory, long byteOffset);

    double readDouble(Memory<B> memory, long byteOffset);

    void writeByte(Memory<B> memory, long byteOffset, byte value);

    void writeShort(Memory<B> memory, long byteOffset, short value);

    void writeInt(Memory<B> memory, long byteOffset, int value);

    void writeFloat(Memory<B> memory, long byteOffset, float value);

    void writeLong(Memory<B> memory, long byteOffset, long value);

    void writeDouble(Memory<B> memory, long byteOffset, double value);
}
