/*
 * Holds an object identifier type with a list of values and encodes them as a SEQUENCE of the type
 * followed by a SET of the values. The sequence is built on first use by encodeTo() or
 * getEncodedLength() and then reused; addValue() drops it so that the next encoding includes the
 * new value.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An attribute: a type together with a list of values.
 */

public class Attribute implements ASN1Element {

	/**
	 * The type of this attribute.
	 */

	public ASN1ObjectIdentifier type;

	/**
	 * The values of this attribute (a list of ASN.1 components)
	 */

	public Vector values;

	private ASN1Sequence encodedCache = null;

	public Attribute(ASN1ObjectIdentifier type) {
		this.type = type;
		values = new Vector();
	}

	public Attribute (ASN1ObjectIdentifier type, ASN1Element value) {
		this(type);
		addValue(value);
	}

	public void addValue(ASN1Element v) {
		values.addElement(v);
		// Dropping the cached sequence here keeps a later encoding from leaving out v.
		clearCache();
	}

	public Enumeration elements() {
		return values.elements();
	}

	public String toString() {
		String s;
		// With type T and values a and b the result reads "T : { a, b }"; with no values it reads
		// "T : { }".
		s = type+" : {";
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			s += " "+e.nextElement();
			if (e.hasMoreElements()) {
				s+= ",";
			}
		}
		return s+" }";
	}

	private void clearCache() {
		encodedCache = null;
	}

	private ASN1Sequence buildSequence() {
		if (encodedCache == null) {
			ASN1Sequence s  = new ASN1Sequence();
			s.addElement(type);
			s.addElement(new ASN1Set(elements()));
			encodedCache = s;
		}
		return encodedCache;
	}

	public void encodeTo(OutputStream o) throws IOException {
		buildSequence().encodeTo(o);
	}

	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}
}
