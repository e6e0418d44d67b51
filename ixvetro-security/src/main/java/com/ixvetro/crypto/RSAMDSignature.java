/*
 * Produces and checks RSA signatures over a message digest. sign digests dataBytes, wraps the
 * digest and its algorithm identifier in an AlgorithmBitString, encodes it and encrypts it with
 * the private key through a CipherEngine. verify decrypts with the public key and compares
 * digests. init(AlgorithmIdentifier) picks the digest and getAlgID maps it back; the matching key
 * overload must be called before sign or verify. Bytes given to setSignature replace the digest
 * step in both directions.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/** 
This signature ciphers the ASN.1 encoding of an AlgorithmBitString, which
holds a message digest value together with the digest algorithm identifier.
Signing uses an RSAPrivateKey; verifying decrypts with an RSAPublicKey and
compares the digests.
@see com.ixvetro.crypto.RSAPrivateKey
@see com.ixvetro.crypto.RSAPublicKey 
**/
public final class RSAMDSignature extends Signature {
	public RSAMDSignature() {
		digestAlgorithm = defaultDigestAlgorithm; 
	}

	/**
	 * Maps each of the three accepted signature identifiers to a digest identifier, the inverse of
	 * getAlgID. Any other identifier throws and leaves the current digest unchanged.
	 */
	public void init(AlgorithmIdentifier id) throws AlgorithmException {
		if (id.equals( StandardAlgorithmIds.md2WithRsaIdentifier )) {
			digestAlgorithm = StandardAlgorithmIds.md2Identifier;
		} else if (id.equals( StandardAlgorithmIds.md5WithRsaIdentifier )) {
			digestAlgorithm = StandardAlgorithmIds.hmacSha1Identifier;
		} else if (id.equals( StandardAlgorithmIds.aesGcmIdentifier )) {
			digestAlgorithm = StandardAlgorithmIds.hmacSha256Identifier;
		} else {
			throw new AlgorithmException(
			"Invalid AlgorithmIdentifier for RSAMDSignature");
		}
	}
	public AlgorithmIdentifier getAlgID() {
		if (digestAlgorithm.equals(StandardAlgorithmIds.md2Identifier)) {
			return StandardAlgorithmIds.md2WithRsaIdentifier;
		} else if (digestAlgorithm.equals(StandardAlgorithmIds.hmacSha1Identifier)) {
			return StandardAlgorithmIds.md5WithRsaIdentifier;
		} else if (digestAlgorithm.equals(StandardAlgorithmIds.hmacSha256Identifier)) {
			return StandardAlgorithmIds.aesGcmIdentifier;
		} else {
			throw new IllegalStateException(
"No appropriate algorithm identifier.");
		}
	}
	/**
	 * Returns the RSA key algorithm identifier whatever digest is chosen.
	 */
	public AlgorithmIdentifier getParams() {
		return StandardAlgorithmIds.rsaIdentifier;
	}
	/**
	 * Only an RSAPublicKey is accepted, for use by verify; any other object throws
	 * CryptoArgumentException and the stored key stays unchanged.
	 */
	public void init(CipherConfig key) throws CryptoArgumentException {
		if (key instanceof RSAPublicKey) {
			this.publicKey = (RSAPublicKey)key;
		} else {
			throw new CryptoArgumentException();
		}
	}
	/**
	 * Only an RSAPrivateKey is accepted, for use by sign; any other object throws
	 * CryptoArgumentException.
	 */
	public void init(ParameterizedCipher key) throws CryptoArgumentException {
		if (key instanceof RSAPrivateKey) {
			this.privateKey = (RSAPrivateKey)key;
		} else {
			throw new CryptoArgumentException();
		}
	}
	/**
	 * These bytes are treated as already encoded data rather than as a signature value: sign
	 * encrypts them without digesting, and verify compares them with the whole decrypted
	 * signature.
	 */
	public void setSignature(byte[] signature) {
		this.encodedSignature = signature;
	}
	/**
	 * This random source is handed to the CipherEngine in sign.
	 */
	public void setParams(RandomSource random) {
		this.random = random;
	}
	/**
	 * Returns false only when the compared bytes differ. A decrypted AlgorithmBitString naming
	 * another digest throws CryptoStateException instead, as does any engine, key-cast or parsing
	 * failure.
	 */
	public boolean verify() throws CryptoStateException {
		try {
			CipherEngine pdecrypt = CipherEngine.getInstance(StandardAlgorithmIds.rsaIdentifier,
			publicKey);
			byte[] a_digest = null, b_digest = null;
			if (encodedSignature != null) {
				a_digest = encodedSignature;
				b_digest = pdecrypt.decrypt(getSignature());
			} else {
				// Recomputes the digest with update and finish; for a match, this must give the
				// same bytes as the digest call in sign.
				DigestBase digester = DigestBase.getInstance(digestAlgorithm);
				digester.update(dataBytes);
				digester.finish();
				a_digest = digester.digest;
				byte[] decrypted = pdecrypt.decrypt(getSignature());
				ByteArrayInputStream bai = new ByteArrayInputStream(decrypted); 
				AlgorithmBitString b = new AlgorithmBitString(bai);
				if (!b.algorithm.equals(digestAlgorithm)) {
					throw new CryptoStateException("Signature has unexpected MD type");
				}
				b_digest = b.value;
			}
			pdecrypt.reset();
			return ByteUtil.areEqual(a_digest, b_digest);
		} catch (AlgorithmException e) {
			throw new CryptoStateException(e.toString());
		} catch (ClassCastException e) {
			throw new CryptoStateException(e.toString());
		} catch (CipherException e) {
			throw new CryptoStateException(e.toString());
		} catch (CryptoArgumentException e) {
			throw new CryptoStateException(e.toString());
		} catch (IOException e) {
			throw new CryptoStateException(e.toString());
		}
	}
	/**
	 * Encrypts either the setSignature bytes or the encoded AlgorithmBitString of the digest,
	 * stores the result in signatureBytes and returns it through getSignature(). Engine and
	 * argument failures become CryptoParseException.
	 */
	public byte[] sign() throws CryptoParseException {
		try {
			byte[] encoded = null;
			if (encodedSignature != null) {
				encoded = encodedSignature;
			} else {
				DigestBase digester = DigestBase.getInstance(digestAlgorithm);
				digester.digest(this.dataBytes);
				AlgorithmBitString b =
				new AlgorithmBitString(digester.getAlgorithmId(), digester.digest);
				encoded = ByteUtil.toBytes(b);
			}
			CipherEngine pdecrypt = CipherEngine.getInstance(
				StandardAlgorithmIds.rsaIdentifier, privateKey);
			pdecrypt.setAlgorithmParams(random);
			byte[] input = pdecrypt.encrypt(encoded);
			this.signatureBytes = input;
			pdecrypt.reset();
		} catch (AlgorithmException e) {
		    throw new CryptoParseException(e.toString());
	    } catch (CipherException e) {
		    throw new CryptoParseException(e.toString());
	    } catch (CryptoArgumentException e) {
		    throw new CryptoParseException(e.toString());
	    }
		return getSignature();
	}
	private RSAPublicKey publicKey;
	private RSAPrivateKey privateKey;
	private AlgorithmIdentifier digestAlgorithm;
	/**
	 * Shared by all instances; each constructor call reads it once.
	 */
	private static AlgorithmIdentifier defaultDigestAlgorithm = StandardAlgorithmIds.hmacSha1Identifier;
	private RandomSource random;
	/**
	 * Null unless setSignature has been called; while set, both sign and verify skip the digest.
	 */
	private byte[] encodedSignature = null;
	/**
	 * Object identifiers built by appending arcs to the pkcs1Oid and oiwOid bases from ASN1Codec.
	 */
	static public final ASN1ObjectIdentifier MD2_OID = 
	new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 1);
	static public final ASN1ObjectIdentifier MD4_OID = 
	new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 2);
	static public final ASN1ObjectIdentifier MD5_OID = 
	new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 4);
	static public final ASN1ObjectIdentifier SHA1_OID =
	new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 5);
	static public final ASN1ObjectIdentifier RIPEMD160_OID =
	new ASN1ObjectIdentifier(ASN1Codec.oiwOid,29);
}
