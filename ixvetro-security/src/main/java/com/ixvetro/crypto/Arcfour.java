package com.ixvetro.crypto;

/**
 * <p>
 * Arcfour stream cipher, compatible with RC4. The key stream is produced one
 * byte at a time, so the engine reports a block size of 1.
 * </p>
 * 
 * @see com.ixvetro.crypto.StandardAlgorithmIds
 * @see com.ixvetro.crypto.CipherEngine
 */
public final class Arcfour extends CipherEngine {
	/**
	 * <p>
	 * The current state of the Arcfour encryption.
	 * </p>
	 */
	private int[] state;

	/**
	 * <p>
	 * Arcfour position in state array.
	 * </p>
	 */
	private int posI;

	/**
	 * <p>
	 * Second Arcfour position in state array.
	 * </p>
	 */
	private int posJ;

	/**
	 * <p>
	 * Create an Arcfour object for encryption or decryption with a freshly
	 * initialized state.
	 * </p>
	 */
	public Arcfour() {
		// The state array is allocated here, so init and setParams only refill it. Until a key is
		// scheduled, the permutation is the identity.
		initState();
	}

	/**
	 * <p>
	 * Initialize the engine with an algorithm identifier and a key. The key
	 * must be a <code>SymmetricKey</code>.
	 * </p>
	 *
	 * @param algId
	 *            the algorithm identifier; only the Arcfour identifier is
	 *            accepted
	 * @param key
	 *            the key to schedule
	 * @throws AlgorithmException
	 *             if the algorithm identifier is not supported
	 * @throws CryptoArgumentException
	 *             if the key is not a <code>SymmetricKey</code>
	 */
	@Override
	public void init(AlgorithmIdentifier algId, KeyObject key)
			throws AlgorithmException, CryptoArgumentException {
		if (!(key instanceof EncodedKey))
			throw new CryptoArgumentException(
					"The key is not an instance of SymmetricKey");

		if (key == null) {
			throw new CryptoArgumentException("Key cannot be null");
		}

		// The identifier is checked before the key is stored, so a rejected identifier leaves the
		// previous key and keystream in place.
		if (!algId.oid.equals(StandardAlgorithmIds.arcfourIdentifier.oid))
			throw new AlgorithmException("Unknown AlgorithmIdentifier for Arcfour");

		// setup the params
		super.setParams((EncodedKey) key);

		// The permutation is reset before scheduling because scheduleKey permutes whatever state
		// it finds. Scheduling over a used state would give a different keystream.
		initState();
		// The stored copy made by setParams is scheduled, not the caller's key object.
		scheduleKey((EncodedKey) super.initialState);
		super.clearOperation();
	}

	/**
	 * <p>
	 * Initializes S.
	 * </p>
	 */
	private void initState() {
		if (state == null)
			state = new int[256];

		for (int count = 0; count < 256; count++) {
			state[count] = count;
		}

		// Both positions return to 0 so the keystream restarts at its first byte.
		posI = 0;
		posJ = 0;
	}

	/**
	 * <p>
	 * Schedules the key for encryption/decryption.
	 * </p>
	 * 
	 * @param symmKey
	 *            The key to schedule.
	 */
	private void scheduleKey(EncodedKey symmKey) {
		// Key bytes are reused in turn: with a 5-byte key, byte 0 is read at i = 0, 5, 10 and so
		// on. The key must hold at least one byte, since keyData[0] is read first.
		byte[] keyData = symmKey.keyData;
		int[] tempState = state;
		int posL = 0;
		int posK = 0;
		for (int i = 0; i < 256; i++) {
			// The key byte is read unsigned, and the sum is kept in 0..255 so it can index the
			// state.
			posL = ((keyData[posK] & 0xFF) + tempState[i] + posL) & 0xFF;
			int swap = tempState[i];
			tempState[i] = tempState[posL];
			tempState[posL] = swap;

			posK++;
			posK %= keyData.length;
		}
	}

	/**
	 * <p>
	 * Encrypts a subsequence of bytes using the Arcfour engine.
	 * </p>
	 * 
	 * @param in
	 *            The input data array.
	 * @param inOff
	 *            The offset into the input array.
	 * @param inLen
	 *            The length of data to encrypt.
	 * @param terminate
	 *            Not used by this stream cipher.
	 * @return The result of the encryption.
	 * @exception CipherException
	 *                Thrown if error encrypting data.
	 */
	@Override
	public byte[] encrypt(byte[] in, int inOff, int inLen, boolean terminate)
			throws CipherException {
		// The output has the same length as the input, since a stream cipher adds no padding.
		byte[] out = new byte[inLen];
		encryptInto(in, inOff, inLen, out, 0);
		return out;
	}

