package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.OutputStream;

// Structure for signedData.encapsulatedContentInfo
// it encapsulates both the contentType and the optional 
// content octetstring into a Sequence
class EncapsulatedContent implements ASN1Element
{
	/**
	 * content must not be null. Its type is copied here, while getContentType reads the live
	 * value.
	 */
	public EncapsulatedContent(ContentInfo content, boolean includeActualContent)
	{
		this.content = content;
		this.includeContent = includeActualContent;
		contentType = content.contentType;
	}

	public ASN1ObjectIdentifier getContentType()
        {
		return content.contentType;
	}

	/** 
	generates a hashcode 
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

	public boolean equals(Object otherObject)
	{
                if (!(otherObject instanceof EncapsulatedContent))
                        return false;
                EncapsulatedContent otherEncapsulatedContent = (EncapsulatedContent)otherObject;
		if(!(contentType.equals(otherEncapsulatedContent.getContentType())))
			return false;
		
		// Equality compares the type and the full encodings of the enclosed objects;
		// includeContent is not compared.
		byte[] thisContent = ByteUtil.toBytes(content);
		byte[] otherContent = ByteUtil.toBytes(otherEncapsulatedContent.content);
		return ByteUtil.areEqual(thisContent,otherContent);

	}

	 /** 
	  * produces a human readable representation of the object 
	  */
	public String toString()
	{
		StringBuffer str = new StringBuffer
			("content-type '");
		str.append
			(ContentInfo.describeContentType(content.contentType)); 
		str.append("' ("); 
		// A degenerate object is shown as 'detached' without a length.
		if (content.isDegenerate())
			str.append("detached");
		else 
			str.append(ByteUtil.pluralize
				(	content.getEncodedLength(), "byte"));
		str.append(")");
		
		return str.toString();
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
	 * return the expected length of the encoded sequence
	 */
	public int getEncodedLength()
	{
		return buildSequence().getEncodedLength();
	}

	private ASN1Sequence buildSequence()
	{
		// Built once with no reset, so changed content needs a new instance; SignedData makes one
		// per encoding.
		if(encoded == null)
		{
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(contentType);

			// Content goes under context tag 0 only when it is included and present. Otherwise the
			// sequence carries just the type OID, which is the detached form.
			if(content != null && includeContent)
			{
				byte[] bytes = content.getContent();
				if(bytes != null)
				{
					ASN1OctetString oct = new ASN1OctetString(bytes);
					seq.addElement(new ASN1Constructed(oct,0));
				}
			}
			encoded = seq;
		}
		return encoded;
	}


	private ASN1Sequence encoded = null;

	/** 
	* OID denoting the type of the enclosed content. 
	*/
	private ASN1ObjectIdentifier contentType;

	/** 
	* the encapsulated content 
	*/
	public ContentInfo content;
		
	private boolean includeContent = true;

}
