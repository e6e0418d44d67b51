package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class represents a basic constraints extension
 * for X.509 v3 and later.
 */

public class BasicConstraintsExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.basicConstraints;

    private boolean ca = false;
    private BigInteger pathLenConstraint = null;

    /**
     * The constructor.
     */
    public BasicConstraintsExtension() {
        super(OID);
    }

    /**
     * Indicates whether the certified public key may be used to
     * verify certificate signatures.
     * @return boolean true if the subject may act as a CA.
     */
    public boolean getCa() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return ca;
    }

    /**
     * Gets the path length constraint.
     * @return BigInteger the path length constraint, or null if absent.
     */
    public BigInteger getPathLenConstraint() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return pathLenConstraint;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this BasicConstraintsExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);

            // The optional cA BOOLEAN appears only when the first element carries tag number 1;
            // otherwise ca stays false.
            if (in1.hasMoreElements()) {
                if (in1.peekTagNumber() == 1) {
                    ca = ASN1Boolean.readBoolean(in1);
                }
            }

            // A path length may follow only when cA is true; a path length with cA false is
            // rejected as malformed.
            if (in1.hasMoreElements()) {
                if (ca) {
                        pathLenConstraint =
                        ASN1Integer.readInteger(in1);
                } else {
                    throw new ASN1Exception("Malformed extension contents");
                }
            }
            in1.close();
        } catch(IOException e) {
            // Failures surface as IllegalStateException, so callers of getCa or
            // getPathLenConstraint see no checked exception.
            throw new IllegalStateException(e.toString());
        }

        // Set only after the whole sequence is read, so a failure leaves the object undecoded and
        // the next call parses again.
        super.decoded = true;
    }


    /**
     * Returns a printable representation of the basic constraints.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return "basicConstraintsExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = ["
            + " CA = " + getCa()
            + ((getPathLenConstraint() != null)?
           ", pathLen = " + getPathLenConstraint() : "")
            + "]}";
    }

}
