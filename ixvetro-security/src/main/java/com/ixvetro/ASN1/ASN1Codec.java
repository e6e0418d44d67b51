/*
 * Decodes BER elements from a stream by peeking at the first tag byte and handing the stream to
 * the matching element class. It also provides the length, base-128 and retagging helpers that
 * those classes use. readObject picks a typed class for the universal tags it lists and otherwise
 * falls back to ASN1Constructed or ASN1Primitive by the constructed bit. Each of those
 * constructors then reads the whole element, header included, from the pushback stream.
 * writeLength and lengthFieldSize agree on how many bytes a long-form length takes, and
 * writeBase128, encodeBase128 and base128Length agree on tag-number sizes.
 */
package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;

/**
 * Utilities for reading and writing ASN1 elements, tags and lengths. The
 * constant arrays are commonly used OID prefixes.
 * 
 */
public class ASN1Codec {
    public static final int[] rsadsiOid = {1, 2, 840, 113549};

    public static final int[] netscapeOid = {2, 16, 840, 1, 113730};

    public static final int[] oidCode = {1, 2, 840, 113533, 7};

    public static final int[] ibmOid = {1, 3, 6, 1, 4, 1, 2518};

    public static final int[] pkcs1Oid = {1, 2, 840, 113549, 1};

    public static final int[] x500AttributeOid = {2, 5, 4};

    public static final int[] oiwOid = {1, 3, 14, 3, 2};

    public static final int[] x957Oid = {1, 2, 840, 10040, 4};

    public static final int[] pkixOid = {1, 3, 6, 1, 5, 5, 8};

    public static final int[] nistOid = {2, 16, 840, 1, 101, 3, 4};

    public static final int[] entrustOid = {1, 3, 6, 1, 4, 1, 3029};

    public static ASN1Element readObject(InputStream in) throws IOException {
        // The tag byte is read and pushed back so that the chosen constructor sees the element
        // from its first byte. The byte is signed, but masking with 0xC0 and 0x1F still yields the
        // class and low tag bits.
        PushbackInputStream pin = new PushbackInputStream(in);
        byte tagb = ByteUtil.readByte(pin);
        pin.unread(tagb);

        if ((tagb & 0xC0) == 0) { // this is a universal object
            switch (tagb & 0x1F) {
                case 0:
                    throw new ASN1Exception("Unexpected end-of-contents octet.");
                case 1:
                    return new ASN1Boolean(pin);
                case 2:
                    return new ASN1Integer(pin);
                case 3:
                    return new ASN1BitString(pin);
                case 4:
                    return new ASN1OctetString(pin);
                case 5:
                    return new ASN1Null(pin);
                case 6:
                    return new ASN1ObjectIdentifier(pin);
                    // String types
                case 12:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 25:
                case 26:
                case 27:
                case 28:
                case 30:
                    return new ASN1String(pin);
                case 16:
                    return new ASN1Sequence(pin);
                case 17:
                    return new ASN1Set(pin);
                    // Time types
                case 23:
                case 24:
                    return new ASN1Time(pin);
                default:
                    break;
            }
        }

        // Universal tags not matched above, such as 10 or the high-tag value 31, and every
        // non-universal tag land here, split only by the 0x20 constructed bit.
        if ((tagb & 0x20) != 0) {
            return new ASN1Constructed(pin);
        }

        return new ASN1Primitive(pin);
    }

    public static ASN1Element readObject(byte[] b) throws IOException {
        return readObject(new ByteArrayInputStream(b));
    }

    public static void writeLength(OutputStream out, int length)
                                                                throws IOException {
        // Lengths 0..127 take one byte. Larger lengths take 0x80 plus the count of the following
        // bytes, then those bytes big-endian. Example: 300 needs 2 bytes, giving 0x82 0x01 0x2C.
        if (length >= 128) {
            int numbytes = (length >= 0x1000000) ? 4
                          : ((length >= 0x010000) ? 3
                                                 : ((length >= 0x0100) ? 2
                                                                      : 1));
            out.write(0x80 | numbytes);
            numbytes--;
            while (numbytes >= 0) {
                out.write((length >> (8 * numbytes)) & 0xff);
                numbytes--;
            }
        }
        else
            out.write(length);
    }

    public static void writeBase128(int value, OutputStream out)
                                                                throws IOException {
        int num = base128Length(value);
        int re, pos = num - 1;
        // Writes 7 bits per byte, most significant group first, and sets 0x80 on every byte except
        // the last.
        while (pos >= 0) {
            re = (value >> (7 * pos)) & 0x7f;
            if (pos != 0) re |= 0x80;
            out.write(re);
            pos--;
        }
    }

    public static byte[] encodeBase128(int value) {
        byte[] re = new byte[base128Length(value)];
        int b;
        // Example: 200 has base-128 length 2, giving 0x81 (200>>7 = 1, with the continuation flag)
        // then 0x48 (200 & 0x7f).
        for (int i = re.length - 1; i >= 0; i--) {
            b = (value >> (7 * i)) & 0x7f;
            if (i != 0) b |= 0x80;
            re[re.length - 1 - i] = (byte) b;
        }
        return re;
    }

    public static int readBase128(InputStream in) throws IOException {
        int re = 0;
        int times = 0;

        // Accumulates 7 bits per byte until a byte without 0x80 ends the value; for example, 0x81
        // 0x00 gives 128. It throws CertificateException after five bytes, or when the top byte is
        // already non-zero before another shift.
        while ((times <= 4) && ((re & 0xff000000) == 0)) {
            byte b = ByteUtil.readByte(in);
            re <<= 7;
            re |= (b & 0x7f);
            times++;
            if ((b & 0x80) == 0) return re;
        }
        throw new CertificateException("Component too large.");
    }

    public static int base128Length(int i) {
        // Counts the bytes needed in base 128, with thresholds at 2^7, 2^14, 2^21 and 2^28.
        return (i >= 0x10000000) ? 5 : ((i >= 0x200000) ? 4 : ((i >= 0x4000) ? 3
                                                                         : ((i >= 128) ? 2
                                                                                       : 1)));
    }

    public static int lengthFieldSize(int length) {
        // Counts only the bytes after the 0x80|n prefix octet that writeLength emits; TagHeader
        // adds the prefix octet itself.
        int l = (length >= 0x1000000) ? 4 : ((length >= 0x10000) ? 3
                                                                 : ((length >= 256) ? 2
                                                                                   : 1));
        return l;
    }

    public static int lowTagNumber(int tag) {
        // Returns the low five bits of the identifier octet; the value 31 there means the tag
        // number continues in base-128 bytes.
        return tag & 0x1F;
    }

    public static ASN1Element readConstructed(ASN1Element e, int tag) {
        try {
            // Re-reads the element's encoding. A primitive keeps its content bytes under the new
            // context-specific tag. A constructed element gets a new header with the same encoding
            // and length, placed in front of the untouched rest of the stream.
            InputStream in = ByteUtil.toInputStream(e);
            TagHeader h = new TagHeader(in);

            if (h.encoding == 0) {
                return new ASN1Primitive(h.readContents(in), tag);
            }
            else {
                TagHeader nh = new TagHeader(tag, 128,
                    h.encoding, h.length);
                return new ASN1Constructed(new SequenceInputStream(
                    ByteUtil.toInputStream(nh), in));
            }
        } catch (IOException ex) {
            // Parse errors are rethrown unchecked, so this method declares no IOException.
            throw new CryptoRuntimeException(ex.toString());
        }
    }
}
