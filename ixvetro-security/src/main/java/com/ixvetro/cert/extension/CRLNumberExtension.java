package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class represents a CRL Number extension
 * for X.509 v3 and later.
 */

public class CRLNumberExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.cRLNumber;

    private BigInteger crlNumber = null;

    /**
     * The constructor.
     */
    public  CRLNumberExtension() {
        super(OID);
    }

    /**
     * Gets the sequence number of the CRL.
     * @return BigInteger representing the CRL number.
     */
    public BigInteger getCrlNumber(){
        if (!super.decoded) { parseExtensionValue(); }
        return crlNumber;
    }


    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLNumberExtension object.
     *
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // The whole value is one INTEGER; BigInteger keeps CRL numbers of any length.
            crlNumber = ASN1Integer.readInteger(in);
        } catch (IOException e) {
            // On failure decoded stays false and the next getter call decodes again.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the CRLNumber.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) { parseExtensionValue(); }
        return "CRLNumberExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = " + getCrlNumber()
            + "}";
    }

}
