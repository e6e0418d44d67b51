/*
 * Wraps an ASN.1 OCTET STRING, universal tag 4, and holds its contents as a byte array. The header
 * is derived from the array length on each call, so encodeTo writes that header followed by the
 * bytes as they currently stand. decodeBytes checks the tag and leaves reading the contents,
 * including any constructed segments, to ASN1Time.readBytes.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1OctetString implements ASN1Object {

    public byte[] bytes;

    public ASN1OctetString(byte[] bytes) {
        // The array is kept rather than copied, so later changes to it change the encoding.
        this.bytes = bytes;
    }

    public ASN1OctetString(InputStream in) throws IOException {
        bytes = decodeBytes(in);
    }

    public static TagHeader createHeader(int length) {
        return new TagHeader(4, 0, 0, length);
    }

    public TagHeader getHeader() {
        return createHeader(bytes.length);
    }

    public String toString() {
        return "OCTET STRING " + ByteUtil.toHex(bytes);
    }

    /**
     * Reads an OCTET STRING and returns its contents. A constructed (BER)
     * encoding is accepted and its segments are joined.
     */
    public static byte[] decodeBytes(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(4);
        return ASN1Time.readBytes(in, h, 4);
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);
        out.write(bytes);
    }
}
