package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.utils.ByteUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * This class represents the GeneralName parameters used in extensions
 * of V3 certificates <br>
 * <code> GeneralName ::= CHOICE {
 *  otherName [0] OtherName,
 *  rfc822Name [1] IA5String,
 *  dNSName [2] IA5String,
 *  x400Address [3] ORAddress,
 *  directoryName [4] Name,
 *  ediPartyName [5] EDIPartyName,
 *  uniformResourceIdentifier [6] IA5String,
 *  iPAddress [7] OCTET STRING,
 *  registeredID [8] OBJECT IDENTIFIER}
 *
 *  <code>OtherName ::= SEQUENCE {
 *   type-id OBJECT IDENTIFIER,
 *   value [0] EXPLICIT ANY DEFINED BY type-id}
 *   </code>
 *
 *   <code>
 *   EDIPartyName ::= SEQUENCE {
 *	partyName [0] DirectoryString OPTIONAL,
 *	assignerName [1] DirectoryString OPTIONAL}
 *	</code>
 */

public class GeneralName implements ASN1Element {

    /**
     * This field names the CHOICE arm in use. setTagValue always sets it together with value, and
     * only after the value has passed that arm's check.
     */
    private GeneralNameType tag;
    private ASN1Element value;

    /**
     * This caches the tagged form built by getEncodable. setTagValue resets it whenever tag or
     * value changes.
     */
    private ASN1Element encoded = null;

    /**
     * Build a GeneralName element using the encoding data
     * contained in the provided stream
     */
    public GeneralName (InputStream in) throws IOException {
	decode (in);
    }


    /**
     * Checks that value fits the chosen arm before storing anything. If any check throws, the
     * fields keep their previous contents.
     */
    private void setTagValue (GeneralNameType tag, ASN1Element value)
	 throws IOException
    {

	if (tag == GeneralNameType.otherName) {
	    // Parse the type-id and the tagged value for validity only
	    ConstructedInputStream seqstream =
		new SequenceInput (ByteUtil.toInputStream (value));
	    // The OID and the [0] wrapper are parsed only to confirm the OtherName layout. The parsed
	    // objects are discarded.
	    new ASN1ObjectIdentifier (seqstream);
	    // The [0] tagged value
	    new ConstructedInputStream (seqstream, 0);
	    seqstream.close ();
	}
	else if ((tag == GeneralNameType.rfc822Name) ||
		 (tag == GeneralNameType.dNSName) ||
		 (tag == GeneralNameType.uniformResourceIdentifier)) {
	    if (! (value instanceof ASN1String)) {
		throw new ASN1Exception ("Invalid value for " + tag);
	    }

	    // Make sure we have an IA5String (tag 22)
	    if (((ASN1String)value).getTag() != 22) {
		throw new ASN1Exception ("Invalid value for " + tag);
	    }
	}
	else if ((tag == GeneralNameType.x400Address) ||
		 (tag == GeneralNameType.iPAddress)) {
	    if (! (value instanceof ASN1OctetString)) {
		throw new ASN1Exception ("Invalid value for " + tag);
	    }
	}
	else if ((tag == GeneralNameType.directoryName) ||
		 (tag == GeneralNameType.ediPartyName)) {
	    new ASN1Sequence (ByteUtil.toInputStream (value));
	    // Check for validity only, can't assign value
	}
	else if (tag == GeneralNameType.registeredID) {
	    new ASN1ObjectIdentifier (ByteUtil.toInputStream (value));
	}

	// The assignments happen only after every check for the arm has passed.
	encoded = null;
	this.tag = tag;
	this.value = value;
    }

    /**
     * Determine equality between this element and another object by
     * comparing the encoded elements of the two objects
     */

    public boolean equals (Object o)
    {
	if (this == o) return true;
	if (o == null) return false;
	if (getClass () == o.getClass ()) {
	    GeneralName obj = (GeneralName) o;
	    
	    // Names of different arms are never equal, even when their inner bytes match.
	    if (tag == obj.tag) {
		return ByteUtil.areEqual (ByteUtil.toBytes (value),
				   ByteUtil.toBytes (obj.value));
	    }
	    else {
		return false;
	    }

	}
	else if (o instanceof ASN1Element) {
	    // Any other ASN1Element is compared against the inner value bytes only, without the
	    // context tag.
	    return ByteUtil.areEqual (ByteUtil.toBytes (value),
			       ByteUtil.toBytes ((ASN1Element) o));
	}
	else {
	    return false;
	}
    }


    /**
     * Return a hash code derived from the encoded inner value, consistent with equals
     */

    public int hashCode ()
    {
	return ByteUtil.hashElement (value);
    }


    /**
     * Return a string representation of the general name
     */

    public String toString () {
	if (value == null) {
	    return "";
	}
	else {
	    return "{ " + tag + ": " + value + " }";
	}
    }

