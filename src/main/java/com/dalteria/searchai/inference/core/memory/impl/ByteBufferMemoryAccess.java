/*
 * Reads and writes primitive values at byte offsets in ByteBuffer-backed Memory through one shared
 * instance. Every method checks the range with MemoryAccessChecks before touching the buffer, and
 * the write methods also call checkWriteable first. Accesses use ByteBuffer's absolute get and
 * put, so the buffer's position is left unchanged and multi-byte values follow the buffer's own
 * byte order.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryAccess;
import com.dalteria.searchai.inference.core.memory.MemoryAccessChecks;

import java.nio.ByteBuffer;

final class ByteBufferMemoryAccess implements MemoryAccess<ByteBuffer>
{
    private static final ByteBufferMemoryAccess INSTANCE = new ByteBufferMemoryAccess();

    private ByteBufferMemoryAccess()
    {
    }

    public static MemoryAccess<ByteBuffer> instance()
    {
        return INSTANCE;
    }


    // get


    @Override
    public byte readByte(Memory<ByteBuffer> memory, long byteOffset)
    {
        // The length passed to checkBounds matches the width of the value, here 1 byte; for
        // example an 8-byte long at offset 12 covers bytes 12 through 19.
        MemoryAccessChecks.checkBounds(memory, byteOffset, 1L);

        // The range check runs on the long offset first; toIntExact then narrows it for
        // ByteBuffer's int index and throws ArithmeticException if it exceeds int range.
        int i = Math.toIntExact(byteOffset);
        return memory.base().get(i);
    }

    @Override
    public short readShort(Memory<ByteBuffer> memory, long byteOffset)
    {
        MemoryAccessChecks.checkBounds(memory, byteOffset, 2L);

        int i = Math.toIntExact(byteOffset);
        return memory.base().getShort(i);
    }

    @Override
    public int readInt(Memory<ByteBuffer> memory, long byteOffset)
    {
        MemoryAccessChecks.checkBounds(memory, byteOffset, 4L);

        int i = Math.toIntExact(byteOffset);
        return memory.base().getInt(i);
    }

    @Override
    public float readFloat(Memory<ByteBuffer> memory, long byteOffset)
    {
        MemoryAccessChecks.checkBounds(memory, byteOffset, 4L);

        int i = Math.toIntExact(byteOffset);
        return memory.base().getFloat(i);
    }

    @Override
    public long readLong(Memory<ByteBuffer> memory, long byteOffset)
    {
        MemoryAccessChecks.checkBounds(memory, byteOffset, 8L);

        int i = Math.toIntExact(byteOffset);
        // Absolute getLong reads bytes i through i+7 and combines them in the buffer's current
        // byte order.
        return memory.base().getLong(i);
    }

    @Override
    public double readDouble(Memory<ByteBuffer> memory, long byteOffset)
    {
        MemoryAccessChecks.checkBounds(memory, byteOffset, 8L);

        int i = Math.toIntExact(byteOffset);
        return memory.base().getDouble(i);
    }


    // put


    @Override
    public void writeByte(Memory<ByteBuffer> memory, long byteOffset, byte byteValue)
    {
        // Writeability is checked before bounds, so that check decides the outcome first whenever
        // both would reject the call.
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 1L);

        int i = Math.toIntExact(byteOffset);
        memory.base().put(i, byteValue);
    }

    @Override
    public void writeShort(Memory<ByteBuffer> memory, long byteOffset, short shortValue)
    {
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 2L);

        int i = Math.toIntExact(byteOffset);
        memory.base().putShort(i, shortValue);
    }

    @Override
    public void writeInt(Memory<ByteBuffer> memory, long byteOffset, int intValue)
    {
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 4L);

        int i = Math.toIntExact(byteOffset);
        memory.base().putInt(i, intValue);
    }

    @Override
    public void writeFloat(Memory<ByteBuffer> memory, long byteOffset, float floatValue)
    {
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 4L);

        int i = Math.toIntExact(byteOffset);
        // putFloat stores the float's four-byte IEEE 754 bit pattern at i in the buffer's byte
        // order.
        memory.base().putFloat(i, floatValue);
    }

    @Override
    public void writeLong(Memory<ByteBuffer> memory, long byteOffset, long longValue)
    {
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 8L);

        int i = Math.toIntExact(byteOffset);
        memory.base().putLong(i, longValue);
    }

    @Override
    public void writeDouble(Memory<ByteBuffer> memory, long byteOffset, double doubleValue)
    {
        MemoryAccessChecks.checkWriteable(memory);
        MemoryAccessChecks.checkBounds(memory, byteOffset, 8L);

        int i = Math.toIntExact(byteOffset);
        memory.base().putDouble(i, doubleValue);
    }

}
