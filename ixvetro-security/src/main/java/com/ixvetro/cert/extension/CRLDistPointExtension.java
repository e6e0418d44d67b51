package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents a CRLDistributionPoints extension
 * for X.509 v3.
 */

public class CRLDistPointExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.cRLDistributionPoints;

    private Vector distributionPoints = new Vector();

    /**
     * The constructor.
     */
    public CRLDistPointExtension() {
        super(OID);
    }

    /**
     * Gets the list of <code>CRLDistPoint</code>
     * objects that identify where CRLs issued by this CA are
     * published.
     * @return Vector The Vector of distribution points.
     */
    public Vector getDistributionPoints(){
        if (!super.decoded) {
            parseExtensionValue();
        }
        return distributionPoints;
    }


    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLDistPointExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);

            // The list is cleared and reused rather than replaced, so a Vector handed out earlier
            // by the getter sees the new contents.
            if (distributionPoints == null) {
                distributionPoints = new Vector();
            } else {
                distributionPoints.removeAllElements();
            }
            while (in1.hasMoreElements()) {
                distributionPoints.addElement(
                    new CRLDistPoint(in1));
            }
            in1.close();
            // At least one distribution point is required; an empty sequence is malformed.
            if (distributionPoints.size() == 0) {
               throw new ASN1Exception("Malformed extension contents");
            }
        } catch(IOException e) {
            // Decoding errors become IllegalStateException and leave decoded false, so a later
            // call parses again.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the CRL Distribution Point.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
            "crlDistPointExtension { oid = " + OID.getDotted()
            + ", critical = "+ critical
            + ", value = [");
        // This is always true after a successful parse; an empty list could not get this far.
        if (getDistributionPoints() != null) {
            buf.append("CRLDistributionPoints = { ");
            printComma = false;
            for (int i = 0, size = getDistributionPoints().size(); i < size; i++) {
                if (printComma) {
                    buf.append(", ");
                }
                buf.append(((CRLDistPoint)getDistributionPoints().elementAt(i)).toString());
                printComma = true;
            }
            buf.append(" }");
        }
        buf.append("] }");
        return buf.toString();
    }

}
