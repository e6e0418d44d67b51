/*
 * Models the SSL 3.0 Finished message as two hash values computed over the handshake bytes, the
 * master secret and a side label. One constructor only computes the values for sending; the other
 * computes them and then calls read, which reads 16 and 20 bytes from the stream and compares them
 * with the computed values. A mismatch raises a fatal handshakeFailure alert.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SSL3Finished extends FinishedBase {
    private boolean isClient;
    private static final byte[] clientLabel = ByteUtil.intToBytes(0x434C4E54); // ASCII "CLNT"
    private static final byte[] serverLabel = ByteUtil.intToBytes(0x53525652); // ASCII "SRVR"
    public byte[] md5Hash;
    /**
     * Public fields, filled by computeHashes in either constructor before read or encodeTo uses
     * them.
     */
    public byte[] sha1Hash;
    
    public SSL3Finished(boolean isClient, byte[] handshakeBytes, EncodedKey masterSecret,
    	       ConnectionState param, InputStream in) throws IOException {    
	super(param);
	this.isClient = isClient;

	try {
	    // Has to run before read, because read compares the incoming bytes against the values
	    // computed here.
	    computeHashes(handshakeBytes, masterSecret);
	}
	catch (AlgorithmException ae) {
	  	 // A failure in computeHashes is raised as decryptError for TLS1 and handshakeFailure for
	  	 // SSL3.
	  	 ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
							 new Alert(AlertLevel.fatal, AlertDescription.decryptError));
		 pae.setAlert("SSL3", 
			      new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));

		 throw pae;
	}
	read(in);
    }
    
    public SSL3Finished(boolean isClient, byte[] handshakeBytes, EncodedKey masterSecret, ConnectionState param) throws IOException {
	super(param);
	this.isClient = isClient;
	try {
	    computeHashes(handshakeBytes, masterSecret);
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
	out.write(md5Hash);
	out.write(sha1Hash);
    }
    
    public void read(InputStream in) throws IOException {
	//check correctness of hash
	byte[] test1 = new byte[16], test2 = new byte[20];
	
	ByteUtil.readFully(test1, in);
	ByteUtil.readFully(test2, in);
	// Both parts must match, so a correct 16-byte part with a wrong 20-byte part still fails.
	if (!ByteUtil.areEqual(test1, md5Hash) || 
	    !ByteUtil.areEqual(test2, sha1Hash)) {
	   // The message text puts the expected and received hashes side by side as hex. The alert is
	   // stored under SSL_TLS with code 1.
	   throw new ProtocolAlertException(new StringBuffer(
					   "Incorrect handshake hash: should be ")        
				   .append(toString()).append("; is md5 = ")
				   .append(ByteUtil.toHex(test1))
				   .append(", sha = ")
				   .append(ByteUtil.toHex(test2)).toString(),
				   "SSL_TLS",
				   new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure), 1
				   ); 
	}
    }
    
    public int getEncodedLength() {
	// Example: values of 16 and 20 bytes give 36, the same number of bytes read consumes.
	return md5Hash.length + sha1Hash.length;
    }
    
    public String toString() {
	return new StringBuffer("md5 = ").append(ByteUtil.toHex(md5Hash))
	    .append(", sha = ").append(ByteUtil.toHex(sha1Hash)).toString();
    }
    
    private void computeHashes(byte[] handshakeBytes, EncodedKey masterSecret) throws AlgorithmException {
	// Each value comes from its own SSLMac instance, both fed the same master secret, label and
	// handshake bytes.
	md5Hash = ((PrfFunction) SSLMac.create(1,ProtocolVersion.SSLv3, super.context)).computeFinishedMac(masterSecret, getLabel(), handshakeBytes);
	sha1Hash =((PrfFunction) SSLMac.create(2,ProtocolVersion.SSLv3, super.context)).computeFinishedMac(masterSecret, getLabel(), handshakeBytes);
   }
    
    private byte[] getLabel() {
	// isClient decides which label enters both MAC computations, so the two sides produce
	// different values.
	return isClient ? clientLabel: serverLabel;
    }
}
