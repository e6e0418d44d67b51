package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents an AlgorithmIdentifier and an encrypted symmetric key.
 */
public final class AlgorithmBitString implements ASN1Element {
    /**
     * The AlgorithmIdentifier for the cipher or digest.
     */
    public AlgorithmIdentifier algorithm;

    /**
     * The symmetric key, encrypted using algorithm.
     */
    public byte[] value;

    /**
     * The cache of the ASN.1 object representation.
     */
    private ASN1Sequence encodedCache;

    /**
     * Create an EncryptedKey from the supplied algorithm and key material.
     * @param algorithm  The AlgorithmIdentifier
     * @param value  The ciphertext or MAC value.
     */
    public AlgorithmBitString(AlgorithmIdentifier algorithm, byte[] value) {
	// The cached sequence starts empty, so the first encode builds it from algorithm and value.
	this.encodedCache = null;
	this.algorithm = algorithm;
	this.value = value;
    }

    /**
     * Create an EncryptedKey from the supplied inputstream.  
     * @param in  An InputStream.
     *
     * @throws IOException  An I/O or format error.
     */
    public AlgorithmBitString(InputStream in)
	throws IOException
    {
	this.encodedCache = null;
	decode(in);
    }

    /**
     * Both equality checks depend on algorithm and value. A null algorithm argument throws
     * NullPointerException.
     */
    public boolean matches(AlgorithmIdentifier algorithm, byte[] value) {
	if (algorithm.equals(this.algorithm)
	    && ByteUtil.areEqual(value, this.value))
	    return true;
	return false;
    }

    public boolean equals(Object o) {
	// A null argument or any other type is never equal.
	if (o == null || !(o instanceof AlgorithmBitString)) {
	    return false;
	}
	AlgorithmBitString oEncryptedKey = (AlgorithmBitString) o;

	// Equality follows matches and compares the key bytes by content, not by reference.
	return matches(oEncryptedKey.algorithm, oEncryptedKey.value);
    }

    public String toString() {
	return String.valueOf(algorithm) + ": " + ByteUtil.toHex(value);
    }

    public void decode(InputStream in)
	throws IOException
    {
	ConstructedInputStream  ei;

        // The structure will be a SEQUENCE
	ei = new SequenceInput(in);
	this.algorithm = new AlgorithmIdentifier(ei);
	// The sequence holds exactly the AlgorithmIdentifier and then the octet string, in that order.
	this.value = ASN1OctetString.decodeBytes(ei);

	ei.close();
	// The cache is cleared so that encoding reflects the freshly decoded fields.
	resetCache();
    }

    public void encodeTo(OutputStream out)
	throws IOException
    {
	ASN1Sequence s = buildSequence();
        
	s.encodeTo(out);
    }

    public int getEncodedLength()
    {
	// Builds and caches the sequence, so the length and a later encodeTo use the same snapshot.
	return buildSequence().getEncodedLength();
    }

    private void resetCache() {
	this.encodedCache = null;
    }

    /**
     * Once built, the cache is reused. Changes to the public fields made afterwards are not seen
     * until decode resets it.
     */
    private ASN1Sequence buildSequence() {
	ASN1Sequence retVal = null;

	if (this.encodedCache == null) {
	    retVal = new ASN1Sequence();
	    retVal.addElement(this.algorithm);
	    retVal.addElement(new ASN1OctetString(this.value));
	    this.encodedCache = retVal;
	} else {
	    retVal = this.encodedCache;
	}
	return retVal;
    }
}
