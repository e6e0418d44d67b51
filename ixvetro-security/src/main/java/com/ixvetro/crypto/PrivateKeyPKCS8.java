package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.utils.AttributeRegistry;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.KeyEncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Password-based private key encryption, as described in PKCS #8.
 */

public class PrivateKeyPKCS8 implements ASN1Element, ParameterizedCipher {
	/**
	 * encryptedKey and encoded are caches derived from key and params; they are cleared whenever
	 * the password or the key changes.
	 */
	private PBEParameters params;
	private byte[] encryptedKey;
	private ParameterizedCipher key;
	private ASN1Sequence encoded;
	private RandomSource random;
	
	/** Constructs the object with no encrypted key. */
	public PrivateKeyPKCS8() {
		params = new PBEParameters();
	}
	
	/** 
	 * Use to generate a key. The initParameters may be used to specify the
	 *  parameters that will be used to generate parameters to encrypt the
	 *  key. 
	 * @param random a RandomSource
	 */
	public PrivateKeyPKCS8(int initParameters, RandomSource random) {
		// initParameters becomes the PBE mode, which clone later reads back as params.mode.
		params = new PBEParameters(initParameters, random);
		this.random = random;
	}
	
	/** 
	 * Use to generate a key. The initParameters may be used to specify the
	 *  parameters that will be used to generate parameters to encrypt the
	 *  key. 
	 */
	public PrivateKeyPKCS8 (ParameterizedCipher key, int initParameters, RandomSource random) {
		this (initParameters, random);
		this.key = key;
	}
	
	/**
	 * Use to create a new PrivateKeyPKCS8. No key material is generated;
	 *  the key is encrypted when it is first written.
	 *  @param password a password for encrypting PKCS8 object
	 *  @param rs a randomSource, from which to read the salt
	 */
	public PrivateKeyPKCS8 (String password, ParameterizedCipher key, RandomSource rs) {
		this (key, password, 3, rs);
	}
	
	/**
	 * Use to create a new PrivateKeyPKCS8. No key material is generated;
	 *  the key is encrypted when it is first written.
	 *  This uses the default RandomSource.
	 *  @param password a password for encrypting PKCS8 object
	 */
	public PrivateKeyPKCS8 (String password, ParameterizedCipher key) {
		this (password, key, RandomSource.getInstance ());
	}
	
	/**
	 * Use to create a new PrivateKeyPKCS8. No key material is generated;
	 *  the key is encrypted when it is first written.
	 *  @param password a password for encrypting PKCS8 object
	 */
	public PrivateKeyPKCS8 (ParameterizedCipher key, String password, int initParameters,
			RandomSource rs) {
		this (key, initParameters, rs);
		setPassword (password);
	}
	
	/** 
	 * Use to read the PKCS8 object from a stream. The created object
	 *  will perform key decryption only if a password is subsequently set.
	 */
	public PrivateKeyPKCS8 (InputStream stream) throws IOException {
		params = new PBEParameters();
		readFrom (stream);
	}
	
	/** Construct from an ASN1Sequence, using new byte input stream. */
	public PrivateKeyPKCS8 (ASN1Sequence seq) throws IOException {
		this (ByteUtil.toInputStream (seq));
	}
	
	/**
	 * Reads the encrypted key; decrypts it if a password is already set.
	 * {@inheritDoc}
	 */
	public void readFrom (InputStream stream) throws IOException {
		ConstructedInputStream input = new SequenceInput (stream);
		// The read order, parameters then encrypted octet string, matches the order encode
		// writes.
		params.readFrom (input);
		encryptedKey = ASN1OctetString.decodeBytes (input);
		input.close ();
		// Any previously decrypted key and cached encoding belong to the old content and are
		// dropped.
		key = null;
		encoded = null;
		// Decryption happens here only if a password was already set; otherwise it waits for
		// decryptKey.
		if (params.password != null) {
			try {
				decryptKey ();
			} catch (IllegalStateException e) {
				throw new CertificateException (e.toString ());
			}
		}
	}
	
	/**
	 * Performs encryption if it hasn't already been performed. 
	 * {@inheritDoc}
	 */
	public void encodeTo (OutputStream stream) throws IOException {
		try {
			encode ().encodeTo (stream);
		} catch (CryptoRuntimeException e) {
			throw new IOException (e.toString ());
		}
	}
	
	public ASN1Sequence encode () throws CryptoRuntimeException {
		// The encoding is built once and cached; a cipher failure is wrapped unchecked, and
		// encodeTo turns it into an IOException.
		if (encoded == null) {
			ASN1Sequence seq = new ASN1Sequence ();
			seq.addElement (params.toAsn1Object ());
			try {
				seq.addElement (new ASN1OctetString (encrypt ()));
			} catch (CipherException e) {
				throw new CryptoRuntimeException (e.toString ());
			}
			encoded = seq;
		}
		return encoded;
	}
	
	/** Get EncodedLength, generating content if necessary. */
	public int getEncodedLength () {
		return encode ().getEncodedLength ();
	}
	
	private byte[] encrypt () throws CipherException {
		if (encryptedKey == null) {
			synchronized (this) {
				// Checked again under the lock so that concurrent callers encrypt only once.
				if (encryptedKey == null) {
					if (key == null) {
						throw new IllegalStateException (
							"Private key not found for encryption");
					} else {
						encryptedKey = params.encrypt (
							ByteUtil.toBytes (
								KeyEncodingUtil.encodePrivateKey (
									key)));
					}
				}
			}
		}
		return encryptedKey;
	}


