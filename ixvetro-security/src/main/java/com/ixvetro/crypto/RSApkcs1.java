package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.utils.ByteUtil;

import java.math.BigInteger;

/**
 * A basic implementation of the PKCS#1 RSA encryption rules. These include the
 * PKCS#1 v1.5 rules for encryption, and support for OAEP encryption. <p>
 * Works with either an RSAPublicKey or an RSAPrivateKey.
 * 
 */

public final class RSApkcs1 extends CipherEngine {

	/**
	 * 1 = pkcs1 v1.5 padding, 0 = OAEP encoding
	 */
	private int encodingMethod = 1;

	/**
	 * The label for the OAEP encoding method.
	 */
	private byte[] label;

	/**
	 * The embedded MessageDigest used in OAEP padding.
	 */
	private DigestBase digest;

	/**
	 * The embedded MaskGenerator used in OAEP padding.
	 */

	private MaskGenerator maskGenerator;

	/**
	 * The key is cloned, so later changes to the caller's key do not reach the engine.
	 */
	public void init(AlgorithmIdentifier algId, KeyObject key)
			throws AlgorithmException, CryptoArgumentException {
		if (key == null) {
			throw new CryptoArgumentException("Key cannot be null");
		} else if (!(key instanceof RSAPublicKey)
				&& !(key instanceof RSAPrivateKey)) {
			throw new CryptoArgumentException(
					"Key must be an instance of RSAPublicKey or RSAPrivateKey");
		} else {
			checkAlgorithm(algId);
			// Calls the base reset, not this class's reset, so the digest, mask generator and
			// label set by checkAlgorithm are kept.
			super.reset();
			initialState = (KeyObject) key.clone();
			outputState = initialState;
			inputState = initialState;
			clearOperation();
			algorithmParams = null;
		}
	}

	/**
	 * rsaEncryption with absent or NULL parameters selects PKCS#1 v1.5; the OAEP id selects OAEP
	 * with its hash and mask generator. Any other id throws.
	 */
	private void checkAlgorithm(AlgorithmIdentifier algId)
			throws AlgorithmException {
		AlgorithmIdentifier pkcsOid = null;
		pkcsOid = StandardAlgorithmIds.rsaIdentifier;
		if (algId.oid.equals(pkcsOid.oid)) {
			if (algId.parameters == null || algId.parameters instanceof ASN1Null) {
				this.encodingMethod = 1;
			} else {
				throw new AlgorithmException(
						"The rsaEncryption OID must be accompanied by NULL parameters");
			}
		} else if (algId.oid.equals(OAEPParameters.HASH_OID)) {
			// Accept either an OAEPParameters instance or decode its parameters.
			OAEPParameters params = null;
			if (algId instanceof OAEPParameters) {
				params = (OAEPParameters) algId;
			} else {
				// try to decode substructure
				params = new OAEPParameters(algId.parameters);
			}
			digest = DigestBase.getInstance(params.getHashAlgorithm());
			maskGenerator = MaskGenerator.getInstance(params
					.getMaskGenAlgorithm());
			// The label is copied because reset() zero-fills it in place.
			this.label = params.label == null ? null : (byte[]) params.label.clone();
			this.encodingMethod = 0;
		} else {
			throw new AlgorithmException("Unsupported AlgorithmIdentifier: "
					+ algId);
		}
	}

	/**
	 * Decode an octet string with OAEP/MessageDigest/MaskGenerator
	 * 
	 * @param input
	 * @return the decoded octet stream
	 */

