package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedAlgID;
import com.ixvetro.crypto.EncryptedKeyBuilder;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for converting CipherConfig or ParameterizedCipher objects to and from
 * their encodings, and for fingerprinting public keys.
 *
 */
public class KeyEncodingUtil {
	/**
	 * Well known weak DES keys.
	 */
	private final static byte[][] WEAK_KEYS = {
		ByteUtil.hexToBytes("0101010101010101"), ByteUtil.hexToBytes("1f1f1f1f0e0e0e0e"), ByteUtil.hexToBytes("e0e0e0e0f1f1f1f1"),
		ByteUtil.hexToBytes("fefefefefefefefe") };

	/**
	 * Well known semi-weak DES keys.
	 */
	private final static byte[][] SEMI_WEAK_KEYS = { ByteUtil.hexToBytes("01fe01fe01fe01fe"), ByteUtil.hexToBytes("fe01fe01fe01fe01"),
		ByteUtil.hexToBytes("1fe01fe00ef10ef1"), ByteUtil.hexToBytes("e01fe01ff10ef10e"), ByteUtil.hexToBytes("01e001e001f101f1"),
		ByteUtil.hexToBytes("e001e001f101f101"), ByteUtil.hexToBytes("1ffe1ffe0efe0efe"), ByteUtil.hexToBytes("fe1ffe1ffe0efe0e"),
		ByteUtil.hexToBytes("011f011f010e010e"), ByteUtil.hexToBytes("1f011f010e010e01"), ByteUtil.hexToBytes("e0fee0fef1fef1fe"),
		ByteUtil.hexToBytes("fee0fee0fef1fef1") };
	/**
	 * Possibly weak DES keys.
	 */
	private final static byte[][] POSSIBLE_WEAK_KEYS = { ByteUtil.hexToBytes("1f1f01010e0e0101"), ByteUtil.hexToBytes("e00101e0f10101f1"),
		ByteUtil.hexToBytes("011f1f01010e0e01"), ByteUtil.hexToBytes("fe1f01e0fe0e01f1"), ByteUtil.hexToBytes("1f01011f0e01010e"),
		ByteUtil.hexToBytes("fe011fe0fe010ef1"), ByteUtil.hexToBytes("01011f1f01010e0e"), ByteUtil.hexToBytes("e01f1fe0f10e0ef1"),
		ByteUtil.hexToBytes("e0e00101f1f10101"), ByteUtil.hexToBytes("fe0101fefe0101fe"), ByteUtil.hexToBytes("fefe0101fefe0101"),
		ByteUtil.hexToBytes("e01f01fef10e01fe"), ByteUtil.hexToBytes("fee01f01fef10e01"), ByteUtil.hexToBytes("e0011ffef1010efe"),
		ByteUtil.hexToBytes("e0fe1f01f1fe0e01"), ByteUtil.hexToBytes("fe1f1ffefe0e0efe"), ByteUtil.hexToBytes("fee0011ffef1010e"),
		ByteUtil.hexToBytes("1ffe01e00efe01f1"), ByteUtil.hexToBytes("e0fe011ff1fe010e"), ByteUtil.hexToBytes("01fe1fe001fe0ef1"),
		ByteUtil.hexToBytes("e0e01f1ff1f10e0e"), ByteUtil.hexToBytes("1fe001fe0ef101fe"), ByteUtil.hexToBytes("fefe1f1ffefe0e0e"),
		ByteUtil.hexToBytes("01e01ffe01f10efe"), ByteUtil.hexToBytes("fe1fe001fe0ef101"), ByteUtil.hexToBytes("0101e0e00101f1f1"),
		ByteUtil.hexToBytes("e01ffe01f10efe01"), ByteUtil.hexToBytes("1f1fe0e00e0ef1f1"), ByteUtil.hexToBytes("fe01e01ffe01f10e"),
		ByteUtil.hexToBytes("1f0efee00e01fef1"), ByteUtil.hexToBytes("e001fe1ff101fe0e"), ByteUtil.hexToBytes("011ffee0010efef1"),
		ByteUtil.hexToBytes("01e0e00101f1f101"), ByteUtil.hexToBytes("1f01e0fe0e01f1fe"), ByteUtil.hexToBytes("1ffee0010efef001"),
		ByteUtil.hexToBytes("011fe0fe010ef1fe"), ByteUtil.hexToBytes("1fe0fe010ef1fe01"), ByteUtil.hexToBytes("0101fefe0101fefe"),
		ByteUtil.hexToBytes("01fefe0101fefe01"), ByteUtil.hexToBytes("1f1ffefe0e0efefe"), ByteUtil.hexToBytes("1fe0e01f0ef1f10e"),
		ByteUtil.hexToBytes("fefee0e0fefef1f1"), ByteUtil.hexToBytes("01fee01f01fef10e"), ByteUtil.hexToBytes("e0fefee0f1fefef1"),
		ByteUtil.hexToBytes("01e0fe1f01f1fe0e"), ByteUtil.hexToBytes("fee0e0fefef1f1fe"), ByteUtil.hexToBytes("1ffefe1f0efefe0e"),
		ByteUtil.hexToBytes("e0e0fefef1f1fefe") };

