package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1BitString implements ASN1Object {

    /**
     * The bits, without the leading unused-bits octet. Bit 0 is the most
     * significant bit of bits[0].
     */
    public byte[] bits;

    /**
     * Number of unused bits (0 to 7) at the end of the last byte.
     */
    private int unusedBits;

    /**
     * The unused-bits count stays 0 here, so the bit length is eight times the array length.
     */
    public ASN1BitString(byte[] bits) {
        this.bits = bits;
    }

    /**
     * Creates a string of bitLength zero bits.
     */
    public ASN1BitString(int bitLength) {
        // For example a bitLength of 10 needs 2 bytes, leaving 6 unused bits in the last one.
        bits = new byte[(bitLength + 7) / 8];
        unusedBits = (8 - bitLength % 8) % 8;
    }

    public ASN1BitString(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(3);
        h.checkEncoding(0);
        byte[] b = h.readContents(in);
        // The first octet is the unused-bits count.
        if (b.length == 0 || b[0] < 0 || b[0] > 7 || (b.length == 1 && b[0] != 0))
            throw new ASN1Exception("Invalid BIT STRING contents.");
        unusedBits = b[0];
        bits = new byte[b.length - 1];
        System.arraycopy(b, 1, bits, 0, bits.length);
    }

    public TagHeader getHeader() {
        // The content length counts the leading unused-bits octet as well as the bits.
        return new TagHeader(3, 0, 0, bits.length + 1);
    }

    /**
     * Bit i lives in byte i / 8 under mask 0x80 >> (i % 8); i = 10 tests bits[1] & 0x20. An index
     * past the array throws ArrayIndexOutOfBoundsException.
     */
    public boolean getBit(int i) {
        return (bits[i >> 3] & (0x80 >> (i & 7))) != 0;
    }

    public void setBit(int i) {
        bits[i >> 3] |= 0x80 >> (i & 7);
    }

    public int getBitLength() {
        // Two bytes with 6 unused bits give 10.
        return 8 * bits.length - unusedBits;
    }

    public String toString() {
        return "BIT STRING " + ByteUtil.toHex(bits) + " (" + unusedBits + " unused)";
    }

    /**
     * Reads a BIT STRING and returns its bits without the unused-bits octet.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return new ASN1BitString(in).bits;
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);
        out.write(unusedBits);
        out.write(bits);
    }
}
