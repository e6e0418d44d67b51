/*
 * Represents a bag holding one typed value, decoded from an already parsed ASN.1 sequence and
 * re-encoded on demand. decode() pulls the value type and the value out of the nested layout.
 * buildSequence() rebuilds that layout with a fixed identifier and any attributes from
 * toAttributes(), and caches the result for encodeTo() and getEncodedLength().
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

public class PrivateKeyBag extends PkcsBag {
	private ASN1ObjectIdentifier bagType;
	private ASN1Element bagValue;
	private ASN1Sequence encodedCache;
	private SafeContents bagContext;

	public PrivateKeyBag(SafeContents context) {
		bagContext = context;
	}

	public PrivateKeyBag(SafeContents context, ASN1Sequence base) throws IOException {
		this(context);
		decode(base);
	}

	public void decode(ASN1Sequence base) throws IOException {
		// Clearing the cache first makes the next encoding use the newly decoded fields.
		encodedCache = null;
		try {
			// Element 0 of base is not read. Element 1 must be a constructed element holding a
			// sequence whose element 0 is the type identifier and whose element 1 is a constructed
			// element wrapping the value.
			ASN1Constructed constructedBag = (ASN1Constructed)base.getElement(1);
			ASN1Sequence bagInfo = (ASN1Sequence)constructedBag.getElement(0);
			bagType = (ASN1ObjectIdentifier)bagInfo.getElement(0);
			ASN1Constructed bagCons = (ASN1Constructed)bagInfo.getElement(1);
			bagValue = bagCons.getElement(0);
		} catch (ClassCastException e) {
			throw new ASN1Exception(e.toString());
		} catch (IndexOutOfBoundsException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	public void encodeTo(OutputStream os) throws IOException {
		ASN1Sequence o = buildSequence();
		o.encodeTo(os);
	}

	private ASN1Sequence buildSequence() {
		if (encodedCache != null) {
			return encodedCache;
		}

		ASN1Sequence o = new ASN1Sequence();
		o.addElement(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 12, 10, 1, 5));
		ASN1Sequence bag = new ASN1Sequence();
		bag.addElement(bagType);
		bag.addElement(new ASN1Constructed(bagValue, 0));
		o.addElement(new ASN1Constructed(bag, 0));
		ASN1Set attrs = toAttributes();
		if (attrs != null) {
			o.addElement(attrs);
		}
		encodedCache = o;
		return o;
	}

	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		if (friendlyName != null) {
			buff.append("friendlyName = \""+friendlyName+"\", ");
		}
		if (localKeyId != null) {
			buff.append("localKeyID = "+ByteUtil.toHex(localKeyId)+", ");
		}
		buff.append("type = "+bagType+", ");
		buff.append("value = "+bagValue);
		return buff.toString();
	}
}
