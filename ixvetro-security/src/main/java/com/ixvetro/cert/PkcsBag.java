/*
 * Base of the PKCS#12 bag types. parseBag reads the type OID in element 0 of a bag sequence and
 * builds the matching subclass, which parses its own value from element 1. It then fills
 * friendlyName and localKeyId from the optional attribute set in element 2. In the other
 * direction, each subclass's encode calls toAttributes to turn those two fields back into an
 * attribute set, and subclasses supply encodeTo and getEncodedLength.
 */
package com.ixvetro.cert;

import static com.ixvetro.ASN1.ASN1Codec.pkcs1Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/** 
 * Superclass for PKCS#12 bags.
 */
abstract public class PkcsBag implements com.ixvetro.ASN1.ASN1Element {

    /* Attributes */
    /** 
     * FriendlyName attribute. 
     */
    public String friendlyName;
    /** 
     * LocalKeyID attribute. 
     */
    public byte[] localKeyId;

    protected PkcsBag() {
    }

    /**
     * Returns a bag for any of the six known type OIDs and raises IOException for any other type;
     * exceptions thrown by the subclass constructors pass through this method.
     */
    static PkcsBag parseBag(SafeContents parent, com.ixvetro.ASN1.ASN1Sequence elem)
	throws IOException {
	try {
	    com.ixvetro.ASN1.ASN1ObjectIdentifier type = 
		(com.ixvetro.ASN1.ASN1ObjectIdentifier)elem.getElement(0);

	    PkcsBag result = null;

	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 1))) {
		result = new KeyBag(parent, elem);
	    } else
	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 2))) {
		result = new ShroudedKeyBag(parent, elem);
	    } else
	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 3))) {
		result = new CertBag(parent, elem);
	    } else
	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 4))) {
		result = new CrlBag(parent, elem);
	    } else
	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 5))) {
		result = new PrivateKeyBag(parent, elem);
	    } else
	    if (type.equals(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 
		12, 10, 1, 6))) {
		result = new SafeContentsBag(parent, elem);
	    } else 
		throw new IOException("Unknown PKCS#12 bag type: " + type);

	    /* BagAttributes */
	    if (elem.size() > 2) {
		// Element 2 is present only when the bag carries attributes. Each attribute is a sequence
		// of a type OID and a set of values, and only the first value of that set is read.
		com.ixvetro.ASN1.ASN1Set attributes = 
		    (com.ixvetro.ASN1.ASN1Set)elem.getElement(2);

		Vector attrs = attributes.elements;
		int n = attrs.size();
		for (int i = 0; i < n; i++) {
		    com.ixvetro.ASN1.ASN1Sequence attribute = 
			(com.ixvetro.ASN1.ASN1Sequence)attrs.elementAt(i);
		    com.ixvetro.ASN1.ASN1ObjectIdentifier attrType = 
			(com.ixvetro.ASN1.ASN1ObjectIdentifier)attribute.getElement(0);
		    // If an attribute type appears twice, the later entry overwrites the field set by the
		    // earlier one.
		    if (attrType.matches(pkcs1Oid, 9, 20)) {
			result.friendlyName = 
			    ((com.ixvetro.ASN1.ASN1String)(((com.ixvetro.ASN1.ASN1Set)attribute.getElement(1)).getElement(0))).value;
		    } else
		    if (attrType.matches(pkcs1Oid, 9, 21)) {
			result.localKeyId= 
			    ((com.ixvetro.ASN1.ASN1OctetString)(((com.ixvetro.ASN1.ASN1Set)attribute.getElement(1)).getElement(0))).bytes;
		    } else
			/* ignore unknown attribute */;
		}
	    }

	    return result;
	} catch (ClassCastException ex) {
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new com.ixvetro.ASN1.ASN1Exception(ex.toString());
	}
    }

    /** 
     * Build a set of attributes.
     */
    public com.ixvetro.ASN1.ASN1Set toAttributes() {
	// Attributes are emitted friendlyName first, then localKeyId, each as a sequence of its OID
	// and a one-value set, which is the shape parseBag reads.
	com.ixvetro.ASN1.ASN1Set result = new com.ixvetro.ASN1.ASN1Set();

	if (friendlyName != null) {
	    com.ixvetro.ASN1.ASN1Sequence attr = new com.ixvetro.ASN1.ASN1Sequence();
	    attr.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid,
		9, 20));
	    com.ixvetro.ASN1.ASN1Set values = new com.ixvetro.ASN1.ASN1Set();
	    // string type 30: BMPString
	    values.addElement(new com.ixvetro.ASN1.ASN1String(
		friendlyName, 
		30));
	    attr.addElement(values);
	    result.addElement(attr);
	}

	if (localKeyId != null) {
	    com.ixvetro.ASN1.ASN1Sequence attr = new com.ixvetro.ASN1.ASN1Sequence();
	    attr.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid,
		9, 21));
	    com.ixvetro.ASN1.ASN1Set values = new com.ixvetro.ASN1.ASN1Set();
	    values.addElement(new com.ixvetro.ASN1.ASN1OctetString(localKeyId));
	    attr.addElement(values);
	    result.addElement(attr);
	}

	// Returns null rather than an empty set, and the subclasses' encode methods use that to leave
	// the attribute element out.
	return (result.elements.size() > 0 ? result : null);
    }

    abstract public void encodeTo(OutputStream out) throws IOException;
    abstract public int getEncodedLength();

}
