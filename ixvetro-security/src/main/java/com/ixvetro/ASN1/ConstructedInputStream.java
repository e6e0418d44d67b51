package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Can wrap a constructed input stream while keeping track of its length. The
 * stream can also wrap an indefinite length constructed primitive in which case
 * it counts on the correct End-of-Content. As the result, the tag and the
 * length of the underlying primitive do not need to be known beforehand.
 * 
 */

public class ConstructedInputStream extends FilterInputStream {

    /**
     * Content length from the header, or -1 for indefinite length, in which case the end is found
     * by reading end-of-contents octets.
     */
    private int limit;
    private int bytesRead = 0;
    /**
     * One byte of pushback; -1 means empty, and a stored byte has already been counted out of
     * bytesRead.
     */
    private int pushback = -1;

    /**
     * Create a constructed input stream from InputStream, extracting the first
     * constructed tag. If the tag is not CONSTRUCTED and CONTEXT SPECIFIC, an
     * exception is thrown.
     * 
     * @param in InputStream to read from.
     * @throws IOException thrown when none of tags above is found or an I/O
     *         exception occurs.
     */
    public ConstructedInputStream(InputStream in) throws IOException {
        super(in);
        TagHeader h = new TagHeader(this.in);
        h.checkTagClass(128);
        if (h.encoding == 0)
            throw new ASN1Exception("Constructed encoding expected");
        setLimit(h);
    }

    /**
     * Create an InputStream with tag extracted. If the very first tag does not have
     * encoding constructed or the tag does not match, an exception is thrown.
     * 
     * @param in InputStream to read from.
     * @param tagNumber Expected tag, if not matched, an exception is thrown.
     * @throws IOException on I/O error, or if the expectation fails.
     */
    public ConstructedInputStream(InputStream in, int tagNumber)
                                                                throws IOException {
        this(in, tagNumber, 128);
    }

    /**
     * Create an InputStream with tag and class extracted.
     * 
     * @param in InputStream to read from.
     * @param tagNumber Expected tag, if not matched, an exception is thrown.
     * @param tagClass Expected tag class, if not matched, an exception is thrown.
     * @throws IOException on I/O error, or if the expectation fails.
     */
    public ConstructedInputStream(InputStream in,
                                  int tagNumber,
                                  int tagClass)
                                  throws IOException {
        super(in);
        TagHeader h = new TagHeader(this.in);
        h.checkTagNumber(tagNumber);
        h.checkTagClass(tagClass);
        if (h.encoding == 0)
            throw new ASN1Exception("Constructed encoding expected");
        setLimit(h);
    }

    /**
     * Create an InputStream with an already-extracted tag and its length. Note
     * that, the constructor does not do anything but remember the length of the
     * content.
     * 
     * @param in InputStream to read from.
     * @param h TagHeader to be remembered. Has to be a legal constructed tag.
     */
    public ConstructedInputStream(InputStream in, TagHeader h) {
        super(in);
        setLimit(h);
    }

    private void setLimit(TagHeader h) {
        limit = h.length;
    }

    public int read() throws IOException {
        if (pushback == -1) {
            if (limit == -1 || bytesRead < limit) {
                int re = super.read();
                // An early end of the underlying stream inside the contents is an error, not an
                // end of stream.
                if (re == -1)
                    throw new ASN1Exception("End of input.");
                bytesRead++;
                return re;
            } else {
                // Past a definite limit, -1 marks the end of this segment only.
                return -1;
            }
        }
        int re = pushback;
        pushback = -1;
        bytesRead++;
        return re;
    }

    public int read(byte[] buf, int pos, int len) throws IOException {
        if (len == 0) return 0;
        // A read that would run past the limit is refused whole instead of being cut short.
        if (limit == -1 || (bytesRead + len) <= limit) {
            int pos2 = 0;

            if (pushback != -1) {
                buf[pos] = (byte) pushback;
                pushback = -1;
                pos2++;
            }

            // If the wrapped stream returns -1 this adds -1 to the count.
            pos2 += super.read(buf, pos + pos2, len - pos2);

            bytesRead += pos2;

            return pos2;
        }
        else {
            throw new ASN1Exception("Contents length exceeded.");
        }
    }

    public int available() throws IOException {
        int ava = super.available();
        // Counts the pushed-back byte on top of the wrapped stream.
        if (pushback != -1) ava++;
        return ava;
    }

    public boolean markSupported() {
        return false;
    }

    public void unread(int b) {
        pushBack(b);
    }

    private void pushBack(int b) {
        if (pushback == -1) {
            pushback = b & 0xff;
            // Undoes the count from the read, so the byte is counted once when read again.
            bytesRead--;
        }
        else {
            throw new IllegalStateException("Pushback buffer is full.");
        }
    }

    /**
     * Determines whether more elements are to be found inside this constructed
     * segment. The proper use in a loop is:
     * 
     * <pre>
     * while (cinp.hasMoreElements()) {
     *     parseSomeElement(cinp);
     * }
     * </pre>
     * 
     * @throws IOException If the InputStream flags an end of data before finding
     *         a proper end of contents.
     */
    public boolean hasMoreElements() throws IOException {
        // In indefinite form a zero byte, the first end-of-contents octet, ends the elements.
        if (limit >= 0)
            return bytesRead < limit;
        else {
            int b = read();
            if (b == -1)
                throw new ASN1Exception("End of input.");
            else {
                unread(b);
                if (b == 0)
                    return false;
                else
                    return true;
            }
        }
    }

    /**
     * Reads the end-of-contents octets of an indefinite length encoding or
     * verifies that the definite length contents have been used up.
     * 
     * @param discard If true, each remaining element of the contents is read
     *        first.
     * @throws IOException grave error or "structural violation".
     */
    public void finish(boolean discard) throws IOException {
        if (discard) {
            while (hasMoreElements())
                ASN1Codec.readObject(this);
        }

        if (limit >= 0) {
            if (bytesRead < limit)
                throw new ASN1Exception("End of constructed encoding expected.");
        }
        else {
            // In indefinite form both zero octets are consumed here, so they must not have been
            // read before.
            int eoc1 = read();
            if (eoc1 != 0)
                throw new ASN1Exception("First end-of-contents octet expected.");

            int eoc2 = read();
            if (eoc2 != 0)
                throw new ASN1Exception("Second end-of-contents octet expected.");
        }
    }

    /**
     * Verifies the end of the contents without discarding remaining elements.
     * 
     * @throws IOException grave error or "structural violation".
     */
    public void finish() throws IOException {
        finish(false);
    }

    /**
     * Ends this element: the rest of its contents is discarded and the
     * end-of-contents is read, while the wrapped stream stays open for the
     * elements that follow.
     */
    public void close() throws IOException {
        finish(true);
    }

    /**
     * Peeks the (low) tag number of the next element and pushes back the byte.
     * 
     * @return The low tag number when detected, -1 is returned otherwise.
     * @throws IOException
     */
    public int peekTagNumber() throws IOException {
        int l = read();
        if (l == -1) return -1;
        pushBack(l);
        // Only the low five bits are returned; a high tag number shows as 31.
        return l & 0x1f;
    }

    /**
     * Reads the next tag byte and pushes back the given tag number, keeping its
     * constructed bit.
     * 
     * @throws EOFException if the input has ended.
     */
    public void checkTag(int tagNumber) throws IOException {
        int l = read();
        if (l == -1) throw new EOFException();

        // The class bits are dropped and the constructed bit kept, so a context tag reads as a
        // universal tag with the given number.
        pushBack((l & 0x20) + tagNumber);
    }
}
