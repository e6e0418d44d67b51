package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;

/**
 * This class represents a CRL Reason extension
 * for X.509 v3 and later.
 */

public class CRLReasonExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.reasonCode;

    private CRLReason reasonCode = null;

     /**
     * The constructor.
     */
    public CRLReasonExtension() {
        super(OID);
    }

    /**
     * Gets the reason code.
     * @return CRLReason The reason code.
     */
    public CRLReason getReasonCode() {
        if (!super.decoded) { parseExtensionValue(); }
        return reasonCode;
    }


    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLReasonExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // The reason is decoded whole by CRLReason from the value bytes.
            reasonCode = new CRLReason(in);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so getReasonCode declares no checked
            // exception.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the CRLReason.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) { parseExtensionValue(); }
        return "CRLReasonExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", reason = " + getReasonCode()
            + "}";
    }

}
