package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Primitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reason code for revoking a certificate.<br>
 * <code> CRLReason ::= ENUMERATED {
 * 	unspecified             (0),
 *	keyCompromise           (1),
 *	cACompromise            (2),
 *	affiliationChanged      (3),
 *	superseded              (4),
 *	cessationOfOperation    (5),
 *	certificateHold         (6),
 *		 -- value 7 is not used
 *	removeFromCRL           (8) }
 * </code>
 */

public class CRLReason implements ASN1Element {

    /**
     * A name to identify this enumerated value
     */
    public static final CRLReason unspecified;
    public static final CRLReason keyCompromise;
    public static final CRLReason caCompromise;
    public static final CRLReason affiliationChanged;
    public static final CRLReason superseded;
    public static final CRLReason cessationOfOperation;
    public static final CRLReason certificateHold;
    /**
     * Code 7 gets an instance only so that values[i] has reason i for every i from 0 to 8. The
     * instance is private.
     */
    private static final CRLReason reserved;
    public static final CRLReason removeFromCRL;

    /**
     * Utility field for enumerating all possible reason codes
     */
    public static final CRLReason[] values;

    /**
     * Names of the ReasonFlags bits, indexed by bit number
     */
    public static final String[] REASON_NAMES = {
	"UNUSED", "KEY COMPROMISE", "CA COMPROMISE", "AFFILIATION CHANGE", "SUPERSEDED",
	"CESSATION OF OPERATION", "CERTIFICATE HOLD", "PRIVILEGE WITHDRAWN", "AA COMPROMISE"};

    /**
     * Holds a reason code from 0 to 8. decode rejects anything outside that range, but accepts 7.
     */
    public int reason;

    static {
	unspecified = new CRLReason (0);
	keyCompromise = new CRLReason (1);
	caCompromise = new CRLReason (2);
	affiliationChanged = new CRLReason (3);
	superseded = new CRLReason (4);
	cessationOfOperation = new CRLReason (5);
	certificateHold = new CRLReason (6);
	reserved = new CRLReason (7);
	removeFromCRL = new CRLReason (8);

	// The array is indexed by reason code. For example, values[8] is removeFromCRL.
	values = new CRLReason[] {
	    unspecified,
	    keyCompromise,
	    caCompromise,
	    affiliationChanged,
	    superseded,
	    cessationOfOperation,
	    certificateHold,
	    reserved,
	    removeFromCRL};
    }

    private CRLReason (int value) {
	reason = value;
    }


    public CRLReason (InputStream in) throws IOException {
	decode (in);
    }

    /**
     * Gets a string representation of this reason object
     */
    public String toString () {

	// Compares codes rather than instances, so a decoded object gets the same name as the constant
	// with its code.
	if (reason == unspecified.reason)
	    return "UNSPECIFIED";
	else if (reason == keyCompromise.reason)
	    return "KEY COMPROMISE";
	else if (reason == caCompromise.reason)
	    return "CA COMPROMISE";
	else if (reason == affiliationChanged.reason)
	    return "AFFILIATION CHANGE";
	else if (reason == superseded.reason)
	    return "SUPERSEDED";
	else if (reason == cessationOfOperation.reason)
	    return "CESSATION OF OPERATION";
	else if (reason == certificateHold.reason)
	    return "CERTIFICATE HOLD";
	else if (reason == removeFromCRL.reason)
	    return "REMOVE FROM CRL";
	// the unused value 7 has no name
	return null;
    }

    public void decode (InputStream in) throws IOException {
	try {
	    // content is read as an INTEGER (tag 2)
	    ASN1Integer crlReason =
		(ASN1Integer) new ASN1Primitive (in).retag (2);
	    reason = crlReason.getIntValue();

	    // make sure we have a valid value
	    if ((reason < 0) || (reason > 8)) {
		// This is a range check only. A code of 7 passes, and toString then returns null for it.
		throw new ASN1Exception ("Unrecognized crl reason value");
	    }

	} catch (ClassCastException cce) {
	    // should never get here as the encoded ASN1Element should be
	    // what we asked for in retag.
	    throw new ASN1Exception (cce.toString());
	}
    }


    // encoded as ENUMERATED (tag 10)
    public void encodeTo (OutputStream out) throws IOException {
	// The INTEGER content is reused and only the outer tag becomes 10.
	new ASN1Primitive (new ASN1Integer (reason),
			   10, 0).encodeTo (out);
    }

    public int getEncodedLength () {
	// Builds the same element as encodeTo, so the reported length matches the bytes written.
	return new ASN1Primitive (new ASN1Integer (reason), 10, 0).getEncodedLength ();
    }

}
