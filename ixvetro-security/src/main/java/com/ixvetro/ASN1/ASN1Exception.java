/*
 * Parse errors for ASN.1 input, carried through the existing IOException paths.
 */
package com.ixvetro.ASN1;

import java.io.IOException;

public class ASN1Exception extends IOException {
    public ASN1Exception() {
        super();
    }

    public ASN1Exception(String s) {
        super(s);
    }
}
