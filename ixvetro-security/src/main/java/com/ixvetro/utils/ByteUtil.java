package com.ixvetro.utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static helpers for byte arrays, encodings and big-endian stream I/O.
 */
public class ByteUtil {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private ByteUtil() {}

    // Encodable objects

    /**
     * Returns the encoding of an object. A failure while encoding comes back
     * unchecked.
     */
    public static byte[] toBytes(Encodable e) {
        ByteArrayOutput out = new ByteArrayOutput();
        try {
            e.encodeTo(out);
        } catch (IOException ex) {
            throw new CryptoRuntimeException(ex);
        }
        return out.toByteArray();
    }

    /**
     * Returns a stream that reads the encoding of an object.
     */
    public static InputStream toInputStream(Encodable e) {
        return new ByteArrayInputStream(toBytes(e));
    }

    /**
     * Hash code of the encoding, for objects that are equal when their encodings are.
     */
    public static int hashElement(Encodable e) {
        return Arrays.hashCode(toBytes(e));
    }

    // Byte arrays

    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** A null array, such as a key or MAC not yet set, is left as it is. */
    public static void fill(byte[] a, byte value) {
        if (a != null)
            Arrays.fill(a, value);
    }

    public static void fill(int[] a, int value) {
        Arrays.fill(a, value);
    }

    public static void fill(short[] a, short value) {
        Arrays.fill(a, value);
    }

    /**
     * Returns a new array holding a[i] ^ b[i]; both arrays have the same length.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] re = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            re[i] = (byte) (a[i] ^ b[i]);
        return re;
    }

    // Text

    /**
     * Two lower-case hex digits per byte, no separator.
     */
    public static String toHex(byte[] b) {
        if (b == null)
            return "null";
        StringBuffer buf = new StringBuffer(2 * b.length);
        for (int i = 0; i < b.length; i++) {
            buf.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            buf.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return buf.toString();
    }

    public static byte[] hexToBytes(String s) {
        byte[] re = new byte[s.length() / 2];
        for (int i = 0; i < re.length; i++)
            re[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return re;
    }

    public static String toBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * For example 1 gives "1 byte" and 2 gives "2 bytes".
     */
    public static String pluralize(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /**
     * Lists the elements as {a, b, c}.
     */
    public static String listToString(Vector v) {
        StringBuffer buf = new StringBuffer("{");
        for (int i = 0; i < v.size(); i++) {
            if (i != 0) buf.append(", ");
            buf.append(v.elementAt(i));
        }
        return buf.append('}').toString();
    }

    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Two bytes per character, big-endian, as in a BMPString.
     */
    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Formats a time in GMT as UTCTime (yyMMddHHmmssZ) or as GeneralizedTime
     * (yyyyMMddHHmmssZ).
     */
    public static String formatTime(Date time, boolean generalized) {
        return timeFormat(generalized).format(time);
    }

    /**
     * Parses the forms written by formatTime. A two-digit year from 50 on is
     * 19xx, below 50 it is 20xx.
     */
    public static Date parseTime(String s, boolean generalized) throws IOException {
        ParsePosition pos = new ParsePosition(0);
        Date d = timeFormat(generalized).parse(s, pos);
        if (d == null || pos.getIndex() != s.length())
            throw new IOException("Invalid time: " + s);
        return d;
    }

    private static SimpleDateFormat timeFormat(boolean generalized) {
        SimpleDateFormat f = new SimpleDateFormat(generalized ? "yyyyMMddHHmmss'Z'"
                                                              : "yyMMddHHmmss'Z'");
        f.setTimeZone(GMT);
        f.setLenient(false);
        GregorianCalendar start = new GregorianCalendar(GMT);
        start.clear();
        start.set(1950, 0, 1);
        f.set2DigitYearStart(start.getTime());
        return f;
    }

    // Numbers

    /**
     * The magnitude of v as unsigned big-endian bytes, without a leading zero byte.
     */
    public static byte[] toBytes(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b[0] == 0 && b.length > 1)
            return Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    public static int byteLength(BigInteger v) {
        return (v.bitLength() + 7) / 8;
    }

    public static int bitLength(BigInteger v) {
        return v.bitLength();
    }

    /**
     * Writes v as exactly len unsigned big-endian bytes at dst[off], padded with
     * zeros on the left.
     */
    public static void writeBigInteger(BigInteger v, byte[] dst, int off, int len) {
        byte[] b = v.toByteArray();
        for (int i = 0; i < len; i++) {
            int j = b.length - len + i;
            dst[off + i] = (j >= 0) ? b[j] : 0;
        }
    }

    public static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * Writes n ints from src[srcOff] as 4 big-endian bytes each into dst[dstOff].
     */
    public static void intsToBytes(int[] src, int srcOff, byte[] dst, int dstOff, int n) {
        for (int i = 0; i < n; i++)
            System.arraycopy(intToBytes(src[srcOff + i]), 0, dst, dstOff + 4 * i, 4);
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public static short toShort(int hi, int lo) {
        return (short) ((hi << 8) | (lo & 0xff));
    }

    /**
     * Rotates the low 16 bits of x left by n.
     */
    public static int rotateLeft(int x, int n) {
        x &= 0xffff;
        return ((x << n) | (x >>> (16 - n))) & 0xffff;
    }

    /**
     * Rotates the 16 bits of x right by n.
     */
    public static int rotateRight(short x, int n) {
        int v = x & 0xffff;
        return ((v >>> n) | (v << (16 - n))) & 0xffff;
    }

    // Big-endian stream I/O

    /**
     * Reads exactly one byte; the end of the stream is an EOFException.
     */
    public static byte readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1)
            throw new EOFException();
        return (byte) b;
    }

    /**
     * Fills b from the stream, never asking for more than is still missing.
     */
    public static void readFully(byte[] b, InputStream in) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n <= 0)
                throw new EOFException();
            off += n;
        }
    }

    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        readFully(b, in);
        return b;
    }

    public static short readShort(InputStream in) throws IOException {
        return (short) (((readByte(in) & 0xff) << 8) | (readByte(in) & 0xff));
    }

    /**
     * Reads 3 bytes as an unsigned value.
     */
    public static int readInt24(InputStream in) throws IOException {
        return ((readByte(in) & 0xff) << 16) | ((readByte(in) & 0xff) << 8) | (readByte(in) & 0xff);
    }

    public static int readInt(InputStream in) throws IOException {
        return ((readByte(in) & 0xff) << 24) | readInt24(in);
    }

    public static void writeShort(int v, OutputStream out) throws IOException {
        out.write(v >> 8);
        out.write(v);
    }

    public static void writeInt24(int v, OutputStream out) throws IOException {
        out.write(v >> 16);
        writeShort(v, out);
    }

    public static void writeInt(int v, OutputStream out) throws IOException {
        out.write(v >> 24);
        writeInt24(v, out);
    }
}
