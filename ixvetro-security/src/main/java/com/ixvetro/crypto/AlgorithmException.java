package com.ixvetro.crypto;

/** An exception which is thrown on failure to find or use an algorithm. */

public class AlgorithmException extends Exception {
    /**
     * Creates the exception with no message, so getMessage() returns null.
     */
    public AlgorithmException() {
        super();
    }

    public AlgorithmException(String reason) {
        super(reason);
    }
}
