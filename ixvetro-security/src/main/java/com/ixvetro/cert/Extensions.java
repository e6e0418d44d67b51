/*
 * Holds a certificate's extension set keyed by OID, so at most one extension per OID is kept, and
 * reads and writes it as a SEQUENCE of Extension elements. load replaces the table, reads each
 * element through Extension.read and rejects an empty set. encodeTo and getEncodedLength share a
 * sequence built on first use, which addExtension and load discard. Encoding follows the
 * Hashtable's enumeration order, not the order in which extensions were added or read.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Extensions implements ASN1Element {
	private Hashtable byOid = new Hashtable();
	private ASN1Sequence cachedSequence = null;
	public Extensions() {
	}
	public Extensions(InputStream in) throws IOException {
	    load(in);
	}

	public Extension addExtension(Extension ext) {
		clearCache();
		// Hashtable.put replaces any entry with an equal OID and returns the replaced Extension,
		// or null when the OID was new.
		return (Extension) byOid.put(ext.oid, ext);
	}
	public Extension getExtension(ASN1ObjectIdentifier oid) {
		return (Extension) byOid.get(oid);
	}
	public Enumeration oidKeys() {
		return byOid.keys();
	}

	public Vector listExtensions() {
		Vector v = new Vector();
		for (Enumeration e = byOid.elements(); e.hasMoreElements();)
			v.addElement((Extension) e.nextElement());
		return v;
	}
	public int count() {
		return byOid.size();
	}
	/**
	 * Returns false for an empty set and stops at the first critical extension whose OID has no
	 * registered class.
	 */
	public boolean hasUnhandledCritical() {
		// a critical extension counts as unhandled when no
		// Extension subclass is registered for its OID
		for (Enumeration e = oidKeys();    e.hasMoreElements();   ) {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) e.nextElement();
			Extension ext = getExtension(oid);
			if (ext.critical && !ext.hasCustomClass())
					return true;
		}
		return false;
	}
	public String toString() {
		String oids = "{";
		// Two OIDs give "{ a, b }" and none gives "{ }"; a comma is added only while more keys
		// follow.
		for (Enumeration e = oidKeys();   e.hasMoreElements();   ) {
			oids += " " + e.nextElement();
			if (e.hasMoreElements())
				oids += ",";
		}
		oids += " }";
		return oids;
	}
	public void load(InputStream in) throws IOException {
		// The table is replaced before reading, so a read failure leaves the earlier entries gone
		// and the set only partly filled.
		byOid = new Hashtable();
	    ConstructedInputStream seq = new SequenceInput(in);
	    while (seq.hasMoreElements()) {
	    	Extension ext = Extension.read(seq);
	    	addExtension(ext);
	    }
	    seq.close();
	    clearCache();
	    // The check runs after the stream is closed, so an empty SEQUENCE is fully consumed before
	    // the exception is thrown.
	    if (count() == 0)
		throw new ASN1Exception("Extension set must contain at least 1 extension");	
	}
	
	private void clearCache() {
		cachedSequence = null;
	}
	private ASN1Sequence buildSequence() {
		if (cachedSequence == null) {
	        ASN1Sequence seq = new ASN1Sequence();
			for (Enumeration e = oidKeys();    e.hasMoreElements();   ) {
			    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) e.nextElement();
			    seq.addElement(getExtension(oid));
		    }
		    cachedSequence = seq;
	    }
	    return cachedSequence;	
	}
	public void encodeTo(OutputStream out) throws IOException {
		buildSequence().encodeTo(out);
	}
	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}
}
