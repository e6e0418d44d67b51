package com.ixvetro.SSL;

import com.ixvetro.utils.Encodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for all record kinds; the package-private constructor keeps subclasses inside this package.
 */
abstract class SslRecord implements Encodable {

	/**
	 * Constructor - SslRecord
	 */
	SslRecord() { }
	
	
	/**
	 * Returns one of the TYPE_ constants below; Alert returns TYPE_ALERT.
	 */
	public abstract int getType();
	
	
	/**  
	 * Record Type: CHANGE_CIPHER_SPEC, byte value = 0x14 "\24"
	 */
	public static final int TYPE_CHANGE_CIPHER_SPEC = 0x14;
	/**
	 * Record Type: ALERT, byte value = 0x15 "\25"
	 */
	public static final int TYPE_ALERT = 0x15;
	/**
	 * Record Type: HANDSHAKE, byte value = 0x16 "\26"
	 */
	public static final int TYPE_HANDSHAKE = 0x16;
	/**
	 * Record Type: APPLICATION, byte value = 0x17 "\27"
	 */
	public static final int TYPE_APPLICATION = 0x17;
	/**
	 * Record Type: version 2 client hello, byte value = 0x01
	 */
	public static final int TYPE_CLIENTHELLOV2 = 0x01;
	
	/**
	 * Use this method to construct a SSLRecord from a byte stream.
	 */
	public static SslRecord readRecord(
		int rtype,
		InputStream in,
		ProtocolVersion version,
		SSLConnection sslc,
		HashContext ml,
		HandshakeParams hp)
		throws IOException {
		
		// The type byte has already been taken from the stream by the caller; only the record body
		// is read from in.
		switch (rtype) {
		case TYPE_CHANGE_CIPHER_SPEC:
			return new ChangeCipherSpec(in);
		case TYPE_ALERT:
			// Alert(InputStream) throws AlertException on a fatal level, so a fatal alert leaves
			// here as an exception, not a record.
			return new Alert(in);
		case TYPE_HANDSHAKE:
			// Only handshake records use the version, connection, hash and parameter arguments;
			// the other cases ignore them.
			return new HandshakeRecord(in, version, sslc, ml, hp);
		case TYPE_APPLICATION:
			return new ApplicationData(in);
		case TYPE_CLIENTHELLOV2:
			return new ClientHelloV2(in);
		default:
			// The alert is stored under "SSL_TLS", so getSslTlsAlert returns it while getTls1Alert
			// and getSsl3Alert return null.
			throw new ProtocolAlertException
				("Unrecognized type: " + rtype,
				"SSL_TLS",
				new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
		}

	}

	/**
	 * Use this method to construct a SSLRecord from a byte stream without
	 * handshake context.
	 * @throws IOException
	 */
	public static SslRecord readRecord(int rtype, InputStream in) throws IOException {
		
		// Same dispatch as the overload above, but a handshake record is built without connection
		// or hash context.
		switch (rtype) {
		case TYPE_CHANGE_CIPHER_SPEC:
			return new ChangeCipherSpec(in);
		case TYPE_ALERT:
			return new Alert(in);
		case TYPE_HANDSHAKE:
			return new HandshakeRecord(in);
		case TYPE_APPLICATION:
			return new ApplicationData(in);
		case TYPE_CLIENTHELLOV2:
			return new ClientHelloV2(in);
		default:
			throw new ProtocolAlertException
				("Unrecognized type: " + rtype,
				"SSL_TLS",
				new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
		}
	}

	abstract public String toString();
	
	abstract public void encodeTo(OutputStream out) throws IOException;
	
	abstract public int getEncodedLength();
	
	
}
