package com.ixvetro.SSL;

import com.ixvetro.utils.ByteArrayOutput;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from an in-memory array that can grow at its end. While capturing is on, every byte
 * returned by read is also copied to capture, and an empty buffer first triggers processPending.
 */
class CapturingInputStream extends InputStream {

    /**
     * An array of bytes that was provided by the creator of the stream. Elements
     * <code>buffer[0]</code> through <code>buffer[count-1]</code> are the only
     * bytes that can ever be read from the stream; element
     * <code>buffer[position]</code> is the next byte to be read.
     */
    protected byte buffer[];

    /**
     *  The index of the next character to read from the input stream
     *  buffer.
     */
    protected int position;

    /**
     *  The currently marked position in the stream.
     */
    protected int markPosition;

    /**
     *  The index one greater than the last valid character in the input
     *  stream buffer.
     */
    protected int count;

    /**
     *  Has this stream been closed?
     */
    private boolean closed;
    /**
     *  The <code>ByteArrayOutput</code> which captures bytes.
     */
    private ByteArrayOutput capture = new ByteArrayOutput();

    public boolean capturing = false;

    /**
     * Must be set before a read with capturing on reaches an empty buffer, or processPending
     * throws NullPointerException.
     */
    public RecordLayer handshakeCallback;
    /**
     *  Creates a new <code>CapturingInputStream</code> on top of the
     *  specified byte array which serves as the source of this stream's data.
     *
     *  @param buf The input buffer
     */
    public CapturingInputStream(byte buf[]) {
        this.buffer = buf;
        count = buf.length;
    }

    /**
     * Appends the given array of bytes to the end of the unread data
     * of the stream.
     *
     * @param buf   the array of bytes to be added to the end of the stream.
     */
    public void appendBytes(byte[] buf) {

        // Unread bytes move to the front and position returns to 0. For example with count 10,
        // position 6 and 5 new bytes, the new buffer holds 9 bytes.
        byte[] tmp = buffer;
        buffer = new byte[(count - position) + buf.length];
        System.arraycopy(tmp, position, buffer, 0, count - position);
        System.arraycopy(buf, 0, buffer, count - position, buf.length);
        position = 0;
        count = buffer.length;
    }

    /**
     *  Reads the next byte of data from this input stream. The value
     *  byte is returned as an <code>int</code> in the range
     *  <code>0</code> to <code>255</code>. If no byte is available
     *  because the end of the stream has been reached, the value
     *  <code>-1</code> is returned.
     *
     *  @return the next byte of data, or <code>-1</code> if the end of the
     *     stream is reached.
     */
    public int read()
            throws IOException {
        ensureOpen();
        int ret;

        // A refill is tried only while capturing. Otherwise an empty buffer gives -1 at once.
        if(capturing && (count - position == 0)){
            processPending();
        }

        ret = (position < count) ? (buffer[position++] & 0xff) : -1;
        if (capturing && ret != -1) {
            capture.write(ret);
        }
        return ret;
    }

    /**
     *  Reads up to <code>len</code> bytes of data from this input stream
     *  into an array of bytes.
     *
     *
     *  @param      b     the buffer into which the data is read.
     *  @param      off   the start offset of the data.
     *  @param      len   the maximum number of bytes read.
     *  @return the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the
     *             end of the stream has been reached.
     */
    public int read(byte b[], int off, int len)
            throws IOException {
        ensureOpen();
        // The refill happens before the arguments are checked.
        if(capturing && (count - position == 0)){
            processPending();
        }


        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        if (position >= count)
            return -1;

        if (position + len > count)
            len = count - position;

        if (len <= 0)
            return 0;
        System.arraycopy(buffer, position, b, off, len);

        // Only the bytes actually copied are captured, after clamping to what is buffered.
        if (capturing) {
            capture.write(buffer, position, len);
        }

        position += len;
        return len;
    }

    /**
     *  Skips <code>n</code> bytes of input from this input stream. Fewer
     *  bytes might be skipped if the end of the input stream is reached.
     *
     *  @param      n   the number of bytes to be skipped.
     *  @return the actual number of bytes skipped.
     */
    public long skip(long n)
            throws IOException {

        ensureOpen();
        // Skipped bytes are never captured, and skip never triggers a refill.
        if (position + n > count) {
            n = count - position;
        }
        if (n <= 0) {
            return 0;
        }
        position += n;
        return n;
    }

    /**
     *  Returns the number of bytes that can be read from this input
     *  stream without blocking.
     *
     *  @return the number of bytes that can be read from the input stream
     *             without blocking.
     */
    public int available()
            throws IOException {
        ensureOpen();
        // Counts only buffered bytes, not data that processPending could still add.
        return count - position;
    }

    /**
     *  Tests if this <code>CapturingInputStream</code> supports mark/reset. The
     *  <code>markSupported</code> method of <code>CapturingInputStream</code> always
     *  returns <code>true</code>.
     *
     *  @return <code>true</code>
     */
    public boolean markSupported() {
        return true;
    }

    /**
     *  Set the current marked position in the stream.
     *  <code>CapturingInputStream</code> objects are marked at position zero by
     *  default when constructed. They may be marked at another
     *  position within the buffer by this method.
     *
     *  @param readAheadLimit the maximum limit of bytes that can be read before
     *      the mark position becomes invalid.
     */
    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored, and the mark stays until it is moved.
        markPosition = position;
    }

    /**
     *  Resets the buffer to the marked position.  The marked position
     *  is 0 unless another position was marked.
     */
    public void reset()
            throws IOException {
        ensureOpen();
        // Bytes read again after a reset are captured again while capturing is on.
        position = markPosition;
    }

    public void resetCapture()
            throws IOException {
        ensureOpen();
        capture.reset();
    }

    /**
     * Returns everything captured since the last reset and turns capturing off.
     */
    public byte[] takeCapturedBytes()
            throws IOException {
        byte[] bytes = capture.toByteArray();
        resetCapture();
        capturing = false;
        return bytes;
    }

    /**
     *  Closes this <tt>CapturingInputStream</tt>. Later reads, skips,
     *  resets and <tt>available</tt> calls throw an <tt>IOException</tt>.
     */
    public void close()
            throws IOException {
        // Only sets the flag. The buffer and the captured bytes are kept.
        closed = true;
    }

    private void ensureOpen() throws IOException {
        if (closed)
            throw new IOException("input stream closed");
    }

    void processPending() throws IOException {
        /* See if another handshake message is coming */
        if (handshakeCallback.isNextHandshake()) {
            handshakeCallback.fillReadBuffer();
        }
    }
}
