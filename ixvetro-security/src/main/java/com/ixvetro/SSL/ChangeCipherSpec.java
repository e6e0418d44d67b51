package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ChangeCipherSpec extends SslRecord {

    /**
     *  Creates an empty <code>ChangeCipherSpec</code>.
     */
    public ChangeCipherSpec() {
        super();
    }

    /**
     *  Constructs a <code>ChangeCipherSpec</code> object from data from an
     *  <code>InputStream</code>.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if a reading problem occurs
     */
    public ChangeCipherSpec(InputStream in) throws IOException {
        super();
        // Reading the body here leaves the stream positioned just past this record.
        read(in);
    }

    /**
     *  Returns the type of record.
     *
     *  @return The constant value 20
     */
    public int getType() {
        // 20 is the SSLv3/TLS change_cipher_spec content type.
        return 20;
    }

    /**
     *  Encodes this object to an <code>OutputStream</code>.
     *
     *  @param out The <code>OutputStream</code> to write to
     *
     *  @exception IOException if the data can't be encoded or
     *                         if the <code>OutputStream</code> throws an <code>IOException</code>
     */
    public void encodeTo(OutputStream out) throws IOException {
        // The body is always the single byte 1, which must stay in step with getEncodedLength
        // returning 1.
        out.write(1);
    }

    /**
     *  Reads the <code>ChangeCipherSpec</code> object in from an
     *  <code>InputStream</code>, overwriting the data that was
     *  previously in the object.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if reading from the <code>InputStream</code>
     *                         throws an <code>IOException</code>
     */
    public void read(InputStream in) throws IOException {
        // The byte read is discarded and its value is never checked, so any body byte is accepted.
        ByteUtil.readByte(in);
    }

    /**
     *  Gets the length of the data that must be sent to create
     *  the <code>ChangeCipherSpec</code> object over a network or as a stream.
     *
     *  @return int The number of bytes necessary to encode
     *
     */
    public int getEncodedLength() {
        return 1;
    }

    /**
     *  Returns a human-readable <code>String</code> representation of the current state of the object.
     *
     *  @return A <code>String</code> version of the current <code>ChangeCipherSpec</code> object
     */
    public String toString() {
        return "Change Cipher Spec Message";
    }
}
