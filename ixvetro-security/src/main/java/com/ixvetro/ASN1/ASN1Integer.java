/*
 * Holds an ASN.1 INTEGER as a BigInteger, either given directly or read from universal tag 2. The
 * header is rebuilt from the value's minimal two's-complement bytes on every call to getHeader,
 * getEncodedLength or encodeTo. Because of this, changing the public value field between calls
 * changes the encoding. Decoding reads the contents back as a signed big-endian number.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class ASN1Integer implements ASN1Object {

    /**
     * The value; the header is derived from it on each use.
     */
    public BigInteger value;

    public ASN1Integer(BigInteger value) {
        this.value = value;
    }

    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    public ASN1Integer(InputStream in) throws IOException {
        value = readInteger(in);
    }

    public TagHeader getHeader() {
        // Contents are the minimal two's-complement bytes, so -129 takes 2 bytes, FF 7F.
        return new TagHeader(2, 0, 0, value.toByteArray().length);
    }

    public int getIntValue() {
        // Only the low 32 bits are kept, so a value beyond int range wraps; for example 2^32 + 5
        // gives 5.
        return value.intValue();
    }

    public boolean hasValue(long v) {
        return value.equals(BigInteger.valueOf(v));
    }

    public String toString() {
        return "INTEGER " + value;
    }

    /**
     * Reads a universal INTEGER and returns its value.
     */
    public static BigInteger readInteger(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(2);
        byte[] b = h.readContents(in);
        // BigInteger rejects an empty array with a NumberFormatException, so checking here reports
        // the empty case as an ASN1Exception instead.
        if (b.length == 0)
            throw new ASN1Exception("INTEGER object has zero length.");
        return new BigInteger(b);
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        // The bytes are computed once and used for both the header length and the contents, so the
        // two always agree.
        byte[] b = value.toByteArray();
        new TagHeader(2, 0, 0, b.length).encodeTo(out);
        out.write(b);
    }
}
