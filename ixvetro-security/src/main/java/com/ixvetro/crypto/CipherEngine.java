/*
 * Abstract base for ciphers that getInstance finds by OID in the AttributeRegistry under "cipher",
 * creates by reflection and then hands to the subclass's init. Key state lives in initialState,
 * outputState and inputState, which setParams points at a single clone of the given key. The last
 * operation is tracked, so an instance only encrypts or only decrypts until reset, setParams or
 * setAlgorithmParams clears it. Every convenience encrypt and decrypt overload funnels into the
 * abstract four-argument form, with offset 0, the array length and isFinal false as defaults.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.AttributeRegistry;

public abstract class CipherEngine
                     extends CipherBase {

   /**
    * Null until the first beginEncryption or beginDecryption call.
    */
   private CipherOperation lastOperation;




   public abstract void init(AlgorithmIdentifier alg)
      throws AlgorithmException;

   /**
    * Key-taking initialiser; getInstance(alg, ks) calls it right after construction.
    */
   public abstract void init(AlgorithmIdentifier alg, KeyObject ks)
      throws AlgorithmException, CryptoArgumentException, CipherException;



   /**
    * Returns a clone of the key installed by setParams; with no key set, the call on null throws
    * NullPointerException.
    */
   public KeyObject copyInitialState() {
      return (KeyObject)initialState.clone();
   }



   public byte[] encrypt(byte[] ptext) 
      throws CipherException
   {
      return encrypt(ptext, 0, ptext.length);
   }

   public byte[] encrypt(byte[] ptext, boolean isFinal)
      throws CipherException
   {
      return encrypt(ptext, 0, ptext.length, isFinal);
   }

   /**
    * Passes isFinal false; the two-argument forms with isFinal true are the shortest way to mark
    * the end of the data.
    */
   public byte[] encrypt(byte[] ptext, int offset, int length)
      throws CipherException
   {
      return encrypt(ptext, offset, length, false);
   }

   public abstract byte[] encrypt(byte[] ptext, int offset, int length, boolean isFinal)
      throws CipherException;

   public byte[] decrypt(byte[] ctext)
      throws CipherException
   {
      return decrypt(ctext, 0, ctext.length);
   }

   public byte[] decrypt(byte[] ctext, boolean isFinal)
      throws CipherException
   {
      return decrypt(ctext, 0, ctext.length, isFinal);
   }

   public byte[] decrypt(byte[] ctext, int offset, int length)
      throws CipherException
   {
      return decrypt(ctext, offset, length, false);
   }

   public abstract byte[] decrypt(byte[] ctext, int offset, int length, boolean isFinal)
      throws CipherException;

   /**
    * Clears the key objects in place and forgets the last operation, so the next call may pick
    * either direction.
    */
   public void reset()
   {
      resetKeys();
      clearOperation();
   }

   public abstract int getBlockSize();

   /**
    * After setParams, all three fields refer to one object, so the same key may be cleared up to
    * three times in a row.
    */
   final void resetKeys()
   {
      if (initialState != null) {
         initialState.clear();
      }
      if (outputState != null) {
         outputState.clear();
      }
      if (inputState != null) {
         inputState.clear();
      }
   }

   /**
    * Falls back to the shared RandomSource instance when no source was set, or null was set,
    * through setAlgorithmParams.
    */
   RandomSource getParams()
   {
      if (algorithmParams != null) {
         return algorithmParams;
      }
      return RandomSource.getInstance();
   }

   protected final void clearOperation() {
      lastOperation = null;
   }

   /**
    * The first call fixes the direction as decryption and repeat calls do nothing. A call after
    * encryption throws until reset, setParams or setAlgorithmParams clears the operation.
    */
   final protected void beginDecryption()
      throws CipherException
   {
      if (lastOperation == CipherOperation.DECRYPT) {
         return;
      }
      else if (lastOperation == null) {
         lastOperation = CipherOperation.DECRYPT;
         return;
      }
      throw
         new CipherException(
            "A Cipher may not be used for decryption after " +
            "it has been been used for encryption without "+
            "being re-initialized"
         );
   }

   /**
    * Mirror of beginDecryption for the encryption direction.
    */
   final protected void beginEncryption()
      throws CipherException
   {
      if (lastOperation == CipherOperation.ENCRYPT) {
         return;
      }
      else if (lastOperation == null) {
         lastOperation = CipherOperation.ENCRYPT;
         return;
      }
      throw
         new CipherException(
            "A Cipher may not be used for encryption after " +
            "it has been been used for decryption without "+
            "being re-initialized"
         );
   }

   /**
    * Instantiates the class registered for alg.oid with its no-argument constructor and calls
    * init(alg) without a key. An OID with no registered class gives AlgorithmException.
    */
   static public CipherEngine getInstance(AlgorithmIdentifier alg)
         throws AlgorithmException {
      Class clazz = AttributeRegistry.getInstance()
         .getAttributeClass(alg.oid, "cipher");
      if (clazz == null) {
         throw new AlgorithmException("No class found for " + alg.oid);
      }
      CipherEngine ce = instantiate(clazz);
      ce.init(alg);
      return ce;
   }

   /**
    * Same lookup as above, but init(alg, ks) also installs the key.
    */
   static public CipherEngine getInstance(AlgorithmIdentifier alg, KeyObject ks)
         throws AlgorithmException, CryptoArgumentException,CipherException {
      Class clazz = AttributeRegistry.getInstance()
         .getAttributeClass(alg.oid, "cipher");
      if (clazz == null) {
         throw new AlgorithmException("No class found for " + alg.oid);
      }
      CipherEngine ce = instantiate(clazz);
      ce.init(alg, ks);
      return ce;
   }

   /**
    * Reports reflection failures, and a registered class that is not a CipherEngine, as
    * AlgorithmException.
    */
   static private CipherEngine instantiate(Class clazz)
         throws AlgorithmException {
      CipherEngine ce;
      try {
         ce = (CipherEngine)clazz.newInstance();
      }
      catch (IllegalAccessException ex) {
         throw new AlgorithmException("Unable to instantiate " + clazz + ":" +
               ex.toString());
      }
      catch (InstantiationException ex) {
         throw new AlgorithmException("Unable to instantiate " + clazz + ":" +
               ex.toString());
      }
      catch (ClassCastException ex) {
         throw new AlgorithmException("Class does not implement Cipher.");
      }
      return ce;
   }

   protected CipherEngine()
   {

   }

   protected int blockSize = 0;
   protected KeyObject inputState;
   protected KeyObject outputState;
   protected KeyObject initialState;
   /**
    * Optional randomness source returned by getParams; null means the shared default.
    */
   protected RandomSource algorithmParams;



   /**
    * Returns a copy of the initial key only while the input and output states are equal EncodedKey
    * instances, as they are right after setParams; otherwise returns null.
    */
   public EncodedKey getSharedParams() {
      if (outputState instanceof EncodedKey && inputState instanceof EncodedKey
            && outputState.equals(inputState)) {
         return (EncodedKey)copyInitialState();
      }
      return null;
   }

   /**
    * Clears any key held so far, then stores a clone of rk as the one object that all three state
    * fields refer to; a null rk leaves no key. Clearing the operation lets the re-keyed engine run
    * in either direction.
    */
   public void setParams(EncodedKey rk)
      throws CryptoArgumentException
   {
      if (initialState != null) {
         initialState.clear();
      }
      if (outputState != null) {
         outputState.clear();
      }
      if (inputState != null) {
         inputState.clear();
      }
      if (rk != null) {
         this.initialState = (KeyObject)rk.clone();
      }
      else {
         this.initialState = null;
      }
      this.outputState = this.initialState;
      this.inputState = this.initialState;
      clearOperation();
   }


   /**
    * Returns a clone so callers cannot change the engine's state through it; returns null when no
    * key is set.
    */
   public KeyObject getInputState() {
      if (inputState != null) {
         return (KeyObject)inputState.clone();
      }
      return null;
   }

   public KeyObject getOutputState() {
      if (outputState != null) {
         return (KeyObject)outputState.clone();
      }
      return null;
   }

   /**
    * Also clears the remembered direction.
    */
   public void setAlgorithmParams(RandomSource params) 
   {
      this.algorithmParams = params;
      clearOperation();
   }

}