	private byte[] oaepDecode(byte[] input) throws CipherException {
		// Input is the block after the leading zero: masked seed (hSize bytes), then masked DB. At
		// least 2*hSize+1 bytes are needed; with a 20-byte digest that is 41.
		int total = input.length;
		if (digest == null) {
			throw new CipherException(
					"The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has been explicitly set to null");
		}
		if (maskGenerator == null) {
			throw new CipherException(
					"The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has been explicitly set to null");
		}
		int hSize = digest.getDigestLength();
		if (total < 2 * hSize + 1) {
			throw new CipherException("Decoding error");
		}
		byte[] seed = new byte[hSize];
		System.arraycopy(input, 0, seed, 0, hSize);
		byte[] top = new byte[total - hSize];
		System.arraycopy(input, hSize, top, 0, top.length);
		byte[] coded = null;
		byte[] block = null;
		try {
			// Unmasks in the reverse of oaepEncode: the seed mask comes from the masked DB, then
			// the DB mask comes from the recovered seed.
			coded = maskGenerator.generateMask(top, hSize);
		} catch (CryptoException ex1) {
			ex1.printStackTrace();
			throw new CipherException(ex1.getMessage());
		}
		byte[] recovered = ByteUtil.xor(seed, coded);
		try {
			block = maskGenerator.generateMask(recovered, total - hSize);
		} catch (CryptoException ex2) {
			ex2.printStackTrace();
			throw new CipherException(ex2.getMessage());
		}
		recovered = ByteUtil.xor(top, block);
		// check lHash against the hashed label
		byte[] check = new byte[hSize];
		System.arraycopy(recovered, 0, check, 0, hSize);
		digest.reset();
		if (label != null) {
			digest.update(label);
		}
		digest.finish();
		if (ByteUtil.areEqual(check, digest.digest)) {
			// skip zeroes
			int i = hSize;
			// Zero padding must end in a 0x01 separator; a missing separator or any other byte
			// fails.
			for (; i < top.length && recovered[i] == 0; i++) {
				; // empty
			}
			// expect the 0x01 separator
			byte[] msg = null;
			if (i == top.length || recovered[i] != 1) {
				throw new CipherException("Decoding error");
			} else {
				// copy message
				msg = new byte[top.length - i - 1];
				System.arraycopy(recovered, i + 1, msg, 0, msg.length);
			}
			return msg;
		} else {
			// Every failure here gives the same message, and decrypt rewraps it as well.
			throw new CipherException("Decoding error");
		}
	}

	/**
	 * maxLen is the modulus length minus one. The output is the masked seed followed by the masked
	 * DB, where DB is the label hash, zeros, 0x01 and the message. Example: a 256-byte modulus
	 * gives maxLen 255, and a 20-byte digest allows at most 255-40-1 = 214 message bytes.
	 */
	private byte[] oaepEncode(byte[] message, int maxLen)
			throws CipherException {
		if (digest == null) {
			throw new CipherException(
					"The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has not been configured");
		}
		if (maskGenerator == null) {
			throw new CipherException(
					"The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has not been configured");
		}
		int hSize = digest.getDigestLength();
		int messageLength = message.length;
		if (messageLength > maxLen - 2 * hSize - 1) {
			throw new CipherException("Message too long");
		}
		digest.reset();
		if (label != null) {
			digest.update(label);
		}
		digest.finish();
		// A new array is zero-filled, which supplies the zero run between the hash and the
		// separator.
		byte[] lHash = new byte[maxLen - hSize];
		System.arraycopy(digest.digest, 0, lHash, 0, hSize);
		// The separator sits right before the message. At maximum length it falls at index hSize:
		// 235-214-1 = 20.
		lHash[lHash.length - messageLength - 1] = 1;
		System.arraycopy(message, 0, lHash, lHash.length - messageLength,
				messageLength);
		byte[] seed = new byte[hSize];
		// Each call draws a fresh seed from the configured random source.
		getParams().nextBytes(seed);
		byte[] dBlock = null;
		byte[] mask = null;
		try {
			dBlock = ByteUtil.xor(lHash, maskGenerator.generateMask(seed,
					lHash.length));
			mask = ByteUtil.xor(seed, maskGenerator.generateMask(dBlock, hSize));
		} catch (CryptoException ex3) {
			throw new CipherException(ex3.getMessage());
		}
		byte[] output = new byte[maxLen];
		System.arraycopy(mask, 0, output, 0, hSize);
		System.arraycopy(dBlock, 0, output, hSize, dBlock.length);
		return output;
	}

