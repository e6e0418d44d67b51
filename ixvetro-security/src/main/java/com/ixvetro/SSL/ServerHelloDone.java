/*
 * Models the server hello done handshake message, type 14, which has an empty body: encoding
 * writes nothing, reading consumes nothing, and its length is zero.
 */
package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ServerHelloDone extends HandshakeMessage {

    public ServerHelloDone() {}

    public ServerHelloDone(InputStream in) throws IOException {
	read(in);
    }

    public int getType() { return 14; }

    public void encodeTo(OutputStream out) throws IOException {}
    
    public void read(InputStream in) throws IOException {}
    
    public int getEncodedLength() { return 0; }
    
    public String toString() {
	return "";
    }
}
