/*
 * Key material class that passes every constructor argument to KeyMaterialBase. Its own step is
 * computeHashes, which runs the given random bytes through two hash algorithms from cryptoProvider
 * and stores the digests in the inherited md5Hash and shaHash fields. Any failure while hashing
 * becomes a fatal internalError alert for TLS1.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.IOException;
import java.io.InputStream;

class MasterSecret extends KeyMaterialBase {
    public MasterSecret(byte[] exchangeKeys, 
			EncodedKey encryptedPreMaster, 
			CipherConfig cipherConfig,
			ConnectionState connectionState,
			InputStream in,
			SSLConnection connection) throws IOException {
	super(exchangeKeys, encryptedPreMaster, cipherConfig, connectionState, in, connection);
    }

    public MasterSecret(byte[] r1, 
			EncodedKey preMaster, 
			ParameterizedCipher cipher,
			RandomSource random,
			ConnectionState param,
			SSLConnection connection) throws AlertException {
	super(r1, preMaster, cipher, random, param, connection);    
    }

    public void computeHashes(byte[] random, EncodedKey preMaster) throws AlertException {
	
	  // hash the random data with MD5 and SHA-1
	  try {
		  DigestBase hs = cryptoProvider.createHash(StandardAlgorithmIds.hmacSha1Identifier);
		  // Resets the digest before use so that only the random bytes are hashed.
		  hs.reset();
		  hs.update(random);
		  hs.finish();
		  md5Hash = hs.digest;
		  
		  hs = cryptoProvider.createHash(StandardAlgorithmIds.hmacSha256Identifier);
		  hs.reset();
		  hs.update(random);
		  hs.finish();
		  shaHash = hs.digest;
	  }
	
	  catch (Exception e){
		  // The catch takes every Exception, so any hashing failure reaches the caller as this one
		  // alert type.
		  throw new ProtocolAlertException (e.toString(), "TLS1",
				    new Alert(AlertLevel.fatal, AlertDescription.internalError));
	  }
    }
}
