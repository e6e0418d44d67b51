/*
 * Represents a bag whose content is a sequence of further bags, each parsed through
 * PkcsBag.parseBag() with the same SafeContents context. Encoding writes a fixed identifier, the
 * nested bags wrapped in a context tag [0], and any attributes from toAttributes(). The result is
 * cached until the next decode().
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class SafeContentsBag extends PkcsBag {
	private Vector bags;
	private ASN1Sequence encodedCache;
	private SafeContents bagContext;

	public SafeContentsBag(SafeContents context) {
		bagContext = context;
	}

	public SafeContentsBag(SafeContents context, ASN1Sequence base) throws IOException {
		this(context);
		decode(base);
	}

	/**
	 * Each element of the nested sequence is parsed as its own bag, with this bag's context, in input
	 * order.
	 */
	public void decode(ASN1Sequence base) throws IOException {
		try {
			// Element 1 of base must be a constructed element whose element 0 is the sequence of
			// nested bags; element 0 of base is not read.
			ASN1Constructed constructedBag = (ASN1Constructed)base.getElement(1);
			ASN1Sequence safeContents = (ASN1Sequence)constructedBag.getElement(0);
			bags = new Vector();
			int j = safeContents.size();
			for (int i = 0; i < j; i++) {
				bags.addElement(PkcsBag.parseBag(bagContext, (ASN1Sequence)safeContents.getElement(i)));
			}
		} catch (ClassCastException e) {
			throw new ASN1Exception(e.toString());
		} catch (IndexOutOfBoundsException e) {
			throw new ASN1Exception(e.toString());
		}
		// The cache is dropped only after every nested bag has parsed, so the next encoding
		// reflects the new list.
		encodedCache = null;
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
		o.addElement(new ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 12, 10, 1, 6));
		// Nested bags are encoded in the order decode() stored them.
		ASN1Sequence bag = new ASN1Sequence(bags);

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
		buff.append("bags = {");
		for (int i = 0, j = bags.size(); i < j; i++) {
			buff.append(bags.elementAt(i).toString());
			// Separators go only between entries, so two bags print as "{a, b}" and none print as
			// "{}".
			if (i != j - 1) {
				buff.append(", ");
			}
		}
		buff.append('}');
		return buff.toString();
	}
}
