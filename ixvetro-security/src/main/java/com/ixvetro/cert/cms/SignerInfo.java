package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.DistinguishedName;
import com.ixvetro.cert.IssuerAndSerial;
import com.ixvetro.crypto.AlgorithmBitString;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/** Holds information about the signer and the signature. */
public final class SignerInfo implements ASN1Element
{
	// sets signature members and computes signature
	public SignerInfo (ContentInfo content, AttributeSet signedAttributes, ParameterizedCipher publicKeyEncryptionAlgorithm, Certificate signerCertificate, AlgorithmIdentifier selectedDigestAlgorithm, AlgorithmIdentifier selectedPublicKeyEncryptionAlgorithm, AttributeSet unsignedAttributes) throws CryptoArgumentException,CryptoParseException,AlgorithmException
	{
		version = new ASN1Integer(1L);
		if (signerCertificate == null) {
			throw new IllegalArgumentException("Null Signer Certificate");
		}

		signerId = new IssuerAndSerial(signerCertificate);


		digestAlgorithm = selectedDigestAlgorithm;
		signatureAlgorithm = selectedPublicKeyEncryptionAlgorithm;
	
		if (signedAttributes != null)
		{
			this.signedAttributes = (AttributeSet)  signedAttributes.clone();
		}
		if (unsignedAttributes != null)
		{
			this.unsignedAttributes = (AttributeSet) unsignedAttributes.clone();
		}

		DigestBase digestEngine= DigestBase.getInstance(selectedDigestAlgorithm);
		byte[] contentDigest= null;


		if (content == null) {
			throw new IllegalArgumentException("Null Content Info");
		}
		// Only 'data' may be signed without content; its digest is then taken over zero bytes.
		if(content.getContent() == null && !content.contentType.equals(CmsOids.dataType))
				throw new CryptoParseException("Content type is not id-data and content is NULL");

		byte[] cont = content.getContent();
		if(cont == null)
			// this is the case when a detached single signature is wanted
			cont = new byte[0];

		contentDigest = digestEngine.digest( cont);

		//
		// if the contentType is not id-data or signed attributes are given,
		// the signed attributes carry the contentType and the messageDigest
		// of the content, and the digest is computed over the attributes
		//
		if(!content.contentType.equals(CmsOids.dataType) || signedAttributes != null)
		{	

			// if the attributes are null we have to create them
			if(signedAttributes == null)
			{
				this.signedAttributes = new AttributeSet();
			}
			// here we create the related CMS Tags
			this.signedAttributes.putValue(CmsOids.contentTypeAttribute, content.contentType);
			this.signedAttributes.putValue(CmsOids.messageDigestAttribute, new ASN1OctetString(contentDigest));
			// in this case we compute the hash over the attributes
			contentDigest = digestEngine.digest(ByteUtil.toBytes(this.signedAttributes));
		}


		byte[] bytesToBeRSASigned = contentDigest;

		// For RSA the digest is wrapped with its algorithm identifier and DER-encoded before
		// signing; other keys sign the bare digest. The verifying side must build the same bytes.
		if (publicKeyEncryptionAlgorithm.getAlgorithmId().equals(StandardAlgorithmIds.rsaIdentifier))
		{
			bytesToBeRSASigned = ByteUtil.toBytes
				(new AlgorithmBitString(digestEngine.getAlgorithmId(), contentDigest));
		}

		Signature sign= Signature.getInstance(publicKeyEncryptionAlgorithm);
		// setSignature receives the bytes to be signed, not a signature.
		sign.setSignature(bytesToBeRSASigned);
		signatureValue= sign.sign();
	
	}



	/** 
	 * the issuer name of the signer certificate
	 */
	public DistinguishedName getIssuer()
	{
		return signerId.issuerName;
	}
	

	/** 
	 * the serial number of the signer certificate
	 */
	public BigInteger getSerialNumber()
	{
		return signerId.serialNumber;
	}

	/** True if this SignerInfo held an SPKI */
	public boolean hasSubjectKeyId()
	{
		// When this is true, SignedData keys the signer by the hex of subjectKeyId and the
		// encoding uses version 3.
		return subjectKeyId != null;
	}

