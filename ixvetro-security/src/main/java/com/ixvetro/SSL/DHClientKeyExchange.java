/*
 * Holds a client key exchange message in one of two forms, chosen by paramsSource.keyExchangeType.
 * When that value is 2 the message carries a Diffie-Hellman public value; otherwise it carries an
 * RSA-encrypted 48-byte premaster secret. For an outgoing message, setDhParameters or
 * setKeyParameters fill the inherited fields peerValue, sharedSecret, premasterSecret and
 * encodedValue. For an incoming message, read fills them and, in the RSA form, decrypts and checks
 * the secret. resetSubclass wipes the secret values held in those fields.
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
import java.math.BigInteger;

/** Client key exchange message holding either a DH public value or an RSA-encrypted premaster secret. */
public class DHClientKeyExchange extends ClientKeyExchange {

	protected void setDhParameters(BigInteger p, BigInteger g, BigInteger gy,
			RandomSource rand) throws IOException {

		                
                // create DH key 
		try {
		        
			// Builds this side's key pair from the group p and g. The pair's public value is what
			// gets sent, and gy is the peer's value that is combined with it.
			dhKeyPair = this.sessionInfo.createDiffieHellman(p, g, rand);
		}
		catch (AlgorithmException ae) {
			
			// One exception carries two alerts: internalError for TLS1, plus a handshakeFailure
			// set under the SSL_TLS key.
			ProtocolAlertException pae = new ProtocolAlertException(ae.toString(), "TLS1",
					   new Alert(AlertLevel.fatal,  AlertDescription.internalError));
			
			pae.setAlert("SSL_TLS", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}

		// create public value and shared secret 
		peerValue = new DHPublicValue(dhKeyPair.publicValue);
		// Needs the key pair created just above, so this step cannot move before the try block.
		sharedSecret = dhKeyPair.computeSecret(gy);
	}

	protected void setKeyParameters(RandomSource rand)
			throws IOException {
		
		// Create premaster secret (application data)
	
		byte[] rest = new byte[46];
		// Fills 46 random bytes. Written after the version's encoding, they make up the 48-byte
		// premaster secret that read later expects.
		rand.nextBytes(rest);
		
		ByteArrayOutput temp = new ByteArrayOutput(48);
		
			try {
				// Writing to an in-memory buffer is not expected to fail, so an IOException here
				// becomes an InternalError rather than a protocol alert.
				version.encodeTo(temp);
				temp.write(rest);
			}
			catch (IOException ioe) {throw new InternalError(ioe.toString());}
		
		premasterSecret = new EncodedKey(temp.toByteArray());
		
		try {
			// encrypt premaster secret 
			CipherEngine c = this.sessionInfo.createSignature(StandardAlgorithmIds.rsaIdentifier, publicKey);
			c.setAlgorithmParams(rand);
			// encodedValue holds the RSA ciphertext of the premaster secret, encrypted with the
			// peer's publicKey.
			encodedValue = c.encrypt(premasterSecret.keyData);
			
		}
		
		catch (AlgorithmException ae) {
			
			// Each of the three failure types maps to the same pair of alerts: internalError for
			// TLS1 and handshakeFailure for SSL3.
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
	 * Unlike the RSA variant, there is no two-byte length prefix; keyBits is used as
	 * given.
	 */
	public void read(InputStream in) throws IOException {
	
	        
		if (paramsSource.keyExchangeType == 2) {
		    peerValue = new DHPublicValue(in);
		}
		else {
		    
			 // Reads exactly keyBits bytes as the ciphertext, with no length check of its own.
			 encodedValue = new byte[keyBits];
			 
			 ByteUtil.readFully(encodedValue, in);
			 
			 boolean badRequest = false;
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
					 // In exportable mode a secret is accepted if it starts with bytes 3,0 or
					 // matches version. For example, with version 3.1, a secret starting 3,0
					 // passes and one starting 2,0 fails.
					 if ((premasterSecret.keyData[0]!=3 || premasterSecret.keyData[1]!=0) &&
						 !version.equals(new ProtocolVersion(premasterSecret.keyData[0], premasterSecret.keyData[1]))) {
						 badRequest = true;
					 }
				 }
				 else {
					 
					 if (!version.equals(new ProtocolVersion(premasterSecret.keyData[0], premasterSecret.keyData[1])) ) {
						badRequest = true;
				 }
				}
			} 
			catch (CipherException ce) {
			  // A failed decryption marks the request bad instead of raising an alert, so it takes
			  // the same path as a wrong length or version.
			  badRequest = true;
			}
			catch (CryptoArgumentException cae) {
			  
			        // Argument and algorithm failures, unlike decryption failures, end the
			        // handshake with decryptError for TLS1 and handshakeFailure for SSL3.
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

			// A bad secret is replaced by 48 fresh random bytes, so the handshake goes on with a
			// value that matches nothing the peer sent.
			if (badRequest) {
			    // invalidate key
			    byte[] rand = new byte[48]; 
			    random.nextBytes(rand);
			    premasterSecret = new EncodedKey(rand);
			}
		}
	
	}
		
	protected void resetSubclass() {
	  // Overwrites the shared DH secret with zero and clears the premaster key bytes.
	  sharedSecret = BigInteger.valueOf(0);
	  if (premasterSecret != null) premasterSecret.clear();;
	}
	
	public String toString() {

		// A non-null peerValue marks the DH form. Otherwise the encrypted secret is printed as
		// hex.
		if (peerValue != null) {
			return new StringBuffer("gx = ").append(peerValue).append(", dh = ").append(dhKeyPair).toString();
		}
		else return new StringBuffer("encrypted pms = ").append(ByteUtil.toHex(encodedValue)).toString();
	}
	
}
