/*
 * AlertException subclass; the message constructor passes its text to the superclass.
 */
package com.ixvetro.SSL;

/** Actually an alert exception */
public class SSLFatalException extends AlertException {

    public SSLFatalException() {
    }

    public SSLFatalException(String message) {
        super(message);
    }

}
