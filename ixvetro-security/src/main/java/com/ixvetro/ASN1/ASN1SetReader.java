package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream specialized on reading an ASN1 set, the same way
 * SequenceInput reads a sequence.
 */
public class ASN1SetReader extends ConstructedInputStream {

    public ASN1SetReader(InputStream in) throws IOException {
        // Expects a universal constructed tag 17.
        super(in, 17, 0);
    }
}
