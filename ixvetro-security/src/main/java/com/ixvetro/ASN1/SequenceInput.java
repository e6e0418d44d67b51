package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream specialized on reading ASN1 sequence. The sequence contents
 * are accessible as if they were from a regular constructed InputStream. When
 * the type of the input stream is known to be a sequence before reading it,
 * this class should be used.
 * 
 */

public class SequenceInput extends ConstructedInputStream {

    public SequenceInput(InputStream in) throws IOException {
        // Expects a universal constructed tag 16, so any other tag throws before the contents are
        // read.
        super(in, 16, 0);
    }
}
