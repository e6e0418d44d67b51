package com.ixvetro.SSL;

import java.io.IOException;

/**
 * Thrown when the other party to a connection closes the connection without
 * sending a close_notify message.
 */

public class MissingCloseNotifyException
	extends IOException {

    /**
     *  Creates an <code>MissingCloseNotifyException</code> without
     *  more information attached.
     */
    public MissingCloseNotifyException() {
    }

    /**
     *  Creates an <code>MissingCloseNotifyException</code> with
     *  more information attached.
     *
     *  @param s Extra information to provide with the exception
     */
    public MissingCloseNotifyException(String s) {
        // Because this extends IOException, callers that catch IOException also catch this case,
        // and getMessage returns s.
        super(s);
    }
}
