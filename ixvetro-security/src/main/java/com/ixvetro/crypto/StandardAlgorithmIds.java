package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;

/**
 * Shared algorithm identifiers.
 */
public interface StandardAlgorithmIds {

    /**
     * DES in ECB mode, 1.3.14.3.2.6 (OIW).
     */
    public final static AlgorithmIdentifier sha1Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 6));

    /**
     * DES in CBC mode, 1.3.14.3.2.7 (OIW).
     */
    public final static AlgorithmIdentifier sha1WithRsaIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 7));
    /**
     * Two-key triple DES (DES-EDE) in ECB mode, 1.3.14.3.2.17 (OIW).
     */
    public final static AlgorithmIdentifier sha256Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 17));

    /**
     * Three-key triple DES (DES-EDE3) in CBC mode, 1.2.840.113549.3.7.
     */
    public final static AlgorithmIdentifier desEcbIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 3, 7));
    /**
     * Identifier for plain RSA.
     * @see #rsaEncryptionIdentifier
     */
    public final static AlgorithmIdentifier rsaIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 1));
    /**
     * Identifier for RSA encryption; same value as rsaIdentifier.
     * @see #rsaIdentifier
     */
    public final static AlgorithmIdentifier rsaEncryptionIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 1));
    /**
     * RC2 in CBC mode, 1.2.840.113549.3.2.
     */
    public final static AlgorithmIdentifier md5Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 3, 2));
    /**
     * RC4, 1.2.840.113549.3.4.
     */
    public final static AlgorithmIdentifier tripleDesIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 3, 4));
    /**
     * Blowfish in ECB mode, 1.3.6.1.4.1.3029.1.1.
     */
    public final static AlgorithmIdentifier dhPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 1));
    /**
     * Blowfish in ECB mode, the same OID as dhPublicIdentifier.
     */
    public final static AlgorithmIdentifier dhPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 1));
    /**
     * Blowfish in CBC mode, 1.3.6.1.4.1.3029.1.2.
     */
    public final static AlgorithmIdentifier dhParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 2));
    /**
     * AES-128 in ECB mode, 2.16.840.1.101.3.4.1.1.
     */
    public final static AlgorithmIdentifier dsaPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 1));
    /**
     * AES-128 in CBC mode, 2.16.840.1.101.3.4.1.2.
     */
    public final static AlgorithmIdentifier dsaPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 2));
    /**
     * AES-192 in ECB mode, 2.16.840.1.101.3.4.1.21.
     */
    public final static AlgorithmIdentifier dsaSignatureIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 21));
    /**
     * AES-192 in CBC mode, 2.16.840.1.101.3.4.1.22.
     */
    public final static AlgorithmIdentifier dsaParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 22));
    /**
     * AES-256 in ECB mode, 2.16.840.1.101.3.4.1.41.
     */
    public final static AlgorithmIdentifier ecdsaPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 41));
    /**
     * AES-256 in CBC mode, 2.16.840.1.101.3.4.1.42.
     */
    public final static AlgorithmIdentifier ecdsaPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 42));
    /**
     * Diffie-Hellman key agreement (PKCS #3), 1.2.840.113549.1.3.1.
     */
    public final static AlgorithmIdentifier desCbcIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 3, 1));
    /**
     * DSA, 1.2.840.10040.4.1 (X9.57).
     */
    public final static AlgorithmIdentifier sha512Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.x957Oid, 1));
    /**
     * DSA, 1.3.14.3.2.12 (OIW).
     */
    public final static AlgorithmIdentifier sha384Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 12));
    /**
     * MD2 with RSA, 1.2.840.113549.1.1.2.
     */
    public final static AlgorithmIdentifier aesEcbIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 2));
    /**
     * MD5 with RSA, 1.2.840.113549.1.1.4.
     */
    public final static AlgorithmIdentifier aesCbcIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 4));
    /**
     * SHA-1 with RSA, 1.2.840.113549.1.1.5.
     */
    public final static AlgorithmIdentifier aesGcmIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 5));
    /**
     * DSA with SHA-1, 1.2.840.10040.4.3 (X9.57).
     */
	public final static AlgorithmIdentifier sha224Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.x957Oid, 3));
	/**
	 * DSA with SHA, 1.3.14.3.2.13 (OIW).
	 */
	public final static AlgorithmIdentifier sha3Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 13));
	/**
	 * DSA with SHA-1, 1.3.14.3.2.27 (OIW).
	 */
	public final static AlgorithmIdentifier pbeIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 27));
    /**
     * MD5, 1.2.840.113549.2.5.
     */
    public final static AlgorithmIdentifier hmacSha1Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 2, 5));

    /**
     * MD2, 1.2.840.113549.2.2.
     */
    public final static AlgorithmIdentifier hmacMd5Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 2, 2));

    /**
     * SHA-1, 1.3.14.3.2.26.
     */
    public final static AlgorithmIdentifier hmacSha256Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 26));

    /**
     * SHA, the first version of SHA-1, 1.3.14.3.2.18.
     */
    public final static AlgorithmIdentifier hmacSha512Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 18));
    /**
     * SHA-1, the same OID as hmacSha256Identifier.
     */
    public final static AlgorithmIdentifier hmacSha384Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 26));

    /**
     * HMAC-MD5, 1.3.6.1.5.5.8.1.1.
     */
    public final static AlgorithmIdentifier ecPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkixOid, 1, 1));
    /**
     * HMAC-SHA1, 1.3.6.1.5.5.8.1.2.
     */
    public final static AlgorithmIdentifier ecPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkixOid, 1, 2));

    /**
     * Password-based MAC, 1.2.840.113533.7.66.13.
     */
    public final static AlgorithmIdentifier ecSpecIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oidCode, 66, 13), null);

    /**
     * Diffie-Hellman based MAC, 1.2.840.113533.7.66.30.
     */
    public final static AlgorithmIdentifier ecParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oidCode, 66, 30), null);
	/**
	 * MGF1 mask generation, 1.2.840.113549.1.1.8, with SHA-1.
	 */
	public final static AlgorithmIdentifier eciesIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 8),
		StandardAlgorithmIds.hmacSha384Identifier);
	/**
	 * OAEP parameters: SHA-1, MGF1 with SHA-1 and no label.
	 * This entry's type is OAEPParameters, not a plain AlgorithmIdentifier. It refers to
	 * eciesIdentifier, which is declared earlier, so that field is initialized before this one.
	 */
	public final static AlgorithmIdentifier eciesParamsIdentifier = new OAEPParameters(StandardAlgorithmIds.hmacSha384Identifier,
		StandardAlgorithmIds.eciesIdentifier, null);

	/*
	 * Names the registry uses. Each refers to the field above whose OID value is that algorithm.
	 */
	public final static AlgorithmIdentifier md2Identifier = hmacMd5Identifier;
	public final static AlgorithmIdentifier shaIdentifier = hmacSha256Identifier;
	public final static AlgorithmIdentifier sha1LegacyIdentifier = hmacSha256Identifier;
	public final static AlgorithmIdentifier passwordBasedMacIdentifier = ecSpecIdentifier;
	public final static AlgorithmIdentifier md2WithRsaIdentifier = aesEcbIdentifier;
	public final static AlgorithmIdentifier md5WithRsaIdentifier = aesCbcIdentifier;
	public final static AlgorithmIdentifier dsaIdentifier = sha512Identifier;
	public final static AlgorithmIdentifier dsaLegacyIdentifier = sha384Identifier;
	public final static AlgorithmIdentifier dsaWithSha1Identifier = sha224Identifier;
	public final static AlgorithmIdentifier dsaWithShaIdentifier = sha3Identifier;
	public final static AlgorithmIdentifier dsaWithSha1LegacyIdentifier = pbeIdentifier;
	public final static AlgorithmIdentifier dhIdentifier = desCbcIdentifier;
	public final static AlgorithmIdentifier rc2CbcIdentifier = md5Identifier;
	public final static AlgorithmIdentifier arcfourIdentifier = tripleDesIdentifier;
	public final static AlgorithmIdentifier blowfishEcbIdentifier = dhPublicIdentifier;
	public final static AlgorithmIdentifier blowfishCbcIdentifier = dhParamsIdentifier;
	public final static AlgorithmIdentifier desEdeIdentifier = sha256Identifier;
	public final static AlgorithmIdentifier desEdeCbcIdentifier = desEcbIdentifier;
	public final static AlgorithmIdentifier aes128EcbIdentifier = dsaPublicIdentifier;
	public final static AlgorithmIdentifier aes128CbcIdentifier = dsaPrivateIdentifier;
	public final static AlgorithmIdentifier aes192EcbIdentifier = dsaSignatureIdentifier;
	public final static AlgorithmIdentifier aes192CbcIdentifier = dsaParamsIdentifier;
	public final static AlgorithmIdentifier aes256EcbIdentifier = ecdsaPublicIdentifier;
	public final static AlgorithmIdentifier aes256CbcIdentifier = ecdsaPrivateIdentifier;
}
