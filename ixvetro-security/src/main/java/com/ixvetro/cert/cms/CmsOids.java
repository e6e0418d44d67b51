/*
 * Holds shared CMS constants: content-type object identifiers, signed-attribute identifiers, and
 * algorithm identifiers, either built from the ASN1Codec base arcs or taken from
 * StandardAlgorithmIds. As interface fields they are implicitly public, static and final, and are
 * created once when the interface is first used. ContentInfo.describeContentType maps the content
 * types to readable names, SignedData and SignerInfo compare against dataType to choose encoding
 * and signing paths, and SignerInfo stores content type and digest in signed attributes under the
 * attribute identifiers.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.StandardAlgorithmIds;

public interface CmsOids
{
	/* 
	 * contentType OIDs
	 */
	public static final ASN1ObjectIdentifier contentCollectionType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 9, 16, 1, 6);

	/**
	 * ContentInfo wraps content of this type in an extra OCTET STRING header, and SignerInfo lets
	 * only this type be signed without signed attributes.
	 */
	public static final ASN1ObjectIdentifier dataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 7, 1);

	/**
	 * SignedData.isDetached reports enclosed content of this type, and of the encrypted, digested,
	 * enveloped and authenticated types, as never detached.
	 */
	public static final ASN1ObjectIdentifier signedDataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 7, 2);

	public static final ASN1ObjectIdentifier envelopedDataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 7, 3);
	
	public static final ASN1ObjectIdentifier digestedDataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 7, 5);

	public static final ASN1ObjectIdentifier encryptedDataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 7, 6);

	/**
	 * Shares its leading arcs with contentCollectionType and differs only in the final arc (2
	 * versus 6).
	 */
	public static final ASN1ObjectIdentifier authenticatedDataType = 
		new ASN1ObjectIdentifier
			(ASN1Codec.pkcs1Oid, 9, 16, 1, 2);

	/*
	 * attribute oids
	 */
	public static final ASN1ObjectIdentifier contentTypeAttribute = new ASN1ObjectIdentifier
		(ASN1Codec.pkcs1Oid, 9, 3);

	/**
	 * SignerInfo stores the content digest as an OCTET STRING under this identifier, and
	 * verification requires exactly one value equal to the recomputed digest.
	 */
	public static final ASN1ObjectIdentifier messageDigestAttribute = new ASN1ObjectIdentifier
		(ASN1Codec.pkcs1Oid, 9, 4);

	public static final ASN1ObjectIdentifier signingTimeAttribute = new ASN1ObjectIdentifier
		(ASN1Codec.pkcs1Oid, 9, 5);
	
	public static final ASN1ObjectIdentifier counterSignatureAttribute = new ASN1ObjectIdentifier
		(ASN1Codec.pkcs1Oid, 9, 6);
	

	/* default digestAlgorithm 
	*/
	public static final AlgorithmIdentifier defaultDigestAlgorithm = 
		StandardAlgorithmIds.hmacSha384Identifier;

	public static final AlgorithmIdentifier sha1DigestAlgorithm = 
		StandardAlgorithmIds.hmacSha1Identifier;


	public static final AlgorithmIdentifier dsaSignatureAlgorithm = 
		new AlgorithmIdentifier(StandardAlgorithmIds.dsaWithSha1Identifier.oid,false);

	public static final AlgorithmIdentifier rsaSignatureAlgorithm = 
		new AlgorithmIdentifier(StandardAlgorithmIds.dsaWithShaIdentifier.oid,false);

	public static final AlgorithmIdentifier dsaWithShaAlgorithm = 
		new AlgorithmIdentifier(StandardAlgorithmIds.dsaWithSha1LegacyIdentifier.oid, false);
	
	public static final AlgorithmIdentifier ecdsaAlgorithm = 
		StandardAlgorithmIds.rsaIdentifier;

	/**
	 * Built from a literal arc array rather than from an ASN1Codec base arc.
	 */
	public static final AlgorithmIdentifier dsaAlgorithmOid = 
		new AlgorithmIdentifier(new ASN1ObjectIdentifier(new int[]{1,2,840,10046,2,1}));

	/**
	 * The three ess identifiers differ only in their final arc: 5, 6 and 7.
	 */
	public static final AlgorithmIdentifier essAlgorithmFive = 
		new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 9, 16, 3, 5));

	public static final AlgorithmIdentifier essAlgorithmSix = 
		new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 9, 16, 3, 6));

	public static final AlgorithmIdentifier essAlgorithmSeven = 
		new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 9, 16, 3, 7));

    	/**
    	 * Assigns the StandardAlgorithmIds instance itself, so both names refer to the same
    	 * object.
    	 */
    	public static final AlgorithmIdentifier envelopedAlgorithm =
		StandardAlgorithmIds.desEdeCbcIdentifier;
	public static final AlgorithmIdentifier gostAlgorithm =
		StandardAlgorithmIds.rc2CbcIdentifier;

	/**
	 * Rooted at pkixOid, unlike the pkcs1Oid-based identifiers above.
	 */
	public static final AlgorithmIdentifier algorithmOidBase = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ASN1Codec.pkixOid, 1, 2));

	/**
	 * describeContentType labels this type "ess-receipt".
	 */
	public static final ASN1ObjectIdentifier essReceiptType = 
		new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 9, 16, 1, 1);
		

	/* ess attributes */
	public static final ASN1ObjectIdentifier signingCertificateAttribute = 
		new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 9, 16, 2, 7);

	/**
	 * describeContentType labels this type "tst-info".
	 */
	public static final ASN1ObjectIdentifier tstInfoType = new ASN1ObjectIdentifier
		(ASN1Codec.pkcs1Oid, 9, 16, 1, 4);



}
