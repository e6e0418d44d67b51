/*
 * Models the server hello handshake message: protocol version, random, session id, a two-byte
 * cipher suite and a compression method. It is either parsed from a stream with read, or built
 * with a fresh random and a compression method, in which case setValues must supply version and
 * session id before encodeTo or getEncodedLength, which dereference both.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ServerHello extends HandshakeMessage {
    protected ProtocolVersion version;
    public Random2 random; 
    public SessionId sessionId;
    public short cipherSuite;
    private CompressionMethod compressionMethod;

    /**
     * Creates an empty instance for subclasses to fill.
     */
    protected ServerHello() {}
    
    public ServerHello (InputStream in) throws IOException {
        read(in);
    }
    
    public ServerHello(RandomSource randomSource) {
	// The compression method defaults to CompressionMethod.NULL.
	this(randomSource, CompressionMethod.NULL);
    }
    
    public ServerHello(RandomSource randomSource, CompressionMethod compress) {
	random = new Random2(randomSource);
	compressionMethod = compress;
    }
    
    public void setValues(ProtocolVersion version, short cipher, 
    			  SessionId sessionID) {
    	this.version = version;
    	this.sessionId = sessionID;
    	cipherSuite = cipher;
    }
    
    public int getType() { return 2; }
    
    public ProtocolVersion getVersion() { return version; }
    
    /**
     * Writes the fields in the same order that read parses them.
     */
    public void encodeTo(OutputStream out) throws IOException {
	version.encodeTo(out);
	random.encodeTo(out);
	sessionId.encodeTo(out);
	
	ByteUtil.writeShort(cipherSuite, out);
	compressionMethod.encodeTo(out);
    }
    
    public void read(InputStream in) throws IOException {
	version = new ProtocolVersion(in);
	random = new Random2(in);
	sessionId = new SessionId(in);
	cipherSuite = ByteUtil.readShort(in);
	compressionMethod = new CompressionMethod(in);
    }
    
    public int getEncodedLength() {
	// The 2 is the cipher suite and the 1 counts the compression method as a single byte.
	return version.getEncodedLength() + random.getEncodedLength() + 
	       sessionId.getEncodedLength() + 2 + 1;
    }
    
    public String toString() {
	// The cipher suite is signed, so (short) 0xC02F prints as "-3fd1" while 0x2F prints as "2f".
	return new StringBuffer("Version = ").append(version).append(
		", sessionID = ").append(sessionId).append(
		", cipherSuite = ").append(Integer.toString(cipherSuite, 16)).append(
		", compressionMethod = ").append(compressionMethod.code).append(
		", random = ").append(random).toString();
    }

    public void clear() {
        // Clears only the parts that are present, so a partly built hello can still be wiped.
        if (random != null) random.clear();
        if (sessionId != null) sessionId.clear();
    }
}
