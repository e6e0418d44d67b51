/*
 * Holds a tagged constructed element as a list of child elements, either read from a stream or
 * built in code, and writes it back out. A running contentLength, kept as the sum of each child's
 * encoded length, feeds a lazily built definite-length header. addElement and decode drop that
 * header and the sorted cache, so both are rebuilt on next use. Because the header is always built
 * with encoding 1, an element decoded from indefinite-length input is written back with a definite
 * length. When sortOrder is non-zero, encodeTo writes the order returned by ASN1Set.toSortedArray
 * instead of insertion order.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <p>
 * Encapsulation of constructed ASN1 elements.
 * </p>
 * 
 */
public class ASN1Constructed implements ASN1Object, ASN1Collection {

    /**
     * This vector is public. Children changed directly here are not counted in contentLength, so
     * add them through addElement.
     */
    public Vector elements = new Vector();

    private int contentLength = 0;
    private TagHeader header = null;

    /**
     * Content sort method as used by ASN1Set; 0 keeps the elements in order.
     */
    public int sortOrder = 0;
    /**
     * Holds the sorted children for encodeTo; it is built on first use and cleared whenever the
     * elements change.
     */
    private ASN1Element[] sortedCache = null;
    public int tagNumber;
    private int tagClass;

    public ASN1Constructed(int tagNumber, int tagClass) {
        this.tagNumber = tagNumber;
        this.tagClass = tagClass;
    }

    /**
     * Encapsulates an element with a tag.
     * 
     * @param element the element which forms the content of this constructed
     *        element.
     * @param tagNumber the tag of the result.
     */
    public ASN1Constructed(ASN1Element element, int tagNumber) {
        // Defaults to the context-specific class, 128.
        this(element, tagNumber, 128);
    }

    /**
     * Encapsulates an element with a tag.
     * 
     * @param element the element which forms the content of this constructed
     *        element.
     * @param tagNumber the tag of the result.
     * @param tagClass the class of the tag.
     */
    public ASN1Constructed(ASN1Element element, int tagNumber, int tagClass) {
        this(tagNumber, tagClass);

        addElement(element);
    }

    public ASN1Constructed(Vector elements, int tagNumber) {
        this(elements, tagNumber, 128);
    }

    public ASN1Constructed(Vector elements, int tagNumber, int tagClass) {
        this(tagNumber, tagClass);
        // The vector is kept rather than copied, and its current children are summed once into
        // contentLength.
        this.elements = elements;

        contentLength = 0;

        int n = this.elements.size();
        for (int i = 0; i<n; i++) contentLength += ((ASN1Element) this.elements.elementAt(i)).getEncodedLength();
    }

    public ASN1Constructed(InputStream inp) throws IOException {
        decode(inp);
    }

    public TagHeader getHeader() {
        // The header is built from contentLength with encoding 1, meaning definite length.
        if (header == null)
            header = new TagHeader(tagNumber, tagClass, 1, contentLength);

        return header;
    }

    private ASN1Element[] sortedElements() {
        if (sortedCache == null)
            sortedCache = ASN1Set.toSortedArray(elements, sortOrder);
        return sortedCache;
    }

    public ASN1Element getElement(int index) {
        return (ASN1Element) elements.elementAt(index);
    }

    public void addElement(ASN1Element e) {
        elements.addElement(e);
        contentLength += e.getEncodedLength();
        header = null;
        sortedCache = null;
    }

    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append("GENERIC CONSTRUCTED [");

        switch (tagClass) {
            case 0:
                out.append("UNIVERSAL");
                break;
            case 64:
                out.append("APPLICATION");
                break;
            case 128:
                out.append("CONTEXT SPECIFIC");
                break;
            case 192:
                out.append("PRIVATE");
                break;
            default:
                out.append(tagClass);
                break;
        }

        out.append(' ');
        out.append(tagNumber);
        out.append("] ");

        out.append(ByteUtil.listToString(elements));

        return out.toString();
    }

    public void decode(InputStream inp) throws IOException {
        TagHeader h = new TagHeader(inp);
        // Encodings 1 and 2 (indefinite) are both accepted; the ConstructedInputStream bounds
        // reading to the header's length or to the end-of-contents.
        if (h.encoding == 0) throw new ASN1Exception("Constructed encoding expected.");

        ConstructedInputStream cis = new ConstructedInputStream(inp, h);

        tagNumber = h.tagNumber;
        tagClass = h.tagClass;

        elements = new Vector();

        contentLength = 0;

        // Each child is parsed from the bounded stream. finish then checks that a definite length
        // was used up exactly, or consumes the two end-of-contents octets.
        while (cis.hasMoreElements()) {
            ASN1Element e = ASN1Codec.readObject(cis);
            elements.addElement(e);
            contentLength += e.getEncodedLength();
        }

        cis.finish();

        // Length and children have changed, so the cached header and order are rebuilt on next
        // use.
        header = null;
        sortedCache = null;
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        getHeader().encodeTo(out);
        // Order 0 writes the children exactly as stored.
        if (sortOrder == 0) {
            int n = elements.size();
            for (int i = 0; i < n; i++) ((ASN1Element) elements.elementAt(i)).encodeTo(out);
        } else {
            ASN1Element v[] = sortedElements();
            for (int i = 0; i < v.length; i++) v[i].encodeTo(out);
        }
    }

    // Static helper methods
    public static void writeConstructed(OutputStream out, Vector elements,
                                        int tagNumber) throws IOException {
        writeConstructed(out, elements, tagNumber, 128);
    }

    public static void writeConstructed(OutputStream out, Vector elements,
                                        int tagNumber, int tagClass)
                                        throws IOException {
        int len = 0;
    	int n = elements.size();

        // The content length must be known before the header is written, so the children are
        // measured first and encoded in a second pass.
        for (int i = 0; i < n; i++)
            len += ((ASN1Element) elements.elementAt(i)).getEncodedLength();

        // 0x20 marks the constructed encoding
        out.write(32 + tagClass + tagNumber);
        // Example: tagNumber 1 with class 128 gives the identifier 32+128+1 = 0xA1, followed by
        // the summed length.
        ASN1Codec.writeLength(out, len);

        n = elements.size();
        for (int i = 0; i < n; i++)
            ((ASN1Element) elements.elementAt(i)).encodeTo(out);
    }
}
