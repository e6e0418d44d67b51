package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;

/**
 * This class represents Authority Information Access Extension
 * for X.509 v3 and later.
 */

public class AuthorityInfoAccessExtension extends Extension {

    private static final ASN1ObjectIdentifier OID = X509Oids.authorityInfoAccess;
    private AuthorityInfoAccess authorityInfoAccess;

    /**
     * The constructor.
     */
    public AuthorityInfoAccessExtension() {
        super(OID);
    }

    /**
     * Gets the sequence containing an arbitrary
     * number of <code>AuthorityInfoAccess</code>.
     * @return AuthorityInfoAccess the sequence.
     */
    public AuthorityInfoAccess getAuthorityInfoAccess(){
        // The value is decoded lazily, on the first read, from the encodedValue held by
        // Extension.
        if (!super.decoded) {
            parseExtensionValue();
        }
        return authorityInfoAccess;
    }

    /**
     * This method parses the encoded ASN.1 value and populate the
     * fields in this AuthorityInfoAccessExtension object.
     */
    private void parseExtensionValue() {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(encodedValue);
            authorityInfoAccess = new AuthorityInfoAccess(in);
            // An empty sequence is rejected, so a decoded extension always holds at least one
            // access description.
            if (authorityInfoAccess.size() == 0) {
                throw new ASN1Exception("Malformed extension contents");
            }
        } catch(IOException e) {
            // Decoding errors come out as unchecked IllegalStateException, so getters and toString
            // declare no IOException.
            throw new IllegalStateException(e.toString());
        }

        // Set only after a successful parse, so a failed parse is tried again on the next call.
        super.decoded = true;
    }

    /**
     * Returns a printable representation of the Authority Information Access.
     * @return String A printable representation
     */
    public String toString() {
        if (!super.decoded) {
            parseExtensionValue();
        }
        return "authorityInfoAccessExtension {oid = " + OID.getDotted()
            + ", critical = " + critical
            + ", value = " + getAuthorityInfoAccess() + "}";
    }

}
