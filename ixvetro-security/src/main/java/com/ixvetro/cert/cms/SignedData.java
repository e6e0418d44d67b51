package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.cert.AttributeSet;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.IssuerAndSerial;
import com.ixvetro.cert.KeyHolder;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.utils.BufferOutputStream;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The CMS 'signed data' object. It encloses another CMS object and
	digitally signs it; an object that encloses content but holds no
	signers is in 'degenerate' state. */
public class SignedData extends ContentInfo
{
	/** constructs an object without content */
	public SignedData()
	{
		super(CmsOids.signedDataType);
	}

	/** constructs a CMS 'signed data' object that encloses the given CMS object */
	public SignedData(ContentInfo content)
	{
		super(CmsOids.signedDataType);
		if (content == null)
			throw new IllegalArgumentException
				("Null Content Info");
		this.content = content;
		// Only this constructor creates signers, so putSigner and toString need an object built
		// with content.
		signers = new Hashtable();
	}
	
	protected byte[] getContent()
	{
		// The encoding is built once and cached until reset(), which addCertificate and putSigner
		// both call.
		if (encoded == null) {
			if (content == null) {
				return null;
			}
			try {
				ByteArrayOutput out = new ByteArrayOutput();
				// version 1 only if no signer uses a subject key id, all
				// certificates are plain certificates and the content is 'data'
				boolean flag = true;
				if (signers != null) {
					for (Enumeration enumeration = signers.elements();
							enumeration.hasMoreElements() && flag; )
					{
						SignerInfo signerinfo = 
							(SignerInfo)enumeration.nextElement();
						if (signerinfo.hasSubjectKeyId())
							flag = false;
					}

				}
				if (certificates != null && flag) {
					for (Enumeration certificateEnum = certificates.elements();
							certificateEnum.hasMoreElements() && flag; )
					{
						KeyHolder kh = (KeyHolder)certificateEnum.nextElement();
						if (!(kh instanceof Certificate))
							flag = false;
					}
				}
				if (flag && !((ContentInfo)content).contentType.equals(CmsOids.dataType))
					flag = false;
	
				if (flag)
					version = new ASN1Integer(1L);
				else
					version = new ASN1Integer(3L);
				version.encodeTo(out);
				// This table is used as a set, so each distinct digest algorithm is listed once.
				// The stored value is never read.
				Hashtable hashtable = new Hashtable();
				SignerInfo signerinfo;
				for (Enumeration signerEnum = signers.elements();
						signerEnum.hasMoreElements();
						hashtable.put(signerinfo.digestAlgorithm,"NOTHING"))
					signerinfo = (SignerInfo)signerEnum.nextElement();
				ASN1Set digestAlgorithms = new ASN1Set(hashtable.keys());
				digestAlgorithms.encodeTo(out);
				// A new EncapsulatedContent is made on every build, because that class caches its
				// own sequence and has no reset.
				EncapsulatedContent encapsulated = new EncapsulatedContent
					( content, !detached);
				encapsulated.encodeTo(out);
				// Certificates go under context tag 0 and CRLs under tag 1, each only when
				// present.
				if (certificates != null) {
					ASN1Set certificateSet = new ASN1Set(certificates);
					Vector certificateElements = certificateSet.elements;
					ASN1Constructed.writeConstructed(out, certificateElements, 0);
				}
				if (crls != null) {
					ASN1Set crlSet = new ASN1Set(crls);
					Vector crlElements = crlSet.elements;
					ASN1Constructed.writeConstructed(out, crlElements, 1);
				}
				ASN1Set signerSet = new ASN1Set(signers.elements());
				signerSet.encodeTo(out);
				// The body is wrapped in its own SEQUENCE; ContentInfo.encodeTo then adds the outer
				// type OID and tag.
				byte body[] = out.toByteArray();
				byte header[] = ByteUtil.toBytes
					( ASN1Sequence.createHeader(body.length));
				BufferOutputStream result = new BufferOutputStream
					( header.length + body.length);
				result.write(header, 0, header.length);
				result.write(body, 0, body.length);
				encoded = result.toByteArray();
			} catch (IOException ioexception) {
				throw new CryptoRuntimeException
					(ioexception.toString());
			} catch (NullPointerException nullpointerexception) {
					// A null field hit while encoding is reported as an uninitialized object.
					throw new CryptoRuntimeException(new StringBuffer("CMS Object is not initialized: ").append(nullpointerexception.toString()).toString());
			}
		}
		return encoded;
	}

	/** return true if the CMS object encloses content but holds no
		signer information. */
	public boolean isDegenerate()
	{
		if (content == null)
			return false;
		if (signers.size() == 0)
			return true;
		return false;
	}

	/** return true if the object holds signers and its enclosed content
		is detached. */
	public boolean isExternalSignature()
	{
		if (content == null)
			return false;
		if (signers.size() == 0)
			return false;
		else 
			return content.isDetached();
	}

	/** return true is the CMS object does not contain its content
		so the content has to be supplied in parallel to the receiver
		when the object is processed. */
	public boolean isDetached()
	{
		if (content == null)
			return true;
		ASN1ObjectIdentifier oid = ((ContentInfo)content).contentType;
		// Nested CMS structures always count as enclosed; only other content types are asked
		// whether they are detached.
		if(!oid.equals(CmsOids.encryptedDataType) 
				&& !oid.equals(CmsOids.digestedDataType)
				&& !oid.equals(CmsOids.signedDataType)
				&& !oid.equals(CmsOids.authenticatedDataType)
				&& !oid.equals(CmsOids.envelopedDataType))
			return content.isDetached();
		else
			return false;
	}

