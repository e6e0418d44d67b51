/*
 * Holds one certificate as a PKCS#12 bag and converts between the nested ASN.1 bag structure and a
 * Certificate object. parseValue unwraps the bag value down to an octet string and decodes the
 * certificate from those bytes. encode builds the same nesting around the certificate's encoded
 * bytes, adds any attributes from PkcsBag.toAttributes, and keeps the result in encodedBag, which
 * encodeTo and getEncodedLength share.
 */
package com.ixvetro.cert;

import static com.ixvetro.ASN1.ASN1Codec.pkcs1Oid;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * Bag for a certificate.
 * @see Certificate
 */
public class CertBag extends PkcsBag
{
    private SafeContents owner;
    /** 
     * certificate 
     */
    public Certificate certificate;
    private com.ixvetro.ASN1.ASN1Sequence encodedBag;// of the encoded form

    /**  
     * Create an empty bag.
     * @param owner outer safe
     */
    public CertBag(SafeContents owner)  {
	this.owner = owner;
    }

    /**  
     * Create a bag with a certificate.
     * @param owner outer safe
     * @param cert certificate 
     * @see Certificate
     */
    public CertBag(SafeContents owner, Certificate cert)  {
	this(owner);
	certificate = cert;
    }

    public CertBag(SafeContents owner, com.ixvetro.ASN1.ASN1Sequence elem) 
	throws IOException {
	this(owner);
	parseValue(elem);
    }

    public void parseValue(com.ixvetro.ASN1.ASN1Sequence elem)
	throws IOException {
	// Clears the cached encoding so the next encode is rebuilt from the newly parsed certificate;
	// parseValue is the only method here that clears it.
	encodedBag = null;
	try {
	    // elem is the whole bag: element 0 is the bag type and element 1 an explicit wrapper. The
	    // wrapper's first element is a value sequence holding a cert type OID and a second wrapper
	    // around an octet string of the encoded certificate.
	    com.ixvetro.ASN1.ASN1Sequence valSeq = 
		(com.ixvetro.ASN1.ASN1Sequence)
		((com.ixvetro.ASN1.ASN1Constructed)elem.getElement(1)).
		getElement(0);

	    com.ixvetro.ASN1.ASN1ObjectIdentifier certType = 
		(com.ixvetro.ASN1.ASN1ObjectIdentifier)valSeq.getElement(0);
	    if (certType.matches(pkcs1Oid, 9, 22, 1)) {
		com.ixvetro.ASN1.ASN1Constructed outerWrapper = 
		    (com.ixvetro.ASN1.ASN1Constructed)valSeq.getElement(1);
		certificate = 
		    new Certificate(
		    new java.io.ByteArrayInputStream(
			((com.ixvetro.ASN1.ASN1OctetString)outerWrapper.getElement(0)).bytes));
	    } else 
		throw new IOException("Unsupported certificate type " + certType);
	} catch (ClassCastException ex) {
	    // A missing element shows up as an index exception and an element of the wrong type as a
	    // cast exception; both are reported as ASN1Exception.
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	}
    }

    public void encodeTo(OutputStream out) throws IOException {
	encode().encodeTo(out);
    }

    private com.ixvetro.ASN1.ASN1Sequence encode() {
	// Once built, the same sequence is returned on every call, so later changes to certificate,
	// friendlyName or localKeyId do not alter the output until parseValue clears the cache.
	if (encodedBag != null) 
	    return encodedBag;

	com.ixvetro.ASN1.ASN1Sequence tmpBag =
	    new com.ixvetro.ASN1.ASN1Sequence();
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
	    pkcs1Oid, 12, 10, 1, 3));

	com.ixvetro.ASN1.ASN1Sequence valSeq = 
	    new com.ixvetro.ASN1.ASN1Sequence();
	valSeq.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
	    pkcs1Oid, 9, 22, 1));
	
	valSeq.addElement(
	    new com.ixvetro.ASN1.ASN1Constructed(
	    new com.ixvetro.ASN1.ASN1OctetString(
		com.ixvetro.utils.ByteUtil.toBytes(certificate)), 0));
	
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1Constructed(valSeq, 0));

	/* BagAttributes */
	com.ixvetro.ASN1.ASN1Set attrs = toAttributes();
	// toAttributes returns null when neither attribute is set, and the optional attribute set is
	// then left out.
	if (attrs != null)
	    tmpBag.addElement(attrs);

	encodedBag = tmpBag;

	return encodedBag;
    }

    public int getEncodedLength() {
	return encode().getEncodedLength();
    }

    public String toString() {
	String r = "";
	if (friendlyName != null) 
	    r += "friendlyName = \"" + friendlyName + "\", ";
	if (localKeyId != null) 
	    r += "localKeyID = " + com.ixvetro.utils.ByteUtil.toHex(localKeyId) + ", ";
	r += certificate.toString();
	return r;
    }
}
