package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1OctetString implements ASN1Object {

    public byte[] bytes;

    public ASN1OctetString(byte[] bytes) {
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
        return readSegments(in, h);
    }

    /**
     * Follows up from a header already read: primitive contents are returned as
     * they are, constructed contents are read segment by segment, each with the
     * same universal tag, and concatenated in order.
     */
    static byte[] readSegments(InputStream in, TagHeader h) throws IOException {
        if (h.encoding == 0)
            return h.readContents(in);

        ByteArrayOutput buf = new ByteArrayOutput();
        ConstructedInputStream cis = new ConstructedInputStream(in, h);
        while (cis.hasMoreElements()) {
            TagHeader sh = new TagHeader(cis);
            sh.checkTagClass(0);
            sh.checkTagNumber(h.tagNumber);
            buf.write(readSegments(cis, sh));
        }
        cis.finish();
        return buf.toByteArray();
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);
        out.write(bytes);
    }
}