	/**
	 * <p>
	 * Encrypts a subsequence of bytes using the Arcfour engine and places the
	 * result into a given output array.
	 * </p>
	 * 
	 * @param in
	 *            The input data array.
	 * @param inOff
	 *            The offset into the input array.
	 * @param inLen
	 *            The length of data to encrypt.
	 * @param out
	 *            The destination for the output data.
	 * @param outOff
	 *            The starting offset within the output of the result.
	 * @exception CipherException
	 *                Thrown if error encrypting data.
	 */
	public void encryptInto(byte[] in, int inOff, int inLen, byte[] out,
			int outOff) throws CipherException {
		super.beginEncryption();

		int i = 0;
		int swap = 0;
		int endOff = inOff + inLen;
		int[] tempState = state;

		// posI, posJ and the state carry over between calls, so data split across several calls
		// gives the same output as one call.
		for (int src = inOff, dst = outOff; src < endOff; src++, dst++) {
			posI++;
			posI &= 255;
			int stateI = posI;

			i = tempState[stateI];
			posJ += i;
			posJ &= 255;

			int stateJ = posJ;
			int j = tempState[stateJ];
			tempState[stateI] = j;
			tempState[stateJ] = i;

			// i + j can reach 510, so it is masked back into 0..255.
			swap = tempState[((i + j) & 0xFF)];

			// The keystream byte is XORed in, so decryption is the same operation with the same
			// keystream.
			out[dst] = (byte) (swap ^ in[src]);
		}
	}

	/**
	 * <p>
	 * Decrypt a buffer of ciphertext.
	 * </p>
	 *
	 * @param in
	 *            the input buffer
	 * @param inOff
	 *            the offset of the first byte to decrypt
	 * @param inLen
	 *            the number of bytes to decrypt
	 * @param terminate
	 *            not used by this stream cipher
	 * @return the decrypted buffer
	 * @throws CipherException
	 *             if the data cannot be decrypted
	 */
	@Override
	public byte[] decrypt(byte[] in, int inOff, int inLen, boolean terminate)
			throws CipherException {
		byte[] out = new byte[inLen];
		decryptInto(in, inOff, inLen, out, 0);
		return out;
	}

	/**
	 * <p>
	 * Decrypts a subsequence of bytes using the Arcfour engine and places the
	 * result into a given output array.
	 * </p>
	 * 
	 * @param in
	 *            The input data array.
	 * @param inOff
	 *            The offset into the input array.
	 * @param inLen
	 *            The length of data to decrypt.
	 * @param out
	 *            The destination for the output data.
	 * @param outOff
	 *            The starting offset within the output of the result.
	 * @exception CipherException
	 *                Thrown if error decrypting data.
	 */
	public void decryptInto(byte[] in, int inOff, int inLen, byte[] out, int outOff)
			throws CipherException {
		// This loop matches encryptInto. Only the direction check differs.
		super.beginDecryption();

		int i = 0;
		int swap = 0;
		int endOff = inOff + inLen;
		int[] tempState = state;

		for (int src = inOff, dst = outOff; src < endOff; src++, dst++) {
			posI++;
			posI &= 255;
			int stateI = posI;

			i = tempState[stateI];
			posJ += i;
			posJ &= 255;

			int stateJ = posJ;
			int j = tempState[stateJ];
			tempState[stateI] = j;
			tempState[stateJ] = i;

			swap = tempState[((i + j) & 0xFF)];

			out[dst] = (byte) (swap ^ in[src]);
		}
	}

	/**
	 * <p>
	 * Reset the engine.
	 * </p>
	 */
	@Override
	public void reset() {
		// The state returns to the identity permutation before the stored key is cleared.
		this.initState();
		super.clearOperation();
		super.resetKeys();
	}

	/**
	 * <p>
	 * Get the block size for Arcfour (always 1).
	 * </p>
	 *
	 * @return the block size
	 */
	@Override
	public final int getBlockSize() {
		return 1;
	}

	/**
	 * <p>
	 * Initialize the engine for use with a predetermined input algorithmId
	 * value. Only the Arcfour algorithm identifier is accepted. The state is
	 * reset, and the key is scheduled again if one was already set.
	 * </p>
	 * 
	 * @param algId
	 *            Algorithm parameters to use with this engine
	 * @exception AlgorithmException
	 *                unsupported oid for cipher
	 */
	public void init(AlgorithmIdentifier algId) throws AlgorithmException {

		if (!algId.oid.equals(StandardAlgorithmIds.arcfourIdentifier.oid))
			throw new AlgorithmException("Unknown AlgorithmIdentifier for Arcfour");

		this.initState();
		// Without a stored key the state stays the identity permutation.
		if (super.initialState != null)
			this.scheduleKey((EncodedKey) super.initialState);
		super.clearOperation();
	}

	/**
	 * <p>
	 * Set the key to use for this cipher.
	 * </p>
	 *
	 * @param key
	 *            the key to apply
	 * @throws CryptoArgumentException
	 *             if the key is rejected
	 */
	@Override
	public void setParams(EncodedKey key) throws CryptoArgumentException {

		super.setParams(key);

		initState();
		scheduleKey((EncodedKey) super.initialState);
		super.clearOperation();
	}
}
