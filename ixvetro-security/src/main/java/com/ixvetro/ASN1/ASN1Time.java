package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Date;

/**
 * Encapsulation of time as a Date object. The time is encoded either as
 * UTCTime or as GeneralizedTime. Once it is decoded, the date is recorded as a
 * Date object, and the chosen form is kept for encoding.
 */
public class ASN1Time implements ASN1Object {

    private TagHeader header;

    /**
     * The time value.
     */
    public Date time;

    /**
     * If false, UTCTime is used when encoding. Otherwise, GeneralizedTime is used.
     */
    private boolean generalized;

    /**
     * Creates a time object set to the current time and generalized time flag to
     * false (UTC).
     */
    public ASN1Time() {
        this(new Date());
    }

    /**
     * Creates a time object with specified date and generalized time flag set to
     * false (UTC).
     */
    public ASN1Time(Date value) {
        this(value, false);
    }

    public ASN1Time(Date value, boolean generalized) {
        setValue(value, generalized);
    }

    public ASN1Time(InputStream inp) throws IOException {
        decode(inp);
    }

    private void setValue(Date value, boolean generalized) {
        time = value;
        this.generalized = generalized;
        // Content lengths 13 and 15 are fixed, so the formatter must always produce exactly that
        // many bytes or the encoded length will disagree with the bytes written.
        header = new TagHeader(
        generalized ? 24 : 23, 0, 0,
            generalized ? 15 : 13);
    }

    public TagHeader getHeader() {
        return header;
    }

    public String toString() {
        return (generalized ? "GeneralizedTime " : "UTCTime ") + time.toString();
    }

    public void decode(InputStream inp) throws IOException {
        // The tag byte must be peeked and put back, because readTime parses the full header
        // itself.
        PushbackInputStream pin;
        if (inp instanceof PushbackInputStream)
            pin = (PushbackInputStream) inp;
        else
            pin = new PushbackInputStream(inp);

        int b = ByteUtil.readByte(pin) & 0xFF;
        pin.unread(b);
        // Only the low five bits are kept; 24 selects GeneralizedTime, anything else is taken as
        // UTCTime.
        int tagNumber = ASN1Codec.lowTagNumber(b);

        setValue(readTime(pin), tagNumber == 24);
    }

    /**
     * Reads and decodes a UTCTime or GeneralizedTime primitive from an InputStream.
     * 
     * @param in The InputStream to read from.
     * @throws IOException On anything but successfully reading either UTCTime or
     *         GeneralizedTime.
     */
    public static Date readTime(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        int tagNumber = h.tagNumber;
        if ((tagNumber != 23)
            && (tagNumber != 24))
            throw new ASN1Exception(
        "Got tag " + tagNumber + " instead of " + 23
            + " or " + 24 + ".");

        // Passing the header already read means readBytes does not read another one; the 0 only
        // applies to nested segments.
        byte[] buf = readBytes(in, h, 0);

        return ByteUtil.parseTime(ByteUtil.bytesToString(buf), tagNumber == 24);
    }

    /**
     * With a null header a new one is read and must carry the expected tag; constructed input is
     * read recursively and concatenated in order.
     */
    static byte[] readBytes(InputStream in,
                                    TagHeader h, 
                                    int expectedTagNumber)
                                    throws IOException {
        if (h == null) {
            h = new TagHeader(in);
            h.checkTagClass(0);
            h.checkTagNumber(expectedTagNumber);
        }
        if (h.encoding == 0)
            return h.readContents(in);
        else {
            ByteArrayOutput buf = new ByteArrayOutput();
            ConstructedInputStream cis = new ConstructedInputStream(in, h);

            while (cis.hasMoreElements())
                buf.write(readBytes(cis, null, expectedTagNumber));

            // Checks that the definite length was used up, or consumes the two end-of-contents
            // octets.
            cis.finish();
            return buf.toByteArray();
        }
    }

    public void encodeTo(OutputStream out) throws IOException {
        header.encodeTo(out);
        writeTime(out, time, generalized);
    }

    public int getEncodedLength() {
        // Relies on the fixed length set in setValue, not on the formatted text.
        return header.getTotalLength();
    }

    /**
     * Writes the time value.
     * 
     * @param out OutputStream to which the result is sent.
     * @param time The time to encode
     * @param generalized If set true, GeneralizedTime form is written. Otherwise
     *        UTCTime form is written.
     */
    private static void writeTime(OutputStream out, Date time,
                                  boolean generalized) throws IOException {
        out.write(ByteUtil.stringToBytes(ByteUtil.formatTime(time, generalized)));
    }
}
