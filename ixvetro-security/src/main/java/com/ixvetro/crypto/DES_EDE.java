package com.ixvetro.crypto;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.KeyEncodingUtil;

/**
 * An implementation of the Triple-DES (DES-EDE) secret key cipher.
 * <p>
 * The 24-byte key is split into three 8-byte DES keys.  Each 8-byte block is
 * passed through three DES operations using subkeys derived from those keys.
 * </p>
 * <p>
 * Mode 0 processes every block on its own; mode 1 chains the blocks (CBC)
 * using an initialization vector.</p>
 * @see com.ixvetro.crypto.BlockCipher
 * @see com.ixvetro.crypto.StandardAlgorithmIds
 */
public final class DES_EDE extends BlockCipher {

  /**
   * First key subkey array (encryption subkeys)
   */
  private int[] key1Enc;

  /**
   * Second key subkey array (encryption subkeys)
   */
  private int[] key2Enc;

  /**
   * Third key subkey array (encryption subkeys)
   */
  private int[] key3Enc;

  /**
   * First key subkey array (decryption subkeys)
   */
  private int[] key1Dec;

  /**
   * Second key subkey array (decryption subkeys)
   */
  private int[] key2Dec;

  /**
   * Third key subkey array (decryption subkeys)
   */
  private int[] key3Dec;

  /**
   * Current working registers.
   */
  private int[] work;

  /**
   * Current temporary storage.
   */
  private byte[] stage1Buf;

  /**
   * Current temporary storage.
   */
  private byte[] stage2Buf;

  /**
   * Create a new DES_EDE object with the default cipher mode 0 (no chaining).
   */
  public DES_EDE () {
    this (0);
  }

  /**
   * Create a new DES_EDE object with a specific cipher mode.
   *
   * @param mode the DES_EDE cipher mode (0 or 1)
   */
  public DES_EDE (int mode)
  {
    super (8);

    // setup the selected mode
    setMode(mode);

    // Two int registers are shared by every DES.cryptBlock pass. Together with the stage buffers,
    // this means concurrent calls on one instance overwrite each other.
    work = new int[2];
  }

  /**
   * Initialize the engine with an algorithm identifier and a key.  The key
   * must be a <code>SymmetricKey</code> of 24 bytes.
   *
   * @param algId the algorithm identifier to use with this engine
   * @param key the key data to use with this engine
   * @exception AlgorithmException if the algorithm cannot be started
   * @exception CryptoArgumentException if the key is not a SymmetricKey
   */
  public void init (AlgorithmIdentifier algId, KeyObject key) 
    throws AlgorithmException, CryptoArgumentException
  {
    if (!(key instanceof EncodedKey))
      throw new CryptoArgumentException(
                   "The key is not an instance of SymmetricKey");

    if (key == null) {
      throw new CryptoArgumentException("Key cannot be null");
    }

    // set the key
    super.setParams((EncodedKey)key);

    // This reads initialState as stored by setParams just above, so it must follow that call.
    expandKeys((EncodedKey)super.initialState);

    clearOperation();

    super.algorithmParams = null;
    try {
      // Any IV left from an earlier init is dropped before applyAlgorithm sets the mode and, for
      // the chained mode, its IV.
      setIV ((byte[])null);
    } catch (CipherException ex) {
      throw new AlgorithmException (ex.getMessage());
    }

    applyAlgorithm(algId);

    // READY is reached only after the key, mode and IV all succeed. An exception earlier leaves
    // the previous state.
    state = CipherState.READY;
  }

  /**
   * Set the cipher mode.
   *
   * @param mode the mode to use for the cipher
   */
  private void setMode(int mode) {
    if (mode == 0) {
      super.blockSize = mode;
    }
    else if (mode == 1) {
      super.blockSize = mode;
      // The chained mode cannot run without an IV, so one is supplied at once.
      resetIv(null);
    }
    else {
      // The constructor also rejects any mode other than 0 or 1.
      throw new IllegalArgumentException ("invalid cipher mode " + mode);
    }
  }

