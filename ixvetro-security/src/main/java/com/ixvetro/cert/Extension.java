/*
 * Represents one certificate extension as its OID, critical flag and still-encoded value bytes,
 * and reads and writes it as an ASN.1 SEQUENCE. read parses one extension from a stream. When the
 * attribute registry names a class for the OID under the "extension" key, read builds that
 * subclass reflectively and hands it the flag and bytes through the protected setters; otherwise
 * it returns a plain Extension. encodeTo and getEncodedLength share a sequence built on first use,
 * which the setters discard.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.utils.AttributeRegistry;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Extension implements ASN1Element {
	// Extension ::= SEQUENCE {
	//   extnId      OBJECT IDENTIFIER,
	//   critical    BOOLEAN DEFAULT FALSE,
	//   extnValue   OCTET STRING }

    public static final ASN1ObjectIdentifier extensionOid1 = X509Oids.idCeAttribute;
    public static final ASN1ObjectIdentifier NETSCAPE_CERT_TYPE = X509Oids.pkixNameForm;
    public static final ASN1ObjectIdentifier extensionOid3 = X509Oids.pkixInternetOid;
	public static final ASN1ObjectIdentifier extensionOid4 = X509Oids.pkixOther;
	/**
	 * Reset to false whenever setEncodedValue replaces the bytes.
	 */
	protected boolean decoded = false;
	public ASN1ObjectIdentifier oid;
	public boolean critical;
	public byte[] encodedValue;
	private ASN1Sequence cachedSequence = null;
	
	public Extension() {
	}
	protected Extension(ASN1ObjectIdentifier oid) {
		this(oid, false);
	}
	protected Extension(ASN1ObjectIdentifier oid, boolean critical) {
		this.oid = oid;
		this.critical = critical;
	}
	public Extension(ASN1ObjectIdentifier oid, boolean critical, byte[] value) {
		this.oid = oid;
		this.critical = critical;
		this.encodedValue = value;
	}
	public static Extension read(InputStream in) throws IOException {
		ConstructedInputStream seq = new SequenceInput(in);
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(seq);
		boolean critical;
		// Tag number 1 is BOOLEAN; when it is absent the field took its DEFAULT FALSE, and the
		// next element must be the OCTET STRING.
		if (seq.peekTagNumber() == 1) // BOOLEAN tag
			critical = ASN1Boolean.readBoolean(seq);
		else critical = false; // default value
		byte[] value = ASN1OctetString.decodeBytes(seq);
		seq.close();
		String classString = AttributeRegistry.getInstance().
			getAttributeString(oid, "extension");
		if (classString == null) // extension of unknown type
			return new Extension(oid, critical, value);
		else {
		    Extension ext = null;
		    try {
			    // The registered class needs an accessible no-argument constructor and must extend
			    // Extension. Each reflective failure, including a class of the wrong type, is
			    // rethrown as an IOException carrying only the original exception's text.
			    ext = (Extension) Class.forName(classString).newInstance();
			    ext.setCritical(critical);
		        ext.setEncodedValue(value);
		        return ext;
        	}
        	catch (IllegalAccessException e2) { throw new IOException(e2.toString());
        	}
        	catch (InstantiationException e3) { throw new IOException(e3.toString());
        	}
        	catch (ClassNotFoundException e4) { throw new IOException(e4.toString());
        	}
        	catch (ClassCastException e5) { throw new IOException(e5.toString());
        	}
		}
	}
	/**
	 * Uses the same registry lookup as read, so for the same registry contents it is true exactly
	 * when read would build a registered subclass for this OID.
	 */
	public boolean hasCustomClass() {
		return AttributeRegistry.getInstance().
			getAttributeString(oid, "extension") != null;
	}
	protected void setCritical(boolean critical) {
		this.critical = critical;
		clearCache();
	}
	protected void setEncodedValue(byte[] value) {
		this.encodedValue = value;
		clearCache();
		decoded = false;
	}
	public void encodeTo(OutputStream out) throws IOException {
		buildSequence().encodeTo(out);
	}
	private ASN1Sequence buildSequence() {
		if (cachedSequence != null)
			return cachedSequence;
		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(oid);
		// The flag is written only when true, because the encoding leaves a DEFAULT FALSE field
		// out; read restores false when the field is missing.
		if (critical)
			seq.addElement(new ASN1Boolean(critical));
		seq.addElement(new ASN1OctetString(encodedValue));
		// Only setCritical and setEncodedValue clear this cache; assigning oid, critical or
		// encodedValue directly after an encode leaves the earlier sequence in use.
		cachedSequence = seq;
		return cachedSequence;
	}
	private void clearCache() {
		cachedSequence = null;
	}
	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}
	public String toString() {
		return "oid = " + oid + 
			   ", critical = " + critical + 
			   ", value = " + ByteUtil.toHex(encodedValue);
	}

}
