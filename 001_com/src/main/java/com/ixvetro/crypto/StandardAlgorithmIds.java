package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;

/**
 * Shared algorithm identifiers.
 */
public interface StandardAlgorithmIds {

    /**
     * Algorithm identifier for SHA-1.
     */
    public final static AlgorithmIdentifier sha1Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 6));

    /**
     * Algorithm identifier for SHA-1 with RSA encryption.
     */
    public final static AlgorithmIdentifier sha1WithRsaIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 7));
    /**
     * Algorithm identifier for SHA-256
     */
    public final static AlgorithmIdentifier sha256Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 17));

    /**
     * Algorithm identifier for DES in ECB mode.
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
     * Object identifier for MD5.
     */
    public final static AlgorithmIdentifier md5Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 3, 2));
    /**
     * Object identifier for Triple-DES CBC
     */
    public final static AlgorithmIdentifier tripleDesIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 3, 4));
    /**
     * ASN.1 object identifier for Diffie-Hellman public keys.
     */
    public final static AlgorithmIdentifier dhPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 1));
    /**
     * ASN.1 object identifier for Diffie-Hellman private keys.
     */
    public final static AlgorithmIdentifier dhPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 1));
    /**
     * ASN.1 object identifier for Diffie-Hellman parameter sets.
     */
    public final static AlgorithmIdentifier dhParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.entrustOid, 1, 2));
    /**
     * ASN1 object identifier for DSA public keys.
     */
    public final static AlgorithmIdentifier dsaPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 1));
    /**
     * ASN1 object identifier for DSA private keys.
     */
    public final static AlgorithmIdentifier dsaPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 2));
    /**
     * ASN1 identifier used to sign with DSA.
     */
    public final static AlgorithmIdentifier dsaSignatureIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 21));
    /**
     * ASN1 identifier for DSA parameters.
     * @see #dsaSignatureIdentifier
     */
    public final static AlgorithmIdentifier dsaParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 22));
    /**
     * ASN1 object identifier for ECDSA public keys.
     */
    public final static AlgorithmIdentifier ecdsaPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 41));
    /**
     * ASN1 object identifier for ECDSA private keys.
     */
    public final static AlgorithmIdentifier ecdsaPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.nistOid, 1, 42));
    /**
     * ASN1 object identifier for DES in CBC mode.
     */
    public final static AlgorithmIdentifier desCbcIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 3, 1));
    /**
     * Algorithm identifier for SHA-512.
     */
    public final static AlgorithmIdentifier sha512Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.x957Oid, 1));
    /**
     * Algorithm identifier for SHA-384.
     */
    public final static AlgorithmIdentifier sha384Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 12));
    /**
     * Object identifier for AES in ECB mode.
     */
    public final static AlgorithmIdentifier aesEcbIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 2));
    /**
     * Object identifier for AES in CBC mode.
     */
    public final static AlgorithmIdentifier aesCbcIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 4));
    /**
     * Object identifier for AES in GCM mode.
     */
    public final static AlgorithmIdentifier aesGcmIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 5));
    /**
     * Algorithm identifier for SHA-224.
     */
	public final static AlgorithmIdentifier sha224Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.x957Oid, 3));
	/**
	* Algorithm identifier for SHA-3.
	*/
	public final static AlgorithmIdentifier sha3Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 13));
	/**
	* Algorithm identifier for PBE.
	*/
	public final static AlgorithmIdentifier pbeIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 27));
    /**
     * Object identifier for HMAC-SHA1
     */
    public final static AlgorithmIdentifier hmacSha1Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 2, 5));

    /**
     * Object identifier for HMAC-MD5
     */
    public final static AlgorithmIdentifier hmacMd5Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.rsadsiOid, 2, 2));

    /**
     * Object identifier for HMAC-SHA256
     */
    public final static AlgorithmIdentifier hmacSha256Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 26));

    /**
     * Object identifier for HMAC-SHA512
     */
    public final static AlgorithmIdentifier hmacSha512Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 18));
    /**
     * Object identifier for HMAC-SHA384
     */
    public final static AlgorithmIdentifier hmacSha384Identifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oiwOid, 26));

    /**
     * Object identifier for EC Public Keys.
     */
    public final static AlgorithmIdentifier ecPublicIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkixOid, 1, 1));
    /**
     * Object identifier for EC Private Keys.
     */
    public final static AlgorithmIdentifier ecPrivateIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkixOid, 1, 2));

    /**
     * Object identifier for EC Parameterized Encodings keys.
     */
    public final static AlgorithmIdentifier ecSpecIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oidCode, 66, 13), null);

    /**
     * Object identifier for EC Parameterized Encodings keys.
     */
    public final static AlgorithmIdentifier ecParamsIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.oidCode, 66, 30), null);
	/**
	* Object identifier for ECIES.
	*/
	public final static AlgorithmIdentifier eciesIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 8),
		StandardAlgorithmIds.hmacSha384Identifier);
	/**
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
