package com.ixvetro.cert;

import static com.ixvetro.ASN1.ASN1Codec.pkcs1Oid;

import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.PrivateKeyPKCS8;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * Bag for a shrouded key info structure.
 * @see PrivateKeyPKCS8
 */
public class ShroudedKeyBag extends PkcsBag
{
    private SafeContents owner;
    /** 
     * alias for use with PKCS#8 bags 
     */
    private String alias;
    private PrivateKeyPKCS8 privateKey;
    private com.ixvetro.ASN1.ASN1Sequence encodedBag;// of the encoded form

    /**  
     * Create an empty bag.
     * @param owner outer safe
     */
    public ShroudedKeyBag(SafeContents owner) {
	this.owner = owner;
    }

    /**  
     * Create a bag with a private key.
     * @param owner outer safe
     * @param pkcs8 private key
     * @see PrivateKeyPKCS8
     */
    public ShroudedKeyBag(SafeContents owner, PrivateKeyPKCS8 pkcs8) {
	this(owner);
	privateKey = pkcs8;
    }

    public ShroudedKeyBag(SafeContents owner, com.ixvetro.ASN1.ASN1Sequence elem) 
	throws IOException {
	this(owner);
	parseValue(elem);
    }

    /**
     * Unlike the other bags, this parse does not clear encodedBag, so a cached encoding can
     * outlive a reparse.
     */
    public void parseValue(com.ixvetro.ASN1.ASN1Sequence elem) throws IOException {
	com.ixvetro.ASN1.ASN1Sequence key = 
	    (com.ixvetro.ASN1.ASN1Sequence)
	    ((com.ixvetro.ASN1.ASN1Constructed)elem.getElement(1)).
	    getElement(0);
	privateKey = new PrivateKeyPKCS8(key);
    }

    /** 
     * Encode bag. 
     * The private key is encoded here, so that the alias is not
     * required in the constructor.
     * @param out output stream
     */
    public void encodeTo(OutputStream out) throws IOException {
	try {
	    encode().encodeTo(out);
	} catch (com.ixvetro.utils.CryptoRuntimeException ex) {
	    throw new IOException(ex.toString());
	}
    }

    private com.ixvetro.ASN1.ASN1Sequence encode() {
	if (encodedBag != null)
	    return encodedBag;

	com.ixvetro.ASN1.ASN1Sequence encodedKey = null;
	try { 
	    // The first attempt encodes without an alias. The key may need one to encrypt, and that
	    // failure shows up as a runtime exception.
	    encodedKey = (com.ixvetro.ASN1.ASN1Sequence)privateKey.encode();
	} catch (com.ixvetro.utils.CryptoRuntimeException ex) {
	    // try again with an alias/name from this bag
	    privateKey.setPassword(getAlias());
	    encodedKey = (com.ixvetro.ASN1.ASN1Sequence)privateKey.encode();
	}

	com.ixvetro.ASN1.ASN1Sequence tmpBag =
	    new com.ixvetro.ASN1.ASN1Sequence();
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1ObjectIdentifier(
	    pkcs1Oid, 12, 10, 1, 2));
	tmpBag.addElement(new com.ixvetro.ASN1.ASN1Constructed(
	    encodedKey, 0));
	/* BagAttributes */
	com.ixvetro.ASN1.ASN1Set attrs = toAttributes();
	if (attrs != null)
	    tmpBag.addElement(attrs);

	encodedBag = tmpBag;

	return encodedBag;
    }

    public int getEncodedLength() {
	return encode().getEncodedLength();
    }

    /** 
     * Get alias, or the owner's name if no alias is set; PKCS#8
     * encryption uses it.
     */
    public String getAlias() {
	// Needs a non-null owner when no alias is set.
	return (alias != null ? alias : owner.getName());
    }

    /** 
     * Get private key.
     * The alias is passed to the PKCS#8 key before it is decoded.
     */
    public ParameterizedCipher getPrivateKey() {
	if (privateKey == null) 
	    return null;

	// The alias must be set before decryptKey so that the PKCS#8 structure can be decoded.
	privateKey.setPassword(getAlias());
	return privateKey.decryptKey();
    }

    public String toString() {
	String r = "";
	if (friendlyName != null) 
	    r += "friendlyName = \"" + friendlyName + "\", ";
	if (localKeyId != null) 
	    r += "localKeyID = " + com.ixvetro.utils.ByteUtil.toHex(localKeyId) + ", ";
	r += privateKey.toString();
	return r;
    }
}
