/*
 * Holds a Diffie-Hellman public value as a BigInteger and converts it to and from its wire form: a
 * two-byte length followed by the unsigned magnitude bytes. The byte form is built lazily on first
 * use and cached, and every encode path shares that cache.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.Encodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public final class DHPublicValue implements Encodable {
    public BigInteger value;
    
    /**
     * Once filled, this cache is reused, so later assignments to value do not change the encoding.
     */
    private byte[] encoded;
    
    public void encodeTo(OutputStream stream) throws IOException {
	if (this.encoded == null)
	    this.encode();
	// The prefix excludes itself: getEncodedLength adds 2, so subtracting 2 leaves encoded.length.
	ByteUtil.writeShort((short) (this.getEncodedLength() - 2), stream);
	stream.write(this.encoded);
    }
    
    public void readFrom(InputStream stream) throws IOException {
	// The length prefix is read first, then exactly that many bytes. Signum 1 makes the value
	// non-negative, so the bytes 0x01 0x00 give 256.
	this.encoded = new byte[ByteUtil.readShort(stream)];
	ByteUtil.readFully(this.encoded, stream);
	this.value = new BigInteger(1, this.encoded);
    }
    
    public int getEncodedLength() {
	if (this.encoded == null)
	    this.encode();
	return 2 + this.encoded.length;
    }
    
    private void encode() {
	this.encoded = ByteUtil.toBytes(this.value);
    }
    
    public String toString() {
	return this.value.toString();
    }
    
    public byte[] getEncoded() {
	if (this.encoded == null)
	    this.encode();
	return this.encoded;
    }
    
    public DHPublicValue() {
	this.value = BigInteger.valueOf(0L);
    }
    
    public DHPublicValue(BigInteger value) {
	this.value = value;
    }
    
    public DHPublicValue(int value) {
	this.value = BigInteger.valueOf(value);
    }
    
    public DHPublicValue(InputStream stream) throws IOException {
	this.readFrom(stream);
    }
}
