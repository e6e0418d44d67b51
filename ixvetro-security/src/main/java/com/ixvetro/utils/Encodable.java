package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Objects that can write an encoded form of themselves.
 */
public interface Encodable
{

    /**
     * Returns the length of the encoded form.
     */

    int getEncodedLength();

    /**
     * Writes the encoded form; the number of bytes should match getEncodedLength.
     */
    void encodeTo(OutputStream output) throws IOException;

}