	public String toString() 
	{
		StringBuffer retval = new StringBuffer();
		retval.append("issuer = \"");
		retval.append(getIssuer());
		retval.append("\", serial number = ");
		retval.append(getSerialNumber());
		retval.append("spki = \"");
		retval.append(ByteUtil.toHex(subjectKeyId)+"\"");

		if (signedAttributes != null)
			retval.append(", " + ByteUtil.pluralize(signedAttributes.size(), "authenticated attribute"));
		if (unsignedAttributes != null) 
			retval.append(", " + ByteUtil.pluralize(unsignedAttributes.size(), "unauthenticated attribute"));

		retval.append(", digest alg OID = " + ((AlgorithmIdentifier)digestAlgorithm).oid);
		retval.append(", digest encryption alg OID = " + ((AlgorithmIdentifier)signatureAlgorithm).oid);
		retval.append(", encrypted digest = " + ByteUtil.toHex(signatureValue));		

		return retval.toString();
	}

	/** 
	 * generates a hashcode from the encoding of this signerInfo
	 */
	public int hashCode()
	{
		try
		{
			ByteArrayOutput abuf = new ByteArrayOutput();
			encodeTo(abuf);
			return new String(abuf.toByteArray()).hashCode();
		}
		catch(IOException e)
		{
			throw new CryptoRuntimeException(e.toString());
		}
	}

	/**
	 * compares the serialized Data of two SignerInfo structures
	 */
	public boolean equals(Object otherObject)
	{
                if (!(otherObject instanceof SignerInfo))
                        return false;
                SignerInfo otherSignerInfo = (SignerInfo)otherObject;
                // Equality rests only on the DER encoding.
                return ByteUtil.areEqual(ByteUtil.toBytes(this), ByteUtil.toBytes(otherSignerInfo));

	}

	/**
	 * verifies the signature with the 
	 * given key over the specified content
	 **/
	public void verify(ContentInfo content, CipherConfig key) throws CryptoStateException
	{ 
		if (content == null) {
			throw new IllegalArgumentException("Null Content Info");
		}
		byte[] contentBytes= content.getContent();
		// Missing content is accepted only for 'data', which is then digested as zero bytes,
		// matching the signing side.
		if (contentBytes == null && !content.contentType.equals(CmsOids.dataType))
			throw new CryptoStateException("Content missing.");

		byte[] contentDigest= null;
		DigestBase engine= null;
		Object set= null;

		// digest the content
		try {
			engine= DigestBase.getInstance(digestAlgorithm);
			if (contentBytes == null)
				contentDigest= engine.digest(new byte[0]);
			else
				contentDigest= engine.digest(contentBytes);
		}
		catch (AlgorithmException e) {
			throw new CryptoStateException(e.toString());
		}
		// call verify
		verifyContentSignature(contentDigest, content.contentType, key);
	}

