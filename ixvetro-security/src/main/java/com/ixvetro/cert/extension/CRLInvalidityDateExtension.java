package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Time;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.Date;

/**
 * This class represents a CRL InvalidityDate extension
 * for X.509 v3 and later.
 */

public class CRLInvalidityDateExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.invalidityDate;

    private Date invalidityDate = null;

    /**
     * The constructor.
     */
    public CRLInvalidityDateExtension() {
        super(OID);
    }

    /**
     * Gets a <code>Date,</code> the date on
     * which it is known or suspected that the private key was compromised
     * or that the certificate otherwise became invalid.
     * @return Date
     */
    public Date getInvalidityDate() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return invalidityDate;
    }



    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLInvalidityDateExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // The value is a single time element read straight from the bytes, with no enclosing
            // sequence.
            invalidityDate = ASN1Time.readTime(in);
        } catch (IOException e) {
            // Wrapped as an unchecked exception; decoded stays false after a failure.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the CRL InvalidityDate.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return "CRLInvalidityDateExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = " + getInvalidityDate()
            + "}";
    }

}
