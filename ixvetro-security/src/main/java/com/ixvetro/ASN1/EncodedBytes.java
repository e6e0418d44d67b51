/*
 * Freezes an element's encoding into bytes once, then writes and measures those bytes without
 * re-encoding the element.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

class EncodedBytes implements ASN1Element {
    public byte[] bytes;

    EncodedBytes(ASN1Element e) {
        bytes = ByteUtil.toBytes(e);
    }

    public void encodeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public int getEncodedLength() {
        return bytes.length;
    }
}
