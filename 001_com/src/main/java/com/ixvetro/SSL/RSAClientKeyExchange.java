package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.CipherEngine;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.SecretBytes;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteOutputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** Client key exchange message holding either a DH public value or a length-prefixed RSA-encrypted premaster secret. */
public class RSAClientKeyExchange extends ClientKeyExchange {

	/**
	 * Creates our DH key from the server's p and g, then derives the shared secret from the
	 * server's public value gy.
	 */
	protected void initDh(BigInteger p, BigInteger g, BigInteger gy,
			RandomSource rand) throws IOException {

		                
                // create DH key 
		try {
		        
			dhKey = this.provider.createDhKey(p, g, rand);
		}
		catch (AlgorithmException ae) {
			
			ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			// Also sets the SSL_TLS alert to handshake_failure, used in place of the TLS1
			// internal_error.
			pae.setAlert("SSL_TLS", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}

		// create public value and shared secret 
		publicValue = new DHPublicValue(dhKey.y);
		sharedSecret = dhKey.computeSecret(gy);
	}

	protected void generatePreMasterSecret(RandomSource rand)
			throws IOException {
		
		// Create premaster secret (application data)
	
		byte[] rest = new byte[46];
		rand.nextBytes(rest);
		
		ByteOutputStream temp = new ByteOutputStream(48);
		
			try {
				clientVersion.encodeTo(temp);
				temp.write(rest);
			}
			catch (IOException ioe) {throw new InternalError(ioe.toString());}
		
		preMasterSecret = new SecretBytes(temp.getBytes());
		
		try {
			// encrypt premaster secret 
			CipherEngine c = this.provider.createCipher(StandardAlgorithmIds.rsaIdentifier, keyParams);
			c.setAlgorithmParams(rand);
			encryptedPreMaster = c.encrypt(preMasterSecret.bytes);
			
		}
		
		catch (AlgorithmException ae) {
			
			ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			pae.setAlert("SSL3", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}
		
		catch (CipherException ce) {

			ProtocolAlertException pae = new ProtocolAlertException(ce.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			pae.setAlert("SSL3", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}
		
		catch (CryptoArgumentException cae) {
			
			ProtocolAlertException pae = new ProtocolAlertException(cae.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			pae.setAlert("SSL3", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}
	}

	/**
	 * The two-byte length prefix is written only in RSA mode, that is when there is no DH public
	 * value.
	 */
	public void encode(OutputStream out) throws IOException {
		
		if (publicValue == null) {
			ByteUtil.writeUint16(encryptedPreMaster.length, out);
		}
		super.encode(out);
	}
	
	public void decode(InputStream in) throws IOException {
	
		// Minor version 2 selects the DH public value format; otherwise an RSA-encrypted premaster
		// follows.
		if (protocolVersion.minor == 2) {
		    publicValue = new DHPublicValue(in);
		}
		else {

		        boolean badRequest = false;
			// encryptedLength is reduced by the 2 bytes of the length prefix; the prefix must then
			// equal the rest.
			encryptedLength -= 2;
			int length = ByteUtil.readShort(in);
			
			// check consistency of message format 
			if (length != encryptedLength) {
			        
			        ProtocolAlertException pae = new ProtocolAlertException("Incorrect message format", "TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decodeError));
				 throw pae;
			 }
			
			 encryptedPreMaster = new byte[encryptedLength];
			 
			 ByteUtil.readFully(encryptedPreMaster, in);
			 
			 // decrypt and set premaster 
			 try {
			         CipherEngine c = this.provider.createCipher(StandardAlgorithmIds.rsaIdentifier, this.privateKey);
				 preMasterSecret = new SecretBytes(c.decrypt(encryptedPreMaster));
				
				 // check consistency of premaster using version number and parameters
				 if (isSsl3) {

					 // For SSL3 the first byte must be the client's major version and the second
					 // byte 0 or 1.
					 if (preMasterSecret.bytes[0]!=clientVersion.major ||
							 (preMasterSecret.bytes[1]!=0 && preMasterSecret.bytes[1]!=1)) {
						
						 badRequest = true;
						 
					 }
				 }
				 else {
					 
					 if (!clientVersion.equals(new ProtocolVersion(preMasterSecret.bytes[0], preMasterSecret.bytes[1])) ) {
						 
						badRequest=true;
				
					 }
				 }
			}
			catch (CipherException ce) {

			        // a failed decryption is handled like a malformed premaster secret
				badRequest = true;
				
			}
			catch (CryptoArgumentException cae) {
			  
			        ProtocolAlertException pae = new ProtocolAlertException(cae.toString(), "TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decryptError));
			        pae.setAlert("SSL3", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));

				throw pae;

			}
			catch (AlgorithmException ae) {
			
			        ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), 
										"TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decryptError));
			        pae.setAlert("SSL3", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));

				throw pae;

			}

			// A bad premaster is replaced by 48 random bytes so the handshake goes on and fails
			// later, at Finished.
			if (badRequest)  {
			    byte[] rand = new byte[48];
			    random.nextBytes(rand);
			    preMasterSecret = new SecretBytes(rand);
			}
		}
	}
	
	/**
	 * 2 counts the length prefix, written only in RSA mode.
	 */
	public int getLength() {
		return (publicValue!=null ? 0 : 2) + super.getLength();
	}
		
	/**
	 * Zeroes the DH shared secret reference and wipes the premaster bytes.
	 */
	protected void clear() {
	  sharedSecret = BigInteger.valueOf(0);
	  if (preMasterSecret != null) preMasterSecret.clear();;
	}
	
	public String toString() {

		if (publicValue != null) {
			return new StringBuffer("gx = ").append(publicValue).append(", dh = ").append(dhKey).append(
				", k = ").append(sharedSecret).toString();
		}
		else return new StringBuffer("pms = ").append(ByteUtil.toHex(preMasterSecret.bytes)).toString();
	}
}
