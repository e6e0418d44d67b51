package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.PolicyInformation;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents a Certificate Policies extension
 * for X.509 v3 and later.
 */

public class CertificatePoliciesExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.certificatePolicies;

    private Vector policies;

    /**
     * The constructor.
     */
    public CertificatePoliciesExtension() {
        super(OID);
    }

    /**
     * Gets the sequence of policies,
     * each representing an instance of <code>PolicyInformation.</code>
     * @return Vector
     */
    public Vector getPolicies() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return policies;
     }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CertificatePoliciesExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);
            // A fresh Vector per parse, so a retry after failure starts empty.
            policies = new Vector();

            while(in1.hasMoreElements()) {
                policies.addElement(new PolicyInformation(in1));
            }
            in1.close();

            // At least one PolicyInformation is required; an empty sequence is malformed.
            if (policies.size() == 0) {
                throw new ASN1Exception("Malformed extension contents");
            }
        } catch(IOException e) {
            // Rethrown unchecked, with decoded left false.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the certificate policies.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }

        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
     "certificatePoliciesExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = [");
        // Non-null here, since a successful parse always assigns a non-empty Vector.
        if (getPolicies() != null) {
            buf.append("certificatePolicies = {");
            printComma = false;
            for(int i = 0, size = getPolicies().size(); i < size; i++) {
                if (printComma) {
                    buf.append(", ");
                }
                buf.append(((PolicyInformation)getPolicies().elementAt(i)).toString());
                printComma = true;
            }
            buf.append("}");
        }

        buf.append("]}");
        return buf.toString();
    }

}
