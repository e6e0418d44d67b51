/*
 * Decodes an issuer alternative name extension value into a list of GeneralName entries, one per
 * element of the outer SEQUENCE. Decoding happens on the first toString call, and the inherited
 * decoded flag then stops later calls from decoding again. A SEQUENCE with no names raises
 * ASN1Exception. IOExceptions are rethrown as IllegalStateException and leave decoded false. No
 * getter exists, so the names are visible only through toString.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class represents an Issuer Alternative Name extension
 * for X.509 v3 and later.
 */

public class IssuerAltNameExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.issuerAltName;

    /**
     * Empty until parsed. Each parse swaps in a new Vector holding the decoded names.
     */
    private Vector issuerNames = new Vector();

    /**
     * The constructor.
     */
    public IssuerAltNameExtension() {
        super(OID);
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this IssuerAltNameExtension object.
     *
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream stream =
                new ByteArrayInputStream(encodedValue);
            // stream is the raw byte source, and in iterates over the SEQUENCE elements. in is
            // passed straight to each GeneralName constructor, which reads its entry from it.
            ConstructedInputStream in = new SequenceInput(stream);
            issuerNames = new Vector();

            while (in.hasMoreElements()) {
                issuerNames.addElement(
                    new GeneralName(in));
            }
            in.close();
            // A zero-length SEQUENCE decodes cleanly, so the rule that at least one name is
            // present is enforced here.
            if (issuerNames.size() == 0) {
                throw new ASN1Exception("No GeneralName defined for extension");
            }
        } catch(IOException e) {
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the Issuer Alternative Names.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }

        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
          "issuerAltNameExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = [");
        // Names print in encoding order inside braces, separated by ", ".
        if (issuerNames != null) {
            buf.append("issuerAltNames = {");
            printComma = false;
            for(int i = 0, size = issuerNames.size(); i < size; i++) {
                if (printComma) {
                    buf.append(", ");
                }
                buf.append(
                    ((GeneralName)issuerNames.elementAt(i)).toString());
                printComma = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }

}