	/**
	 * Unwrap PKCS#1 block type 1 or 2 decoding.
	 * 
	 * @param input -
	 *            the buffer to decode
	 * @return the binary string
	 */
	private byte[] pkcs1Unpad(byte[] input) throws CipherException {
		// Input is the block without its leading zero, starting with the block type. Type 1 is
		// accepted only when hasPrivateKey() is false and type 2 only when it is true, the same
		// flag pkcs1Pad uses to choose the type.
		int stop = input.length;
		// require at least ten bytes
		if (stop < 10 || (input[0] != 2 && input[0] != 1)) {
			throw new CipherException("Decoding error");
		}
		if (input[0] == 1 && !((RsaKey) getOutputState()).hasPrivateKey()) {
			throw new CipherException("Decoding error");

		} else if (input[0] == 2 && ((RsaKey) getOutputState()).hasPrivateKey()) {
			throw new CipherException("Decoding error");
		}
		int blockPos = 1;
		if (input[0] == 1) {
			// Type 1 padding must be all 0xFF up to the zero separator.
			while (blockPos < stop && input[blockPos] != 0) {
				if ((input[blockPos] & 0xff) != 0xFF) {
					throw new CipherException("Decoding error");
				} else {
					blockPos++;
				}
			}
		} else {
			while (blockPos < stop && input[blockPos] != 0) {
				blockPos++;
			}
		}
		// Now we know the length of the block and the real start of the data
		// testing for at least eight bytes of padding
		if (blockPos == stop || blockPos < 9) {
			throw new CipherException("Decoding error");
		} else {
			// Steps past the zero separator to the message.
			blockPos++;
		}
		byte[] message = new byte[stop - blockPos];
		System.arraycopy(input, blockPos, message, 0, message.length);
		return message;
	}

	/**
	 * Pad byte string according to PKCS#1 rules for block type 1, 2.
	 * 
	 * @param input -
	 *            the buffer to pad, not including the first zero
	 * @return the binary string
	 */
	private byte[] pkcs1Pad(byte[] input, int width) throws CipherException {
		// width is the modulus length minus one. The layout is type, padding, zero, message, with
		// at least eight padding bytes. Example: width 127 allows at most 117 message bytes.
		int len = input.length;
		int padding = width - len;
		if (padding < 10) {
			throw new CipherException("Message too long");
		}
		byte[] output = new byte[width];
		if (((RsaKey) getInputState()).hasPrivateKey()) {
			// fill with random non-zero bytes
			RandomSource params = getParams();
			output[0] = (byte) 2;
			for (int i = 1; i < padding - 1; i++) {
				byte b = params.nextByte();
				// Zero bytes are redrawn because pkcs1Unpad would read a zero as the separator.
				while (b == 0) {
					b = params.nextByte();
				}
				output[i] = b;
			}
		} else {
			// fill with 0xFF
			output[0] = (byte) 1;
			for (int i = 1; i < padding - 1; i++) {
				output[i] = (byte) -1;
			}
		}
		// extra zero byte
		output[padding - 1] = 0;
		System.arraycopy(input, 0, output, padding, len);
		return output;
	}

	/**
	 * Decrypts a block.
	 * 
	 * @param input
	 *            the input encrypted buffer to decrypt.
	 * @param offset
	 *            the offset in the input buffer at which to start
	 *            decryption.
	 * @param len
	 *            the length of the input buffer.
	 * @param doFinal
	 *            true if this is the last block to decrypt; false
	 *            otherwise.
	 * @return the decrypted plaintext bytes.
	 * @exception CipherException
	 *                if this transform could not process the input data for
	 *                any reason (for instance, incorrect input block size).
	 * @see #getBlockSize()
	 */
	public byte[] decrypt(byte[] input, int offset, int len, boolean doFinal)
			throws CipherException {
		// Input must be exactly the modulus length in bytes and numerically below the modulus.
		beginDecryption();
		RsaKey key = (RsaKey) getOutputState();
		BigInteger modulus = key.modulus;
		int nlen = ByteUtil.byteLength(modulus);
		byte[] input1 = null;
		if ((offset == 0) && (len == input.length)) {
			input1 = input;
		} else {
			input1 = new byte[len];
			System.arraycopy(input, offset, input1, 0, len);
		}
		if (input1.length != nlen) {
			throw new CipherException("Decryption error");
		} else {
			BigInteger cipherText = new BigInteger(1, input1);
			if (cipherText.compareTo(modulus) >= 0) {
				// ciphertext must be below the modulus
				throw new CipherException("Decryption error");
			} else {
				RSAPrimitive prim = new RSAPrimitive();
				prim.key = key;
				BigInteger padded = prim.rsaTransform(cipherText);
				// The result must fit in nlen-1 bytes, meaning its top byte was zero. Example:
				// nlen 128 requires a value below 256^127.
				BigInteger inv = BigInteger.valueOf(256).pow(nlen - 1);
				if (padded.compareTo(inv) >= 0) {
					throw new CipherException("Decryption error");
				} else {
					// padded value will be of length nlen-1
					byte[] padBytes = ByteUtil.toBytes(padded);
					byte[] paddedBytes = new byte[nlen - 1];
					System.arraycopy(padBytes, 0, paddedBytes, paddedBytes.length
							- padBytes.length, padBytes.length);
					byte[] output;
					try {
						switch (encodingMethod) {
						case 0:
							// Perform OAEP decoding
							output = oaepDecode(paddedBytes);
							break;
						case 1:
							// Remove PKCS#1 v1.5 padding
							output = pkcs1Unpad(paddedBytes);
							break;
						default:
							throw new CipherException("Unknown encoding method");
						}
						return output;
					} catch (CipherException ex) {
						// All padding failures collapse into a single "Decryption error".
						throw new CipherException("Decryption error");
					}
				}
			}
		}
	}

