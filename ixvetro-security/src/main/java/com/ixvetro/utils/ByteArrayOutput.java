package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that collects the bytes written into a growable block of
 * memory.
 */
public class ByteArrayOutput extends OutputStream {

    /**
     * Buffer to collect data into.
     */
    protected byte[] buffer;
    /**
     * Number of bytes written so far.
     */
    public int count;

    public ByteArrayOutput() {
        this(32);
    }

    public ByteArrayOutput(int initialSize) {
        buffer = new byte[initialSize];
    }

    public void write(int b) throws IOException {
        ensureCapacity(1);
        buffer[count++] = (byte) b;
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        ensureCapacity(len);
        System.arraycopy(buf, off, buffer, count, len);
        count += len;
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        byte[] data = new byte[count];
        System.arraycopy(buffer, 0, data, 0, count);
        return data;
    }

    /**
     * Forgets the bytes written; the buffer is kept for reuse.
     */
    public void reset() {
        count = 0;
    }

    private void ensureCapacity(int len) {
        if (len > buffer.length - count) {
            // Grows to at least twice the size, or to what is needed.
            byte[] nb = new byte[Math.max(buffer.length * 2, count + len)];
            System.arraycopy(buffer, 0, nb, 0, count);
            buffer = nb;
        }
    }
}
