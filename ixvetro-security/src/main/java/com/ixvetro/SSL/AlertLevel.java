package com.ixvetro.SSL;

import com.ixvetro.utils.CertificateException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Alert message level
 */
public final class AlertLevel {
	/** Level WARNING: String - WARNING, byte value - 1 */
    public static final AlertLevel warning = new AlertLevel(1);
    
    /** Level FATAL: String - FATAL, byte value - 2 */
    public static final AlertLevel fatal = new AlertLevel(2);
    
    /** Alert code as byte value */
    public int code;
    
    
    /**
     * Constructor - creates alert level with specified code
     * 
     * @param code int value of alert code
     */
    private AlertLevel(int code) {
        this.code = code;
    }
    
    
    /**
     * The method <code>read</code> constructs an @link AlertLevel object
     * from byte data read from the specified InputStream.
     * 
     * @param in InputStream from which to read data
     * @return AlertLevel object created from data read from <code>in</code>
     * @throws IOException 
     */
    public static AlertLevel read(InputStream in) throws IOException {
        // At end of stream read returns -1, which matches neither level and so throws rather than
        // returning a level.
        int i = in.read();
        // Returns the shared constants, so callers may compare levels by identity as well as by
        // code.
        if (i == warning.code) {
            return warning;
        } else if (i == fatal.code) {
            return fatal;
        } else {
            // Any byte other than 1 or 2 is rejected with CertificateException, which the throws
            // clause lets through as an IOException.
            throw new CertificateException("Alert level unrecognized");
        }
    }
    
    
    /**
     * The method <code>toString</code> returns a string representation of the alert level.
     * 
     * @return String representation of the alert level
     */
    public String toString() {
        // The private constructor only ever builds codes 1 and 2, so "UNKNOWN" cannot come from
        // instances created here.
        if (code == warning.code) {
            return "WARNING";
        } else if (code == fatal.code) {
            return "FATAL";
        } else {
            return "UNKNOWN";
        }
    }
}
