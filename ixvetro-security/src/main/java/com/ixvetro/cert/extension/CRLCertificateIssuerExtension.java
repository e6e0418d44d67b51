/*
 * Decodes a certificate issuer CRL extension value into a list of GeneralName objects. The first
 * toString call does the decoding, then sets the inherited decoded flag so later calls reuse the
 * list. The value must be a SEQUENCE holding at least one GeneralName: an empty one raises
 * ASN1Exception, and IOExceptions become IllegalStateException. No accessor exposes the list, so
 * toString is the only path that triggers decoding.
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
 * This class represents a CRL Certificate Issuer extension.
 */

public class CRLCertificateIssuerExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.certificateIssuer;

    /**
     * Starts as an empty Vector and is replaced by a fresh one on each parse.
     */
    private Vector certificateIssuers = new Vector();

     /**
     * The constructor.
     */
    public CRLCertificateIssuerExtension() {
        super(OID);
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this CRLCertificateIssuerExtension object.
     *
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);

            // A new Vector for each parse keeps a repeated parse from appending to names left by
            // an earlier attempt.
            certificateIssuers = new Vector();
            while(in1.hasMoreElements()) {
                certificateIssuers.addElement(
                    new GeneralName(in1));
            }
            in1.close();
            // A zero-length SEQUENCE decodes without any reader error, so it is rejected here
            // instead.
            if (certificateIssuers.size() == 0) {
                throw new ASN1Exception("No GeneralName defined for extension");
            }
        } catch(IOException e) {
            throw new IllegalStateException(e.toString());
        }

        // Reached only when decoding succeeded. A failed parse leaves decoded false, and the next
        // toString tries again.
        super.decoded = true;
    }

    /**
     * Returns a printable representation of the CRL Certificate Issuer Extension
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }

        StringBuffer buf = new StringBuffer(
      "CRLCertificateIssuerExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = [");
        if (certificateIssuers != null) {
            buf.append("certificateIssuers = {");
            boolean printComma1 = false;
            // Names are joined with ", " inside braces in encoding order, so two names print as
            // {first, second}.
            for(int i = 0, size = certificateIssuers.size(); i < size; i++) {
                if (printComma1) {
                    buf.append(", ");
                }
                buf.append(((GeneralName)certificateIssuers.elementAt(i)).toString());
                printComma1 = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }

}
