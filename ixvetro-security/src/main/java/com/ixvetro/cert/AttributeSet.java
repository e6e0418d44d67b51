/*
 * Keeps at most one Attribute per object identifier type and encodes them together as a single
 * SET. Entries live in a hashtable keyed by type, so put() replaces and returns any earlier
 * attribute of that type. put() also drops the cached SET, which buildSet() otherwise assembles
 * once and encodeTo() and getEncodedLength() share.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Set;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeSet implements ASN1Element, Cloneable {
	private ASN1Set encodedCache;
	private Hashtable entries = new Hashtable();

	public Attribute put(Attribute a) {
		clearCache();
		return (Attribute)entries.put(a.type, a);
	}

	public Attribute putValue(ASN1ObjectIdentifier type, ASN1Element value) {
		Attribute a = new Attribute(type, value);
		return put(a);
	}

	public Attribute get(ASN1ObjectIdentifier type) {
		return containsKey(type) ? (Attribute)entries.get(type) : null;
	}

	public Vector getValues(ASN1ObjectIdentifier type) {
		Attribute a = get(type);
		return a != null ? a.values : null;
	}

	public int size() {
		return entries.size();
	}

	public boolean containsKey(ASN1ObjectIdentifier type) {
		return entries.containsKey(type);
	}

	public Enumeration keys() {
		return entries.keys();
	}

	/**
	 * The copy gets a new table holding the same Attribute objects and starts with no cached SET,
	 * so its first encoding is built afresh.
	 */
	public Object clone() {
		AttributeSet copy = new AttributeSet();
		copy.entries = (Hashtable)entries.clone();
		return copy;
	}

	public String toString() {
		String s = "{";
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			s += " "+e.nextElement();
			if (e.hasMoreElements()) {
				s+=",";
			}
		}
		return s+" }";
	}

	public void encodeTo(OutputStream o) throws IOException {
		buildSet().encodeTo(o);
	}

	public int getEncodedLength() {
		return buildSet().getEncodedLength();
	}

	private void clearCache() {
		encodedCache = null;
	}

	public ASN1Set buildSet() {
		if (encodedCache == null) {
			ASN1Set r = new ASN1Set();
			Enumeration e = keys();
			while (e.hasMoreElements()) {
				// Attributes go into the SET in the order the hashtable enumerates its keys.
				r.addElement((Attribute)entries.get(e.nextElement()));
			}
			encodedCache = r;
		}
		return encodedCache;
	}
}
