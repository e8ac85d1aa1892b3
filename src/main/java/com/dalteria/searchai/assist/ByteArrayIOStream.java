/*
 * Exposes an in-memory byte array as a read-only IOStream with one int cursor that read, seek and
 * setPosition all share. Reads copy bytes forward from the cursor and return -1 once the cursor
 * reaches the array end. Writes, setLength and close do nothing, and getLength always reports the
 * array size.
 */
package com.dalteria.searchai.assist;

import openize.io.IOSeekMode;
import openize.io.IOStream;

/**
 * A simple IOStream implementation backed by a byte array.
 * Supports only reading (not writing).
 */
class ByteArrayIOStream implements IOStream {
    /**
     * The caller's array is stored by reference, so any later change the caller makes to it shows
     * up in reads.
     */
    private final byte[] data;
    private int position = 0;

    ByteArrayIOStream(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // Example: with 10 bytes and the cursor at 8, a request for 5 bytes copies 2 and returns
        // 2; the next call finds 0 available and returns -1.
        int available = data.length - position;
        if (available <= 0) return -1;
        int toRead = Math.min(count, available);
        System.arraycopy(data, position, buffer, offset, toRead);
        position += toRead;
        return toRead;
    }

    @Override
    public void write(byte[] buffer) { /* Not supported */ }

    @Override
    public void write(byte[] buffer, int offset, int count) { /* Not supported */ }

    @Override
    public long setPosition(long pos) {
        // Positions past the end are clamped to the array length, so a later read returns -1
        // instead of failing.
        position = (int) Math.min(pos, data.length);
        return position;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void seek(long offset, IOSeekMode seekMode) {
        if (seekMode == IOSeekMode.BEGIN) {
            position = (int) Math.min(offset, data.length);
        } else if (seekMode == IOSeekMode.CURRENT) {
            position = (int) Math.min(position + offset, data.length);
        } else if (seekMode == IOSeekMode.END) {
            // END adds the offset to the length, so a negative offset moves back from the end, and
            // the result is floored at 0.
            position = Math.max(0, data.length + (int) offset);
        }
        // Also covers BEGIN or CURRENT with a negative offset, which the min calls above leave
        // negative.
        if (position < 0) position = 0;
    }

    @Override
    public long getLength() {
        return data.length;
    }

    @Override
    public void setLength(long length) {
        // Not supported
    }

    @Override
    public void close() {
        // No-op for byte array
    }
}
