/*
 * Derives the master secret and key block in the SSL 3.0 style. Each 16-byte output block is the
 * outer digest over the secret and an inner digest, and the inner digest covers i+1 repeated label
 * bytes, the secret and both randoms. Secrets stay in byte-array fields between calls, so
 * setPremasterSecret, computeMasterSecret and deriveKeyBlock must run in that order.
 * TlsKeyCalculator inherits the fields, getters and clear, and overrides both derivations.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

public class Ssl3KeyCalculator 
    extends KeyCalculator {
  protected byte[] premasterSecret;
  protected byte[] masterSecret;
  protected byte[] clientMacKey;
  protected byte[] serverMacKey;
  protected byte[] clientKey;
  protected byte[] serverKey;
  protected byte[] clientIv;
  protected byte[] serverIv;
  protected boolean isClientSide;
  private   DigestBase md5Digest;	  
  private   DigestBase sha1Digest;

  protected Ssl3KeyCalculator () { }

  public Ssl3KeyCalculator (ConnectionState context, SSLConnection logger) 
    throws IOException {
    super (context, logger);

    try {
      // If either digest cannot be created, the constructor throws a fatal alert: internalError
      // under TLS1 and handshakeFailure under SSL3.
      md5Digest = context.createHash (StandardAlgorithmIds.hmacSha1Identifier); 
      sha1Digest = context.createHash (StandardAlgorithmIds.hmacSha256Identifier);
    }      
    catch (AlgorithmException e) {
      ProtocolAlertException ex = new ProtocolAlertException (e.toString(), 
				"TLS1", 
				new Alert (AlertLevel.fatal,
				AlertDescription.internalError), 
				2);
      ex.setAlert ("SSL3", new Alert (AlertLevel.fatal,
						    AlertDescription.handshakeFailure));
      throw ex;
    }
  }

  protected void setPremasterSecret (EncodedKey premaster) throws IOException {
    // The bytes are cloned, so zeroing the field after use leaves the caller's array untouched.
    premasterSecret = premaster.keyData.clone();
  }

  protected EncodedKey computeMasterSecret (Random2 clientRandom, Random2 serverRandom)
      throws IOException {
    // 48 bytes come from three rounds of 16 bytes each, written at offsets 0, 16 and 32.
    masterSecret = new byte[48];

    byte[] seedA = ByteUtil.toBytes(clientRandom);
    byte[] seedB = ByteUtil.toBytes(serverRandom);
		
    for (int i=0; i<3; i++) {
      md5Digest.reset ();
      sha1Digest.reset ();

      // Round i feeds i+1 copies of byte 0x41+i: one 0x41 in round 0, two 0x42 in round 1, three
      // 0x43 in round 2.
      for (int j=0; j<(i+1); j++) {
	char ch = (char)(0x41+i);
	sha1Digest.update ((byte)ch);
      }
      // The inner hash order is premaster, client random, then server random. The key block below
      // uses the opposite order for the randoms.
      sha1Digest.update (premasterSecret);
      sha1Digest.update (seedA);
      sha1Digest.update (seedB);
      sha1Digest.finish ();

      md5Digest.update (premasterSecret);
      md5Digest.update (sha1Digest.digest);
      md5Digest.finish ();

      System.arraycopy (md5Digest.digest, 0, masterSecret, 16*i ,16);
    }

    if (logger.logEnabled) {
      logger.logLine ("Premaster secret = <redacted>");
      logger.logLine ("Master secret = <redacted>");
    }
    // The premaster is zeroed once the master secret exists, so a second call would hash zeros.
    ByteUtil.fill (premasterSecret, (byte)0);
    return new EncodedKey (masterSecret);
  }

  protected void deriveKeyBlock (EncodedKey masterSecret,
	  			     CipherSuite cipherSuite, 
			  	     boolean isClientSide,
	  			     Random2 localRandom, 
	            		     Random2 peerRandom) 
   throws IOException {

    this.isClientSide = isClientSide;
    int macSecretSize = cipherSuite.writeCipher.getMacLength();
    int keyMaterialSize = cipherSuite.keyMaterialLength;
    int expKeyMaterialSize = cipherSuite.expKeyMaterialLength;
    int ivSize = cipherSuite.writeCipher.ivSize;
    boolean exportable = cipherSuite.writeCipher.exportable;
    
    // Regardless of side, seedA always ends up as the client random and seedB as the server
    // random.
    byte [] seedA = isClientSide ? ByteUtil.toBytes(localRandom) : ByteUtil.toBytes(peerRandom);
    byte [] seedB = isClientSide ? ByteUtil.toBytes(peerRandom) : ByteUtil.toBytes(localRandom);

    clientMacKey = new byte [macSecretSize];
    serverMacKey = new byte [macSecretSize];
    clientKey = new byte [keyMaterialSize];
    serverKey = new byte [keyMaterialSize];
    clientIv = new byte [ivSize];
    serverIv = new byte [ivSize];
    byte [] keyBlock = null;
    int i,j;
    // IVs are counted only for non-exportable suites. The block is rounded up to whole 16-byte
    // rounds: for a 20-byte MAC, 16-byte key and 8-byte IV, 88 bytes need (87/16)+1 = 6 rounds,
    // giving 96 bytes with 8 left unused.
    int keyBlockSize = 2 * (macSecretSize + keyMaterialSize + (exportable ? 0 : ivSize));
    int keyBlockStep = 16;
    int length = (keyBlockSize - 1) / keyBlockStep + 1;

    keyBlock = new byte [length * keyBlockStep];

    for (i=0; i<length; i++) {
      md5Digest.reset ();
      sha1Digest.reset ();

      // Both branches feed the same label bytes into the digest. The logging branch also writes
      // each label character to the log.
      if (logger.logEnabled)
	for (j=0; j<(i+1); j++) {
	  char ch = (char)(0x41+i);
	  sha1Digest.update ((byte)ch);
	  logger.logText (String.valueOf(ch));
	}

      else
	for (j=0; j<(i+1); j++) {
	  char ch = (char)(0x41+i);
	  sha1Digest.update ((byte)ch);          	  
   	}

      if (logger.logEnabled) logger.logText ("\n");

      sha1Digest.update (masterSecret.keyData);
      // Server random comes before client random here, the reverse of the master secret order.
      sha1Digest.update (seedB);
      sha1Digest.update (seedA);
      sha1Digest.finish ();

      md5Digest.update (masterSecret.keyData);
      md5Digest.update (sha1Digest.digest);
      md5Digest.finish ();

      System.arraycopy (md5Digest.digest, 0, keyBlock, keyBlockStep*i, keyBlockStep);
    }

    if (logger.logEnabled) 
      logger.logLine ("key block = <redacted>");

    // Assign key block bytes to appropriate secret spaces
    System.arraycopy (keyBlock, 0, clientMacKey, 0, macSecretSize);
    // The layout is clientMac, serverMac, clientKey, serverKey, then the IVs. With MAC 20 and key
    // 16, the keys start at 40 and 56, and the IVs at 72 and 80.
    System.arraycopy (keyBlock, macSecretSize, serverMacKey, 0, macSecretSize);
    System.arraycopy (keyBlock, 2*macSecretSize, clientKey, 0, keyMaterialSize);
    System.arraycopy (keyBlock, 2*macSecretSize + keyMaterialSize, serverKey, 
		      0, keyMaterialSize);

    // Generate exportable session keys and IVs
    if (!exportable) {
      System.arraycopy (keyBlock, 2*(macSecretSize + keyMaterialSize), clientIv, 0, ivSize);
      System.arraycopy (keyBlock, 2*(macSecretSize + keyMaterialSize) + ivSize, serverIv, 
			0, ivSize);

    }
    else {
      // This is SSL 3.0
      md5Digest.reset ();
      // Exportable IVs are not taken from the key block. They are the first ivSize bytes of MD5
      // over the randoms, in client-server order for the client IV and server-client order for the
      // server IV. ivSize must not exceed the digest length, or arraycopy throws.
      md5Digest.update (seedA);
      md5Digest.update (seedB);
      md5Digest.finish ();
      System.arraycopy (md5Digest.digest, 0, clientIv, 0, ivSize);

      md5Digest.reset ();
      md5Digest.update (seedB);
      md5Digest.update (seedA);
      md5Digest.finish ();
      System.arraycopy (md5Digest.digest, 0, serverIv, 0, ivSize);
    }

    if (exportable) {
      // This is needed only for SSL 3.0 
      md5Digest.reset ();
      // Each exportable key is rehashed with both randoms and replaced by a new array of
      // expKeyMaterialSize bytes taken from the digest.
      md5Digest.update (clientKey);
      md5Digest.update (seedA);
      md5Digest.update (seedB);
      md5Digest.finish ();
      clientKey = new byte [expKeyMaterialSize];
      System.arraycopy (md5Digest.digest, 0, clientKey, 0, expKeyMaterialSize);

      md5Digest.reset ();
      md5Digest.update (serverKey);
      md5Digest.update (seedB);
      md5Digest.update (seedA);
      md5Digest.finish ();
      serverKey = new byte [expKeyMaterialSize];
      System.arraycopy (md5Digest.digest, 0, serverKey, 0, expKeyMaterialSize);
    }

    if (logger.logEnabled) {
      logger.logLine ("Client Key: <redacted>");
      logger.logLine ("Server Key: <redacted>");
      logger.logLine ("Client Mac: <redacted>");
      logger.logLine ("Server Mac: <redacted>");
      logger.logLine ("Client IV = <redacted>");
      logger.logLine ("Server IV = <redacted>");
    }
  }


  protected EncodedKey getClientMacKey () { return new EncodedKey (clientMacKey); }

  protected EncodedKey getServerMacKey () { return new EncodedKey (serverMacKey); }

  protected EncodedKey getClientKey () { return new EncodedKey (clientKey); }

  protected EncodedKey getServerKey () { return new EncodedKey (serverKey); }

  /**
   * These return the field arrays themselves, so changes made by the caller alter the stored IVs.
   */
  protected byte[] getClientIv () { return clientIv; }

  protected byte[] getServerIv () { return serverIv; }
		
  protected boolean isClient () { return isClientSide; }

  /**
   * The premaster bytes are overwritten while the other secrets are only dropped. logger becomes
   * null, so a later derivation would throw NullPointerException when it checks logEnabled.
   */
  protected void clear () {
    ByteUtil.fill (premasterSecret, (byte)0);
    masterSecret = null;
    clientMacKey = null;
    serverMacKey = null;
    clientKey = null;
    serverKey = null;
    clientIv = null;
    serverIv = null;
    logger = null;	
  }
}