	/**
	 * Read a public key from a stream. The key packaged as a two element
	 * sequence. The first element is the algorithm identifier. The second
	 * element is a BitString containing the actual public key encoding.
	 *
	 * @param in The stream to read from.
	 * @return The public key.
	 * @exception IOException is thrown if the key is not recognized or if
	 * the underlying stream is misbehaving.
	 */
	public static CipherConfig readPublicKey(InputStream in)
		throws IOException {
		// The algorithm identifier is read first, since it decides which class parses the key
		// bits.
		SequenceInput seqIn = new SequenceInput(in);
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(seqIn);
		// The key class is looked up by OID under the "publicKey" attribute and created through a
		// no-argument constructor. An unknown OID is an IOException.
		String className = AttributeRegistry.getInstance().getAttributeString(algorithm.oid, "publicKey");
		if (className == null) {
			throw new IOException("Unrecognized algorithm identifier.");
		}
		CipherConfig key = null;
		try {
			// A class that is not a CipherConfig fails the cast and is reported as an IOException.
			key = (CipherConfig) Class.forName(className).newInstance();
		} catch (java.lang.IllegalAccessException e) {
			throw new IOException("Unable to instantiate " + className + ":" + e.toString());
		} catch (java.lang.InstantiationException e) {
			throw new IOException("Unable to instantiate " + className + ":" + e.toString());
		} catch (java.lang.ClassNotFoundException e) {
			throw new IOException("Class " + className + " not found.");
		} catch (java.lang.ClassCastException e) {
			throw new IOException("Class does not implement PublicKey.");
		}
		// The bit string content is itself an encoded ASN.1 element, and it is decoded before init
		// is called.
		ASN1Element data = ASN1Codec.readObject(new ByteArrayInputStream(ASN1BitString.readBytes(seqIn)));
		try {
			key.init(algorithm, data);
			return key;
		} catch (AlgorithmException ae) {
			throw new IOException(ae.toString());
		}
	}

	/**
	 * Read a private key from a stream. The sequence starts with a version
	 * number, which must be zero.
	 *
	 * @param in The stream to read the private key from.
	 * @return The private key.
	 * @exception IOException is thrown if the underlying stream is misbehaving
	 * or if the decoding is invalid.
	 */
	public static ParameterizedCipher readPrivateKey(InputStream in)
		throws IOException {
		ASN1Sequence seq = new ASN1Sequence(in);
		ASN1Element data;
		AlgorithmIdentifier algorithm = null;
		// Element 0 must be the integer 0. Any other version raises VersionMismatchException.
		ASN1Integer version = (ASN1Integer) seq.getElement(0);
		if (!version.hasValue(0)) {
			throw new VersionMismatchException(version.value, 0);
		}
		// 9- and 5-element sequences imply the algorithm; otherwise it is read explicitly.
		if (seq.size() == 9) {
			// A 9-element sequence is treated as an RSA key and a 5-element one as a
			// DSA key. In both cases the whole sequence is passed as the data.
			algorithm = StandardAlgorithmIds.rsaIdentifier;
			data = seq;
		} else if (seq.size() == 5) {
			algorithm = StandardAlgorithmIds.dsaLegacyIdentifier;
			data = seq;
		} else {
			// Any other size is read as version, algorithm, key. The key is either an octet string
			// wrapping an encoding, which gets decoded, or an inline sequence.
			algorithm = new AlgorithmIdentifier((ASN1Sequence) seq.getElement(1));
			ASN1Element encodedData = seq.getElement(2);
			ASN1Element realData = null;
			if (encodedData instanceof ASN1OctetString) {
				realData = ASN1Codec.readObject(new ByteArrayInputStream(((ASN1OctetString) encodedData).bytes));
				data = realData;
			} else if (encodedData instanceof ASN1Sequence) {
				data = encodedData;
			} else {
				throw new IOException("Invalid private key contents");
			}
		}
		// The private key class is looked up under the "privateKey" attribute. Failures during
		// lookup, creation or init all surface as IOException.
		String className = AttributeRegistry.getInstance().getAttributeString(algorithm.oid, "privateKey");
		if (className == null) {
			throw new IOException("Unrecognized algorithm identifier.");
		}
		try {
			ParameterizedCipher key = (ParameterizedCipher) Class.forName(className).newInstance();
			key.init(algorithm, data);
			return key;
		} catch (java.lang.IllegalAccessException e) {
			throw new IOException("Unable to instantiate " + className + ":" + e.toString());
		} catch (java.lang.InstantiationException e) {
			throw new IOException("Unable to instantiate " + className + ":" + e.toString());
		} catch (java.lang.ClassNotFoundException e) {
			throw new IOException("Class " + className + " not found.");
		} catch (java.lang.ClassCastException e) {
			throw new IOException("Class does not implement PrivateKey.");
		} catch (AlgorithmException ae) {
			throw new IOException(ae.toString());
		}
	}

