/*
 * Checked IOException subtype with an optional message and no other state.
 */
package com.ixvetro.utils;

import java.io.IOException;

public class StreamEncodingException extends IOException
{

    public StreamEncodingException() {}

    public StreamEncodingException (String s)
    {
	super(s);
    }
}
