package com.ixvetro.ASN1;

import com.ixvetro.utils.Encodable;

/**
 * A tagged entity that can be encoded.
 */
public interface ASN1Element extends Encodable {
}