	/**
	 * Sets the password used to encrypt/decrypt the key. 
	 */
	public void setPassword (String password) {
		params.password = password;
		// The encrypted bytes are dropped only when a plaintext key exists to re-encrypt them;
		// after a read without a key they are kept, so decryptKey can use the new password.
		if (key != null)
			encryptedKey = null;
		encoded = null;
	}


	/**
	 * Perform decryption, if decryption has not already been
	 *  performed, and return the key.
	 *  @throws IllegalStateException if the key can't be decrypted
	 * @return decrypted private Key object. 
	 */
	public ParameterizedCipher decryptKey () {
		if (key == null) {
			synchronized (this) {
				if (key == null) {
					try {
						// A key that can neither be decrypted nor parsed is reported as
						// IllegalStateException, and key stays null so a later call retries.
						if (encryptedKey == null)
							throw new IllegalStateException (
								"Encrypted private key not found");
						byte[] unencryptedKey = params.decrypt (encryptedKey);
						key = KeyEncodingUtil.readPrivateKey (
							new ByteArrayInputStream (unencryptedKey));
					} catch (CipherException e) {
						throw new IllegalStateException (e.toString ());
					} catch (IOException e) {
						throw new IllegalStateException (e.toString ());
					}
				}
			}
		}
		return key;
	}
	
	public String toString () {
		return "pkcs5 = {" + params + "}, key = {" + key + "}";
	}

	/** 
	 * An alias for decryptKey.getAlgorithmId.
	 * @return the algorithm id, or null if decryption fails
	 * @see #decryptKey
	 * @see ParameterizedCipher#getAlgorithmId
	 */
	public AlgorithmIdentifier getAlgorithmId() {
		try {
			// Any RuntimeException, including a missing password or encrypted key, yields null.
			return decryptKey().getAlgorithmId();
		} catch (RuntimeException rte) {
			return null;
		}
	}

	/** Generates the encrypted key, if it hasn't already been generated,
	 *  and returns it. */
	public ASN1Element getParameters() {
		return encode();
	}

	/**
	 * Sets the key material for this PrivateKeyPKCS8. Doesn't do
	 * PKCS5 decryption of object content.
	 * {@inheritDoc}
	 */
	public void init(AlgorithmIdentifier parameters, ASN1Element keyBytes)
			throws CertificateException, AlgorithmException {
		if (key == null) {
			// The key class is looked up by the algorithm OID under the "privateKey" attribute and
			// created through its no-argument constructor.
			Class keyClass = 
				AttributeRegistry.getInstance ().getAttributeClass (
					parameters.oid, "privateKey");
			if (keyClass == null)
				throw new AlgorithmException (
					"Unrecognized algorithm OID " + parameters.oid);
			try {
				ParameterizedCipher temp =
					(ParameterizedCipher) keyClass.newInstance ();
				temp.init (parameters, keyBytes);
				// don't set our key until init works
				key = temp;
			} catch (IllegalAccessException e) {
				throw new AlgorithmException ("Unable to instantiate "
					+ keyClass + ": " + e.toString ());
			} catch (InstantiationException e) {
				throw new AlgorithmException ("Unable to instantiate "
					+ keyClass + ": " + e.toString ());
			} catch (ClassCastException e) {
				throw new AlgorithmException ("Class does not implement "
					+ "PrivateKey.");
			}
		} else {
			key.init (parameters, keyBytes);
		}
		// flush our encrypted-copy cache
		encryptedKey = null;
		encoded = null;
	}
	
	/**
	 * Creates a deep copy of this PrivateKeyPKCS8.
	 * {@inheritDoc}
	 */
	public Object clone() {
		try {
		   PrivateKeyPKCS8 newO = new PrivateKeyPKCS8();
		   if (key != null)
		   		newO.key = (ParameterizedCipher) key.clone();
		   if (encryptedKey != null)
		   		newO.encryptedKey = (byte[]) encryptedKey.clone();
		   if (params != null) {
		   		// The new parameters are rebuilt from the mode, this object's random source, the
		   		// iteration count, a copy of the salt, and the password. The cached encoding is
		   		// not copied and is rebuilt on demand.
		   		newO.params = new PBEParameters(params.mode, random);
		   		newO.params.setIterationCount(params.iterationCount);
		   		if (params.salt != null)
		   			newO.params.setSalt((byte[]) params.salt.clone());
		   		newO.params.password = params.password;
		   	} else
		   		newO.params = null;
		   newO.random = random;
		   return newO;
		   
		} catch (Throwable e) {
			throw rethrowUnchecked (e);
		}
	}
	
	/**
	 * Clears data from this object, destroying the private key.
	 * @see KeyObject#clear
	 */	
	public void clear () {
		if (key != null) {
			key.clear ();
			key = null;
		}
		// After this call params is null, so encoding the object is no longer possible.
		params = null;
		encryptedKey = null;
		encoded = null;
		random = null;
	}
	
	/**
	 * If not previously done, decrypts the key and returns the
	 * algorithm name of the key. Any RuntimeException is treated
	 *    as if it were a null return from getAlgorithmName.
	 * @return a String name for the algorithm
	 */
	public String getAlgorithmName () {
		try {
			return decryptKey ().getAlgorithmName ();
		} catch (RuntimeException rte) {
			return null;
		}
	}

	// Rethrows any throwable unchanged, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T {
		throw (T) thrown;
	}

}
