/*
 * Models a universal SEQUENCE as an ordered list of child elements that are written in insertion
 * order. contentLength tracks the sum of the children's encoded lengths and drives a lazily
 * created definite-length header, which addElement and decode reset. decode reads only a
 * constructed universal tag 16 through SequenceInput. Re-encoding a decoded indefinite-length
 * sequence therefore produces a definite-length one.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ASN1Sequence implements ASN1Object, ASN1Collection {

    /**
     * Children added here directly bypass contentLength; use addElement so that the header length
     * stays right.
     */
    public Vector elements = new Vector();
    private TagHeader header = null;
    private int contentLength;

    public ASN1Sequence() {
    }

    /*
     * Constructs a sequence from the given elements, keeping their order.
     */
    public ASN1Sequence(Vector v) {
        // The given vector is kept as is, without copying.
        elements = v;

        this.contentLength = 0;          

        int n = elements.size();
        for (int i = 0; i<n; i++) {
            this.contentLength += ((ASN1Element) elements.elementAt(i))
                .getEncodedLength();
        }
    }

    public ASN1Sequence(InputStream in) throws IOException {
        decode(in);
    }

    public TagHeader getHeader() {
        if (header == null)
            header = createHeader(contentLength);
        return header;
    }

    public int size() {
        return elements.size();
    }

    public ASN1Element getElement(int index) {
        return (ASN1Element) elements.elementAt(index);
    }

    public void addElement(ASN1Element e) {
        elements.addElement(e);
        contentLength += e.getEncodedLength();
        header = null;
    }

    public static TagHeader createHeader(int length) {
        // Uses tag 16, universal class, constructed encoding; for example, 3 bytes of content give
        // the header bytes 0x30 0x03.
        return new TagHeader(16, 0,
            1, length);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SEQUENCE {");

        int n = elements.size();

        for (int i = 0; i < n; i++) {
            buf.append(elements.elementAt(i).toString());
            if (i != elements.size() - 1) buf.append(", ");
        }

        buf.append("}");
        return buf.toString();
    }

    public void decode(InputStream inp) throws IOException {
        ConstructedInputStream cin = new SequenceInput(inp);

        elements = new Vector();

        contentLength = 0;

        while (cin.hasMoreElements()) {
            ASN1Element e = ASN1Codec.readObject(cin);
            elements.addElement(e);
            contentLength += e.getEncodedLength();
        }

        // Fails unless a definite length was consumed exactly, or else reads the two closing zero
        // octets of an indefinite one.
        cin.finish();

        header = null;
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);

        int n = elements.size();
        for (int i = 0; i<n; i++) {
            ((ASN1Element) elements.elementAt(i)).encodeTo(out);
        }
    }

    public byte[] getEncoded() {
        return ByteUtil.toBytes(this);
    }
}