	/** produces a human readable representation of the object */
	public String toString()
	{
		if (isDegenerate())
			return "degenerate CMS 'signed-data' object";
		
		String detached = "";
		if (isDetached())
			detached = " Detached ";
		
		String degenerate = "";
		if (isDegenerate())
			degenerate = " Degenerate ";
			
		String externalSignature = "";
		if (isExternalSignature())
			externalSignature = " ExternalSignature ";

		StringBuffer str = new StringBuffer(detached + degenerate 
						+ externalSignature
						+ "CMS 'signedData' object, encloses \n");
		str.append(content.toString());
		// version is set only while the encoding is being built, so getContent is run
		// before this.
		getContent();
		str.append("Version: " + version.getIntValue() + "\n");
		str.append(", " + ByteUtil.pluralize
			(signers.size(), "signature"));	
		if (certificates != null)
			str.append(", " + ByteUtil.pluralize
				(certificates.size(), "certificate"));
		if (crls != null)
			str.append(", " + ByteUtil.pluralize
				(crls.size(), "CRL"));
		return str.toString();
	}

	/** return the object's signature data for the 
		given certificate;. Throws an exception if the certificate cannot be 
		associated with any of the signatures held in the object. */
	public SignerInfo getSignerInfo(Certificate cert) 
		throws AlgorithmException, SignerNotFoundException
	{
		// Tries the keys putSigner may have used: first issuer and serial, then the hex of the
		// full key hash, then the hex of the short identifier. The last two match only a signer
		// whose subjectKeyId equals that value.
		SignerInfo signerinfo = 
			(SignerInfo)signers.get(new IssuerAndSerial(cert));
		if (signerinfo == null)
			signerinfo= 
				(SignerInfo)signers.get
					(ByteUtil.toHex(KeyIdentifiers.keyHash(cert)));
		if (signerinfo == null)
			signerinfo = 
				(SignerInfo)signers.get
					(ByteUtil.toHex(KeyIdentifiers.shortKeyIdentifier(cert)));
		if (signerinfo == null)
			throw new SignerNotFoundException("Signer is not present");
		else
			return signerinfo;
	}

	/** produces an encoding-based hash for the object. */
	public int hashCode()
	{
		try {
			ByteArrayOutput abuf = new ByteArrayOutput();
			encodeTo(abuf);
			return new String(abuf.toByteArray()).hashCode();
		} catch (IOException e) {
			throw new CryptoRuntimeException(e.toString());
		}
	}

	/** compares the DER encodings of two CMS 'signed data' object. */
	public boolean equals(Object otherObject)
	{
                if (!(otherObject instanceof SignedData))
                        return false;
                SignedData otherSignedData = (SignedData)otherObject;
                // Equality rests only on the hash of the full DER encoding, which is built here if
                // needed.
                return hashCode() == otherSignedData.hashCode();
	}

	public void addCertificate(Certificate certificate) 
	{
		if (certificates == null)
			certificates = new Vector();
		certificates.addElement(certificate);
		// Drops the cached encoding. Signatures already computed are kept unchanged.
		reset();
	}

	public void addSigner
		( AttributeSet signedAttributes, ParameterizedCipher signerKey, 
			Certificate certificate, AlgorithmIdentifier digestAlgorithm, 
			AlgorithmIdentifier signatureDigestAlgorithm, 
			AttributeSet unsignedAttributes)
		throws CryptoArgumentException, CryptoParseException, 
			AlgorithmException
	{
		putSigner(certificate, new SignerInfo
			(content, signedAttributes, signerKey, certificate, 
				digestAlgorithm, signatureDigestAlgorithm, unsignedAttributes));
	}

	public void putSigner(Certificate certificate, SignerInfo signerInfo) throws AlgorithmException
	{
		// A signer stored under the same key replaces the earlier one.
		if(signerInfo.hasSubjectKeyId())
		{
			signers.put(ByteUtil.toHex(signerInfo.subjectKeyId),signerInfo);
		}
		else 
		{
			signers.put(signerInfo.signerId,signerInfo);
		}
		reset();
	}

	// call in order to verify that the signatures on 
	// a signedData object by the given signer is correct
	public void verifySignature(Certificate certificate, ContentInfo content) throws CryptoStateException, AlgorithmException, SignerNotFoundException
	{
      		SignerInfo signerInfo = getSignerInfo(certificate);
		// The content is passed in separately, which lets a caller supply content that is not
		// enclosed.
		signerInfo.verify(content, certificate.getPublicKey());
	}

	protected void reset()
	{
		super.reset();
		encoded = null;
	}

	/**
	 * Syntax version coded as ASN.1 INTEGER, 1 or 3.
	 */
	private ASN1Integer version;

	/** 
	 * The enclosed object to be signed
	 */
	private ContentInfo content;
	/** 
	 * Optional collection of certificates, encoded as an ASN.1 SET.
	 */
	private Vector certificates;
	/** 
	 * Optional collection of CRLs, encoded as an ASN.1 SET.
	 */
	private Vector crls;


	/**
	 * SignerInfo objects, keyed by issuer and serial number 
	 * or by the hex encoded subject key identifier.
	 */
	private Hashtable signers;

	private boolean detached = false;

	/** caches the encoding of the content */
	private byte[] encoded = null;
}