	/**
	 * Calculate the SHA fingerprint for a key.
	 *
	 * @param key The key to fingerprint.
	 * @return The fingerprint of the key.
	 */
	public static byte[] fingerprint(CipherConfig key) {
		SHA sha = new SHA();
		// The fingerprint is the SHA digest over a copy of the key parameters.
		sha.update(ByteUtil.toBytes(key.getParameters()));
		sha.finish();
		// The digest field is read only after finish.
		return ((DigestBase) sha).digest;
	}

	/**
	 * Convert a cipher config to a public key encoding.
	 */
	public static ASN1Sequence encodePublicKey(CipherConfig key) {
		ASN1Sequence seq = new ASN1Sequence();
		// The layout matches what readPublicKey expects: algorithm identifier, then a bit string
		// holding the parameters.
		seq.addElement(key.getAlgorithmId());
		seq.addElement(new ASN1BitString(ByteUtil.toBytes(key.getParameters())));
		return seq;
	}

	/**
	 * Convert a parameterized cipher to a private key encoding.
	 */
	public static ASN1Sequence encodePrivateKey(ParameterizedCipher key) {
		ASN1Sequence seq = new ASN1Sequence();
		// Version 0 followed by the key in an octet string is the three-element form that
		// readPrivateKey decodes.
		seq.addElement(new ASN1Integer(0L));
		seq.addElement(key.getAlgorithmId());
		seq.addElement(new ASN1OctetString(ByteUtil.toBytes(key.getParameters())));
		return seq;
	}

	/**
	 * Encrypt the encoding of the given element with a builder created for the
	 * private key, and package element, algorithm identifier and ciphertext.
	 */
	public static ASN1Sequence buildEncryptedPrivateKey(ASN1Element publicKey, ParameterizedCipher privateKey, RandomSource random)
		throws CryptoParseException {
		EncryptedKeyBuilder eb = EncryptedKeyBuilder.create(privateKey);
		// plainKey must be set before init, because init encrypts it.
		eb.plainKey = ByteUtil.toBytes(publicKey);
		eb.init(random);
		ASN1Sequence seq = new ASN1Sequence();
		// The element is stored in clear next to its ciphertext and the encryption algorithm.
		seq.addElement(publicKey);
		seq.addElement(eb.getAlgorithmIdentifier());
		seq.addElement(new ASN1BitString(eb.getEncryptedData()));
		return seq;
	}

	/**
	 * Encode a set of parameters for a algorithm identifier into a byte array.
	 */
	public static byte[] toBytes(AlgorithmIdentifier alg)
		throws AlgorithmException {
		// An already-encoded identifier returns its stored encoding with no copy. Any other
		// identifier is encoded afresh from its OID and parameters.
		if (alg instanceof ParameterizedAlgID) {
			return ((ParameterizedAlgID)alg).parameterBytes;
		}
		return new ParameterizedAlgID(alg.oid, alg.parameters).parameterBytes;
	}
}
