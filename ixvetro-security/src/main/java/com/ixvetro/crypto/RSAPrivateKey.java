/*
 * Holds an RSA private key as public BigInteger fields and converts it to and from ASN.1.
 * decodeFrom accepts either a nine-element key sequence or a three- or four-element PrivateKeyInfo
 * wrapper, whose inner octet string is parsed and passed through init to decodeSequence. Two
 * caches are kept: cachedSequence is the nine-element sequence returned by getParameters, and
 * cachedPrivateKeyInfo is the full encoding built lazily by KeyEncodingUtil for encodeTo and
 * getEncodedLength. Decoding replaces cachedSequence and setKeys drops it; both drop
 * cachedPrivateKeyInfo so the next output is rebuilt from the current fields.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.KeyEncodingUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.VersionMismatchException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/** 
 * An RSA private key holding the modulus, the exponents and the CRT values.
 * It can be decoded from a bare RSAPrivateKey sequence or from a
 * PrivateKeyInfo structure.
 */

public class RSAPrivateKey extends RsaKey implements ParameterizedCipher,
		Externalizable {

	/**
	 * Null means unset; getAlgorithmId then substitutes the standard RSA identifier, and only init
	 * keeps a caller-supplied one.
	 */
	private AlgorithmIdentifier algorithmId = null;

	/**
	 * Nine-element sequence from the last decode or getParameters call; null makes getParameters
	 * rebuild it from the fields.
	 */
	private ASN1Sequence cachedSequence = null;
	
	/**
	 * Filled from element 2 of the key sequence and written back at the same index by
	 * getParameters; the eight-argument constructor stores its publicExponent argument here.
	 */
	public BigInteger privateExponent;

    
	public BigInteger prime1;

 
	public BigInteger prime2;

    
	public BigInteger primeExponent1;

  
	public BigInteger primeExponent2;

	
	public BigInteger crtCoefficient;

	/**
	 * Full encoding from KeyEncodingUtil.encodePrivateKey, built on demand by getCachedSequence
	 * and dropped by invalidateCache.
	 */
	private ASN1Sequence cachedPrivateKeyInfo = null;

	public RSAPrivateKey() {
		super();
	}

	/**
	 * 
	 * @param modulus
	 *            the modulus
	 * @param privateExponent
	 *            the private exponent, kept in exponent
	 * @param publicExponent
	 *            the public exponent, kept in privateExponent
	 * @param p
	 *            the first prime
	 * @param q
	 *            the second prime
	 * @param e1
	 *            the first prime exponent
	 * @param e2
	 *            the second prime exponent
	 * @param crt
	 *            the CRT coefficient
	 */
	public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent,
			BigInteger publicExponent, BigInteger p, BigInteger q,
			BigInteger e1, BigInteger e2, BigInteger crt) {
		// The superclass receives the privateExponent argument as the exponent field, which
		// getParameters writes at index 3.
		super(modulus, privateExponent);
		this.privateExponent = publicExponent;
		prime1 = p;
		prime2 = q;
		primeExponent1 = e1;
		primeExponent2 = e2;
		crtCoefficient = crt;
	}

	/**
	 * From ParameterizedCipher.
	 * 
	 * @param algId
	 * @param data
	 * @throws AlgorithmException -
	 *             unsupported algorithm identifier
	 * @throws CertificateException -
	 *             unable to decode params sequence
	 */
	public void init(AlgorithmIdentifier algId, ASN1Element data)
			throws AlgorithmException, CertificateException {
		// Only absent or NULL parameters are accepted; anything else is rejected before any key
		// field is touched.
		ASN1Element params = algId.parameters;
		if (params != null && !(params instanceof ASN1Null)) {
			throw new AlgorithmException();
		} else {
			// decodeSequence resets algorithmId to null, so the caller's identifier has to be
			// stored after it, not before.
			decodeSequence(data);
			this.algorithmId = algId;
		}
	}

	private void decodeSequence(ASN1Element data)
			throws CertificateException {
		try {
			// A non-sequence, a non-integer element or too few elements ends in one of the cast or
			// index exceptions caught below, each rewrapped as CertificateException.
			ASN1Sequence vals = (ASN1Sequence) data;
			ASN1Integer version = (ASN1Integer) vals.getElement(0);
			// Only version 0 is accepted.
			if (!version.hasValue(0)) {
				throw new VersionMismatchException(version.value, 0);
			}
			modulus = ((ASN1Integer) vals.getElement(1)).value;
			privateExponent = ((ASN1Integer) vals.getElement(2)).value;
			exponent = ((ASN1Integer) vals.getElement(3)).value;
			prime1 = ((ASN1Integer) vals.getElement(4)).value;
			prime2 = ((ASN1Integer) vals.getElement(5)).value;
			primeExponent1 = ((ASN1Integer) vals.getElement(6)).value;
			primeExponent2 = ((ASN1Integer) vals.getElement(7)).value;
			crtCoefficient = ((ASN1Integer) vals.getElement(8)).value;
			// The decoded sequence itself becomes the getParameters cache, so re-encoding reuses
			// it unchanged.
			cachedSequence = vals;
			algorithmId = null;
			invalidateCache();
		} catch (VersionMismatchException ex) {
			throw new CertificateException(ex.toString());
		} catch (ClassCastException e) {
			throw new CertificateException(e.toString());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CertificateException(e.toString());
		}
	}

	/**
	 * Sets the modulus and the exponent and drops the cached encodings.
	 * 
	 * @param n
	 *            the modulus
	 * @param e
	 *            the exponent
	 */
	public void setKeys(BigInteger n, BigInteger e) {
		// New values make both cached encodings stale, so each is dropped here and rebuilt on next
		// use.
		super.setKeys(n, e);
		cachedSequence = null;
		invalidateCache();
	}

	/**
	 * @return false for a private key.
	 */
	public boolean hasPrivateKey() {
		return false;
	}

	/**
	 * From ParameterizedCipher.
	 * 
	 * @return an ASN1 Sequence ready for encoding.
	 */
	public ASN1Element getParameters()  {
		// Element order matches decodeSequence: version 0, modulus, privateExponent, exponent, the
		// two primes, the two prime exponents, then the CRT coefficient.
		if (cachedSequence == null) {
			ASN1Sequence seq = new ASN1Sequence();
			try {
				seq.addElement(new ASN1Integer(0L));
				seq.addElement(new ASN1Integer(modulus));
				seq.addElement(new ASN1Integer(privateExponent));
				seq.addElement(new ASN1Integer(exponent));
				seq.addElement(new ASN1Integer(prime1));
				seq.addElement(new ASN1Integer(prime2));
				seq.addElement(new ASN1Integer(primeExponent1));
				seq.addElement(new ASN1Integer(primeExponent2));
				seq.addElement(new ASN1Integer(crtCoefficient));
			} catch (NullPointerException e) {
				throw new IllegalStateException(
					"CRT representation required for ASN.1 output");
			}
			cachedSequence = seq;
		}
		return cachedSequence;
	}

	/**
	 * From ParameterizedCipher.
	 * 
	 * @return the RSA AlgorithmIdentifier
	 */
	public AlgorithmIdentifier getAlgorithmId() {
		// The default is assigned to the field, so later calls return the same standard
		// identifier.
		if (algorithmId == null) {
			algorithmId = StandardAlgorithmIds.rsaIdentifier;
		}
		return algorithmId;
	}

	public void clear() {
		// Nulls the secret fields and the parameter cache; cachedPrivateKeyInfo and algorithmId
		// are left as they are.
		super.clear();
		cachedSequence = null;
		privateExponent = null;
		prime1 = null;
		prime2 = null;
		primeExponent1 = null;
		primeExponent2 = null;
		crtCoefficient = null;
	}

	public void finalize() {
		clear();
	}

	public Object clone() {
		// Each ASN.1 cache is copied by encoding it to a stream and parsing it back, and each
		// number by rebuilding it from its bytes, so the clone shares none of these field objects
		// with this key.
		RSAPrivateKey out = new RSAPrivateKey();
		try {
			if (algorithmId != null) {
				out.algorithmId = new AlgorithmIdentifier(
						ByteUtil.toInputStream(algorithmId));
			}
		} catch (IOException e) {
			throw new CryptoRuntimeException(
					"Error writing algorithm identifier to stream");
		}
		try {
			if (cachedSequence != null) {
				out.cachedSequence = new ASN1Sequence(
					ByteUtil.toInputStream(cachedSequence));
			}
		} catch (IOException e) {
			throw new CryptoRuntimeException("Error writing key contents to stream");
		}
		try {
			if (cachedPrivateKeyInfo != null) {
				out.cachedPrivateKeyInfo = new ASN1Sequence(
						ByteUtil.toInputStream(cachedPrivateKeyInfo));
			}
		} catch (IOException e) {
			throw new CryptoRuntimeException(
					"Error writing private key info to stream");
		}
		if (privateExponent != null) {
			out.privateExponent = new BigInteger(privateExponent.toByteArray());
		}
		if (prime1 != null) {
			out.prime1 = new BigInteger(prime1.toByteArray());
		}
		if (prime2 != null) {
			out.prime2 = new BigInteger(prime2.toByteArray());
		}
		if (primeExponent1 != null) {
			out.primeExponent1 = new BigInteger(primeExponent1.toByteArray());
		}
		if (primeExponent2 != null) {
			out.primeExponent2 = new BigInteger(primeExponent2.toByteArray());
		}
		if (crtCoefficient != null) {
			out.crtCoefficient = new BigInteger(crtCoefficient.toByteArray());
		}
		if (modulus != null) {
			out.modulus = new BigInteger(modulus.toByteArray());
		}
		if (exponent != null) {
			out.exponent = new BigInteger(exponent.toByteArray());
		}
		return out;
	}

	/**
	 * Decodes the key from a stream.
	 * 
	 * @param in
	 *            an input stream
	 */
	public void decodeFrom(InputStream in) throws IOException {
		try {
			// A PrivateKeyInfo holds version, algorithm and key octet string plus optional
			// attributes, giving 3 or 4 elements, while a bare key has 9; for example a 4-element
			// sequence takes the first branch and its octet string bytes are parsed as the inner
			// 9-element key.
			ASN1Sequence privateKeyInfo = new ASN1Sequence(in);
			int size = privateKeyInfo.size();
			if (size == 3 || size == 4) {
				// Handle PrivateKeyInfo
				ASN1Integer version = (ASN1Integer) privateKeyInfo.getElement(0);
				if (!version.hasValue(0)) {
					throw new VersionMismatchException(version.value, 0);
				} else {
					// init checks the algorithm parameters and then decodes the inner key from the
					// octet string.
					init(
						new AlgorithmIdentifier((ASN1Sequence) privateKeyInfo
								.getElement(1)), ASN1Codec
								.readObject(((ASN1OctetString) privateKeyInfo
										.getElement(2)).bytes));
				}
			} else if (size == 9) {
				// Handle a bald RSAPrivateKey sequence
				decodeSequence(privateKeyInfo);
			} else {
				throw new ASN1Exception("Sequence has wrong number of components.");
			}
		} catch (AlgorithmException ex) {
			throw new CertificateException(ex.toString());
		} catch (ClassCastException e) {
			throw new CertificateException(e.toString());
		}
	}

	/**
	 * Writes the encoded key to a stream.
	 * 
	 * @param out
	 */
	public void encodeTo(OutputStream out) throws IOException {
		// Writes the PrivateKeyInfo form, not the bare sequence that getParameters returns.
		getCachedSequence().encodeTo(out);
	}

	public int getEncodedLength() {
		return getCachedSequence().getEncodedLength();
	}

	private void invalidateCache() {
		cachedPrivateKeyInfo = null;
	}

	/**
	 * Returns the PrivateKeyInfo cache, building it once and reusing it until the next
	 * invalidation.
	 */
	private ASN1Sequence getCachedSequence() {
		if (cachedPrivateKeyInfo == null) {
			cachedPrivateKeyInfo = KeyEncodingUtil.encodePrivateKey(this);
		}
		return cachedPrivateKeyInfo;
	}

	public String toString() {
		// Prints the modulus and exponent fields only; the prime, prime exponent and CRT fields
		// are left out.
		StringBuffer buf = new StringBuffer("{ modulus = ");
		buf.append(modulus).append(", ");
		buf.append("exponent = ").append(exponent);
		buf.append(" }");
		return buf.toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The object stream carries a single byte array holding the key's encoding, which
		// readExternal feeds back through decodeFrom.
		byte[] encoding = ByteUtil.toBytes(this);
		out.writeObject(encoding);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		byte[] encoding = null;
		try {
			// Anything other than a byte array in the stream is reported as CertificateException.
			encoding = (byte[]) in.readObject();
		} catch (ClassCastException e) {
			throw new CertificateException(e);
		}
		decodeFrom(new ByteArrayInputStream(encoding));
	}
}
