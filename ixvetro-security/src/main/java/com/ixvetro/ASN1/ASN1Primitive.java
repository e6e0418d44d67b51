package com.ixvetro.ASN1;

import com.ixvetro.utils.BufferOutputStream;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a generic ASN.1 primitive object. It can be retagged when
 * needed (e.g. when the content type depends on the tag number).
 */
public class ASN1Primitive implements ASN1Object {

    private TagHeader header;
    private byte[] content;

    /**
     * Creates an ASN1 primitive element with the specified tag and context-specific
     * class.
     */
    public ASN1Primitive(byte[] content, int tagNumber) {
        // 128 is the context-specific class bits as they appear in the tag octet.
        this(content, tagNumber, 128);
    }

    /**
     * Creates an ASN1 primitive element with the specified tag and an arbitrary
     * class.
     * 
     */
    public ASN1Primitive(byte[] content, int tagNumber, int tagClass) {
        setContent(content, tagNumber, tagClass);
    }

    /**
     * Stores the contents of an element as a primitive with the specified tag in
     * the context-specific class. The original tag of the element is discarded.
     */
    public ASN1Primitive(ASN1Element content, int tagNumber) {
        this(content, tagNumber, 128);
    }

    /**
     * Stores the contents of an element as a primitive with the specified tag and
     * class.
     */
    public ASN1Primitive(ASN1Element content, int tagNumber, int tagClass) {
        // The element is encoded, then its own header is parsed and dropped, so only the contents
        // octets remain.
        ByteArrayInputStream bai = new ByteArrayInputStream(ByteUtil.toBytes(content));

        try {
            TagHeader h = new TagHeader(bai);
            byte[] bytes = h.readContents(bai);
            setContent(bytes, tagNumber, tagClass);
        } catch (IOException ex) {
            // IOException is checked, so it is rethrown unchecked to keep this constructor free of
            // throws clauses.
            throw new CryptoRuntimeException(ex.toString());
        }

    }

    public ASN1Primitive(InputStream inp) throws IOException {
        decode(inp);
    }

    private void setContent(byte[] content, int tagNumber, int tagClass) {
        this.content = content;

        // The header is always primitive, and its length is fixed by the array given here; the
        // array is kept as is.
        header = new TagHeader(tagNumber, tagClass, 0, content.length);
    }

    public TagHeader getHeader() {
        return header;
    }

    /**
     * Decodes the content of this primitive as an element with the given tag in
     * the universal class.
     */
    public ASN1Element retag(int tagNumber) throws IOException {
        return retag(tagNumber, 0);
    }

    /**
     * Decodes the content of this primitive as an element with the given tag and
     * class.
     */
    public ASN1Element retag(int tagNumber, int tagClass) throws IOException {
        // A universal header is built around the stored contents so the codec can decode it as a
        // typed object.
        TagHeader h = new TagHeader(tagNumber, tagClass, 0, content.length);
        // The buffer is sized exactly to header plus contents, so getBuffer holds no slack bytes.
        BufferOutputStream out = new BufferOutputStream(
        h.getEncodedLength() + content.length);

        h.encodeTo(out);
        out.write(content);

        return ASN1Codec.readObject(new ByteArrayInputStream(out.getBuffer()));
    }

    public void decode(InputStream inp) throws IOException {
        TagHeader h = new TagHeader(inp);
        // Only primitive encodings are accepted; constructed input raises an ASN1Exception.
        h.checkEncoding(0);
        setContent(h.readContents(inp), h.tagNumber, h.tagClass);
    }

    public void encodeTo(OutputStream out) throws IOException {
        header.encodeTo(out);
        out.write(content);
    }

    public int getEncodedLength() {
        return header.getTotalLength();
    }
}
