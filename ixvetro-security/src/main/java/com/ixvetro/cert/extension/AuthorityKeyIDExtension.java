/*
 * Decodes an authority key identifier extension value from the DER bytes held by Extension.
 * Decoding is lazy: the first getter or toString call runs parseExtensionValue, which fills the
 * key identifier, issuer names and serial number, then sets the inherited decoded flag so later
 * calls reuse them. The value is a SEQUENCE whose context-tagged parts are read in the order [0],
 * [1], [2]. The key identifier may stand alone, but the issuer names and serial number are read as
 * a pair. IOExceptions from decoding come out of the getters and toString as
 * IllegalStateException.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * This class represents an Authority Key ID extension
 * for X.509 v3 and later.
 */

public class AuthorityKeyIDExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.authorityKeyIdentifier;

    /**
     * Null until decoding, and stays null when the [0] element is absent.
     */
    private byte[] keyIdentifier = null;
    /**
     * Vector of GeneralName built from the [1] element, or null when only a key identifier is
     * present. It has no getter, so only toString reads it.
     */
    private Vector authorityCertIssuer = null;
    /**
     * Read from the [2] element, or null in the key-identifier-only case.
     */
    private BigInteger authorityCertSerialNumber = null;

    /**
     * The constructor.
     */
    public AuthorityKeyIDExtension() {
        super(OID);
    }

    /**
     * Gets a means of identification of the public key corresponding
     * to the authority's signing private key.
     * @return byte[] Representing the key identifier.
     */
    public byte[] getKeyIdentifier() {
        // The decoded flag is set only at the end of a successful parse, so a parse that throws is
        // run again on the next call.
        if (!super.decoded) {
            parseExtensionValue();
        }
        return keyIdentifier;
    }

    /**
     * Gets BigInteger value representing the certificate
     * serial number of the certificate containing
     * authority's public key.
     * @return BigInteger representing the certificate
     *         serial number.
     */
    public BigInteger getAuthorityCertSerialNumber() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return authorityCertSerialNumber;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this AuthorityKeyIDExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            // in1 walks the elements inside the outer SEQUENCE. The peeks below look at the next
            // element's context tag before it is decoded.
            ConstructedInputStream in1 = new SequenceInput(in);

            if (in1.peekTagNumber() == 0) {
                // 4 is the universal OCTET STRING tag, matching the ASN1OctetString decoder used
                // on the [0] element next.
                in1.checkTag(4);
                keyIdentifier= ASN1OctetString.decodeBytes(in1);
            } else {
                keyIdentifier = null;
            }

            // Early exit for a value that carries only a key identifier. For example, SEQUENCE {
            // [0] with 20 bytes } yields a 20-byte keyIdentifier with issuer and serial left null.
            if (keyIdentifier != null && !in1.hasMoreElements()) {
                authorityCertIssuer = null;
                authorityCertSerialNumber = null;
                in1.close();
                super.decoded = true;
                return;
            }

            // From here on, [1] issuer names followed by [2] serial are both required. Input that
            // does not stop after [0] and lacks either one raises ASN1Exception.
            if (in1.peekTagNumber() == 1) {
                // 16 is the universal SEQUENCE tag, so the [1] element is opened as a nested
                // sequence of GeneralName entries read through in2.
                in1.checkTag(16);
                ConstructedInputStream in2 =
                    new SequenceInput(in1);

                authorityCertIssuer = new Vector();
                while(in2.hasMoreElements()) {
                    authorityCertIssuer.addElement
                        (new GeneralName(in2));
                }
                in2.close();
            } else {
                throw new ASN1Exception("Malformed extension contents");
            }

            if (in1.peekTagNumber() == 2) {
                // 2 is the universal INTEGER tag, matching readInteger below.
                in1.checkTag(2);
                authorityCertSerialNumber =
                    ASN1Integer.readInteger(in1);
            } else {
                throw new ASN1Exception("Malformed extension contents");
            }

            in1.close();
        } catch(IOException e) {
            // Rethrows reader failures unchecked. decoded stays false in that case.
            throw new IllegalStateException(e.toString());
        }

        super.decoded = true;
    }

    /**
     * Returns a printable representation of the Authority Key ID.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }

        // printComma puts ", " only between parts that are present. Parts always print as keyID,
        // serialNo, issuer, so a key-only value prints just "value = [keyID = ...]".
        boolean printComma = false;
        StringBuffer buf = new StringBuffer(
      "authorityKeyIDExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = [");
        if (getKeyIdentifier() != null) {
            buf.append("keyID = " + ByteUtil.toHex(getKeyIdentifier()));
            printComma = true;
        }
        if (getAuthorityCertSerialNumber() != null) {
            if (printComma) {
                buf.append(", ");
            }
            buf.append("serialNo = " + getAuthorityCertSerialNumber());
            printComma = true;
        }
        // Read from the field directly because it has no getter. The parse at the top of this
        // method has already filled it.
        if (authorityCertIssuer != null) {
            if (printComma) {
                buf.append(", ");
            }
            buf.append("issuer = {");
            boolean printComma1 = false;
            for(int i = 0, size = authorityCertIssuer.size();
                i < size; i++) {
                if (printComma1) {
                    buf.append(", ");
                }
                buf.append(((GeneralName)authorityCertIssuer.elementAt(i)).toString());
                printComma1 = true;
            }
            buf.append("}");
        }

        buf.append("]}");
        return buf.toString();
    }

}
