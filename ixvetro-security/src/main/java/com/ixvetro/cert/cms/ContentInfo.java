package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.TagHeader;

import java.io.IOException;
import java.io.OutputStream;

/** this represents a CMS content type identifier and content */
public abstract class ContentInfo implements ASN1Element
{
	protected ContentInfo(ASN1ObjectIdentifier type)
	{
		contentType = type;		
	}

	/** returns the enclosed content, if any. If no content is present, 
		returns 'null' */
	protected abstract byte[] getContent();

	/** returns the string representation of a CMS object type identifier */
	public static String describeContentType(ASN1ObjectIdentifier type)
	{
		if (type.equals(CmsOids.dataType))
			return "data" + "(" + type.toString() + ")";
		else if (type.equals(CmsOids.digestedDataType))
			return "digested-data" + "(" + type.toString() + ")"; 
		else if (type.equals(CmsOids.signedDataType))
			return "signed-data" + "(" + type.toString() + ")"; 
        else if (type.equals(CmsOids.encryptedDataType))
        	return "encrypted-data" + "(" + type.toString() + ")"; 
		else if (type.equals(CmsOids.envelopedDataType))
        	return "enveloped-data" + "(" + type.toString() + ")"; 
		else if (type.equals(CmsOids.authenticatedDataType))
        	return "authenticated-data" + "(" + type.toString() + ")"; 
		else if (type.equals(CmsOids.essReceiptType))
        	return "ess-receipt" + "(" + type.toString() + ")"; 
		else if (type.equals(CmsOids.tstInfoType))
        	return "tst-info" + "(" + type.toString() + ")"; 
		else
			return type.toString(); 
	}

	/** return true if the CMS object does not enclose any content. */
	public boolean isDegenerate()
	{
		return false;
	}

	/** returns true if the CMS object does not contain its content
		so the content has to be supplied in parallel to the receiver
		when the object is processed. */
	public abstract boolean isDetached();

	/** stores the DER encoding of the object to the given stream */
	public void encodeTo(OutputStream out) throws IOException
	{
		// A detached object cannot be encoded; only its length can be computed.
		if (getContent() == null)
			throw new IOException
				("Content is NULL; CMS Object has not been properly initialized");
			
		computeHeaders();
		// The order is SEQUENCE header, type OID, context tag header, an OCTET STRING header for
		// 'data' only, then the content bytes. For other types the content must already be a
		// complete DER encoding.
		sequenceHeader.encodeTo(out);
		contentType.encodeTo(out);
		contentTagHeader.encodeTo(out);
		if (contentType.equals(CmsOids.dataType))
			octetStringHeader.encodeTo(out);
		out.write(getContent());
	}

	/** returns the length of the DER encoding of the object. */
	public int getEncodedLength()
	{
		computeHeaders();
		return sequenceHeader.getTotalLength();
	}

	protected void reset()
	{	
		sequenceHeader = null;
	}

	private void computeHeaders()
	{
		// All three headers are computed once. reset() clears sequenceHeader, and that is what
		// triggers recomputing all of them.
		if (sequenceHeader == null) {
			if (getContent() != null) {
				int length = getContent().length;
				if (contentType.equals(CmsOids.dataType)) {
					octetStringHeader = ASN1OctetString.createHeader(length);
					// For 5 content bytes the DER OCTET STRING header adds 2 bytes, so the tag
					// wraps 7 bytes.
					length = octetStringHeader.getTotalLength();
				}
				contentTagHeader = new TagHeader
					( 0, 128, 1, length);
				sequenceHeader = ASN1Sequence.createHeader
					(contentType.getEncodedLength() 
						+ contentTagHeader.getTotalLength());
			} else {
				// Without content the sequence holds only the type OID.
				sequenceHeader = ASN1Sequence.createHeader
					(contentType.getEncodedLength());
			}
		}
	}

	/** the content type OID */
	public ASN1ObjectIdentifier contentType;

	private TagHeader sequenceHeader;
	private TagHeader contentTagHeader;
	private TagHeader octetStringHeader;
}
