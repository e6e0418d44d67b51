package com.ixvetro.ASN1;

/**
 * Marks an encodable as a tag header, telling it apart from an ASN1Element.
 */
public interface HeaderMarker {
}
