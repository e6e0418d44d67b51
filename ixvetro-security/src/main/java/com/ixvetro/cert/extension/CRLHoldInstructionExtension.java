package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;

/**
 * This class represents a CRL HoldInstruction extension
 * for X.509 v3 and later.
 */

public class CRLHoldInstructionExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.holdInstructionCode;

    private ASN1ObjectIdentifier holdInstructionCode = null;

    /**
     * The constructor.
     */
    public CRLHoldInstructionExtension() {
        super(OID);
    }

    /**
     * Gets the <code>ASN1ObjectIdentifier</code> object identifier
     * that describes a specific hold instruction.
     * @return ASN1ObjectIdentifier
     */
    public ASN1ObjectIdentifier getHoldInstructionCode() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return holdInstructionCode;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLHoldInstructionExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // The whole value is a single OBJECT IDENTIFIER with no enclosing sequence.
            holdInstructionCode =
                new ASN1ObjectIdentifier(in);
        } catch (IOException e) {
            // Failures surface as IllegalStateException; decoded stays false so the next call
            // parses again.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of CRL HoldInstruction.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return "CRLHoldInstructionExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = " + getHoldInstructionCode()
            + "}";
    }

}
