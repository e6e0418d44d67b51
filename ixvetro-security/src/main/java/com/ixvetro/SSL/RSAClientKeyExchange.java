/*
 * Holds a client key exchange message whose RSA form puts a two-byte length before the encrypted
 * premaster secret. The form is chosen by paramsSource.keyExchangeType: when it is 2 the message
 * carries a Diffie-Hellman public value instead. setDhParameters or setKeyParameters fill the
 * inherited key fields for an outgoing message, and read fills them from an incoming one,
 * decrypting and checking the secret. encodeTo and getEncodedLength add the length prefix only
 * when peerValue is null, so the two agree on size.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.CipherEngine;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** Client key exchange message holding either a DH public value or a length-prefixed RSA-encrypted premaster secret. */
public class RSAClientKeyExchange extends ClientKeyExchange {

	protected void setDhParameters(BigInteger p, BigInteger g, BigInteger gy,
			RandomSource rand) throws IOException {

		                
                // create DH key 
		try {
		        
			// Creates this side's DH key pair from p and g. Its public value is sent, and the
			// peer's gy is combined with it to form sharedSecret.
			dhKeyPair = this.sessionInfo.createDiffieHellman(p, g, rand);
		}
		catch (AlgorithmException ae) {
			
			// Raises internalError for TLS1 and adds handshakeFailure under the SSL_TLS key.
			ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			pae.setAlert("SSL_TLS", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}

		// create public value and shared secret 
		peerValue = new DHPublicValue(dhKeyPair.publicValue);
		sharedSecret = dhKeyPair.computeSecret(gy);
	}

	protected void setKeyParameters(RandomSource rand)
			throws IOException {
		
		// Create premaster secret (application data)
	
		byte[] rest = new byte[46];
		// Fills 46 random bytes, which follow the version's encoding to make the 48-byte premaster
		// secret.
		rand.nextBytes(rest);
		
		ByteArrayOutput temp = new ByteArrayOutput(48);
		
			try {
				// The target is an in-memory buffer, so an IOException is treated as an
				// InternalError.
				version.encodeTo(temp);
				temp.write(rest);
			}
			catch (IOException ioe) {throw new InternalError(ioe.toString());}
		
		premasterSecret = new EncodedKey(temp.toByteArray());
		
		try {
			// encrypt premaster secret 
			CipherEngine c = this.sessionInfo.createSignature(StandardAlgorithmIds.rsaIdentifier, publicKey);
			c.setAlgorithmParams(rand);
			// Encrypts with the peer's publicKey. The ciphertext is what encodeTo puts behind the
			// length prefix.
			encodedValue = c.encrypt(premasterSecret.keyData);
			
		}
		
		catch (AlgorithmException ae) {
			
			// All three failure kinds raise internalError for TLS1 and handshakeFailure for SSL3.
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

	public void encodeTo(OutputStream out) throws IOException {
		
		if (peerValue == null) {
			// Example: a 128-byte ciphertext is sent as the prefix 128 followed by whatever
			// super.encodeTo writes.
			ByteUtil.writeShort(encodedValue.length, out);
		}
		super.encodeTo(out);
	}
	
	public void read(InputStream in) throws IOException {
	
		// The value 2 selects the DH public value, and every other value selects the RSA form.
		if (paramsSource.keyExchangeType == 2) {
		    peerValue = new DHPublicValue(in);
		}
		else {

		        boolean badRequest = false;
			// keyBits is reduced by the 2 bytes of the length prefix; the prefix must then
			// equal the rest.
			keyBits -= 2;
			// The prefix is read as a signed short and compared with keyBits, which was already
			// reduced.
			int length = ByteUtil.readShort(in);
			
			// check consistency of message format 
			if (length != keyBits) {
			        
			        // A prefix that differs from the expected ciphertext size is a format error,
			        // reported as decodeError before any decryption.
			        ProtocolAlertException pae = new ProtocolAlertException("Incorrect message format", "TLS1",
								 new Alert(AlertLevel.fatal, AlertDescription.decodeError));
				 throw pae;
			 }
			
			 encodedValue = new byte[keyBits];
			 
			 ByteUtil.readFully(encodedValue, in);
			 
			 // decrypt and set premaster 
			 try {
			         // Decrypts with this side's keyInfo.
			         CipherEngine c = this.sessionInfo.createSignature(StandardAlgorithmIds.rsaIdentifier, this.keyInfo);
				 premasterSecret = new EncodedKey(c.decrypt(encodedValue));
				
				 // check consistency of premaster using length, version number and parameters
				 if (premasterSecret.keyData.length != 48) {
					 badRequest = true;
				 }
				 else if (exportable) {

					 // In exportable mode the first byte must equal version.major and the second
					 // must be 0 or 1. For example, with major 3, a secret starting 3,1 passes and
					 // one starting 3,2 fails.
					 if (premasterSecret.keyData[0]!=version.major ||
							 (premasterSecret.keyData[1]!=0 && premasterSecret.keyData[1]!=1)) {
						
						 badRequest = true;
						 
					 }
				 }
				 else {
					 
					 // Otherwise both leading bytes must match version exactly.
					 if (!version.equals(new ProtocolVersion(premasterSecret.keyData[0], premasterSecret.keyData[1])) ) {
						 
						badRequest=true;
				
					 }
				 }
			}
			catch (CipherException ce) {

			        // a failed decryption is handled like a malformed premaster secret
				badRequest = true;
				
			}
			catch (CryptoArgumentException cae) {
			  
			        // Argument and algorithm failures still end the handshake, with decryptError
			        // for TLS1 and handshakeFailure for SSL3.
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

			// A bad secret is swapped for 48 random bytes so the handshake continues without a
			// separate error path.
			if (badRequest)  {
			    byte[] rand = new byte[48];
			    random.nextBytes(rand);
			    premasterSecret = new EncodedKey(rand);
			}
		}
	}
	
	public int getEncodedLength() {
		// Counts the two prefix bytes only in the RSA form, matching encodeTo.
		return (peerValue!=null ? 0 : 2) + super.getEncodedLength();
	}
		
	protected void resetSubclass() {
	  // Overwrites the shared secret with zero and clears the premaster bytes if they are present.
	  sharedSecret = BigInteger.valueOf(0);
	  if (premasterSecret != null) premasterSecret.clear();;
	}
	
	public String toString() {

		if (peerValue != null) {
			return new StringBuffer("gx = ").append(peerValue).append(", dh = ").append(dhKeyPair).toString();
		}
		else return new StringBuffer("encrypted pms = ").append(ByteUtil.toHex(encodedValue)).toString();
	}
}
