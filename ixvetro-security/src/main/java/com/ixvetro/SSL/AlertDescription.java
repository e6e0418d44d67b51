package com.ixvetro.SSL;

import com.ixvetro.utils.CertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Alert described in an Alert message
 */
public final class AlertDescription {
    /** Alert code byte value as integer */
    public int code;
    
    /** Alert code message */
    private String message;
    
    /** Hashtable of alert codes */
    private static Hashtable registry;
    
    
    /** Alert Description CLOSE_NOTIFY - byte value = 0x00 */
    public static final AlertDescription closeNotify = new AlertDescription(0x00, "CLOSE NOTIFY");
    
    
    /** Alert Description UNEXPECTED_MESSAGE - byte value = 0x0a */
    public static final AlertDescription unexpectedMessage = new AlertDescription(0x0a, "UNEXPECTED MESSAGE");
    
    
    /** Alert Description BAD_RECORD_MAC - byte value = 0x14 */
    public static final AlertDescription badRecordMac = new AlertDescription(0x14, "BAD RECORD MAC");
    
    
    /** Alert Description DECOMPRESSION_FAILURE - byte value = 0x1e */
    public static final AlertDescription decompressionFailure = new AlertDescription(0x1e, "DECOMPRESSION FAILURE");
    
    
    /** Alert Description HANDSHAKE_FAILURE - byte value = 0x28 */
    public static final AlertDescription handshakeFailure = new AlertDescription(0x28, "HANDSHAKE FAILURE");
    
    
    /** Alert Description NO_CERTIFICATE - byte value = 0x29 */
    public static final AlertDescription noCertificate = new AlertDescription(0x29, "NO CERTIFICATE");
    
    
    /** Alert Description BAD_CERTIFICATE - byte value = 0x2a */
    public static final AlertDescription badCertificate = new AlertDescription(0x2a, "BAD CERTIFICATE");
    
    
    /** Alert Description UNSUPPORTED_CERTIFICATE - byte value = 0x2b */
    public static final AlertDescription unsupportedCertificate = new AlertDescription(0x2b, "UNSUPPORTED CERTIFICATE");
    
    
    /** Alert Description CERTIFICATE_REVOKED - byte value = 0x2c */
    public static final AlertDescription certificateRevoked = new AlertDescription(0x2c, "CERTIFICATE REVOKED");
    
    
    /** Alert Description CERTIFICATE_EXPIRED - byte value = 0x2d */
    public static final AlertDescription certificateExpired = new AlertDescription(0x2d, "CERTIFICATE EXPIRED");
    
    
    /** Alert Description CERTIFICATE_UNKNOWN - byte value = 0x2e */
    public static final AlertDescription certificateUnknown = new AlertDescription(0x2e, "CERTIFICATE UNKNOWN");
    
    
    /** Alert Description ILLEGAL_PARAMETER - byte value = 0x2f */
    public static final AlertDescription illegalParameter = new AlertDescription(0x2f, "ILLEGAL PARAMETER");
       
    
    /** Alert Description DECRYPTION_FAILED - byte value = 0x15 */
    public static final AlertDescription decryptionFailed = new AlertDescription(0x15, "DECRYPTION FAILED");
    
    
    /** Alert Description RECORD_OVERFLOW - byte value = 0x16 */
    public static final AlertDescription recordOverflow = new AlertDescription(0x16, "RECORD OVERFLOW");
    
    
    /** Alert Description UNKNOWN_CA - byte value = 0x30 */
    public static final AlertDescription unknownCa = new AlertDescription(0x30, "UNKNOWN CA");
    
    
    /** Alert Description ACCESS_DENIED - byte value = 0x31 */
    public static final AlertDescription accessDenied = new AlertDescription(0x31, "ACCESS DENIED");
    
    
    /** Alert Description DECODE_ERROR - byte value = 0x32 */
    public static final AlertDescription decodeError = new AlertDescription(0x32, "DECODE ERROR");
    
    
    /** Alert Description DECRYPT_ERROR - byte value = 0x33 */
    public static final AlertDescription decryptError = new AlertDescription(0x33, "DECRYPT ERROR");
    
    
    /** Alert Description EXPORT_RESTRICTION - byte value = 0x3c */
    public static final AlertDescription exportRestriction = new AlertDescription(0x3c, "EXPORT RESTRICTION");
    
    
    /** Alert Description PROTOCOL_VERSION - byte value = 0x46 */
    public static final AlertDescription protocolVersion = new AlertDescription(0x46, "PROTOCOL VERSION");
    
    
    /** Alert Description INSUFFICIENT_SECURITY - byte value = 0x47 */
    public static final AlertDescription insufficientSecurity = new AlertDescription(0x47, "INSUFFICIENT SECURITY");
    
    
    /** Alert Description INTERNAL_ERROR - byte value = 0x50 */
    public static final AlertDescription internalError = new AlertDescription(0x50, "INTERNAL ERROR");
    
    
    /** Alert Description USER_CANCELED - byte value = 0x5a */
    public static final AlertDescription userCanceled = new AlertDescription(0x5a, "USER CANCELED");
    
    
    /** Alert Description NO_RENEGOTIATION - byte value = 0x64 */
    public static final AlertDescription noRenegotiation = new AlertDescription(0x64, "NO RENEGOTIATION");
    
    
    
    /**
     * Constructor - constructs AlertDescription of specified code.  These codes
     * are found in the static constants.
     * 
     * @param code int value of byte code to use
     * @param message to use with specified code
     */
    private AlertDescription(int code, String message) {
 
        // Each constant registers itself, so read can only return descriptions declared in this
        // class.
        this.code = code;
        this.message = message;
        
        // The registry field has no initializer and is declared above the constants, so it is
        // still null when the first constant is built. Giving it an initializer placed after the
        // constants would wipe out the entries already registered.
        if (registry == null) {
            registry = new Hashtable();
        }
        
        // Codes act as keys, so a second constant with the same code would replace the first in
        // lookups. Example: a new constant with 0x14 would make read return it instead of
        // badRecordMac.
        registry.put(new Integer(code), this);
    
    }
    
    
    /**
     * The method <code>read</code> constructs an @link AlertDescription object
     * from the byte data read from the specified InputStream.
     * 
     * @param in InputStream from which to read data
     * @return AlertDescription object created from data read from <code>in</code>
     * @throws IOException
     * 
     */
    public static AlertDescription read(InputStream in) throws IOException {
        
        // At end of stream this is -1, which no constant registers, so the lookup below throws.
        int i = in.read();
        // Unregistered codes throw CertificateException rather than returning null, so callers
        // never receive a null description from here.
        if (registry.containsKey(new Integer(i))) {
            return (AlertDescription)registry.get(new Integer(i));
        } else {
            throw new CertificateException("Alert error unrecognized");
        }
  
    }
  
	/**
	 * The method <code>toString</code> returns a string representation of the 
	 * alert description.
	 * 
	 * @return String representation of the alert description
	 */
    public String toString() {
        return message;
    }
}
