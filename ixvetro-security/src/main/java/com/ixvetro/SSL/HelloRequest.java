package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handshake type 0 with an empty body. read consumes nothing and encodeTo writes nothing, so the
 * record carries just the 4-byte header.
 */
final class HelloRequest
	extends HandshakeMessage
{

    /**
     *  Creates an empty <code>HelloRequest</code>.
     */
    public HelloRequest() 
    {
    }

    /**
     *  Returns the type of handshake message.
     *
     *  @return The constant value 0
     */
     public int getType()
     {
          return 0;
     }

    /**
     *  Reads the <code>HelloRequest</code> object from an
     *  <code>InputStream</code>, overwriting the data that was
     *  previously in the object.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if reading from the <code>InputStream</code>
     *                         throws an <code>IOException</code>
     */
    public void read(InputStream in)
	throws IOException
    {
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
	throws IOException
    {
    }

    /**
     *  Gets the length of the data that must be sent to create
     *  the <code>HelloRequest</code> object over a network or as a stream.
     *
     *  @return int The number of bytes necessary to encode
     *
     */
    public int getEncodedLength()
    {
        // Must stay 0 to match encodeTo, because HandshakeRecord writes this value as the length
        // field.
        return 0;
    }

    /**
     *  Returns a human-readable <code>String</code> representation of the current state of the object.
     *
     *  @return A <code>String</code> version of the current <code>HelloRequest</code> object
     */
    public String toString()
    {
	return "Hello Request";
    }
}
