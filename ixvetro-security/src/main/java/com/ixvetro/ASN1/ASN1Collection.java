package com.ixvetro.ASN1;

/**
 * An ASN1 element made of other elements, reachable by index.
 */
public interface ASN1Collection {
}
