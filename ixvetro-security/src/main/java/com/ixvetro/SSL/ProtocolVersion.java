/*
 * Holds a two-part protocol version. It can choose one from enabled-protocol flags, read or write
 * it as two bytes, compare it and print it.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.Encodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class encapsulates the SSL protocol version number.
 */


public final class ProtocolVersion implements Encodable {
    public int major;
    public int minor;

    /**
     * SSLv2 is stored as major 0 and minor 2, which is why toString special-cases that pair.
     */
    public static final ProtocolVersion SSLv2 = new ProtocolVersion(0, 2);
    public static final ProtocolVersion SSLv3 = new ProtocolVersion(3, 0);
    public static final ProtocolVersion TLSv1 = new ProtocolVersion(3, 1);


    /**
 * This constructor takes the major and minor version numbers.
 */

    public ProtocolVersion (int M, int m) {
	this.major = M;
	this.minor = m;
    }



    /**
     * Picks the version from the enabled protocols: TLSv1 or SSLv3
     * take precedence, SSLv2 is used only if neither is enabled and
     * the SSLv2 plugin is present.
     */

    public ProtocolVersion(boolean useSSLv2, boolean useSSLv3, boolean useTLSv1)
	throws IOException {

	// With both SSLv3 and TLSv1 enabled, TLSv1 wins: minor becomes 1, giving 3.1.
	if (useSSLv3 || useTLSv1) {
	    major = 3;
	    minor = useTLSv1 ? 1 : 0;
	}
	else if (useSSLv2 && SSLConnection2.isSSL2Available()) {
	    major = 0;
	    minor = 2;
	} else if (useSSLv2 && ! SSLConnection2.isSSL2Available()) {
	    throw new ProtocolAlertException(
		    "SSLv2 was enabled, but the SSLv2 plugin is not present." ,
		    "SSL_TLS",
		    new Alert (AlertLevel.fatal, 
			       AlertDescription.handshakeFailure));
	} else 
		throw new ProtocolAlertException (
			"No protocol version specified",
			"SSL_TLS",
			new Alert (AlertLevel.fatal, 
				   AlertDescription.handshakeFailure));

    }



    /**
     * Consumes exactly two bytes from in at construction.
     */
    public ProtocolVersion(InputStream in) throws IOException {
	read(in);
    }




    public void encodeTo (OutputStream out) throws IOException {
	// OutputStream.write keeps only the low 8 bits of each int, so exactly two bytes go out,
	// matching getEncodedLength.
	out.write (major);
	out.write (minor);
    }




    public void read (InputStream in) throws IOException {
	major = ByteUtil.readByte (in);
	minor = ByteUtil.readByte (in);
    }




    public int getEncodedLength() {
	return 2;
    }




    /**
     * Requires exactly the same class and compares only major and minor.
     */
    public boolean equals (Object o) {
	if (this == o) return true;
	if (o == null || getClass() != o.getClass()) return false;

	ProtocolVersion v = (ProtocolVersion)o;

	return (major == v.major) && (minor == v.minor);
    }




    public String toString() {
	if (major == 0 && minor == 2)
	    return "2.0";
	else
	    return (major + "." + minor);
    }
}
