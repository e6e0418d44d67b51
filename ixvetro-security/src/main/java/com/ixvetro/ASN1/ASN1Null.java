/*
 * Represents the universal NULL element, which has no content. It encodes as the two bytes 0x05
 * 0x00 from one shared header, and decoding accepts only that exact header.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Null implements ASN1Object {
    private final static TagHeader header = new TagHeader(5, 0, 0, 0);

    public ASN1Null() {}

    public ASN1Null(InputStream in) throws IOException {
        decode(in);
    }

    public TagHeader getHeader() {
        return header;
    }

    public String toString() {
        return "NULL";
    }

    public void decode(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(5);
        h.checkEncoding(0);
        // A NULL carries no contents, so any non-zero length is rejected.
        if (h.length != 0)
            throw new ASN1Exception("NULL object has non-zero length.");
    }

    public int getEncodedLength() {
        return header.getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        header.encodeTo(out);
    }
}
