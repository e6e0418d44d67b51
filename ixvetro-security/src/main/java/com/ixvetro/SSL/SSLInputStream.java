package com.ixvetro.SSL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** An input stream for the SSLConnection. */
class SSLInputStream
        extends InputStream {

    private SSLConnection2 engine;
    private byte[] buffer;
    /**
     * bufferLimit - bufferPos is the count of unread bytes; they lie at buffer[bufferPos] up to
     * bufferLimit.
     */
    private int bufferLimit; // the current max index of buffer's valid data
    private int bufferPos; // the current index in buffer we're at
    /**
     * Set only by compact, so that fillBuffer reads records even when the engine is a handshake
     * client.
     */
    private boolean reading = false;
    /**
     * closed makes every public read method throw, while open false makes them report end of
     * stream instead.
     */
    private boolean closed = false; // has close() been called?
    private boolean open = true; // has the stream ended?

    public SSLInputStream(SSLConnection2 engine) {
        this.engine = engine;
        // An empty array makes the first read see zero unread bytes and refill.
        buffer = new byte[0];
    }
  
    /**
     *  Retrieves the current number of bytes that can be
     *  read from the <code>SSLInputStream</code>.
     *
     *  @return int The number of bytes that can be read from the stream
     *
     *  @exception IOException if there is a problem retrieving record from the underlying <code>RecordLayer</code> object
     */
    public int available()
            throws IOException {
        // The closed check comes before the ended check, so a closed stream throws rather than
        // returning 0.
        ensureOpen();
        if (!open) return 0;

        // Adds the bytes still buffered to the count tryReadRecord reports for the connection.
        return (bufferLimit - bufferPos) + engine.connection.tryReadRecord();
    }

    /**
     *  Closes the <code>SSLInputStream</code>.
     *
     *  @exception IOException if there is trouble i/o-wise on the underlying <code>SSLConnection2</code> object
     */
    public void close()
            throws IOException {
        // Closing goes through the engine; this method does not set closed itself.
        engine.close();
    }

    private void ensureOpen() throws IOException {
        if (closed)
            throw new IOException("Stream closed");
    }

    /**
     *  Reads the next available data byte from the <code>SSLInputStream</code>.
     *
     *  @return int The next available data byte from the <code>SSLInputStream</code>
     *
     *  @exception IOException if error occurs getting data byte from underlying <code>SSLConnection2</code> object
     */
    public int read()
            throws IOException {
        ensureOpen();
        if (!open) return -1;

        // Refills until data arrives or fillBuffer has marked the stream ended. An empty result
        // with the stream still open repeats the fetch.
        while ((bufferLimit - bufferPos) == 0) {
            if (!open) {
                return -1;
            } else {
                buffer = fillBuffer();
                bufferLimit = buffer.length;
                bufferPos = 0;
            }
        }
        // Masking maps the signed byte to 0..255, so -1 stays free to signal end of stream; byte
        // 0xF0 (-16) returns 240.
        return ((int) buffer[bufferPos++]) & 0xFF;
    }

    /**
     *  Reads data from the <code>SSLInputStream</code> and stores it into a buffer array.
     *
     *  @param b The buffer into which the data is read
     *
     *  @return int The total number of bytes actually read into the buffer, or -1 if there is no more data because the end of
     *                 the stream has been reached
     *
     *  @exception IOException if error occurs reading from the <code>SSLInputStream</code>
     */
    public int read(byte[] b)
            throws IOException {
        return read(b, 0, b.length);
    }

    /**
     *  Reads data from the <code>SSLInputStream</code> and stores it into a buffer array
     *   beginning at a specified start index.
     *
     *  @param b The buffer into which the data is read
     *  @param off The start offset of where the data is written
     *  @param len The maximum number of bytes to read from the <code>SSLInputStream</code> into the buffer
     *
     *  @return The total number of bytes actually read into the buffer, or -1 if there is no more data because the end of the
     *                 stream has been reached
     *
     *  @exception IOException if  error occurs getting data from the underlying  <code>SSLConnection2</code> object
     */
    public int read(byte[] b, int off, int len)
            throws IOException {
        ensureOpen();
        if (off < 0) throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: " + off);
        if (len < 0) throw new IndexOutOfBoundsException("Length parameter cannnot be negative: " + len);
        if (off + len > b.length) throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the destination array");

        // Arguments are checked before the end-of-stream test, so bad arguments throw even on an
        // ended stream.
        if (!open) return -1;

        // attempt to satisfy the read from data we've already buffered;
        // otherwise read more records
        int totalLen = 0;
        if ((bufferLimit - bufferPos) < len) {
            // Nothing is buffered, so one record is fetched and at most len bytes are taken from
            // it. The rest stays buffered for later reads.
            if ((bufferLimit - bufferPos) == 0) {
                buffer = fillBuffer();
                bufferLimit = buffer.length;
                bufferPos = 0;
                // skim off what we can
                int lenLeft = len > bufferLimit ? bufferLimit : len;

                System.arraycopy(buffer, bufferPos, b, off, lenLeft);
                // adjust the parameters
                off += lenLeft;
                len -= lenLeft;
                totalLen += lenLeft;
                bufferPos = lenLeft;
            } else {
                // partial read is okay - return what we can
                System.arraycopy(buffer, bufferPos, b, off, bufferLimit - bufferPos);
                // adjust the parameters
                off += bufferLimit - bufferPos;
                len -= bufferLimit - bufferPos;
                totalLen += bufferLimit - bufferPos;
                // Some bytes are buffered but fewer than len, so all of them are drained. With 3
                // buffered and len 10, 3 are copied and len 7 is left for the loop below.
                bufferPos = bufferLimit;
            }
            // and see if we have more
            while (len > 0 && engine.connection.tryReadRecord() > 0) {
                // More records are fetched only while tryReadRecord reports more than zero, so the
                // call may return fewer than len bytes.
                buffer = fillBuffer();
                bufferLimit = buffer.length;
                bufferPos = 0;
                // skim off what we can
                int lenLeft = len > bufferLimit ? bufferLimit : len;

                System.arraycopy(buffer, bufferPos, b, off, lenLeft);
                // adjust the parameters
                off += lenLeft;
                len -= lenLeft;
                totalLen += lenLeft;
                // Excess bytes of the last record stay in buffer from bufferPos on.
                bufferPos = lenLeft;
            }
        } else {
            // The buffer holds at least len bytes, so no record is read.
            System.arraycopy(buffer, bufferPos, b, off, len);
            bufferPos += len;
            totalLen += len;
        }
        // Returns -1 only if the stream ended during this call and no byte was copied; otherwise
        // returns the short count.
        if (!open && totalLen == 0 && len > 0) {
            return -1; // end-of-stream
        }
        return totalLen;
    }

    /**
     *  Skips a specified number of bytes within an input stream. For an <code>SSLInputStream</code>, also the termination
     *  condition of the stream is detected as a side-effect.
     *
     *  @param n The number of bytes to skip
     *
     *  @return long The actual number of bytes skipped
     *
     *  @exception  IOException if error occurs reading within the underlying <code>SSLConnection2</code> object
     */
    public long skip(long n) throws IOException {
        ensureOpen();
        // An ended stream skips nothing and reports 0.
        if (!open) return 0;
        long q = 0L;

        if ((bufferLimit - bufferPos) < n) {
            if ((bufferLimit - bufferPos) == 0) {
                buffer = fillBuffer();
                bufferLimit = buffer.length;
                // skim off what we can
                long lenLeft = n > bufferLimit ? bufferLimit : n;

                // adjust the parameters
                n -= lenLeft;
                q += lenLeft;
                // lenLeft never exceeds bufferLimit here, so the int cast keeps its value.
                bufferPos = (int) lenLeft;
            } else {
                // partial read is okay - return what we can
                n -= bufferLimit - bufferPos;
                q += bufferLimit - bufferPos;
                // Discards every buffered byte. With n = 5 and 2 buffered, 2 are skipped and n = 3
                // is left for the loop.
                bufferPos = 0;
                bufferLimit = 0;
            }
            // and see if we have more
            while (n > 0 && engine.connection.tryReadRecord() > 0) {
                // As in read, this stops when tryReadRecord reports nothing more, so fewer than n
                // bytes may be skipped.
                buffer = fillBuffer();
                bufferLimit = buffer.length;
                bufferPos = 0;
                // skim off what we can
                long lenLeft = n > bufferLimit ? bufferLimit : n;

                // adjust the parameters
                n -= lenLeft;
                q += lenLeft;
                bufferPos = (int) lenLeft;
            }
        } else {
            // n fits within the buffered count here, so no record is read.
            bufferPos += n;
            q += n;
        }

        return q;
    }


    /**
     * Appends the next record's data to the unread bytes and rewinds to index 0, so buffered data
     * survives a fetch. 4 unread bytes and a 10-byte record give a 14-byte buffer with bufferPos
     * 0.
     */
    synchronized void compact() throws IOException {
        if (closed) return;
        reading = true;
        byte[] tmp = fillBuffer();
        // The size uses the old positions, which fillBuffer does not change.
        byte[] newOne = new byte[(bufferLimit - bufferPos) + tmp.length];

        System.arraycopy(buffer, bufferPos, newOne, 0, bufferLimit - bufferPos);
        System.arraycopy(tmp, 0, newOne, bufferLimit - bufferPos, tmp.length);
        buffer = newOne;
        bufferPos = 0;
        bufferLimit = buffer.length;
        reading = false;
    }

    /**
     * Returns the data of the next application data record, handling alert and handshake records
     * read before it. An empty array means one of: pending connection data (which also ends the
     * stream), a handshake client outside compact, a close notify, a tolerated missing close
     * notify, or the loop ending.
     */
    byte[] fillBuffer() throws IOException {

        // Pending data ends the stream before any record is read.
        if (engine.connection.hasPendingData()) {
            open = false;
            return new byte[0];
        } else if (engine.isHandshakeClient() && (!reading)) {
            return new byte[0];
        }
        try {
        	SslRecord record;
        	while (!engine.connection.hasPendingData()) {
                record = engine.connection.readRecord();

                // handle the received record
                switch (record.getType()) {
                    case 20: // change cipher spec is unexpected here
                        throw new AlertException("Unexpected message: " + record);

                    case 21: // alert record
                        Alert alert = (Alert) record;

                        if (alert.description.code == AlertDescription.closeNotify.code) {
                            if (engine.connection.getSession().logEnabled == true) {
                                engine.connection.getSession().logLine("Close notify received: " + alert);
                            }
                            // Close notify is answered before waiting for the peer. Then buffers
                            // are flushed and cleared and the session released.
                            engine.sendCloseNotify();

                            // a failure while waiting for the peer's reply is only logged
                            try {
                                engine.waitForCloseNotify();
                            } catch (IOException ex) {
                                if(engine.connection.getSession().logEnabled == true)
                                {
                                    engine.connection.getSession().logLine("Peer did wait to receive the close notify message response");
                                }
                            }

                            engine.flushOutputBuffer();
                            engine.clearInputBuffer();
                            engine.releaseSession();
                            return new byte[0]; // bufferPos == bufferLimit == 0
                        }
                        // Alerts other than close notify are dropped and the next record is read.
                        break;
                    // Handshake record: types 0 and 1 start renegotiation, and any other handshake
                    // type is fatal.
                    case 22:
                        HandshakeMessage msg = ((HandshakeRecord) record).message;

                        if (msg.getType() == 0) {
                            engine.renegotiate();
                        } else if (msg.getType() == 1) {
                            engine.renegotiate(record);
                        } else {
                            throw new ProtocolAlertException("Unexpected message: " + record, "SSL_TLS", new Alert(AlertLevel.fatal, AlertDescription.unexpectedMessage));
                        }
                        break;

                    case 23:
                        // The record's own data array is returned, ending the loop.
                        return ((ApplicationData) record).data;
                }
            }
        } catch (ProtocolAlertException e) {
            // The alert sent follows the write protocol version. The generic SSL_TLS alert comes
            // first, else the TLS 1 or SSL 3 specific one.
            if (engine.connection.getWriteParams().equals(ProtocolVersion.TLSv1)) {
                if (e.getSslTlsAlert() != null) {
                    engine.connection.sendMessage(e.getSslTlsAlert());
                } else if (e.getTls1Alert() != null) {
                    engine.connection.sendMessage(e.getTls1Alert());
                }
            } else {
                if (e.getSslTlsAlert() != null) {
                    engine.connection.sendMessage(e.getSslTlsAlert());
                } else if (e.getSsl3Alert() != null) {
                    engine.connection.sendMessage(e.getSsl3Alert());
                }
            }

            // The connection is aborted only after the alert is sent. The exception code picks the
            // type thrown.
            engine.abort();
            engine.connection.state = 3;
            if (e.code == 0) {
                throw new AlertException(e.toString());
            } else if (e.code == 1) {
                throw new SSLFatalException(e.toString());
            } else {
                throw new RuntimeException(e.toString());
            }
        } catch (InterruptedIOException e) {
            // Caught ahead of IOException, of which it is a subclass, so an interrupted read does
            // not abort the connection.
            throw e;
        } catch (MissingCloseNotifyException e) {
            // the peer closed the connection without sending a close
            // message. See if we were told to ignore the
            // missing close notify message
            if (engine.getOptions().renegotiable) {
                // With the renegotiable option set, a missing close notify is treated as a normal
                // close.
                engine.flushOutputBuffer();
                engine.clearInputBuffer();
                engine.releaseSession();
                return new byte[0];
            }
        	
        	// otherwise, abort and throw an EOFException
        	engine.abort();
            engine.connection.state = 3;

            throw new EOFException("End of stream encountered without receiving expected close notify message from peer");
        } catch (IOException e) {
            // Any other I/O failure aborts the connection before rethrowing.
            engine.abort();
            engine.connection.state = 3;
            throw e;
        }
        // Reached when pending data appears on the connection while records are being read.
        return new byte[0];
    }

    /**
     * Ends the stream without closing it: read returns -1 and available returns 0 instead of
     * throwing.
     */
    void markEndOfStream() {
        open = false;
    }

    /**
     *  Marks the stream as ended and closed.
     */
    void markClosed() throws IOException {
        // After this, read, skip and available all throw "Stream closed".
        open = false;
        closed = true;
    }


}
