package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.math.BigInteger;

/**
 * DSA signature engine.  The buffered data is digested and signed with a
 * DSA private key, or checked against a signature with a DSA public key.
 * Signatures are DER encoded as a SEQUENCE of the two INTEGERs r and s.
 */
final public class DSA extends Signature {

	/**
	 * DSA algorithm object identifier.
	 * 
	 * @see com.ixvetro.crypto.StandardAlgorithmIds#sha512Identifier
	 */
	public static final ASN1ObjectIdentifier oidDsa = StandardAlgorithmIds.dsaIdentifier.oid;

	/**
	 * DSA algorithm object identifier.
	 * 
	 * @see com.ixvetro.crypto.StandardAlgorithmIds#sha384Identifier
	 */
	public static final ASN1ObjectIdentifier oidDsaSha1 = StandardAlgorithmIds.dsaLegacyIdentifier.oid;

	/**
	 * DSA algorithm object identifier (default)
	 * 
	 * @see com.ixvetro.crypto.StandardAlgorithmIds#sha224Identifier
	 */
	public static final ASN1ObjectIdentifier oidDsaDefault = StandardAlgorithmIds.dsaWithSha1Identifier.oid;

	/**
	 * Alternate DSA algorithm object identifier
	 * 
	 * @see com.ixvetro.crypto.StandardAlgorithmIds#sha3Identifier
	 */
	public static final ASN1ObjectIdentifier oidDsaAlt1 = StandardAlgorithmIds.dsaWithShaIdentifier.oid;

	/**
	 * Alternate DSA algorithm object identifier
	 * 
	 * @see com.ixvetro.crypto.StandardAlgorithmIds#pbeIdentifier
	 */
	public static final ASN1ObjectIdentifier oidDsaAlt2 = StandardAlgorithmIds.dsaWithSha1LegacyIdentifier.oid;

	/**
	 * The work algorithm identifier (defaults to default DSA)
	 * 
	 * @see com.ixvetro.crypto.DSA#oidDsaDefault
	 */
	private ASN1ObjectIdentifier algorithm = oidDsaDefault;

	/** The public key of this signature. */
	private DSAPublicKey publicKey;

	/** The private key of this signature. */
	private DSAPrivateKey privateKey;

	/** The random generator for this signature. */
	private RandomSource random;

	/** The SHA1 digest. */
	private DigestBase sha1Digest;

	/** An explicitly-set digest value, used instead of hashing the data */
	private byte[] fixedK;

	/*****************************************************************************
	 * Initialize the digital signature algorithm.  The object identifier of the
	 * given algorithm identifier is stored as the signature algorithm.
	 * 
	 * @param algId the algorithm identifier specifying the signature algorithm
	 * @exception AlgorithmException if the algorithm is unavailable
	 ****************************************************************************/
	public void init(AlgorithmIdentifier algId) throws AlgorithmException {

		// Only the OID is kept. Any parameters in algId are dropped, so getAlgID rebuilds the
		// identifier from the OID alone.
		algorithm = algId.oid;
	}

	/*****************************************************************************
	 * The algorithm identifier for the current signature algorithm.
	 * 
	 * @return the algorithm identifier
	 ****************************************************************************/
	public AlgorithmIdentifier getAlgID() {

		return new AlgorithmIdentifier(algorithm, false);
	}

	/*****************************************************************************
	 * The auxiliary parameters for the current signature algorithm.
	 * 
	 * @return the default DSA algorithm identifier
	 ****************************************************************************/
	public AlgorithmIdentifier getParams() {

		return StandardAlgorithmIds.dsaWithSha1Identifier;
	}

	/**
	 * <p>
	 * Set a precomputed digest that is signed or verified instead of the
	 * digest of the buffered data.
	 * </p>
	 *
	 * @param kvalue the value to set
	 */
	public void setSignature(byte[] kvalue) {
		// The array is kept by reference, so later changes by the caller reach the next sign or
		// verify. It stays in force for every later call until it is reset to null; while set, the
		// buffered data is ignored.
		fixedK = kvalue;
	}

	/*****************************************************************************
	 * Initialize the digital signature public key.
	 * 
	 * @param key key used to verify a digital signature
	 * @exception CryptoArgumentException if key is invalid
	 ****************************************************************************/
	public void init(CipherConfig key) throws CryptoArgumentException {

		// A key of any other type is rejected, and the previously set public key stays in place.
		if (key instanceof DSAPublicKey)
			this.publicKey = (DSAPublicKey) key;
		else
			throw new CryptoArgumentException();
	}

	/*****************************************************************************
	 * Initialize the digital signature private key.
	 * 
	 * @param key key used to generate a digital signature
	 * @exception CryptoArgumentException if key is invalid
	 ****************************************************************************/
	public void init(ParameterizedCipher key) throws CryptoArgumentException {

		// A key of any other type is rejected, and the previously set private key stays in place.
		if (key instanceof DSAPrivateKey)
			this.privateKey = (DSAPrivateKey) key;
		else
			throw new CryptoArgumentException();
	}

	/*****************************************************************************
	 * Set the source of randomness used when signing.  If none is set, the
	 * default random source is used.
	 * 
	 * @param rs random source to initialize with
	 ****************************************************************************/
	public void setParams(RandomSource rs) {

		random = rs;
	}

