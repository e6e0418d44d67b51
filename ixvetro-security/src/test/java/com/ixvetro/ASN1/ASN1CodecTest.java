/*
 * Checks the DER codec byte for byte. Values built from the typed ASN1 classes are encoded to hex
 * and compared with expected strings, and hex is parsed back through ASN1Codec.readObject and
 * compared by value. Further tests cover the set ordering rule and BER indefinite lengths on
 * constructed OCTET STRINGs and sequences. They also check that closing a nested
 * ConstructedInputStream leaves its parent positioned just after it, and that bad inputs are
 * rejected with an IOException.
 */
package com.ixvetro.ASN1;

import static com.ixvetro.utils.ByteUtil.hexToBytes;
import static com.ixvetro.utils.ByteUtil.toBytes;
import static com.ixvetro.utils.ByteUtil.toHex;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** DER encoding and decoding through ASN1Codec, ConstructedInputStream and the typed classes. */
class ASN1CodecTest {

    /**
     * Gives the hex text of the encoding, so expected encodings can be written as tag, length and
     * content digits.
     */
    static String der(ASN1Element e) {
        return toHex(toBytes(e));
    }

    /**
     * Parses one element from the start of the bytes; the failure tests rely on this throwing for
     * short or malformed input.
     */
    static ASN1Element read(String hex) throws IOException {
        return ASN1Codec.readObject(hexToBytes(hex));
    }

    @Test
    void typesEncodeToKnownDerAndDecodeBack() throws IOException {
        // pkcs1Oid extended by the arcs 1 and 1: 0x2a packs 1.2 as 40*1+2, and 840 and 113549
        // follow in base-128 groups whose high bit marks continuation.
        ASN1ObjectIdentifier rsa = new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 1);
        assertEquals("06092a864886f70d010101", der(rsa));
        ASN1Element oid = read("06092a864886f70d010101");
        assertEquals(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"), oid);
        assertTrue(((ASN1ObjectIdentifier) oid).matches(ASN1Codec.pkcs1Oid, 1, 1));
        // First arc 2 lets the second arc reach past 39: 2.999 is the single sub-identifier 1079.
        assertEquals("2.999.3", ((ASN1ObjectIdentifier) read("0603883703")).getDotted());

        // Two's complement in the shortest form: -129 is ff7f, and 128 needs a leading 00 because
        // a lone 0x80 would read as negative.
        assertEquals("0202ff7f", der(new ASN1Integer(-129)));
        assertEquals("02020080", der(new ASN1Integer(128)));
        assertEquals(BigInteger.valueOf(-129), ((ASN1Integer) read("0202ff7f")).value);

        // Ten bits need two content bytes, so the leading octet says 6 bits are unused; bit 0 is
        // the high bit of the first byte (0x80) and bit 9 the second bit of the next (0x40).
        ASN1BitString flags = new ASN1BitString(10);
        flags.setBit(0);
        flags.setBit(9);
        assertEquals("0303068040", der(flags));
        ASN1BitString bits = (ASN1BitString) read("0303068040");
        assertEquals(10, bits.getBitLength());
        assertTrue(bits.getBit(0) && bits.getBit(9) && !bits.getBit(1));

        assertEquals("0101ff", der(new ASN1Boolean(true)));
        assertEquals("040201ff", der(new ASN1OctetString(new byte[] {1, -1})));
        // The tag decides the character encoding: tag 19 writes "Hi" as 48 69, tag 12 writes UTF-8
        // (c3 a9) and tag 30 two bytes per character (00 e9).
        assertEquals("13024869", der(new ASN1String("Hi", 19)));
        assertEquals("0c02c3a9", der(new ASN1String("\u00e9", 12)));
        assertEquals("1e0200e9", der(new ASN1String("\u00e9", 30)));
        ASN1String s = (ASN1String) read("0c02c3a9");
        assertEquals("\u00e9", s.value);
        assertEquals(12, s.getTag());
        assertEquals("0500", der(read("0500")));
    }

    @Test
    void timeKeepsTheFixedLengthFormsAndTheTwoDigitYearWindow() throws IOException {
        // A two-digit year below 50 is read in the 2000s, giving a positive millisecond count,
        // while year 50 in the next check falls in the 1900s and gives a negative one.
        ASN1Time t = (ASN1Time) read("170d3439313233313233353935395a"); // 491231235959Z
        assertEquals("170d3439313233313233353935395a", der(t));
        assertEquals(2524607999000L, t.time.getTime());
        assertEquals(-631152000000L, ((ASN1Time) read("170d3530303130313030303030305a")).time.getTime());
        // With true the same instant is written with tag 24 and a four-digit year, fifteen content
        // bytes instead of thirteen.
        assertEquals("180f32303439313233313233353935395a", der(new ASN1Time(new Date(2524607999000L), true)));
    }

