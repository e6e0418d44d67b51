/*
 * Represents an OBJECT IDENTIFIER as an array of integer arcs. It can be built from a prefix plus
 * arcs, a parent plus one arc, dotted text, or a stream holding universal tag 6. The encoding
 * packs the first two arcs into one base-128 sub-identifier, 40 * first + second, and writes each
 * later arc as its own. getHeader sums the ASN1Codec base-128 lengths of exactly the values that
 * encodeTo writes, so the header and contents agree. The stream constructor reverses the packing,
 * and equals and hashCode both compare the arc array by its contents.
 */
package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ASN1ObjectIdentifier implements ASN1Object {

    /**
     * The arcs of the identifier, for example {1, 2, 840, 113549, 1, 1, 1}.
     */
    public int[] ids;

    /**
     * Creates an identifier from a prefix such as ASN1Codec.pkcs1Oid followed by
     * the given arcs.
     */
    public ASN1ObjectIdentifier(int[] prefix, int... arcs) {
        // The arcs follow the prefix, so prefix {1, 2} with arcs 3, 4 gives {1, 2, 3, 4}.
        ids = new int[prefix.length + arcs.length];
        System.arraycopy(prefix, 0, ids, 0, prefix.length);
        System.arraycopy(arcs, 0, ids, prefix.length, arcs.length);
    }

    public ASN1ObjectIdentifier(ASN1ObjectIdentifier parent, int arc) {
        this(parent.ids, arc);
    }

    /**
     * Creates an identifier from its dotted form, such as "2.5.29".
     */
    public ASN1ObjectIdentifier(String dotted) {
        // Each dot-separated token becomes one arc; a token that is not a number makes parseInt
        // throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(dotted, ".");
        ids = new int[st.countTokens()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Integer.parseInt(st.nextToken());
    }

    public ASN1ObjectIdentifier(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        h.checkTagNumber(6);
        byte[] b = h.readContents(in);

        // Each byte with the high bit clear ends a sub-identifier; the first one
        // holds two arcs.
        int n = 1;
        for (int i = 0; i < b.length; i++)
            if ((b[i] & 0x80) == 0) n++;
        // Empty contents, or a last byte with its high bit set, would leave a sub-identifier
        // unfinished, so both are refused before any arc is read.
        if (b.length == 0 || (b[b.length - 1] & 0x80) != 0)
            throw new ASN1Exception("Invalid OBJECT IDENTIFIER contents.");

        // For contents 2A 86 48, two bytes have the high bit clear, so n = 3 and the arcs become
        // 1, 2, 840.
        ids = new int[n];
        ByteArrayInputStream bin = new ByteArrayInputStream(b);
        int first = ASN1Codec.readBase128(bin);
        // Values below 40 go to arc 0, values below 80 to arc 1, and the rest to arc 2, whose
        // second arc may exceed 39; for example 42 gives 1.2 and 100 gives 2.20.
        ids[0] = (first < 40) ? 0 : ((first < 80) ? 1 : 2);
        ids[1] = first - 40 * ids[0];
        for (int i = 2; i < n; i++)
            ids[i] = ASN1Codec.readBase128(bin);
    }

    public TagHeader getHeader() {
        // At least two arcs are needed here, since the first two are read without a check.
        int len = ASN1Codec.base128Length(40 * ids[0] + ids[1]);
        for (int i = 2; i < ids.length; i++)
            len += ASN1Codec.base128Length(ids[i]);
        return new TagHeader(6, 0, 0, len);
    }

    public String getDotted() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) buf.append('.');
            buf.append(ids[i]);
        }
        return buf.toString();
    }

    /**
     * True when this identifier is exactly the prefix followed by the arcs.
     */
    public boolean matches(int[] prefix, int... arcs) {
        // A length mismatch returns false early, which also keeps both index loops below in range.
        if (ids.length != prefix.length + arcs.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (ids[i] != prefix[i]) return false;
        for (int i = 0; i < arcs.length; i++)
            if (ids[prefix.length + i] != arcs[i]) return false;
        return true;
    }

    public boolean equals(Object o) {
        return (o instanceof ASN1ObjectIdentifier)
               && Arrays.equals(ids, ((ASN1ObjectIdentifier) o).ids);
    }

    public int hashCode() {
        return Arrays.hashCode(ids);
    }

    public String toString() {
        return getDotted();
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);
        // The first two arcs share one sub-identifier, 40 * first + second.
        ASN1Codec.writeBase128(40 * ids[0] + ids[1], out);
        for (int i = 2; i < ids.length; i++)
            ASN1Codec.writeBase128(ids[i], out);
    }
}
