package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents the information stored in a PolicyInformation record
 *
 * -- policyInformation ::= SEQUENCE {
 * <br>&nbsp;&nbsp;policyIdentifier CertPolicyId,
 * <br>&nbsp;&nbsp;policyQualifiers PolicyQualifierInfos OPTIONAL }
 *
 */

public class PolicyInformation implements ASN1Element
{
    /**
     * The required first field of the sequence.
     */
    private ASN1ObjectIdentifier policyId;
    /**
     * Holds the elements of the optional qualifiers sequence, taken from the parsed ASN1Sequence.
     * It is null when the field is absent.
     */
    private Vector policyQualifiers;

    /**
     * buildSequence fills this cache and decode clears it.
     */
    private ASN1Sequence encoded;

    /**
     * Construct an empty PolicyInformation record
     */
    public PolicyInformation ()
    {
    }


    /**
     * Construct a PolicyInformation structure from the supplied input stream
     * @param in an open input stream
     */
    public PolicyInformation (InputStream in) throws IOException
    {
	decode (in);
    }

    /**
     * Decode and initialize an element using the next bits from
     * the given input stream. An @link#ASN1Exception is raised if
     * the element that appears on the stream is invalid.
     *
     * @param in an input stream
     * @throws ASN1Exception for any encoding errors
     */
    public void decode (InputStream in) throws IOException
    {
	ConstructedInputStream seq = new SequenceInput (in);
	policyId = new ASN1ObjectIdentifier (seq);
	// Anything after the OID is read as the qualifiers sequence.
	if (seq.hasMoreElements ()) {
	    ASN1Sequence ps = new ASN1Sequence (seq);
	    policyQualifiers = ps.elements;
	}
	else {
	    policyQualifiers = null;
	}
	seq.close ();

	// Drops the cached encoding so that encodeTo reflects the newly decoded fields.
	clearCache ();
    }

    /**
     * Encode this element and write the result to the given output stream
     * @param out an outputstream
     * @throws IOException
     */
    public void encodeTo (OutputStream out) throws IOException
    {
	buildSequence ().encodeTo( out);
    }


    /**
     * Qualifiers are re-wrapped in a SEQUENCE only when present, so a record without them encodes
     * as just the OID.
     */
    private ASN1Sequence buildSequence ()
    {
	ASN1Sequence seq;
	if (encoded == null) {
	    seq = new ASN1Sequence ();
	    seq.addElement (policyId);
	    if (policyQualifiers != null) {
		seq.addElement (new ASN1Sequence (policyQualifiers));
	    }
	    encoded = seq;
	}
	return encoded;
    }

    /**
     * Return the length of the encoded element
     */
    public int getEncodedLength ()
    {
	return buildSequence ().getEncodedLength ();
    }

    private void clearCache ()
    {
	encoded = null;
    }

    /**
     * Give a string representation of the contents of this structure
     */
    public String toString ()
    {
	StringBuffer sb = new StringBuffer ();
	sb.append ("id = " + policyId);
	if (policyQualifiers != null) {
	    // Qualifiers are shown as the hex of their re-encoded SEQUENCE, not parsed into fields.
	    sb.append (", policyQualifiers = " +
		       ByteUtil.toHex (ByteUtil.toBytes (new ASN1Sequence (policyQualifiers))));
	}
	return sb.toString ();
    }

}
