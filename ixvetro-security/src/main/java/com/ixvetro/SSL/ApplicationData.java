package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ApplicationData
    extends SslRecord 
{
    /**
     *  The byte data to send.
     */
    public byte[] data;
    
    /**
     *  Creates an <code>ApplicationData</code> object with a field
     *  to send over the SSL connection.
     *
     *  @param data The data to send
     */
    public ApplicationData(byte[] data) {
		// The caller's array is stored as is, not copied, so later changes by the caller show up
		// here.
		this.data = data;
    }

    /**
     *  Reads an <code>ApplicationData</code> object in from an
     *  <code>InputStream</code>.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if reading from the <code>InputStream</code>
     *                         throws an <code>IOException</code>
     */
    public ApplicationData(InputStream in)
	throws IOException {
		// The buffer is sized by available(), which is only an estimate of the bytes readable
		// without blocking, so the record length is whatever the stream reports now and may be
		// zero.
		data = new byte[in.available()];
		// The read must come after the allocation, because it fills the existing array.
		read(in);
    }

    /**
     *  Gets the type of record.
     *
     *  @return The constant value 23
     */
    public int getType() {
        // 23 is the SSLv3/TLS application_data content type.
        return 23;
    }

    /**
     *  Encodes this object to an <code>OutputStream</code>.
     *
     *  @param out The <code>OutputStream</code> to write to
     *
     *  @exception IOException if the data can't be encoded or
     *                         if the <code>OutputStream</code> throws an <code>IOException</code>
     */
    public void encodeTo(OutputStream out)
	throws IOException {
		// Writes the raw bytes with no type or length prefix, so the length is given only by
		// getEncodedLength.
		out.write(data);
    }

    /**
     *  Reads the <code>ApplicationData</code> object in from an
     *  <code>InputStream</code>, overwriting the data that was
     *  previously in the object.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if reading from the <code>InputStream</code>
     *                         throws an <code>IOException</code>
     */
    public void read(InputStream in)
	throws IOException {
		// Reuses the current array, so a later read keeps the length fixed when the object was
		// built.
		ByteUtil.readFully(data, in);
    }

    /**
     *  Gets the length of the data that must be sent to create
     *  the <code>ApplicationData</code> object over a network or as a stream.
     *
     *  @return int The number of bytes necessary to encode the object
     */
    public int getEncodedLength() {
		return data.length;
    }

    /**
     *  Returns a human-readable <code>String</code> representation of the current state of this <code>ApplicationData</code> object.
     *
     *  @return A <code>String</code> version of the object's data
     */
    public String toString() {
    	// Decodes with the platform default charset, so binary payloads may print as garbled text.
    	return "Application data: " + new String(data);
    }
}
