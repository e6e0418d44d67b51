/*
 * Decodes an extended key usage extension value into a list of key purpose object identifiers,
 * reading one ASN1ObjectIdentifier per element of the outer SEQUENCE. Decoding runs on the first
 * toString call and sets the inherited decoded flag so it is not repeated. There is no getter, so
 * the list is seen only through toString. An empty SEQUENCE raises ASN1Exception, and IOExceptions
 * are rethrown as IllegalStateException.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents an Extended Key Usage extension
 * for X.509 v3 and later.
 */

public class ExtKeyUsageExtension extends Extension {
    private static final ASN1ObjectIdentifier OID = X509Oids.extKeyUsage;

    /**
     * Holds ASN1ObjectIdentifier elements in encoding order. It starts empty and is replaced on
     * each parse.
     */
    private Vector keyPurposeIds = new Vector();
    /**
     * The constructor.
     */
    public ExtKeyUsageExtension() {
        super(OID);
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this ExtKeyUsageExtension object.
     *
     */
    private void parseExtensionValue() {
        try {
            // Each parse starts from an empty list rather than appending to the result of an
            // earlier run.
            keyPurposeIds = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);
            while (in1.hasMoreElements()) {
                keyPurposeIds.addElement(
                    new ASN1ObjectIdentifier(in1));
            }
            in1.close();
            // At least one purpose is required. An encoded SEQUENCE with no elements reaches here
            // with size 0 and is rejected.
            if (keyPurposeIds.size() == 0) {
                throw new ASN1Exception("Malformed extension contents");
            }
        } catch(IOException e) {
            throw new IllegalStateException(e.toString());
        }

        // Set only after the list is complete and non-empty, so any failure leaves decoded false.
        super.decoded = true;
    }

    /**
     * Returns a printable representation of the Extended Key Usage.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded)  {
            parseExtensionValue();
        }

        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
          "extKeyUsageExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = [");
        if (keyPurposeIds != null) {
            buf.append("OIDs of key usage = {");
            printComma = false;
            // Purposes print in the order they were encoded, separated by ", ".
            for(int i = 0, size = keyPurposeIds.size(); i < size; i++) {
                if (printComma) {
                    buf.append(", ");
                }
                buf.append(((ASN1ObjectIdentifier)keyPurposeIds.elementAt(i)).toString());
                printComma = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }

}
