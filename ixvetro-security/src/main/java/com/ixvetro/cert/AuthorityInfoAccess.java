package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Internal representation of the id-pe-authorityInfoAccess extension attribute
 * -- PKIX Part 1
 * <br>&nbsp;&nbsp;authorityInfoAccess EXTENSION ::= {
 * <br>&nbsp;&nbsp;SYNTAX AuthorityInfoAccessSyntax
 * <br>&nbsp;&nbsp; IDENTIFIED BY id-pe-authorityInfoAccess }
 *
 * <code> AuthorityInfoAccessSyntax ::=
 * <br>&nbsp;&nbsp;SEQUENCE SIZE (1..MAX) OF AccessDescription
 *
 * AccessDescription ::= SEQUENCE {
 * <br>&nbsp;&nbsp;accessMethod OBJECT IDENTIFIER
 * <br>&nbsp;&nbsp;accessLocation GeneralName}</code>
 *
 */
public class AuthorityInfoAccess implements ASN1Element
{

    /**
     * Keys are Method names (OIDs), values are Vectors of the Locations
     * (general names) associated with the Methods.
     */
    private Hashtable accessDescriptions = new Hashtable ();

    /**
     * This is the cached encoding. Every change to the table calls clearCache.
     */
    private ASN1Sequence encoded = null;

    /**
     * Create a new, empty, AuthorityInfoAccess structure
     */
    public AuthorityInfoAccess ()
    {
    }

    /**
     * Create a authorityInfoAccess structure using the encoded bits from
     * the provided input stream
     * @param in an open input stream
     */
    public AuthorityInfoAccess (InputStream in) throws IOException
    {
	decode (in);
    }

    /**
     * Add a new access description to the structure. If the named
     * method as already been added, the new value is added to the end of
     * the list.
     * @param method an object identifier that identifies an access method
     * @param loc a general name that identifies the access location for
     * the matching access method
     */
    public void addAccessDescription (ASN1ObjectIdentifier method,
				      GeneralName loc)
    {
	// Locations under the same method key share one Vector and keep their insertion order within
	// it.
	Vector v = (Vector) accessDescriptions.get (method);
	if (v == null) {
	    v = new Vector ();
	}
	v.addElement (loc);
	// put runs for an existing Vector too; it then just replaces the entry with the same object.
	accessDescriptions.put (method, v);
	clearCache ();
    }

    /**
     * Get the list of access methods that are allowed by this structure
     */
    public Enumeration getAccessMethods ()
    {
	// Hashtable key order is unspecified. Only the locations under a single method keep their
	// order.
	return accessDescriptions.keys ();
    }

    /**
     * Get the general name values that associated with the given
     * method.
     * @param oid an object indentifier
     */
    public Vector getDescriptions (ASN1ObjectIdentifier oid)
    {
	// Both an unknown method and an empty list give null.
	Vector v = (Vector) accessDescriptions.get (oid);
	if (v != null && v.size() > 0) {
	    // Returns the stored Vector itself, so changing it does not go through clearCache.
	    return v;
	}
	else {
	    return null;
	}
    }

    /**
     * Get the number of distinct access methods recorded
     */
    public int size ()
    {
	// Counts methods, not locations. Two locations under one method give 1.
	return accessDescriptions.size ();
    }

    /**
     * Get a string representation of this structure
     */
    public String toString ()
    {
	String ret = "AuthorityAccessInfo {";
	Enumeration en = getAccessMethods ();
	while (en.hasMoreElements ()) {
	    ASN1ObjectIdentifier oid =
		 (ASN1ObjectIdentifier) en.nextElement ();
	    Vector v = getDescriptions (oid);
	    if (v != null) {
		Enumeration vde = v.elements();
		while (vde.hasMoreElements ()) {
		    ret += " {" + oid.getDotted () + "," + (GeneralName) vde.nextElement ()
			+ "}";
		}
	    }
	}
	ret += " }";
	return ret;
    }

    /**
     * Decode and initialize an element using the next bits from
     * the given input stream. An @link#ASN1Exception is raised if
     * the element that appears on the stream is invalid.
     *
     * @param in an input stream
     * @throws ASN1Exception for any encoding errors
     */
    public void decode (InputStream in)  throws IOException
    {
	clearCache ();

	// decode replaces the table rather than merging with its earlier contents.
	accessDescriptions = new Hashtable ();
	ConstructedInputStream seq = new SequenceInput (in);
	while (seq.hasMoreElements ()) {
	    // Each AccessDescription is its own SEQUENCE: the method OID followed by exactly one
	    // GeneralName.
	    ConstructedInputStream ads = new SequenceInput (seq);
	    ASN1ObjectIdentifier method = new ASN1ObjectIdentifier (ads);
	    GeneralName loc = new GeneralName (ads);
	    addAccessDescription (method, loc);
	    ads.close ();
	}
	seq.close ();

	// SIZE (1..MAX) means an empty outer sequence is rejected. The new empty table is already in
	// place when this throws.
	if (accessDescriptions.size () == 0) {
	    throw new ASN1Exception ("Sequence must contain at least 1 access description");
	}
    }

    /**
     * Encode this element and write the result to the given output stream
     * @param out an outputstream
     * @throws IOException an output stream could not be encoded correctly
     */
    public void encodeTo (OutputStream out) throws IOException
    {
	buildSequence ().encodeTo (out);
    }

    /**
     * Return the length of the encoded element
     */
    public int getEncodedLength ()
    {
	return buildSequence ().getEncodedLength ();
    }

    /**
     * Writes one AccessDescription pair per location, grouped by method. For example, decoded
     * input (A,x),(B,y),(A,z) is written with x and z next to each other.
     */
    private ASN1Sequence buildSequence ()
    {
	if (encoded == null) {
	    ASN1Sequence seq = new ASN1Sequence ();
	    Enumeration en = getAccessMethods ();
	    while (en.hasMoreElements ()) {
		ASN1ObjectIdentifier method = (ASN1ObjectIdentifier) en.nextElement ();
		Vector v = getDescriptions (method);
		if (v != null) {
		    Enumeration vde = v.elements();
		    while (vde.hasMoreElements ()) {
			ASN1Sequence pair = new ASN1Sequence ();
			pair.addElement (method);
			pair.addElement ((GeneralName) vde.nextElement ());
			seq.addElement (pair);
		    }
		}
	    }
	    encoded = seq;
	}
	return encoded;
    }

    
    private void clearCache ()
    {
	encoded = null;
    }


}
