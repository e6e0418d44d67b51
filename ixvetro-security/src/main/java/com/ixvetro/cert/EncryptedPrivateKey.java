package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.KeyParameterPair;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.BufferOutputStream;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.KeyEncodingUtil;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds a labelled private key and encodes it in encrypted form.
*/

public class EncryptedPrivateKey implements ASN1Element {

	/**
	 * Constructs an empty EncryptedPrivateKey.
	 */

	public EncryptedPrivateKey() {
	}

	/**
	 * Constructs an EncryptedPrivateKey from a label and a
	 * key parameter pair, using the default RandomSource.
	 * @param label a string labeling this key.
	 * @param keyParams the key and the cipher used to encrypt it.
	*/

	public EncryptedPrivateKey(String label,
		KeyParameterPair keyParams) {
		this(label, keyParams, RandomSource.getInstance());
	}

	/**
	 * Constructs an EncryptedPrivateKey from a label and a
	 * key parameter pair.
	 * @param label a string labeling this key.
	 * @param keyParams the key and the cipher used to encrypt it.
	 * @param random a random source for the encryption.
	*/

	public EncryptedPrivateKey(String label,
		KeyParameterPair keyParams,
		RandomSource random) {
		privateKey = keyParams.algorithmSpec;
		cipherKey = keyParams.keySpec;
		this.label = label;
		this.random = random;
	}

	/**
	 * Encode this key.
	*/

	public void encodeTo(OutputStream o) throws IOException {
		ASN1Sequence s = buildEncrypted();
		s.encodeTo(o);
	}

	/**
	 * The encrypted form is built once and cached, so encodeTo() and getEncodedLength() describe the
	 * same bytes. Nothing clears the cache, so label and key are fixed after the first encoding.
	 */
	private ASN1Sequence buildEncrypted() {
		if (encodedCache != null) {
			return encodedCache;
		}
		// Key and label are grouped in one sequence before being encrypted with cipherKey.
		ASN1Sequence forHmac = new ASN1Sequence();
		forHmac.addElement(KeyEncodingUtil.encodePublicKey(privateKey));
		forHmac.addElement(new ASN1String(label, 22)); // IA5String
		try {
		encodedCache = KeyEncodingUtil.buildEncryptedPrivateKey(
			forHmac, cipherKey, random);
		} catch (CryptoParseException e) {
			// Made unchecked because getEncodedLength() declares no checked exceptions.
			throw new CryptoRuntimeException(e.toString());
		}
		return encodedCache;
	}

	/**
	 * Return the encoded length for this key.
	*/

	public int getEncodedLength() {
		return buildEncrypted().getEncodedLength();
	}

	/**
	 * Encode this key as a PEM (base-64) encoded string.
	*/

	public String toPemString() throws IOException {
		// The buffer is sized from getEncodedLength(), which matches what encodeTo() writes because
		// both use the same cached sequence.
		BufferOutputStream bos = new BufferOutputStream(getEncodedLength());
		encodeTo(bos);
		return ByteUtil.toBase64(bos.getBuffer());
	}

	private CipherConfig privateKey;
	private String label;
	private ParameterizedCipher cipherKey;
	private ASN1Sequence encodedCache;
	private transient RandomSource random;
}
