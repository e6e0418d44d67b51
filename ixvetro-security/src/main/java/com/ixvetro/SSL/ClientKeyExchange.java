/*
 * Models the client_key_exchange handshake message (type 16) and the state its concrete forms
 * share. A static factory picks the subclass by protocol version. One of four init methods then
 * fills the fields, either by parsing an incoming stream or by handing Diffie-Hellman parameters
 * or a public key to a subclass hook. For Diffie-Hellman, the peer's public value feeds a key
 * agreement whose result is kept in sharedSecret and returned as an encoded premaster secret, and
 * reset clears the key material afterwards.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.RandomSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Subclasses supply the three abstract hooks; the fields below are protected so those hooks can
 * read and set them.
 */
public abstract class ClientKeyExchange extends HandshakeMessage {
    /**
     * Optional subclass that createKeyExchange uses for any version other than TLSv1; while it is
     * null, the Diffie-Hellman implementation is used instead.
     */
    private static Class implClass;
    
    protected ProtocolVersion version;
    protected CipherConfig publicKey;
    protected ParameterizedCipher keyInfo;
    protected RandomSource random;
    protected CipherSuite paramsSource;
    protected DHPublicValue peerValue;
    /**
     * Raw bytes written when no peerValue is set; encodeTo and getEncodedLength need one of the
     * two to be non-null.
     */
    protected byte[] encodedValue;
    protected BigInteger sharedSecret;
    protected ConnectionState sessionInfo;
    protected DiffieHellman dhKeyPair;
    protected int keyBits;
    protected boolean exportable;
    /**
     * Read directly by HandshakeEngine.generateKeys as the premaster secret for exchanges that are
     * not Diffie-Hellman.
     */
    public EncodedKey premasterSecret;
    
