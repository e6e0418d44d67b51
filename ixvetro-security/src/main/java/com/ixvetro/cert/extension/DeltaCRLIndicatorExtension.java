package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class represents a CRL Delta extension
 * for X.509 v3 and later.
 */

public class DeltaCRLIndicatorExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.deltaCRLIndicator;

    private BigInteger baseCrlNumber = null;

    /**
     * The constructor.
     */
    public DeltaCRLIndicatorExtension() {
        super(OID);
    }

    /**
     * Gets the number of the base CRL.
     * @return BigInteger
     */
    public BigInteger getBaseCrlNumber() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return baseCrlNumber;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this DeltaCRLIndicatorExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // The whole value is one INTEGER, the number of the base CRL.
            baseCrlNumber = ASN1Integer.readInteger(in);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so getBaseCrlNumber declares no checked
            // exception.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of DeltaCRLIndicator.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return "deltaCRLIndicatorExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = " + getBaseCrlNumber()
            + "}";
    }

}
