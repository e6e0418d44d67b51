package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.SecretBytes;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Master secret built through KeyMaterialBase; this subclass only supplies the digest step.
 */
class MasterSecret extends KeyMaterialBase {
    public MasterSecret(byte[] exchangeKeys, 
			SecretBytes encryptedPreMaster, 
			CipherConfig cipherConfig,
			ConnectionState connectionState,
			InputStream in,
			SSLConnection connection) throws IOException {
	super(exchangeKeys, encryptedPreMaster, cipherConfig, connectionState, in, connection);
    }

    public MasterSecret(byte[] r1, 
			SecretBytes preMaster, 
			ParameterizedCipher cipher,
			RandomSource random,
			ConnectionState param,
			SSLConnection connection) throws AlertException {
	super(r1, preMaster, cipher, random, param, connection);    
    }

    /**
     * Stores separate MD5 and SHA-1 digests of the random input; any failure becomes a fatal
     * internal_error alert.
     */
    public void deriveKeys(byte[] random, SecretBytes preMaster) throws AlertException {
	
	  // hash the random data with MD5 and SHA-1
	  try {
		  DigestBase hs = context.createDigest(StandardAlgorithmIds.md5Identifier);
		  hs.reset();
		  hs.update(random);
		  hs.finish();
		  master_secret_md5 = hs.digest;
		  
		  hs = context.createDigest(StandardAlgorithmIds.sha1Identifier);
		  hs.reset();
		  hs.update(random);
		  hs.finish();
		  master_secret_sha1 = hs.digest;
	  }
	
	  catch (Exception e){
		  throw new ProtocolAlertException (e.toString(), "TLS1",
				    new Alert(AlertLevel.fatal, AlertDescription.internalError));
	  }
    }
}