	void verifyContentSignature(byte[] contentDigest, ASN1ObjectIdentifier type, CipherConfig key) throws CryptoStateException
	{
		try {
			// Without signed attributes the signature covers the bare content digest, which is
			// accepted only for 'data'.
			if(signedAttributes == null)
			{
				if(!type.equals(CmsOids.dataType))
				{
					throw new CryptoStateException("Content type is not 'data', but authenticated attributes are missing.");
				}
			}
			else 
			{
				Vector values = null;
				ASN1ObjectIdentifier oid = null;
			
				// check the content type
				try {
					// Each attribute must hold exactly one value of the expected type. A wrong
					// type surfaces as ClassCastException and is reported as a state error.
					values = signedAttributes.getValues(CmsOids.contentTypeAttribute);
					if (values == null)
						throw new CryptoStateException("The 'contentType' attribute is missing");
					if (values.size() != 1)
						throw new CryptoStateException("The 'contentType' attribute is not single valued");
					oid = (ASN1ObjectIdentifier)values.elementAt(0);
				}
				catch (ClassCastException cce) {
					throw new CryptoStateException("The value of the 'contentType' attribute has the wrong type");
				}
				if (!oid.equals(type))
					throw new CryptoStateException("The value of the 'contentType' attribute is incorrect");
					
				// check the message digest
				byte[] attributeDigest;
				try {
					values = signedAttributes.getValues(CmsOids.messageDigestAttribute);
					if (values == null)
						throw new CryptoStateException("The 'messageDigest' attribute is missing");
					if (values.size() != 1)
						throw new CryptoStateException("The 'messageDigest' attribute is not single valued");
					attributeDigest = ((ASN1OctetString)values.elementAt(0)).bytes;
				}
				catch (ClassCastException cce) {
					throw new CryptoStateException("The value of the 'messageDigest' attribute has the wrong type");
				}

				// The recomputed content digest must equal the signed messageDigest before the
				// signature itself is checked.
				if (!ByteUtil.areEqual(contentDigest, attributeDigest)) {
					throw new CryptoStateException("The value of the 'messageDigest' attribute is incorrect");
				}

				DigestBase engine = DigestBase.getInstance(digestAlgorithm);
				// From here on the signature is checked over the attribute set's encoding, as when
				// signing.
				contentDigest = engine.digest(ByteUtil.toBytes(signedAttributes));
			}


			byte[] bytesToBeRSASigned = contentDigest;

			if (key.getAlgorithmId().equals(StandardAlgorithmIds.rsaIdentifier))
			{
				// This must produce the same bytes the signing side built for RSA keys.
				bytesToBeRSASigned = ByteUtil.toBytes(
					new AlgorithmBitString(digestAlgorithm, contentDigest));
			}
		
			Signature sig= Signature.getInstance(key);
			sig.signatureBytes = signatureValue;

			sig.setSignature(bytesToBeRSASigned);

			if (! sig.verify())
				throw new CryptoStateException("Signature is invalid");

		}
		catch (AlgorithmException e) {
			// Algorithm lookup failures are reported as CryptoStateException, the only checked
			// exception this method throws.
			throw new CryptoStateException(e.toString());
		}
	}

	/**
	 * implements the central interface to transfer 
	 * ASN.1 data structures into an bytestream
	 */
	public void encodeTo(OutputStream out) throws IOException
	{
		buildSequence().encodeTo(out);
	}

	/**
	 * return length of the encoded SignerInfo
	 */
	public int getEncodedLength()
	{
		return buildSequence().getEncodedLength();
	}

	private ASN1Sequence buildSequence()
	{
		// The sequence is built once, so later changes to subjectKeyId, signerId or
		// digestAlgorithm do not reach the encoding.
		if(cachedEncoding == null)
		{
			ASN1Sequence seq = new ASN1Sequence();
			// A subject key identifier gives version 3 with an identifier under context tag 0.
			// Otherwise the encoding is version 1 with issuer and serial.
			if(subjectKeyId != null)
			{
				seq.addElement(new ASN1Integer(3L));
				seq.addElement(ASN1Codec.readConstructed(new ASN1OctetString(subjectKeyId), 0));
				
			}
			else
			{
				seq.addElement(new ASN1Integer(1L));
				seq.addElement(signerId);
			}
			seq.addElement(digestAlgorithm);
			// Signed attributes go under context tag 0 and unsigned ones under tag 1. The element
			// order here is the order in the encoding.
			if(signedAttributes != null)
			{
				ASN1Constructed attrSet = new ASN1Constructed(signedAttributes.buildSet().elements,0);
				attrSet.sortOrder = 2;
				seq.addElement(attrSet);
			}

			seq.addElement(signatureAlgorithm);
			seq.addElement(new ASN1OctetString(signatureValue));
			if(unsignedAttributes != null)
			{
				seq.addElement(new ASN1Constructed(unsignedAttributes.buildSet().elements,1));
			}

			cachedEncoding = seq;
		
		}
 		return cachedEncoding;
	}

	/** 
	 * Version coded as ASN.1 INTEGER 
	 * will be 0x01 as long as we do not
	 * have an SKI
	 */
	private ASN1Integer version;

	public byte[] subjectKeyId;


	/** issuer and serial number of the signer certificate */
	public IssuerAndSerial signerId;

	/** algorithm used to compute the content digest */
	public AlgorithmIdentifier digestAlgorithm;


	/** algorithm used to sign the content digest */
	private AlgorithmIdentifier signatureAlgorithm;

	private AttributeSet signedAttributes ;

	private AttributeSet unsignedAttributes;

	/** the encrypted digest's octets */
	private byte[] signatureValue;

	private ASN1Sequence cachedEncoding = null;

  
}