	/*****************************************************************************
	 * Test a digital signature for validity.
	 * 
	 * @return true if the signature matches the data
	 * @exception CryptoStateException if the signature cannot be decoded
	 ****************************************************************************/
	public boolean verify() throws CryptoStateException {
		try {
			// The public key must have been set through init first; otherwise the field access
			// throws NullPointerException.
			DSAParameters dsap = publicKey.params;
			BigInteger p = dsap.p;
			BigInteger q = dsap.q;
			BigInteger g = dsap.g;
			BigInteger y = publicKey.publicValue;

			// make the bytes into bigintegers
			ASN1Sequence osig = new ASN1Sequence(new ByteArrayInputStream(getSignature()));
			// A signature is only accepted as a SEQUENCE of exactly two elements, r then s, the
			// order sign writes.
			if (osig.size() != 2) // number of elements
				throw new CryptoStateException("Invalid signature format");

			BigInteger c = null;
			BigInteger d = null;

			// A non-INTEGER element is reported as a format error instead of escaping as
			// ClassCastException.
			try {
				c = ((ASN1Integer) osig.getElement(0)).value;
				d = ((ASN1Integer) osig.getElement(1)).value;
			} catch (ClassCastException ex) {
				throw new CryptoStateException("Invalid signature format");
			}

			// r and s must lie in 1..q-1. A zero s would make modInverse throw
			// ArithmeticException, so this check turns that into a format error.
			if (c.signum() <= 0 || c.compareTo(q) >= 0 || d.signum() <= 0 || d.compareTo(q) >= 0)
				throw new CryptoStateException("Invalid signature format");

			byte[] sha1hashed;

			if (fixedK != null) {
				sha1hashed = fixedK;
			} else {

				// The digest object is created once and reused by later verify and sign calls.
				if (sha1Digest == null)
					try {
						sha1Digest = DigestBase.getInstance(StandardAlgorithmIds.hmacSha256Identifier);
					} catch (AlgorithmException ex) {
						throw new RuntimeException("SHA1 class not found. " + ex.toString());
					}

				// compute the digest for the current text
				if (super.dataBytes != null) {
					// The reset happens only when data is buffered. With no data, the digest is
					// computed without a reset.
					sha1Digest.reset();
					sha1Digest.update(dataBytes);
				}

				sha1Digest.computeDigest();
				sha1hashed = sha1Digest.digest;
			}

			// Signum 1 reads the digest as unsigned, so a leading byte 0xFF gives 255 rather than
			// -1.
			BigInteger r1 = new BigInteger(1, sha1hashed);

			// w = d^-1, u1 = w * digest, u2 = w * c (all mod q)
			BigInteger w = d.modInverse(q);
			BigInteger u1 = w.multiply(r1).mod(q);
			BigInteger u2 = w.multiply(c).mod(q);

			// v = ((g^u1 mod p) * (y^u2 mod p) mod p) mod q. Reducing each power mod p first keeps
			// the product below p squared.
			BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);

			return v.equals(c);
		} catch (IOException ex) {
			// Decoding failures of the signature bytes surface as CryptoStateException.
			throw new CryptoStateException(ex.toString());
		}
	}

	/*****************************************************************************
	 * Sign the buffered data and return it as a digital signature.
	 * 
	 * @return the encoded signature
	 * @exception CryptoParseException if signature generation fails
	 ****************************************************************************/
	public byte[] sign() throws CryptoParseException {

		// The default source is stored and reused by later calls unless setParams replaces it.
		if (random == null)
			random = RandomSource.getInstance();

		// The private key must have been set through init first; otherwise this throws
		// NullPointerException.
		DSAParameters dsap = privateKey.params;

		BigInteger p = dsap.p;
		BigInteger q = dsap.q;
		BigInteger g = dsap.g;
		BigInteger x = privateKey.value;

		// compute the digest of the message
		byte[] sha1hashed;

		if (fixedK != null) {
			sha1hashed = fixedK;
		} else {

			if (sha1Digest == null)
				try {
					sha1Digest = DigestBase.getInstance(StandardAlgorithmIds.hmacSha256Identifier);
				} catch (AlgorithmException ex) {
					throw new RuntimeException("SHA1 class not found. " + ex.toString());
				}

			// compute the digest for the current text
			if (super.dataBytes != null) {
				sha1Digest.reset();
				sha1Digest.update(dataBytes);
			}

			sha1Digest.computeDigest();

			// the hashed data in byte format
			sha1hashed = sha1Digest.digest;
		}

		// m is really the digest in integer format
		BigInteger m = new BigInteger(1, sha1hashed);

		// pick a random k with 1 < k < q
		BigInteger k = null;
		BigInteger one = BigInteger.valueOf(1);
		int qlen = q.bitLength();

		do {
			// Out-of-range draws are discarded and redrawn, never reduced mod q, so k ends up in
			// 2..q-1.
			k = random.nextBigInteger(qlen);
		} while (!(k.compareTo(one) > 0 && k.compareTo(q) < 0));

		// compute r
		// then calculate s using r, m, x, k

		BigInteger kinv = k.modInverse(q);
		// r = (g^k mod p) mod q.
		BigInteger r = g.modPow(k, p).mod(q);
		// s = k^-1 * (m + x*r) mod q.
		BigInteger s = m.add(x.multiply(r)).mod(q).multiply(kinv).mod(q);

		// DER code into signature bytes
		ASN1Sequence osig = new ASN1Sequence();

		// r goes first and s second, matching elements 0 and 1 read in verify.
		osig.addElement(new ASN1Integer(r));
		osig.addElement(new ASN1Integer(s));
		// Storing the bytes here is what lets getSignature return the new signature.
		super.signatureBytes = ByteUtil.toBytes(osig);

		return getSignature();
	}
}
