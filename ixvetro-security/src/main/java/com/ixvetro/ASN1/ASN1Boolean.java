/*
 * Models an ASN.1 BOOLEAN that is either given directly or read from a stream. All instances share
 * one static header, because the contents are always a single octet. Reading checks for universal
 * tag 1 and a length of one before taking that octet. Encoding writes the shared header and then
 * 0xFF or 0.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Boolean implements ASN1Object {
    /**
     * Universal class, tag 1, primitive, one content octet.
     */
    private final static TagHeader header = new TagHeader(1, 0, 0, 1);

    private boolean value;

    public ASN1Boolean(boolean value) {
        this.value = value;
    }

    public ASN1Boolean(InputStream in) throws IOException {
        value = readBoolean(in);
    }

    public TagHeader getHeader() {
        return header;
    }

    public String toString() {
        return "BOOLEAN " + value;
    }

    /**
     * Reads a BOOLEAN; any non-zero content octet is true.
     */
    public static boolean readBoolean(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(1);
        // Any length other than one is refused here, so the index below always reads the single
        // content octet.
        if (h.length != 1)
            throw new ASN1Exception("BOOLEAN object has length " + h.length + '.');
        return h.readContents(in)[0] != 0;
    }

    public int getEncodedLength() {
        // Both the tag and the content length are fixed, so the static header alone gives the
        // total encoded length.
        return header.getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        header.encodeTo(out);
        // DER writes true as 0xFF.
        out.write(value ? 0xFF : 0);
    }
}
