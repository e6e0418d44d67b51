package com.ixvetro.ASN1;

/**
 * Marker interface for ASN1 objects. A main distinction from other encodable
 * objects is that ASN1 objects always have a header of tag and length
 * information.
 */
public interface ASN1Object extends ASN1Element {
    /**
     * Every implementation returns a header whose total length matches the bytes written.
     */
    public TagHeader getHeader();
}