    /**
     * Selection order: TLSv1 always gets the RSA form. Otherwise implClass is instantiated through
     * its no-argument constructor if it is set, else the Diffie-Hellman form is used, so SSLv3
     * with implClass null yields a DHClientKeyExchange.
     */
    public static ClientKeyExchange createKeyExchange(ProtocolVersion version)
	    throws IOException {
	if (version.equals(ProtocolVersion.TLSv1))
	    return new RSAClientKeyExchange();
	if (ClientKeyExchange.implClass == null)
	    return new DHClientKeyExchange();
	try {
	    return (ClientKeyExchange)ClientKeyExchange.implClass.newInstance();
	}
	catch (IllegalAccessException e) {
	    // Each reflection failure becomes one ProtocolAlertException carrying two alerts, one per
	    // protocol name: a fatal internal_error for TLS1 and, via setAlert, a fatal
	    // handshake_failure for SSL3.
	    ProtocolAlertException exception = new ProtocolAlertException("Unable to instantiate "
						   + ClientKeyExchange.implClass.getName() + ":" + e.toString(), 
		"TLS1", new Alert(AlertLevel.fatal, 
				  AlertDescription.internalError), 2);
	    exception.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					 AlertDescription.handshakeFailure));
	    throw exception;
	}
	catch (InstantiationException ie) {
	    ProtocolAlertException exception = new ProtocolAlertException("Unable to instantiate "
						   + ClientKeyExchange.implClass.getName() + ":" + ie.toString(), 
		"TLS1", new Alert(AlertLevel.fatal, 
				  AlertDescription.internalError), 2);
	    exception.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					 AlertDescription.handshakeFailure));
	    throw exception;
	}
	catch (ClassCastException cce) {
	    // Reached when the instantiated class is not a ClientKeyExchange subclass; it is mapped to
	    // the same pair of alerts.
	    ProtocolAlertException exception = new ProtocolAlertException("Class does not implement CkiClientKeyExchangeV3.", 
		"TLS1", new Alert(AlertLevel.fatal, 
				  AlertDescription.internalError), 2);
	    exception.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					 AlertDescription.handshakeFailure));
	    throw exception;
	}
    }
    
    /**
     * Receiving path with an explicit key length: every field is assigned before read(stream), so
     * the parse runs with the suite, version, cipher, key size and context already in place.
     */
    protected void initWithKeyLength(CipherSuite suite, ProtocolVersion version, ParameterizedCipher cipher, int keyBits, 
	    RandomSource random, ConnectionState context, boolean exportable, InputStream stream)
	throws IOException
    {
	this.exportable = exportable;
	this.paramsSource = suite;
	this.version = version;
	this.keyInfo = cipher;
	this.keyBits = keyBits;
	this.random = random;
	this.sessionInfo = context;
	this.read(stream);
    }
    
    /**
     * Same as initWithKeyLength, but keyInfo and keyBits are left untouched.
     */
    protected void initFromStream(CipherSuite suite, ProtocolVersion version, RandomSource random, 
	    ConnectionState context, boolean exportable, InputStream stream)
	    throws IOException {
	this.exportable = exportable;
	this.paramsSource = suite;
	this.version = version;
	this.random = random;
	this.sessionInfo = context;
	this.read(stream);
    }
    
    /**
     * Sending path for Diffie-Hellman: sessionInfo is stored before the hook runs, so it is
     * available to setDhParameters.
     */
    protected void initFromDhParams(BigInteger prime, BigInteger generator, BigInteger serverValue, RandomSource random, ConnectionState context)
	    throws IOException {
	this.sessionInfo = context;
	this.setDhParameters(prime, generator, serverValue, random);
    }
    
    /**
     * Sending path for key-based exchange: the peer key and version are stored first, so
     * setKeyParameters runs with them in place.
     */
    protected void initFromKey(CipherConfig key, ProtocolVersion version, RandomSource random, 
	    ConnectionState context) throws IOException {
	this.publicKey = key;
	this.version = version;
	this.sessionInfo = context;
	this.setKeyParameters(random);
    }
    
    protected abstract void setDhParameters(BigInteger prime, BigInteger generator, BigInteger serverValue, RandomSource random) 
    throws IOException;
    protected abstract void setKeyParameters(RandomSource random) throws IOException;
    
    public int getType() {
	// handshake type 16: client_key_exchange
	return 16;
    }
    
    /**
     * peerValue wins when both are set and is written with its two-byte length prefix, while
     * encodedValue is written as-is with no prefix.
     */
    public void encodeTo(OutputStream stream) throws IOException {
	if (this.peerValue != null)
	    this.peerValue.encodeTo(stream);
	else
	    stream.write(this.encodedValue);
    }
    
    /**
     * Must agree with encodeTo: the prefixed length of peerValue, or otherwise the raw array
     * length.
     */
    public int getEncodedLength() {
	return this.peerValue != null ? this.peerValue.getEncodedLength() 
		: this.encodedValue.length;
    }
    
    /**
     * Server side of Diffie-Hellman: combines the peer's public value with the local key agreement
     * and keeps the result in sharedSecret. It returns that result as unsigned bytes wrapped in an
     * EncodedKey, or null when no peer value was received.
     */
    protected EncodedKey computeSharedSecret(DiffieHellman keyAgreement)
    {
	if (this.peerValue != null) {
	    this.sharedSecret = keyAgreement.computeSecret(this.peerValue.value);
	    return new EncodedKey(new DHPublicValue(this.sharedSecret).getEncoded());
	}
	return null;
    }
    
    /**
     * Client side: returns the already computed sharedSecret in the same encoding, but only when
     * both peerValue and dhKeyPair are set; otherwise it returns null.
     */
    protected EncodedKey getEncodedSharedSecret() {
	if (this.peerValue != null && this.dhKeyPair != null)
	    return new EncodedKey(new DHPublicValue(this.sharedSecret).getEncoded());
	return null;
    }
    
    protected abstract void resetSubclass();
    
    /**
     * publicKey, peerValue and dhKeyPair are cleared before resetSubclass runs, and keyInfo only
     * afterwards, so the hook still sees keyInfo but not the others.
     */
    protected void reset() {
	this.publicKey = null;
	this.peerValue = null;
	this.dhKeyPair = null;
	this.resetSubclass();
	this.keyInfo = null;
    }
}
