package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN1 character string types, told apart by their universal tag.
 */
public class ASN1String implements ASN1Object {

    public String value;

    private int tag;

    public ASN1String(String value, int tag) {
        this.value = value;
        this.tag = tag;
    }

    /**
     * Reads any universal string type; a constructed (BER) encoding is accepted.
     */
    public ASN1String(InputStream in) throws IOException {
        TagHeader h = new TagHeader(in);
        h.checkTagClass(0);
        // The tag number is not checked here, so any universal tag is stored. readObject only
        // sends string tags to this constructor.
        tag = h.tagNumber;
        // Segments of a constructed encoding must carry the same tag as the outer header.
        value = new String(ASN1Time.readBytes(in, h, tag), charset(tag));
    }

    public int getTag() {
        return tag;
    }

    /**
     * UTF8String, BMPString and UniversalString have their own encodings; the
     * other types take one byte per character.
     */
    private static Charset charset(int tag) {
        switch (tag) {
            case 12:
                return StandardCharsets.UTF_8;
            case 28:
                return Charset.forName("UTF-32BE");
            case 30:
                return StandardCharsets.UTF_16BE;
            default:
                // ISO-8859-1 maps every byte to a single character, so decoding never fails. When
                // encoding, characters above U+00FF become '?'.
                return StandardCharsets.ISO_8859_1;
        }
    }

    public TagHeader getHeader() {
        // The length is taken from the encoded bytes, not from value.length(). "é" as a UTF8String
        // takes 2 bytes.
        return new TagHeader(tag, 0, 0, value.getBytes(charset(tag)).length);
    }

    public String toString() {
        return new TagHeader().tagName(tag) + " \"" + value + '"';
    }

    public int getEncodedLength() {
        return getHeader().getTotalLength();
    }

    public void encodeTo(OutputStream out) throws IOException {
        // The bytes are encoded once and that same array supplies both the header length and the
        // contents.
        byte[] b = value.getBytes(charset(tag));
        new TagHeader(tag, 0, 0, b.length).encodeTo(out);
        out.write(b);
    }
}