    /**
     * Decode and initialize an element using the next bits from
     * the given input stream. An @link#ASN1Exception is raised if
     * the element that appears on the stream is invalid.
     *
     * @param in an input stream
     * @throws ASN1Exception for any encoding errors
     */
    public void decode (InputStream in) throws IOException {
	PushbackInputStream pbis;
	ASN1Element elem;
	GeneralNameType type;

	if (in instanceof PushbackInputStream) {
	    pbis = (PushbackInputStream) in;
	}
	else {
	    // The default pushback buffer of one byte is enough, because exactly one tag byte is
	    // unread per decode.
	    pbis = new PushbackInputStream (in);
	}

	// End of stream before the tag byte is reported as EOFException.
	int tag = pbis.read ();
	if (tag == -1) throw new EOFException ();

	// Keeps the constructed bit so the substituted universal tag has the same form as the input
	// tag.
	int constructed = ((tag & 0x20) == 0) ? 0x00 : 0x20;
	
	// Only tag numbers 0..8 are accepted. The class bits are ignored, and the high-tag-number form
	// (31) falls to the default branch.
	switch (tag & 0x1f) {
	case 0:
	    // otherName [0] OtherName
	    type = GeneralNameType.otherName;
	    // Swaps the implicit [0] tag for a universal SEQUENCE tag so the generic parser can read
	    // the body. For example, 0xA0 becomes 0xA0 & 0x20 | 0x10 = 0x30.
	    pbis.unread (constructed | 0x10);
	    elem = new ASN1Sequence (pbis);
	    break;
	case 1:
	    // rfc822Name [1] IA5String
	    type = GeneralNameType.rfc822Name;
	    // 0x16 is universal IA5String (22). For example, a primitive 0x81 becomes 0x16, which
	    // setTagValue checks again.
	    pbis.unread (constructed | 0x16);
	    elem = new ASN1String (pbis);
	    break;
	case 2:
	    // dNSName [2] IA5String
	    type = GeneralNameType.dNSName;
	    pbis.unread (constructed | 0x16);
	    elem = new ASN1String (pbis);
	    break;
	case 3:
	    // x400Address [3] ORAddress
	    type = GeneralNameType.x400Address;
	    // x400Address is kept as raw OCTET STRING content (universal 4) and is not parsed as
	    // ORAddress.
	    pbis.unread (constructed | 4);
	    elem = new ASN1OctetString (pbis);
	    break;
	case 4:
	    // directoryName [4] Name
	    type = GeneralNameType.directoryName;
	    // directoryName is explicit, so the [4] tag byte goes back unchanged and its wrapper is
	    // opened to reach the Name inside.
	    pbis.unread (tag);
	    ConstructedInputStream in2 = new ConstructedInputStream (pbis, 4);
	    elem = new DistinguishedName (in2);
	    in2.close ();
	    break;
	case 5:
	    // ediPartyName [5] EDIPartyName
	    type = GeneralNameType.ediPartyName;
	    pbis.unread (constructed | 0x10);
	    elem = new ASN1Sequence (pbis);
	    break;
	case 6:
	    //uniformResourceIdentifier [6] IA5String
	    type = GeneralNameType.uniformResourceIdentifier;
	    pbis.unread (constructed | 0x16);
	    elem = new ASN1String (pbis);
	    break;
	case 7:
	    //iPAddress [7] OCTET STRING
	    type = GeneralNameType.iPAddress;
	    pbis.unread (constructed | 4);
	    elem = new ASN1OctetString (pbis);
	    break;
	case 8:
	    // registeredID [8] OBJECT IDENTIFIER
	    type = GeneralNameType.registeredID;
	    pbis.unread (constructed | 6);
	    elem = new ASN1ObjectIdentifier (pbis);
	    break;
	default:
	    throw new ASN1Exception ("Unrecognized tag for GeneralName");
	}
	
	setTagValue (type, elem);
    }

    /**
     * Builds the tagged form once and caches it. The explicit directoryName arm is wrapped with
     * ASN1Constructed; every other arm goes through readConstructed with its tag number.
     */
    private ASN1Element getEncodable () {
	if (encoded == null) {
	    switch (GeneralNameType.getTagValue (tag)){
	    case 0:
	    case 1:
	    case 2:
	    case 3:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
		encoded = ASN1Codec.readConstructed
		    (value, GeneralNameType.getTagValue (tag));
		break;
	    case 4:
		encoded = new ASN1Constructed
		    (value, GeneralNameType.getTagValue (tag));
		break;
	    }
	}
	return encoded;
    }

    /**
     * Encode this element and write the result to the given output stream
     * @param out an outputstream
     */
    public void encodeTo (OutputStream out) throws IOException {
	getEncodable().encodeTo (out);
    }

    /**
     * Return the length of the encoded element
     */
    public int getEncodedLength () {
	return getEncodable().getEncodedLength ();
    }

}
