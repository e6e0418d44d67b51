/*
 * Holds one certificate revocation list as a PKCS#12 bag in the same way CertBag holds a
 * certificate. parseValue unwraps the bag value to an octet string and decodes a
 * CertRevocationList from it. encode wraps the list's encoded bytes in the same nesting with the
 * CRL type OID and any attributes, and caches the result in encodedBag for encodeTo and
 * getEncodedLength.
 */
package com.ixvetro.cert;

import static com.ixvetro.ASN1.ASN1Codec.pkcs1Oid;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * Bag in which a certificate revocation list may be stored.
 */
public class CrlBag extends PkcsBag
{
    private SafeContents owner;
    /** 
     * crl 
     */
    private CertRevocationList crl;
    private com.ixvetro.ASN1.ASN1Sequence encodedBag;// of the encoded form

    /**  
     * Create an empty bag.
     * @param owner outer safe
     */
    public CrlBag(SafeContents owner)  {
	this.owner = owner;
    }

    public CrlBag(SafeContents owner, com.ixvetro.ASN1.ASN1Sequence elem) 
	throws IOException {
	this(owner);
	parseValue(elem);
    }

    public void parseValue(com.ixvetro.ASN1.ASN1Sequence elem)
	throws IOException {
	// Dropping the cached encoding makes the next encode reflect the newly parsed list.
	encodedBag = null;
	try {
	    com.ixvetro.ASN1.ASN1Sequence valSeq = 
		(com.ixvetro.ASN1.ASN1Sequence)
		((com.ixvetro.ASN1.ASN1Constructed)elem.getElement(1)).
		getElement(0);

	    com.ixvetro.ASN1.ASN1ObjectIdentifier crlType = 
		(com.ixvetro.ASN1.ASN1ObjectIdentifier)valSeq.getElement(0);
	    // Only this one CRL type is accepted, and the octet string inside its wrapper holds the
	    // encoded list.
	    if (crlType.matches(pkcs1Oid, 9, 23, 1)) {
		com.ixvetro.ASN1.ASN1Constructed outerWrapper = 
		    (com.ixvetro.ASN1.ASN1Constructed)valSeq.getElement(1);
		crl = 
		    new CertRevocationList(
		    new java.io.ByteArrayInputStream(
			((com.ixvetro.ASN1.ASN1OctetString)outerWrapper.getElement(0)).bytes));
	    } else 
		throw new IOException("Unsupported CRL type " + crlType);
	} catch (ClassCastException ex) {
	    // Cast and index failures from a malformed structure are reported as ASN1Exception.
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	}
    }

    public void encodeTo(OutputStream out ) throws IOException {
	encode().encodeTo(out);
    }

    private com.ixvetro.ASN1.ASN1Sequence encode() {
	// A cached encoding is returned unchanged; only parseValue clears it.
	if (encodedBag != null) 
	    return encodedBag;

	com.ixvetro.ASN1.ASN1Sequence tmpBag =
	    new com.ixvetro.ASN1.ASN1Sequence();
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
	    pkcs1Oid, 12, 10, 1, 4));

	com.ixvetro.ASN1.ASN1Sequence valSeq = 
	    new com.ixvetro.ASN1.ASN1Sequence();
	valSeq.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
	    pkcs1Oid, 9, 23, 1));
	
	valSeq.addElement(
	    new com.ixvetro.ASN1.ASN1Constructed(
	    new com.ixvetro.ASN1.ASN1OctetString(
	    com.ixvetro.utils.ByteUtil.toBytes(crl)), 0));
	
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1Constructed(valSeq, 0));

	/* BagAttributes */
	com.ixvetro.ASN1.ASN1Set attrs = toAttributes();
	// toAttributes returns null when neither friendlyName nor localKeyId is set, and the optional
	// attribute set is then omitted entirely.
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
	r += crl.toString();
	return r;
    }
}