    @Test
    void setIsWrittenInDerOrderAndReadInTheOrderGiven() throws IOException {
        Vector<ASN1Element> v = new Vector<>();
        v.addElement(new ASN1OctetString(new byte[] {1}));
        v.addElement(new ASN1Integer(300));
        v.addElement(new ASN1Integer(5));
        ASN1Set set = new ASN1Set(v.elements());
        // Ascending by encoding: 020105 < 0202012c < 040101.
        assertEquals("310a0201050202012c040101", der(set));

        // Read back, the elements keep the order they arrived in and are written in that order, so
        // a set in non-DER order survives a round trip unchanged.
        String unsorted = "310a0401010202012c020105";
        ASN1Set read = (ASN1Set) read(unsorted);
        assertEquals(3, read.elements.size());
        assertEquals(unsorted, der(read));
    }

    @Test
    void berConstructedOctetStringIsJoined() throws IOException {
        // Indefinite length, two primitive segments, then one more element.
        InputStream in = new ByteArrayInputStream(hexToBytes("24800401aa0401bb00000500"));
        // The two segments are joined into one value, and reading stops right after the 0000
        // end-of-contents, so the NULL behind it is still there.
        assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb}, ASN1OctetString.decodeBytes(in));
        assertTrue(ASN1Codec.readObject(in) instanceof ASN1Null);
    }

    @Test
    void closingANestedSequenceLeavesTheOuterStreamReadable() throws IOException {
        // SEQUENCE { SEQUENCE { INTEGER 7, INTEGER 8 }, INTEGER 9 } NULL
        // A buffered source fails once closed, as a file or socket would.
        InputStream src = new BufferedInputStream(
            new ByteArrayInputStream(hexToBytes("300b3006020107020108020109" + "0500")));
        ConstructedInputStream outer = new SequenceInput(src);
        // The inner reader takes its bytes from the outer one, so what it consumes counts against
        // the outer length of 11.
        ConstructedInputStream inner = new SequenceInput(outer);
        assertEquals(BigInteger.valueOf(7), ASN1Integer.readInteger(inner));
        inner.close(); // INTEGER 8 is skipped
        assertTrue(outer.hasMoreElements());
        assertEquals(BigInteger.valueOf(9), ASN1Integer.readInteger(outer));
        assertFalse(outer.hasMoreElements());
        outer.close();
        // Closing the sequence readers left src open: the buffered stream would throw if closed,
        // yet it still yields the NULL after the outer sequence.
        assertTrue(ASN1Codec.readObject(src) instanceof ASN1Null);

        // The same through indefinite lengths: close reads the end-of-contents octets.
        src = new BufferedInputStream(new ByteArrayInputStream(hexToBytes("30803080020107000002010900000500")));
        outer = new SequenceInput(src);
        // Closed without reading: it must skip INTEGER 7 and the inner 0000 so the outer reader
        // lands on INTEGER 9.
        new SequenceInput(outer).close();
        assertEquals(BigInteger.valueOf(9), ASN1Integer.readInteger(outer));
        outer.close();
        assertTrue(ASN1Codec.readObject(src) instanceof ASN1Null);
    }

    @Test
    void truncatedOrMalformedEncodingsFail() {
        String seq = "300b3006020107020108020109";
        // Every proper prefix of the 13-byte sequence, from 1 to 12 bytes, must throw rather than
        // return a partial value.
        for (int cut = 1; cut < seq.length() / 2; cut++) {
            String part = seq.substring(0, 2 * cut);
            assertThrows(IOException.class, () -> read(part), part);
        }
        assertThrows(IOException.class, () -> read("06092a864886f70d0101")); // OID cut short
        // 0x83 keeps the continuation bit set on the final byte, so the sub-identifier never ends.
        assertThrows(IOException.class, () -> read("0603883783")); // last sub-identifier unfinished
        assertThrows(IOException.class, () -> read("03020880")); // 8 unused bits
        assertThrows(IOException.class, () -> read("0200")); // empty INTEGER
        assertThrows(IOException.class, () -> read("3080020107")); // no end-of-contents
        assertThrows(IOException.class, () -> read("170d3439313233313233353935395b")); // no Z
    }
}
