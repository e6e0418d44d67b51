package com.ixvetro.ASN1;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A SET or SET OF: a constructed universal tag 17 whose elements are written
 * in DER order (sortOrder 2) unless sortOrder is changed.
 */
public class ASN1Set extends ASN1Constructed {

    public ASN1Set() {
        super(17, 0);
        sortOrder = 2;
    }

    public ASN1Set(Vector elements) {
        super(elements, 17, 0);
        sortOrder = 2;
    }

    /**
     * Every element must be an ASN1Element; anything else throws ClassCastException.
     */
    public ASN1Set(Enumeration e) {
        this();
        while (e.hasMoreElements())
            addElement((ASN1Element) e.nextElement());
    }

    /**
     * Reads a SET. The elements are kept, and written back, in the order read.
     */
    public ASN1Set(InputStream in) throws IOException {
        super(in);
    }

    public String toString() {
        return "SET " + ByteUtil.listToString(elements);
    }

    /**
     * Returns the elements in the given order: 0 keeps them as they are, any
     * other order sorts them by their encodings compared as unsigned octets, a
     * shorter one first when it is a prefix of the other (DER SET OF).
     */
    public static ASN1Element[] toSortedArray(Vector elements, int sortOrder) {
        ASN1Element[] v = new ASN1Element[elements.size()];
        // The copy is what gets sorted, so the caller's Vector keeps its order.
        elements.copyInto(v);
        if (sortOrder != 0) {
            byte[][] enc = new byte[v.length][];
            Integer[] idx = new Integer[v.length];
            for (int i = 0; i < v.length; i++) {
                // Each element is encoded once up front so the comparator never re-encodes.
                enc[i] = ByteUtil.toBytes(v[i]);
                idx[i] = i;
            }
            // compareUnsigned puts a proper prefix first. Arrays.sort on objects is stable, so
            // equal encodings keep their input order.
            Arrays.sort(idx, (a, b) -> Arrays.compareUnsigned(enc[a], enc[b]));
            ASN1Element[] sorted = new ASN1Element[v.length];
            for (int i = 0; i < v.length; i++) sorted[i] = v[idx[i]];
            v = sorted;
        }
        return v;
    }
}