  /**
   * Set the algorithm to use.
   *
   * @param algId the algorithm id to set up
   * @throws AlgorithmException if the algorithm identifier is not supported
   */
  private void applyAlgorithm(AlgorithmIdentifier algId) throws AlgorithmException {
    // identifier for the unchained mode
    if (algId.oid.equals(StandardAlgorithmIds.desEdeIdentifier.oid)) {
      setMode(0);
    }
    // identifier for the chained mode, carrying the IV
    else if (algId.oid.equals(StandardAlgorithmIds.desEdeCbcIdentifier.oid)) {
      setMode(1);

      // The IV comes from the identifier's encoding. Because it is non-null, resetIv uses it
      // instead of the current IV.
      resetIv (KeyEncodingUtil.toBytes (algId));
    }
    else {
      throw new AlgorithmException
        ("Unknown AlgorithmIdentifier " + algId + " for DES_EDE");
    }
  }

  /**
   * Set the IV: the given one, else the current one, else a random one.
   */
  private void resetIv (byte[] iv) {
    byte[] oldIv = getIV();
    String msg = "couldn't reset cipher IV";

    if (iv != null) {
      msg = "couldn't set IV provided with algID";
    }
    else if (oldIv != null) {
      iv = oldIv;
    }
    else if (oldIv == null) {
      iv = new byte[super.blockSize2];
      // A fresh random IV of blockSize2 bytes is used only when no IV exists yet.
      iv = getParams().nextBytes(iv);
      msg = "couldn't randomize cipher IV";
    }

    try {
      setIV(iv);
    } catch (CipherException ex) {
      // The message names which IV source failed, and the checked CipherException becomes an
      // unchecked one.
      throw new IllegalStateException (msg + ":  " + ex.toString());
    }
    // init later moves this on to READY.
    state = CipherState.IV_SET;
  }


  /**
   * Internal method to perform key expansion, simply by generating
   * subkeys for all three keys.  The key data must be 24 bytes long.
   *
   * @param key the current key object
   * @exception IllegalArgumentException if the key data is not 24 bytes long
   */
  private void expandKeys (EncodedKey key )
    throws CryptoArgumentException
  {
    // make sure it is the correct length
    if (key.keyData.length != 24)
      throw new IllegalArgumentException
        ("DES-EDE key must be 24 bytes long.");

    // extract the individual key buffers
    byte[] key1buf = new byte[8];
    // Key bytes 0-7 form key 1, bytes 8-15 form key 2 and bytes 16-23 form key 3.
    byte[] key2buf = new byte[8];
    byte[] key3buf = new byte[8];
    System.arraycopy (key.keyData, 0, key1buf, 0, 8);
    System.arraycopy (key.keyData, 8, key2buf, 0, 8);
    System.arraycopy (key.keyData, 16, key3buf, 0, 8);

    // Six schedules, one per key and direction, are built once here so no block operation derives
    // subkeys.
    key1Enc = new int[32];
    key1Dec = new int[32];
    key2Enc = new int[32];
    key2Dec = new int[32];
    key3Enc = new int[32];
    key3Dec = new int[32];

    // generate the subkeys
    DES.generateSubkeys (key1buf, key1Enc, true);
    DES.generateSubkeys (key1buf, key1Dec, false);
    DES.generateSubkeys (key2buf, key2Enc, true);
    DES.generateSubkeys (key2buf, key2Dec, false);
    DES.generateSubkeys (key3buf, key3Enc, true);
    DES.generateSubkeys (key3buf, key3Dec, false);

    // set up the working buffers
    if (stage1Buf == null) {
      // Both stage buffers are created together and reused across re-keying, so only stage1Buf is
      // tested.
      stage1Buf = new byte[8];
      stage2Buf = new byte[8];
    }

    // clear temporary copies of the keys
    ByteUtil.fill (key1buf, (byte)0);
    ByteUtil.fill (key2buf, (byte)0);
    ByteUtil.fill (key3buf, (byte)0);
  }

