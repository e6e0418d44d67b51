package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Primitive;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *  Internal representation of the CRLDistributionPoint record
 * found as a value of the cRLDistributionPoints extension <br>
 * <br><code> CRLDistributionPoint ::= SEQUENCE {
 *      distributionPoint       [0]     DistributionPointName OPTIONAL,
 *      reasons                 [1]     ReasonFlags OPTIONAL,
 *      cRLIssuer               [2]     GeneralNames OPTIONAL }</code>
 *
 * <br><code> ReasonFlags ::= BIT STRING {
 *      unused                  (0),
 *      keyCompromise           (1),
 *      cACompromise            (2),
 *      affiliationChanged      (3),
 *      superseded              (4),
 *      cessationOfOperation    (5),
 *      certificateHold         (6),
 *      privilegeWithdrawn      (7),
 *      aACompromise            (8) }</code>
 */
public class CRLDistPoint implements ASN1Element
{
    private CRLDistPointName distributionPoint = null;
    /**
     * reasons[i] holds bit i of ReasonFlags. The array length equals the bit length of the decoded
     * string.
     */
    private boolean[] reasons;
    /**
     * Counts the bits copied during decode, whether set or clear. The reasons field is left out of
     * the encoding when this is 0.
     */
    private int reasonCount;
    private Vector cRLIssuer = null;

    private transient ASN1Element encoded = null;

    /**
     * Construct a new CRLDistributionPoint using the data found on the input
     * stream
     * @param in an open input stream
     */
    public CRLDistPoint (InputStream in) throws IOException {
	decode (in);
    }

    public void decode (InputStream in) throws IOException {

	// The cache is dropped before any field changes.
	clearCache ();

	ConstructedInputStream seq = new SequenceInput (in);
	// The optional fields are looked for only in the order 0, 1, 2.
	if (seq.hasMoreElements () && seq.peekTagNumber () == 0) {
	    // get distributionPoint field [0]
	    ConstructedInputStream ff =
		new ConstructedInputStream (seq, 0);
	    // distributionPoint is explicit: the [0] wrapper is opened and the CHOICE inside is
	    // decoded.
	    distributionPoint = new CRLDistPointName (ff);
	    ff.close ();
	}
	else {
	    distributionPoint = null;
	}

	// Now check for the next field, which should be the reason flags
	if (seq.hasMoreElements () && seq.peekTagNumber () == 1) {
	    // get reasons field [1], read as a BIT STRING
	    seq.checkTag (3);
	    ASN1BitString rf = new ASN1BitString (seq);
	    // There is one boolean per bit, so a 9-bit string fills reasons[0] through reasons[8].
	    reasons = new boolean[rf.getBitLength ()];

	    int reason = 0;
	    try {
		for (; reason < reasons.length; reason++) {
		    reasons[reason] = rf.getBit (reason);
		    reasonCount ++;
		}
	    }
	    catch (ArrayIndexOutOfBoundsException oob) {
		// can't have any bits that aren't listed in
		// the reason flags
		throw new ASN1Exception ("Unknown reasons flag: " + reason);
	    }
	}
	else {
	    reasons = null;
	    reasonCount = 0;
	}
	
	// Finally, check for the next field (CRL Issuer), which should be #2
	if (seq.hasMoreElements () && seq.peekTagNumber() == 2) {
	    // get crlIssuer field [2], read as a SEQUENCE
	    seq.checkTag (16);
	    // The [2] tag was read as SEQUENCE (16), so its body is a list of GeneralName.
	    cRLIssuer = new Vector ();
	    ConstructedInputStream ff = new SequenceInput (seq);
	    while (ff.hasMoreElements ()) {
		cRLIssuer.addElement (new GeneralName (ff));
	    }
	    ff.close ();
	}
	else {
	    cRLIssuer = null;
	}
	
	seq.close ();

	// A sequence with none of the three fields is rejected.
	if ((distributionPoint == null) && (reasons == null) &&
	    (cRLIssuer == null)) {
	    throw new ASN1Exception ("Empty DRLDistPoint input");
	}
    }

    private ASN1Element buildSequence ()
    {
	if (encoded == null) {
	    ASN1Sequence crlSeq = new ASN1Sequence ();

	    if ((distributionPoint == null) && (reasons == null) && (cRLIssuer == null)) 
		throw new IllegalStateException ("Invalid CRLDistPoint, all fields missing");

	    if (distributionPoint != null) {
		// Re-wraps the CHOICE in an explicit [0], mirroring decode.
		crlSeq.addElement (new ASN1Constructed (distributionPoint, 0));
	    }
	    // A reasons array with no bits counted is left out of the encoding, the same as when it is
	    // absent.
	    if ((reasons != null) && (reasonCount > 0)) {
		ASN1BitString abs =
		    new ASN1BitString (reasons.length);
		for (int i = 0; i < reasons.length; i++) {
		    if (reasons[i])
			abs.setBit (i);
		}
		crlSeq.addElement (new ASN1Primitive (abs, 1));
	    }
	    if (cRLIssuer != null) {
		crlSeq.addElement (new ASN1Constructed (cRLIssuer, 2));
	    }
	    
	    encoded = crlSeq;
	}
	return encoded;
    }


    /**
     * Encode the data for this element and write it to the given stream
     * @param out an outputstream
     */
    public void encodeTo (OutputStream out) throws IOException {
	buildSequence ().encodeTo (out);
    }

    /**
     * Return the length of the encoded element
     */
    public int getEncodedLength () {
	return buildSequence ().getEncodedLength ();
    }

    private void clearCache () {
	encoded = null;
    }

    /**
     * Get a string representation of this structure
     */
    public String toString ()
    {
	String ret = "CRLDistPoint {";
	if (distributionPoint != null)
	    ret += " distributionPoint = " + distributionPoint;
	if (reasons != null) {
	    ret += " reasons = {";
	    for (int i = 0; i < reasons.length; i++)
		if (reasons[i])
		    ret += " " + CRLReason.REASON_NAMES[i];
	    ret += " }";
	}
	if (cRLIssuer != null)
	    ret += " cRLIssuer = " + cRLIssuer;
	ret += " }";
	return ret;
    }
}
