package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * Represents the two possible ASN1 entries for a CRLDistribution Point
 * Name field :<br>
 * <br><code> DistributionPointName ::= CHOICE {
 *      fullName                [0]     GeneralNames,
 *      nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }</code>
 *
 * The values are provided via input stream (at construction or via decode).
 * If the full name is set, the relative name element will be null, and
 * vice versa
 */

public class CRLDistPointName implements ASN1Element {

    /**
     * Decoding [0] sets this list and clears relativeName; decoding [1] does the reverse. At most
     * one of the two is set after either arm.
     */
    private Vector nameElements;
    private RdnAttribute relativeName;

    /**
     * getEncodable builds this once and reuses it on later calls.
     */
    private transient ASN1Element encoded;

    /**
     * Build a CRLDistPointName element using the encoding data
     * contained in the stream.
     */
    public CRLDistPointName (InputStream in) throws IOException {
	decode (in);
    }

    public void decode (InputStream in) throws IOException {
	// Always wraps a fresh stream with one byte of pushback, enough for the single tag byte put
	// back below.
	PushbackInputStream pis = new PushbackInputStream (in);
	int tag = pis.read ();
	int tagNumber = ASN1Codec.lowTagNumber (tag);

	// The [0] tag has its number replaced by 16. For example, 0xA0 becomes 0x20 + 16 = 0x30.
	if (tagNumber == 0) {
	    // re-read the [0] content as a SEQUENCE
	    pis.unread ((tag & 0x20) + 16);
	    // Get 'fullName', a sequence of GeneralName
	    if (nameElements == null) {
		nameElements = new Vector ();
	    }
	    else {
		nameElements.removeAllElements ();
	    }

	    // Every element in the [0] body is parsed as one GeneralName until the body is exhausted.
	    ConstructedInputStream seq = new SequenceInput (pis);
	    while (seq.hasMoreElements ()) {
		nameElements.addElement (new GeneralName (seq));
	    }
	    seq.close ();
	    relativeName = null;
	} else if (tagNumber == 1) {
	    // nameRelativeToCRLIssuer '[1]', re-read as a SET
	    pis.unread ((tag & 0x20) + 17);
	    nameElements = null;
	    relativeName = new RdnAttribute (pis);
	}
	
	// An empty fullName list is rejected the same way as a missing name.
	if (((nameElements == null) || (nameElements.size() == 0)) &&
	    (relativeName == null))
	    throw new ASN1Exception ("No name elements found in CRLDistPointName");

    }

    /**
     * nameElements takes priority. fullName is re-tagged [0] with ASN1Constructed, and the
     * relative name goes through readConstructed with tag 1.
     */
    private ASN1Element getEncodable () {
	if (encoded == null) {
	    if (nameElements != null) {
		encoded = new ASN1Constructed (nameElements, 0);
	    }
	    else {
		encoded = ASN1Codec.readConstructed (relativeName, 1);
	    }
	}
	return encoded;
    }


    /**
     * Encode this element and write the result to the given output stream
     * @param out an outputstream
     */
    public void encodeTo (OutputStream out) throws IOException {
	getEncodable ().encodeTo (out);
    }

    /**
     * Return the length of the encoded element
     */
    public int getEncodedLength () {
	return getEncodable ().getEncodedLength ();
    }

    /**
     * Get a string representation of this structure
     */
    public String toString ()
    {
	if (nameElements != null)
	    return "fullName = " + nameElements;
	return "nameRelativeToCRLIssuer = " + relativeName;
    }
}
