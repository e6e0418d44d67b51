package com.ixvetro.crypto;

/**
 * Encrypts key material under the cipher the registry gives for a key's algorithm.
 */
public final class EncryptedKeyBuilder {

   /** The bytes to encrypt; set before init. */
   public byte[] plainKey;
   private CipherEngine cipher;
   private AlgorithmIdentifier algorithmId;
   private byte[] encryptedData;

   /**
    * Instances come only from create, which looks up the cipher for the key's identifier.
    */
   private EncryptedKeyBuilder(CipherEngine cipher, AlgorithmIdentifier algorithmId) {
      this.cipher = cipher;
      this.algorithmId = algorithmId;
   }

   public static EncryptedKeyBuilder create(ParameterizedCipher key)
         throws CryptoParseException {
      AlgorithmIdentifier alg = key.getAlgorithmId();
      try {
         return new EncryptedKeyBuilder(CipherEngine.getInstance(alg, key), alg);
      }
      catch (AlgorithmException ex) {
         throw new CryptoParseException(ex.toString());
      }
      catch (CryptoArgumentException ex) {
         throw new CryptoParseException(ex.toString());
      }
      catch (CipherException ex) {
         throw new CryptoParseException(ex.toString());
      }
   }

   /**
    * Encrypts plainKey, drawing any random bytes the cipher needs from rs.
    */
   public void init(RandomSource rs)
         throws CryptoParseException {
      // Parameters are set from rs before encrypting, so each init call draws from rs again.
      cipher.setAlgorithmParams(rs);
      try {
         // plainKey must already be set.
         encryptedData = cipher.encrypt(plainKey, true);
      }
      catch (CipherException ex) {
         throw new CryptoParseException(ex.toString());
      }
   }

   public AlgorithmIdentifier getAlgorithmIdentifier() {
      return algorithmId;
   }

   public byte[] getEncryptedData() {
      // Null until init succeeds. The array is returned without a copy.
      return encryptedData;
   }
}
