/*
 * Models the TLS Finished message as a 12-byte value from TlsPrf over the master secret, a side
 * label and a 36-byte seed of two digests of the handshake bytes. One constructor only computes
 * the value for sending; the other computes it and then calls read, which reads 12 bytes and
 * raises a fatal handshakeFailure alert if they differ from the computed value.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TLSFinished extends FinishedBase {

    private boolean isClient;
    /**
     * getBytes uses the platform default charset to encode these labels.
     */
    private static final byte[] clientLabel = "client finished".getBytes();
    private static final byte[] serverLabel = "server finished".getBytes();
    public byte[] hash;
    
    public TLSFinished(boolean isClient, byte[] handshakeBytes, EncodedKey masterSecret,
    	       ConnectionState param, InputStream in) throws IOException {  
	super(param);
	this.isClient = isClient;
	try {
	    // Must run before read, which compares against hash.
	    computeHash(handshakeBytes, masterSecret);
	}
	catch (AlgorithmException ae) {
	  	 // An AlgorithmException from the PRF becomes decryptError for TLS1 and handshakeFailure
	  	 // for SSL3.
	  	 ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decryptError));
		 pae.setAlert("SSL3", 
			      new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));

		 throw pae;
	}
	read(in);
    }
    
    public TLSFinished(boolean isClient, byte[] handshakeBytes, EncodedKey masterSecret, ConnectionState param) throws IOException {

	super(param);
	this.isClient = isClient;
	
	try {
	    computeHash(handshakeBytes, masterSecret);
	}
	catch (AlgorithmException ae) {
	  	 ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decryptError));
		 pae.setAlert("SSL3", 
			      new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));

		 throw pae;
	}
    }
    
    public int getType() { return 20; }
    
    public void encodeTo(OutputStream out) throws IOException {
	out.write(hash);
    }
    
    public void read(InputStream in) throws IOException {
	//check correctness of hash
	byte[] test = new byte[12];
	ByteUtil.readFully(test, in);
	// The message text shows the expected and received values as hex. The alert is stored under
	// SSL_TLS with code 1.
	if (!ByteUtil.areEqual(test, hash)) {
		 throw new ProtocolAlertException(new StringBuffer(
					   "Incorrect handshake hash: should be ")        
				   .append(toString()).append("; is hash = ")
				   .append(ByteUtil.toHex(test)).toString(),
				   "SSL_TLS",
				   new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure), 1
				   ); 
		 
	}

    }
    
    public int getEncodedLength() {
	return hash.length;
    }
    
    public String toString() {
	return new StringBuffer("hash = ").append(ByteUtil.toHex(hash)).toString();
    }
    
    private void computeHash(byte[] handshakeBytes, EncodedKey masterSecret) throws AlgorithmException {
	// Seed layout: bytes 0–15 come from the first digest and bytes 16–35 from the second, so those
	// digests must be at least 16 and 20 bytes long.
	byte[] seed = new byte[36];
	
	try {
		DigestBase md5 = super.context.createHash(StandardAlgorithmIds.hmacSha1Identifier);
		md5.update(handshakeBytes);
		md5.finish();
		DigestBase sha1 = super.context.createHash(StandardAlgorithmIds.hmacSha256Identifier);
		sha1.update(handshakeBytes);
		sha1.finish();
		System.arraycopy(md5.digest, 0, seed, 0, 16);
		System.arraycopy(sha1.digest, 0, seed, 16, 20);
	}
	catch (AlgorithmException ae) {
	    // Failures to create a digest escape as a RuntimeException, not as the alert the
	    // constructors build.
	    throw new RuntimeException(new StringBuffer(
				       "Class MessageDigest MD5/ SHA1 not found: ")
				   .append(ae.toString()).toString());
	}

	// The PRF output length of 12 matches the 12 bytes that read expects.
	hash = TlsPrf.prf(masterSecret, getLabel(), seed, 12, super.context);
    }
    
    private byte[] getLabel() {
	return (isClient ? clientLabel : serverLabel);
    }
}
