package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple output stream for writing into a fixed block of memory.
 */
public class BufferOutputStream extends OutputStream {

    /**
     * Buffer to coalesce data into.
     */
  protected byte buffer[];
    /**
     * Offset of current writing point.
     */
  protected int count;

    /**
     * Closed is true when the stream is closed.
     */
  private boolean closed = false;

    /**
     * Create a buffer stream with the specified size.
     */
  public BufferOutputStream(int length) {
    // The capacity is fixed at length bytes and never grows.
    this(new byte[length]);
  }
    /**
     * Create a buffer output stream from a buffer.
     */
  public BufferOutputStream(byte buf[]) {
    // The caller's array is used directly with no copy. Writes land in it, and later changes the
    // caller makes to it are visible here.
    if (buf == null)
      throw new NullPointerException();
    buffer = buf;
  }
  /**
   * Close the stream. Further writes fail.
   */
    public void close() throws IOException {
      // Only writes check this flag. toByteArray and getBuffer still work after close.
      closed=true;
    }
  /**
   * Convert the buffer to an array of bytes.
   */
  public byte[] toByteArray() {
    // Only the count bytes written so far are returned, in a new array. With a 10-byte buffer and
    // 4 writes the result is 4 bytes.
    byte data[] = new byte[count];
    System.arraycopy(buffer, 0, data, 0, count);
    return data;
  }
  /**
   * Convenience method for direct access to the buffer. Use with care.
   * Only valid when the buffer is completely full.
   */
  public byte[] getBuffer() {
    // The backing array is returned without a copy, and only when it is exactly full.
    if (count != buffer.length)
      throw new IllegalStateException("getBytes only valid for full buffer");

    return buffer;
  }
  /**
   * Write the contents of buf to the stream.
   */
  public void write(byte buf[]) throws IOException {
    write(buf, 0, buf.length);
  }
  /**
   * Write len octets of data starting at offset off from buf.
   */
  public void write(byte buf[], int off, int len) 
    throws IOException {
    // The checks run before any copy. A rejected write leaves the buffer and count unchanged.
    ensureOpen();
    ensureCapacity(len);
    System.arraycopy(buf, off, buffer, count, len);
    count += len;
  }
  /**
   * Write the octet in b to the output stream.
   */
  public void write(int b) throws IOException {
    ensureOpen();
    ensureCapacity(1);
    buffer[count++] = (byte)b;
  }

  /** 
   * Make sure that the buffer isn't closed.
   *
   * @exception IOException if the buffer is closed.
   */
  private void ensureOpen() throws IOException {
    if(closed) throw new IOException("output stream closed");
  }
  /**
   * Make sure that the buffer has enough space.
   *
   * @exception IOException if it gets too big.
   */
  private void ensureCapacity(int len) throws IOException {
    // The space check compares against the free bytes left instead of computing count+len, so a
    // large len cannot overflow. A negative len passes this check and is left to arraycopy to
    // reject.
    if(len > (buffer.length-count)) {
      throw new IOException("insufficient space in buffer");
    }
  }
}
