package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when a certificate, key or other encoded structure is not acceptable.
 * It is an IOException, so it passes through the same throws clauses as
 * stream errors.
 */
public class CertificateException extends IOException {

    /**
     * With no message, getMessage returns null; the wrapping constructor always supplies text.
     */
    public CertificateException() {
        super();
    }

    public CertificateException(String message) {
        super(message);
    }

    public CertificateException(Exception e) {
        // Only the wrapped exception's toString text is kept, as in CryptoRuntimeException.
        this(e.toString());
    }
}
