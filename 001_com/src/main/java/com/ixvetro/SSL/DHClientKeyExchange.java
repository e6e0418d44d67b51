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
import java.math.BigInteger;

/** Client key exchange message holding either a DH public value or an RSA-encrypted premaster secret. */
public class DHClientKeyExchange extends ClientKeyExchange {

	/**
	 * Creates our DH key from the server parameters and derives the shared secret from gy.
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
			
			pae.setAlert("SSL_TLS", 
					new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			
			throw pae;
		}

		// create public value and shared secret 
		publicValue = new DHPublicValue(dhKey.y);
		sharedSecret = dhKey.computeSecret(gy);
	}

	/**
	 * Builds the 48-byte premaster, client version plus 46 random bytes, and RSA-encrypts it with
	 * keyParams.
	 */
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
	 * Unlike the RSA variant, there is no two-byte length prefix; encryptedLength is used as
	 * given.
	 */
	public void decode(InputStream in) throws IOException {
	
	        
		if (protocolVersion.minor == 2) {
		    publicValue = new DHPublicValue(in);
		}
		else {
		    
			 encryptedPreMaster = new byte[encryptedLength];
			 
			 ByteUtil.readFully(encryptedPreMaster, in);
			 
			 boolean badRequest = false;
			 // decrypt and set premaster 
			 try {
			         CipherEngine c = this.provider.createCipher(StandardAlgorithmIds.rsaIdentifier, this.privateKey);
				 preMasterSecret = new SecretBytes(c.decrypt(encryptedPreMaster));
				
				 // check consistency of premaster using version number and parameters
				 if (isSsl3) {
					 // For SSL3 either version 3.0 or the client's own version is accepted in the
					 // first two bytes.
					 if ((preMasterSecret.bytes[0]!=3 || preMasterSecret.bytes[1]!=0) &&
						 !clientVersion.equals(new ProtocolVersion(preMasterSecret.bytes[0], preMasterSecret.bytes[1]))) {
						 badRequest = true;
					 }
				 }
				 else {
					 
					 if (!clientVersion.equals(new ProtocolVersion(preMasterSecret.bytes[0], preMasterSecret.bytes[1])) ) {
						badRequest = true;
				 }
				}
			} 
			catch (CipherException ce) {
			  // A decrypt failure is treated like a bad version, with no alert sent.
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

			// Substituting a random premaster keeps the failure hidden until the Finished check.
			if (badRequest) {
			    // invalidate key
			    byte[] rand = new byte[48]; 
			    random.nextBytes(rand);
			    preMasterSecret = new SecretBytes(rand);
			}
		}
	
	}
		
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
