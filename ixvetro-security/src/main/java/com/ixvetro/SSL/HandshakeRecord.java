package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record type 22 carrying one handshake message behind a 4-byte header: one type byte, then a
 * 24-bit body length.
 */
class HandshakeRecord extends SslRecord {

	/**
	 *  The handshake message
	 */
	public HandshakeMessage message;

	/**
	 *  Constructs a Handshake Record object around a handshake
	 *  message.
	 *
	 *  @param message The handshake message to wrap
	 */
	public HandshakeRecord(HandshakeMessage message) {
		this.message = message;
	}

	public HandshakeRecord(InputStream in,
	            ProtocolVersion pv,
	            SSLConnection con,
	            HashContext ctx,
	            HandshakeParams hp)
				throws IOException {
		// Reads type then length, the same order encodeTo writes them.
		int type = in.read();
		int len = ByteUtil.readInt24(in);
		// Full dispatch, which needs connection state. The stream-only constructor accepts hello
		// types only.
		message = HandshakeMessage.createMessage(in,type,len,pv,con,ctx,hp);
	}
	
	/**
	 *  Constructs a Handshake Record object from the next
	 *  handshake message from an input stream.
	 *
	 *  @param in Next handshake message from InputStream
	 */
	public HandshakeRecord(InputStream in)
				throws IOException {
		int type = in.read();
		int len = ByteUtil.readInt24(in);
		
		message = HandshakeMessage.createPlainMessage(in,type,len);
		
	}

	/**
	 *  Returns the type of record.
	 *
	 *  @return The constant value 22
	 */
	public int getType() {
		return 22;
	}

	/**
	 *  Encodes this object to an <code>OutputStream</code>.
	 *
	 *  @param out The <code>OutputStream</code> to write to
	 *
	 *  @exception IOException if the data can't be encoded or
	 *                         if the <code>OutputStream</code> throws an <code>IOException</code>
	 */
	public void encodeTo(OutputStream out) throws IOException {
		// write the message type header
		out.write((int) message.getType());
		// write the length
		ByteUtil.writeInt24(message.getEncodedLength(), out);
		// write the message
		message.encodeTo(out);
	}

	/**
	 *  Gets the length of the data that must be sent to create
	 *  the <code>Handshake Record</code> object over a network or as a stream.
	 *
	 *  @return int The number of bytes necessary to encode the object
	 */
	public int getEncodedLength() {
		// The type byte, 3 length bytes and the body. A HelloRequest with an empty body encodes as
		// 4 bytes.
		return 1 + 3 + message.getEncodedLength();
	}

	/**
	 *  Returns a human-readable <code>String</code> representation of the record.
	 *
	 *  @return A <code>String</code> version of the current <code>Handshake Record</code> object's state.
	 */
	public String toString() {
		return "Handshake message: " + message;
	}
}