	/**
	 * Encrypts a block.
	 * 
	 * @param input
	 *            the input buffer to encrypt.
	 * @param offset
	 *            the offset in the input buffer at which to start
	 *            encryption.
	 * @param len
	 *            the length of the input buffer.
	 * @param doFinal
	 *            true if this is the last block to encrypt; false
	 *            otherwise.
	 * @return the encrypted bytes.
	 * @exception CipherException
	 *                if this transform could not process the input data for
	 *                any reason (for instance, incorrect input block size).
	 * @see #getBlockSize()
	 */
	public byte[] encrypt(byte[] input, int offset, int len, boolean doFinal)
			throws CipherException {
		// Padding to klen-1 bytes keeps the value below 256^(klen-1), which is at most the
		// modulus, because the modulus has klen significant bytes.
		beginEncryption();
		RsaKey key = (RsaKey) getInputState();
		int klen = ByteUtil.byteLength(key.modulus);
		int messageSize = klen - 1;
		byte[] input1 = new byte[messageSize];
		byte[] input2 = null;
		if ((offset == 0) && (len == input.length)) {
			input2 = input;
		} else {
			input2 = new byte[len];
			System.arraycopy(input, offset, input2, 0, len);
		}
		byte[] padded;
		try {
			switch (encodingMethod) {
			case 0: {
				padded = oaepEncode(input2, messageSize);
			}
				break;
			case 1: {
				padded = pkcs1Pad(input2, messageSize);
			}
				break;
			default:
				throw new CipherException("Unknown encoding method: "
						+ encodingMethod);
			}
		} catch (CipherException ex) {
			throw new CipherException("Message too long");
		}
		BigInteger numInput = new BigInteger(1, padded);
		RSAPrimitive prim = new RSAPrimitive();
		prim.key = key;
		BigInteger cipherText = prim.rsaTransform(numInput);
		byte[] cipherBytes = ByteUtil.toBytes(cipherText);
		// Left-padded to klen bytes, because decrypt accepts only inputs of exactly the modulus
		// length.
		byte[] output = new byte[klen];
		// crucial for it to be the right length
		System.arraycopy(cipherBytes, 0, output, output.length - cipherBytes.length,
				cipherBytes.length);
		return output;
	}

	/**
	 * From CipherEngine. Will always return 0, because there is no notion
	 * of a hard block size for RSA encryption.
	 * 
	 * @return 0.
	 */
	public int getBlockSize() {
		return 0;
	}

	/**
	 * Returns to v1.5 padding, zero-fills the label and drops the digest and mask generator; OAEP
	 * needs checkAlgorithm again through init.
	 */
	public void reset() {
		super.reset();
		this.encodingMethod = 1;
		if (label != null) {
			ByteUtil.fill(label, (byte) 0);
		}
		if (digest != null) {
			digest.reset();
			digest = null;
		}
		if (maskGenerator != null) {
			maskGenerator.destroy();
			maskGenerator = null;
		}
	}

	/**
	 * Changes only the padding settings and keeps the current key.
	 */
	public void init(AlgorithmIdentifier algId) throws AlgorithmException {
		checkAlgorithm(algId);
		clearOperation();
	}

	/**
	 * Always throws; keys are supplied through init(AlgorithmIdentifier, KeyObject).
	 */
	public void setParams(EncodedKey params) throws CryptoArgumentException {
		throw new CryptoArgumentException(
				"Key must be an instance of an RSAKey to be"
						+ "used with the RSApkcs1 Cipher");
	}
}
