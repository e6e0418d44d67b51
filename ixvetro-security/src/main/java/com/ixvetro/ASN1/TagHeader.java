/*
 * Reads, writes and sizes the identifier and length octets that precede every ASN.1 element.
 * readHeader fills the four public fields from a stream, tag first and length second. readContents
 * then consumes exactly the contents that header announces, collecting the sub-elements of an
 * indefinite-length encoding up to its end-of-contents. encodeTo writes the same fields back, and
 * the size methods predict how many bytes that takes, so callers can size output before writing
 * contents. The check methods throw ASN1Exception with readable names when a field differs from
 * what the caller expects.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.Encodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TagHeader implements Encodable, HeaderMarker {

    /**
     * tagClass holds the raw class bits (0, 64, 128 or 192). encoding is 0 for primitive, 1 for
     * constructed and 2 for indefinite length, in which case length is -1.
     */
    public int tagNumber, tagClass, encoding, length;

    public TagHeader() {
    }

    public TagHeader(int tag_number, int tag_class, int encoding, int length) {
        this.tagNumber = tag_number;
        this.tagClass = tag_class;
        this.encoding = encoding;
        this.length = length;
    }

    public TagHeader(InputStream in) throws IOException {
        readHeader(in);
    }

    public int getEncodedLength() {
        return getTagLength() + getLengthFieldLength();
    }

    /**
     * Returns the length of the Tag field when encoded.
     */
    int getTagLength() {
        // Counts the identifier octet plus, for tag numbers 31 and up, the base-128 bytes; for
        // example, tag 40 takes 1 + 1 = 2 bytes.
        return 1 + ((tagNumber < 31) ? 0
                                     : ASN1Codec.base128Length(tagNumber));
    }

    /**
     * Returns the length of the length field when encoded.
     */
    int getLengthFieldLength() {
        // Lengths under 128 take one octet; larger lengths take a prefix octet plus their
        // big-endian bytes, so 300 takes 3. An indefinite header (length -1) also counts 1,
        // matching the single 0x80 that writeLength writes.
        return 1 + ((length < 128) ? 0
                                   : ASN1Codec.lengthFieldSize(length));
    }

    /**
     * Returns the length of the Tag, length, and contents fields all together.
     */
    public int getTotalLength() {
        // Header size plus contents; for example, length 300 with a low tag gives 1 + 3 + 300 =
        // 304.
        return getEncodedLength() + length;
    }

    public String toString() {
        return new StringBuffer().append(tagClassName(tagClass))
                                 .append(" ")
                                 .append((tagClass == 0)
                                                        ? tagName(tagNumber)
                                                        : Integer.toString(tagNumber))
                                 .append(" ")
                                 .append(encodingName(encoding))
                                 .append(" length=")
                                 .append((encoding == 2 ? "unknown"
                                                        : Integer.toString(length)))
                                 .toString();
    }

    public String tagClassName(int tagclass) {
        final String[] namelist = {"universal", "application", "context-specific",
                                   "private"};
        // Shifting the class bits right by 6 maps 0, 64, 128 and 192 to the indexes 0..3.
        return namelist[tagclass >> 6];
    }

    /**
     * Returns the name of a universal tag.
     */
    public String tagName(int ith) {
        final String[] tagnamelist = {
                                      "END OF CONTENTS", // 0
                                      "BOOLEAN",
                                      "INTEGER",
                                      "BIT STRING",
                                      "OCTET STRING", // 4
                                      "NULL",
                                      "OBJECT IDENTIFIER",
                                      "ObjectDescriptor",
                                      "EXTERNAL", // 8
                                      "REAL", // 9
                                      "ENUMERATED", // 10
                                      "11", // 11
                                      "12", // 12
                                      "13", // 13
                                      "14", // 14
                                      "15", // 15
                                      "SEQUENCE", // 16
                                      "SET", // 17
                                      "NumericString", // 18
                                      "PrintableString", // 19
                                      "T61String", // 20
                                      "VideotexString", // 21
                                      "IA5String", // 22
                                      "UTCTime", // 23
                                      "GeneralizedTime", // 24
                                      "GraphicString", // 25
                                      "VisibleString", // 26
                                      "GeneralString", // 27
                                      "UniversalString", // 28
                                      "29", "BMPString"};
        // Numbers past the table fall back to their decimal text.
        return (ith < tagnamelist.length) ? tagnamelist[ith]
                                         : Integer.toString(ith);
    }

    public String encodingName(int ith) {
        final String namelist[] = {"primitive", "constructed", "constructed"};
        // Indexed directly by encoding, so 1 and 2 both read as constructed.
        return namelist[ith];
    }

    /**
     * Checks if the instance tag class is equal to the specified one, or else an
     * exception is thrown. Returns without actions otherwise.
     */
    public void checkTagClass(int expected_tagclass) throws ASN1Exception {
        if (tagClass != expected_tagclass)
            throw new ASN1Exception("Got tag class " + tagClassName(tagClass)
                                    + " instead of "
                                    + tagClassName(expected_tagclass) + '.');
    }

    /**
     * Checks if the instance tag number is equal to the specified one, or else an
     * exception is thrown. Returns without actions otherwise.
     */
    public void checkTagNumber(int expected_tagnum) throws ASN1Exception {
        if (tagNumber != expected_tagnum)
            throw new ASN1Exception("Got tag " + tagNumber + " instead of "
                                    + expected_tagnum + '.');
    }

    /**
     * Checks if the instance tag encoding is equal to the specified one, or else an
     * exception is thrown. Returns without actions otherwise.
     */
    public void checkEncoding(int expected_encoding) throws ASN1Exception {
        if (encoding != expected_encoding)
            throw new ASN1Exception("Got encoding method "
                                    + encodingName(encoding) + " instead of "
                                    + encodingName(expected_encoding) + '.');
    }

    void writeTag(OutputStream out) throws IOException {
        // Tag numbers of 31 and above use the high-tag form: all low bits set, then base-128
        // bytes. Example: constructed context tag 40 writes 0xBF 0x28, while a universal SEQUENCE
        // writes 0x30.
        int re = (tagNumber < 31) ? tagNumber
                                  : 31;

        re |= tagClass;

        if (encoding != 0)
            re |= 0x20;

        out.write(re);
        if (tagNumber >= 31)
            ASN1Codec.writeBase128(tagNumber, out);
    }

    void writeLength(OutputStream out) throws IOException {
        if (encoding == 2) {
            // An indefinite length is a lone 0x80 octet; the end-of-contents octets are not
            // written here.
            out.write(128);
        }
        else {
            ASN1Codec.writeLength(out, length);
        }
    }

    public void encodeTo(OutputStream out) throws IOException {
        writeTag(out);
        writeLength(out);
    }

    public void readHeader(InputStream in) throws IOException {
        // The tag must be read before the length, because readLength may overwrite encoding with
        // 2.
        readTag(in);
        readLength(in);
    }

    void readTag(InputStream in) throws IOException {
        int re = ByteUtil.readByte(in) & 0xff;

        tagClass = re & 0xC0;
        // Records only the constructed bit; readLength may later switch this value to 2.
        encoding = (re & 0x20) == 0
                                    ? 0
                                    : 1;
        tagNumber = re & 0x1f;
        if (tagNumber == 31)
            tagNumber = ASN1Codec.readBase128(in);
    }

    /**
     * Reads the length field. A length octet of 0x80 marks an indefinite length.
     */
    void readLength(InputStream in) throws IOException {
        int l = ByteUtil.readByte(in) & 0xff;
        // Examples: 0x05 gives 5, 0x80 marks indefinite length, and 0x82 0x01 0x2C gives 300.
        if (l < 128) {
            length = l;
        }
        else if (l == 128) {
            encoding = 2;
            length = -1;
        }
        else {
            int num = l & 0x7f;
            // At most four length bytes fit an int. A four-byte value with its top bit set turns
            // negative and is rejected.
            if (num <= 4) {
                length = 0;
                for (int i = 0; i<num; i++) {
                    l = ByteUtil.readByte(in) & 0xff;
                    length <<= 8;
                    length += l;
                }
                if (length < 0)
                    throw new ASN1Exception("Length is too big: " + (length & 0xffffffffL));
            }
            else {
                throw new ASN1Exception("Length is too big: takes " + num
                                        + " bytes");
            }
        }
    }

    /**
     * Follows up from readHeader(InputStream). For a definite length, the contents
     * are read as they are. For an indefinite length, all subelements up to the
     * end-of-contents are collected into one packed contents and returned.
     */
    public byte[] readContents(InputStream in) throws IOException {
        // A negative length on a header that is not indefinite is rejected before any allocation.
        if (encoding != 2) {
            if (length < 0)
                throw new ASN1Exception("Invalid length: " + length);
            // Lengths up to 4096 are read straight into one array. Larger ones are read in
            // 4096-byte chunks, so memory grows with the bytes actually received rather than with
            // the declared length, and a short stream ends in ASN1Exception.
            if (length <= 4096) {
                byte[] re = new byte[length];
                ByteUtil.readFully(re, in);
                return re;
            }
            ByteArrayOutput contentsOut = new ByteArrayOutput();
            byte[] chunk = new byte[4096];
            int remaining = length;
            while (remaining > 0) {
                int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
                if (n <= 0)
                    throw new ASN1Exception("End of input.");
                contentsOut.write(chunk, 0, n);
                remaining -= n;
            }
            return contentsOut.toByteArray();
        }
        else {
            ByteArrayOutput contentsOut = new ByteArrayOutput();
            // Each sub-element is re-encoded with its own header and contents. A nested indefinite
            // element's contents come back from the recursive call without their end-of-contents,
            // so two zero octets are appended to close it.
            while (true) {
                TagHeader h = new TagHeader();
                h.readHeader(in);

                // A universal tag 0 with zero length is the end-of-contents marker; it is consumed
                // but not copied.
                if ((h.tagClass == 0) && (h.tagNumber == 0) && (h.length == 0))
                    break;

                h.encodeTo(contentsOut);
                contentsOut.write(h.readContents(in));
                if (h.encoding == 2)
                    contentsOut.write(new byte[2]);
            }
            // Returns the encodings of the sub-elements joined together, without the outer header
            // or end-of-contents.
            return contentsOut.toByteArray();
        }
    }
}