  /**
   * Process one 64 bit block with three DES passes, using the subkeys of
   * key 3, key 2 and key 1 in that order.
   *
   * @param in the array which contains the input data
   * @param inOff the offset into the input array of data to decrypt
   * @param out the output array
   * @param outOff the offset into the output array
   * @exception CipherException if there is an error during decryption
   */
  protected void decryptBlock (byte[] in, int inOff, byte[] out, int outOff)
    throws CipherException
  {
    // Decryption undoes encryption in reverse: decrypt with key 3, encrypt with key 2, then
    // decrypt with key 1. The middle pass uses key 2's encryption subkeys because encryption's
    // middle pass decrypts with key 2.
    DES.cryptBlock (in, inOff, stage1Buf, 0, key3Dec, work);
    DES.cryptBlock (stage1Buf, 0, stage2Buf, 0, key2Enc, work);
    DES.cryptBlock (stage2Buf, 0, out, outOff, key1Dec, work);
  }

  /**
   * Process one 64 bit block with three DES passes, using the subkeys of
   * key 1, key 2 and key 3 in that order.
   */
  protected void encryptBlock (byte[] in, int inOff, byte[] out, int outOff)
    throws CipherException
  {
    // Encrypt-decrypt-encrypt order. If all three keys are equal, the first two passes cancel and
    // the result equals single DES with that key.
    DES.cryptBlock (in, inOff, stage1Buf, 0, key1Enc, work);
    DES.cryptBlock (stage1Buf, 0, stage2Buf, 0, key2Dec, work);
    DES.cryptBlock (stage2Buf, 0, out, outOff, key3Enc, work);
  }

  /**
   * Reset the DES_EDE engine and clear the subkeys and working buffers.
   */
  public void reset ()
  {
    // Subkeys and buffers are zeroed in place, so a new key must be set before further blocks.
    super.reset ();
    ByteUtil.fill (key1Enc, 0);
    ByteUtil.fill (key2Enc, 0);
    ByteUtil.fill (key3Enc, 0);
    ByteUtil.fill (key1Dec, 0);
    ByteUtil.fill (key2Dec, 0);
    ByteUtil.fill (key3Dec, 0);
    ByteUtil.fill (stage1Buf, (byte)0);
    ByteUtil.fill (stage2Buf, (byte)0);
  }


  /**
   * <p>
   * Return a <code>String</code> representation of this DES_EDE object.  The
   * style of print is: DES-EDE[-CBC][; key length = [n]]; iv = [iv]
   * </p>
   */
  public String toString ()
  {
    return "DES-EDE"
      + (super.blockSize == 1 ? "-CBC" : "")
      + (getSharedParams () != null ?
          "; key length = " + getSharedParams ().keyData.length : "")
      + "; iv = " + ByteUtil.toHex (getIV ());
  }

  /*****************************************************************************
   * Initialize the engine for use with a predetermined input algorithmId
   * value.  The identifier selects the cipher mode and, for the chained
   * mode, the IV.
   *
   * @param algId Algorithm parameters to use with this engine
   * @exception AlgorithmException if the algorithm identifier is not supported
   ****************************************************************************/
  public void init (AlgorithmIdentifier algId) throws AlgorithmException
  {
    // Only the mode and IV change here; the current subkeys are kept.
    applyAlgorithm(algId);
    clearOperation();
  }

  /**
   * Set the key to use for this cipher.
   *
   * @param key the key to apply
   * @throws CryptoArgumentException if the key is not a SymmetricKey
   */
  public void setParams (EncodedKey key) throws CryptoArgumentException
  {
    if (!(key instanceof EncodedKey))
      throw new CryptoArgumentException(
                  "Key must be an instance of a SymmetricKey " +
                  "to be used with the DES_EDE cipher");

    super.setParams (key);

    // Subkeys are rebuilt from the new key, and the chain restarts so no earlier block feeds into
    // the new one.
    expandKeys ((EncodedKey)super.initialState);
    clearOperation();

    resetChain ();
  }
}
