/*
 * Replaces the SSL 3.0 hash rounds with TlsPrf calls for the master secret, the key block and
 * export keys. Premaster storage, the getters and clear come from Ssl3KeyCalculator, so the same
 * call order applies. Each PRF call takes a secret, one of the label constants and a 64-byte seed
 * built from the two randoms, in an order that depends on the step.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

public class TlsKeyCalculator 
    extends Ssl3KeyCalculator {
 	
  /**
   * The labels are encoded with the platform default charset by String.getBytes().
   */
  protected static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes();
  protected static final byte[] KEY_EXPANSION_LABEL = "key expansion".getBytes();
  protected static final byte[] CLIENT_WRITE_KEY_LABEL = "client write key".getBytes();
  protected static final byte[] SERVER_WRITE_KEY_LABEL = "server write key".getBytes();
  /**
   * This empty array is the PRF secret for the exportable IV block, not a label.
   */
  protected static final byte[] EMPTY_LABEL = "".getBytes();
  protected static final byte[] IV_BLOCK_LABEL = "IV block".getBytes();
		
  protected TlsKeyCalculator () { }

  public TlsKeyCalculator (ConnectionState context, SSLConnection logger) 
    throws IOException {
    super (context, logger);
  }

  protected EncodedKey computeMasterSecret (Random2 clientRandom, Random2 serverRandom)
      throws IOException {
    // This allocation only supplies the output length, 48, because the PRF result replaces the
    // array.
    masterSecret = new byte [48];

    try {
      byte[] seedA = ByteUtil.toBytes(clientRandom);
      byte[] seedB = ByteUtil.toBytes(serverRandom);
      // The seed is client random followed by server random. Randoms shorter than 32 bytes leave
      // zeros at the end, and longer ones make arraycopy throw.
      byte[] seed = new byte[64];

      System.arraycopy(seedA, 0, seed, 0, seedA.length);
      System.arraycopy(seedB, 0, seed, seedA.length, seedB.length);
      masterSecret = TlsPrf.prf(new EncodedKey(premasterSecret), MASTER_SECRET_LABEL, 
                                seed, masterSecret.length, context);
    }      
    catch (AlgorithmException e) {
      // A PRF algorithm failure becomes a fatal alert: internalError under TLS1 and
      // handshakeFailure under SSL3.
      ProtocolAlertException ex = new ProtocolAlertException ("Message digest MD5 / SHA1 class not found", 
				"TLS1", 
				new Alert (AlertLevel.fatal,
				AlertDescription.internalError), 
				2);
      ex.setAlert ("SSL3", new Alert (AlertLevel.fatal,
				      AlertDescription.handshakeFailure));
      throw ex;
    }
    if (logger.logEnabled) {
      logger.logLine ("Premaster secret = <redacted>");
      logger.logLine ("Master secret = <redacted>");
    }
    // As in the SSL 3 version, the premaster is zeroed after one use.
    ByteUtil.fill (premasterSecret, (byte)0);
    return new EncodedKey (masterSecret);
  }

  protected void deriveKeyBlock (EncodedKey masterSecret,
				 CipherSuite           cipherSuite,
				 boolean     		isClientSide,
	  			 Random2             localRandom, 
	            		 Random2             peerRandom) 
   throws IOException {

    this.isClientSide = isClientSide;
    int macSecretSize = cipherSuite.writeCipher.getMacLength();
    int keyMaterialSize = cipherSuite.keyMaterialLength;
    int expKeyMaterialSize = cipherSuite.expKeyMaterialLength;
    int ivSize = cipherSuite.writeCipher.ivSize;
    boolean exportable = cipherSuite.writeCipher.exportable;
    
    byte [] seedA = isClientSide ? ByteUtil.toBytes(localRandom) : 
      			       ByteUtil.toBytes(peerRandom);
    byte [] seedB = isClientSide ? ByteUtil.toBytes(peerRandom) : 
      	     	               ByteUtil.toBytes(localRandom);

    clientMacKey = new byte [macSecretSize];
    serverMacKey = new byte [macSecretSize];
    clientKey = new byte [keyMaterialSize];
    serverKey = new byte [keyMaterialSize];
    clientIv = new byte [ivSize];
    serverIv = new byte [ivSize];
    byte [] keyBlock = null;
    try {
      // The PRF returns exactly this many bytes, with no 16-byte rounding. For MAC 20, key 16 and
      // IV 8 that is 2*(20+16+8) = 88.
      int keyBlockSize = 2 * (macSecretSize + keyMaterialSize + (exportable ? 0 : ivSize));
      byte[] seed = new byte[64];

      // Key expansion seeds with server random first, then client random.
      System.arraycopy(seedB, 0, seed, 0, seedB.length);
      System.arraycopy(seedA, 0, seed, seedB.length, seedA.length);
      keyBlock = TlsPrf.prf(masterSecret, KEY_EXPANSION_LABEL, 
                            seed, keyBlockSize, context);
    }
    catch (AlgorithmException e) {
	// Here the failure is a plain RuntimeException rather than a ProtocolAlertException, so no
	// alert descriptions are attached.
	throw new RuntimeException ("Message digest MD5 / SHA1 class not found");
    }
    if (logger.logEnabled) 
      logger.logLine ("key block = <redacted>");

    // Assign key block bytes to appropriate secret spaces
    System.arraycopy (keyBlock, 0, 
		      clientMacKey, 0, macSecretSize);
    System.arraycopy (keyBlock, macSecretSize, 
		      serverMacKey, 0, macSecretSize);
    System.arraycopy (keyBlock, 2*macSecretSize, 
		      clientKey, 0, keyMaterialSize);
    System.arraycopy (keyBlock, 2*macSecretSize + keyMaterialSize, 
		      serverKey, 0, keyMaterialSize);

    // Generate exportable session keys and IVs
    if (!exportable) {
      System.arraycopy (keyBlock, 2*(macSecretSize + keyMaterialSize), 
			clientIv, 0, ivSize);
      System.arraycopy (keyBlock, 2*(macSecretSize + keyMaterialSize) + ivSize, 
			serverIv, 0, ivSize);
    }
    else {
      try {
        // This is TLS, generate exportable keys using the specified algorithm. 
        int keyBlockSize = expKeyMaterialSize;
        byte[] seed = new byte[64];

        // The export steps seed with client random first, unlike key expansion.
        System.arraycopy(seedA, 0, seed, 0, seedA.length);
        System.arraycopy(seedB, 0, seed, seedA.length, seedB.length);
        // Each key from the block is used as the PRF secret, with its own label, and replaced by
        // expKeyMaterialSize bytes of output.
        clientKey = TlsPrf.prf(new EncodedKey(clientKey), CLIENT_WRITE_KEY_LABEL, 
                               seed, keyBlockSize, context);
        serverKey = TlsPrf.prf(new EncodedKey(serverKey), SERVER_WRITE_KEY_LABEL, 
                               seed, keyBlockSize, context);
        // Both IVs come from one PRF output of 2*ivSize bytes: the client IV is the first half and
        // the server IV the second.
        byte[] block = TlsPrf.prf(new EncodedKey(EMPTY_LABEL), IV_BLOCK_LABEL, 
                                  seed, 2 * ivSize, context);

        System.arraycopy(block, 0, clientIv, 0, ivSize);
        System.arraycopy(block, ivSize, serverIv, 0, ivSize);
      }
      catch (AlgorithmException e) {
        ProtocolAlertException ex = new ProtocolAlertException("Message digest MD5 / SHA1 class not found", 
                                                               "TLS1", 
                                                               new Alert (AlertLevel.fatal, AlertDescription.internalError), 
                                                               2);
        ex.setAlert ("SSL3", new Alert (AlertLevel.fatal,
                                        AlertDescription.handshakeFailure));
        throw ex;
      }
    }
  }
}
