package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.ASN1.ASN1Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The encoding is SEQUENCE { type OBJECT IDENTIFIER, value }. The class of value depends on the
 * attribute type, not on this class.
 */
public class AttributeTypeAndValue implements ASN1Element {
	/* Type and a Value   (See X.520 for definitions of some
	   of the most common attributes) */
	public ASN1ObjectIdentifier type = null;
	public ASN1Element value = null;
	/**
	 * Built on the first encodeTo or getEncodedLength call. Only load clears it.
	 */
	private ASN1Sequence cachedSequence;
	
	public AttributeTypeAndValue() {
	}
	public AttributeTypeAndValue(ASN1ObjectIdentifier type,
			                     ASN1Element value) {
		this.type = type;
		this.value = value;
	}
	public AttributeTypeAndValue(InputStream in) throws IOException {
		load(in);
	}
	public void load(InputStream in) throws IOException {
		ConstructedInputStream seq = new SequenceInput(in);
		type = new ASN1ObjectIdentifier(seq);
		value = ASN1Codec.readObject(seq);
		// the type of value is not restricted
		// but is determined by the attribute type
		seq.close();
		// Clears the cache after both fields are replaced, so the next encodeTo encodes the new
		// values.
		clearCache();
	}
	public void encodeTo(OutputStream out) throws IOException {
		buildSequence().encodeTo(out);
	}
	private void clearCache() {
		cachedSequence = null;
	}
	private ASN1Sequence buildSequence() {
		if (cachedSequence == null) {
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(type);
			seq.addElement(value);
			cachedSequence = seq;
		}
		return cachedSequence;
	}
	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}
}
