/*
 * Holds a private key as a PKCS#12 bag. parseValue reads the key from the sequence inside the
 * bag's explicit wrapper. encode places the key object after the key-bag type OID in a tagged
 * wrapper, appends any attributes, and caches the sequence for encodeTo and getEncodedLength.
 */
package com.ixvetro.cert;

import static com.ixvetro.ASN1.ASN1Codec.pkcs1Oid;

import com.ixvetro.crypto.ParameterizedCipher;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * Bag for a private key.
 */
public class KeyBag extends PkcsBag
{
    private SafeContents owner;
    private ParameterizedCipher key;
    private com.ixvetro.ASN1.ASN1Sequence encodedBag;// of the encoded form

    /**  
     * Create an empty bag.
     * @param owner outer safe
     */
    public KeyBag(SafeContents owner) {
	this.owner = owner;
    }

    public KeyBag(SafeContents owner, com.ixvetro.ASN1.ASN1Sequence elem) 
	throws IOException {
	this(owner);
	parseValue(elem);
    }

    public void parseValue(com.ixvetro.ASN1.ASN1Sequence elem) throws IOException {
	// Clears the cached encoding so that encodeTo reflects the newly parsed key.
	encodedBag = null;

	// There is no inner type OID here, unlike the cert and CRL bags, because the wrapped sequence
	// is the key structure itself. This method does not catch cast or index errors itself; when it
	// is reached through PkcsBag.parseBag, that caller converts them to ASN1Exception.
	key = com.ixvetro.utils.KeyEncodingUtil.readPrivateKey(
	     com.ixvetro.utils.ByteUtil.toInputStream(
	     (com.ixvetro.ASN1.ASN1Sequence)
		((com.ixvetro.ASN1.ASN1Constructed)elem.getElement(1)).
		getElement(0)));
    }

    /** 
     * Encode bag. 
     * @param out output stream
     */
    public void encodeTo(OutputStream out) throws IOException {
	encode().encodeTo(out);
    }

    private com.ixvetro.ASN1.ASN1Sequence encode() {
	// The sequence is built only once; later calls return it even if key or the attributes have
	// changed since.
	if (encodedBag == null) {
	    com.ixvetro.ASN1.ASN1Sequence tmpBag =
		new com.ixvetro.ASN1.ASN1Sequence();
	    tmpBag.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
		pkcs1Oid, 12, 10, 1, 1));
	    tmpBag.addElement(new com.ixvetro.ASN1.ASN1Constructed(
		key, 0));
	    /* BagAttributes */
	    com.ixvetro.ASN1.ASN1Set attrs = toAttributes();
	    if (attrs != null)
		tmpBag.addElement(attrs);

	    encodedBag = tmpBag;
	}

	return encodedBag;
    }

    public int getEncodedLength() {
	return encode().getEncodedLength();
    }

    public String toString() {
	String r = "";
	if (friendlyName != null) 
	    r += "friendlyName = \"" + friendlyName + "\", ";
	if (localKeyId != null) 
	    r += "localKeyID = " + com.ixvetro.utils.ByteUtil.toHex(localKeyId) + ", ";
	r += key.toString();
	return r;
    }
}
