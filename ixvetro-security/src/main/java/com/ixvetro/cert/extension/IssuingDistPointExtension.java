/*
 * Holds the issuing distribution point extension of a CRL, which has five optional parts: a
 * distribution point name, the only-user, only-CA and indirect-CRL flags, and a set of reason
 * flags. Getters and toString decode lazily through parseExtensionValue, which reads the SEQUENCE
 * elements in tag order [0] to [4] and gives each absent part its default, null or false. When no
 * encoded value exists, parseExtensionValue first builds one from the current fields with
 * encodeExtensionValue and then decodes it back. IOExceptions during decoding are rethrown as
 * IllegalStateException.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Primitive;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/**
 * This class represents a Issuing Distribution Point extension
 * for X.509 v3 and later.
 */

public class IssuingDistPointExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.issuingDistributionPoint;

    /**
     * Decoded from the [0] element, or null when it is absent.
     */
    private CRLDistPointName distributionPoint = null;
    private boolean onlyContainsUserCerts = false;
    private boolean onlyContainsCACerts = false;
    /**
     * One entry per bit of the [3] BIT STRING, where entry i holds bit i. toString prints each set
     * entry as CRLReason.REASON_NAMES[i]. Null when [3] is absent.
     */
    private boolean[] onlySomeReasons;
    /**
     * Incremented once per bit copied while parsing, and set to 0 when [3] is absent.
     * encodeExtensionValue writes reason bits only when this count is positive.
     */
    private int reasonFlagCount;
    private boolean indirectCrl = false;

    /**
     * The constructor.
     */
    public IssuingDistPointExtension() {
        super(OID);
    }

    /**
     * Gets the <code>CRLDistPointName</code>
     * of this extension.
     * @return CRLDistPointName
     */
    public CRLDistPointName getDistributionPoint() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return distributionPoint;
    }

    /**
     * Indicate whether only user certificates are included
     * in the corresponding CRL.
     * @return boolean true if only user certificates are included
     *                 in the corresponding CRL.
     */
     public boolean getOnlyContainsUserCerts() {
        if (!super.decoded) { parseExtensionValue(); }
        return onlyContainsUserCerts;
    }

    /**
     * Indicate whether only CA certificates are included
     * in the corresponding CRL.
     * @return boolean true if only CA certificates are included
     *                 in the corresponding CRL.
     */
     public boolean getOnlyContainsCACerts() {
        if (!super.decoded) { parseExtensionValue(); }
        return onlyContainsCACerts;
    }

    /**
     * Indicate whether the CRL include other certificates
     * from certificate issuers other than the CRL issuers.
     * @return boolean true if the CRL include other certificates
     *                 from certificate issuers other than the CRL
     *                 issuers.
     */
    public boolean getIndirectCrl() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return indirectCrl;
    }

    /**
     * Encodes the current fields into an extension value
     * and marks them as decoded.
     */
    private byte[] encodeExtensionValue() {
        // Only parts that differ from their defaults are written, mirroring the defaults
        // parseExtensionValue gives absent tags. With only indirectCrl true, for example, the
        // result is a SEQUENCE holding a single [4] BOOLEAN TRUE.
        ASN1Sequence seq = new ASN1Sequence();
        if (distributionPoint != null) {
            seq.addElement(
                new ASN1Constructed(distributionPoint, 0));
        }
        if (onlyContainsUserCerts) {
            seq.addElement(
                new ASN1Primitive(new ASN1Boolean(true), 1));
        }
        if (onlyContainsCACerts) {
            seq.addElement(
                new ASN1Primitive(new ASN1Boolean(true), 2));
        }
        if (onlySomeReasons != null
            && reasonFlagCount > 0) {
            ASN1BitString bitStr =
                new ASN1BitString(
                    onlySomeReasons.length);

            // Bit i is set exactly where onlySomeReasons[i] is true, the reverse of the getBit
            // loop in parseExtensionValue.
            for (int i = 0; i < onlySomeReasons.length; i++) {
                if (onlySomeReasons[i]) {
                    bitStr.setBit(i);
                }
            }
            seq.addElement(new ASN1Primitive(bitStr, 3));
        }
        if (indirectCrl) {
            seq.addElement(
                new ASN1Primitive(new ASN1Boolean(true), 4));
        }
        byte[] value = ByteUtil.toBytes(seq);
        // The fields count as decoded because the bytes were produced from them.
        // parseExtensionValue still reads these bytes back right after.
        super.decoded = true;
        return value;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this IssuingDistPointExtension object.
     */
    private void parseExtensionValue() {
        try {
            // With no encoded value yet, the current fields are encoded and stored first, so the
            // read below always has bytes to parse.
            if (encodedValue == null) {
                setEncodedValue(encodeExtensionValue());
            }

            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            ConstructedInputStream in1 = new SequenceInput(in);

            // Each optional part checks hasMoreElements before peeking, so a peek is made only
            // when an element remains. An empty SEQUENCE yields a null name and all flags false.
            if (in1.hasMoreElements() && in1.peekTagNumber() == 0) {
                // The [0] element is opened as its own constructed stream, so CRLDistPointName is
                // decoded from that element's contents alone.
                ConstructedInputStream namesIn =
                    new ConstructedInputStream(in1, 0);
                distributionPoint = new CRLDistPointName(namesIn);
                namesIn.close();
            } else {
                distributionPoint = null;
            }

            if (in1.hasMoreElements() && in1.peekTagNumber() == 1) {
                // 1 is the universal BOOLEAN tag. The [2] and [4] branches below pass the same
                // value because they also hold BOOLEANs; the context tag is what peekTagNumber
                // distinguishes.
                in1.checkTag(1);
                onlyContainsUserCerts = ASN1Boolean.readBoolean(in1);
            } else {
                onlyContainsUserCerts = false;
            }
            if (in1.hasMoreElements() && in1.peekTagNumber() == 2) {
                in1.checkTag(1);
                onlyContainsCACerts = ASN1Boolean.readBoolean(in1);
            } else {
                onlyContainsCACerts = false;
            }
            // Declared outside the loop so the exception message can report the bit index where
            // reading stopped.
            int i = 0;
            if (in1.hasMoreElements() && in1.peekTagNumber() == 3) {
                // 3 is the universal BIT STRING tag, matching the ASN1BitString read next.
                in1.checkTag(3);

                ASN1BitString bitStr = new ASN1BitString(in1);
                // The array length follows the bit string length. A 9-bit string gives 9 entries,
                // and reasonFlagCount grows by 9 once all bits are copied.
                onlySomeReasons =
                    new boolean[bitStr.getBitLength()];
                try {
                    for (i = 0; i < onlySomeReasons.length; i++) {
                        onlySomeReasons[i] = bitStr.getBit(i);
                        reasonFlagCount++;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An ArrayIndexOutOfBoundsException from getBit becomes an ASN1Exception
                    // naming the index i that was reached.
                    throw new ASN1Exception("Unknown reasons flag: " +i);
                }
            } else {
                onlySomeReasons = null;
                reasonFlagCount = 0;
            }

            if (in1.hasMoreElements() && in1.peekTagNumber() == 4) {
                in1.checkTag(1);
                indirectCrl = ASN1Boolean.readBoolean(in1);
            } else {
                indirectCrl = false;
            }

            in1.close();
        } catch(IOException e) {
            throw new IllegalStateException(e.toString());
        }

        // Reached only when every present part decoded.
        super.decoded = true;
    }

    /**
     * Returns a printable representation of the IssuingDistributionPoint.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }

        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
      "issuingDistPointExtension {oid = " + OID.getDotted()
           + ", critical = " + critical
           + ", value = [");
        if (getDistributionPoint() != null) {
            buf.append("distPointName = "
                + getDistributionPoint());
            printComma = true;
         }

         // printComma is true here only if a name was printed, so the flag list either follows it
         // with ", " or opens the value.
         if (printComma) {
            buf.append(", ");
        }
        buf.append("onlyContainsUserCerts = "
            + getOnlyContainsUserCerts());
        buf.append(", onlyContainsCACerts = " + getOnlyContainsCACerts());
        buf.append(", onlySomeReasons = {");
        // Only set bits are listed, by name. For example, bits 1 and 3 set print as two names
        // separated by ", ". With no [3] element, "null" appears inside the braces.
        if (onlySomeReasons != null) {
            printComma = false;
            for (int i = 0; i < onlySomeReasons.length; i++) {
                if (onlySomeReasons[i]) {
                    if (printComma) {
                        buf.append(", ");
                    }
                    buf.append(CRLReason.REASON_NAMES[i]);
                    printComma = true;
                }
            }
        } else {
            buf.append("null");
        }
        buf.append("}");

        buf.append(", indirectCRL = " + getIndirectCrl());

        buf.append("]}");
        return buf.toString();
    }

}
