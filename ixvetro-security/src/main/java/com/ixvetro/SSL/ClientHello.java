package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The V3 ClientHello body, built to be sent or parsed from a stream. Bytes after the known fields
 * are kept raw as extensions and written back unchanged.
 */
class ClientHello
		extends HandshakeMessage
		implements HelloMessage {

	private ProtocolVersion protocolVersion;

	private Random2 random;

	private SessionId sessionId;

	private short[] cipherSuites;

	private CompressionMethod[] compressionMethods;

	// the message length given when parsing; any bytes beyond the
	// known fields are kept as extensions.
	private int messageLength;
	private byte[] extensions;

	/**
	 *  Constructs a <code>ClientHello</code> object from
	 *  values passed to it. This method will be called when a client 
	 * is initiating a connection. If sessionId is null, an empty
	 * session ID is sent.
	 * 
	 * @param protocolVersion
	 *            The highest protocol version the client is willing to use
	 * @param cipherSuites
	 *            An array of <code>cipher suites</code> that the
	 *            client supports
	 * @param source
	 *            A <code>RandomSource</code> to use
	 * @param sessionId
	 *            A <code>SessionId</code> of a previous session that
	 *            we wish to resume, or null.
	 * @param con
	 *            The SSLConnection of interest
	 */
	public ClientHello (
			ProtocolVersion protocolVersion,
			short[] cipherSuites,
			RandomSource source,
			SessionId sessionId,
			SSLConnection con) {
		// An empty or null suite list is refused before any field is set.
		if (cipherSuites == null || cipherSuites.length == 0) {
			throw new IllegalStateException("No cipherSuites specified");
		}

		this.protocolVersion = protocolVersion;
		random = new Random2(source);

		// when there is no session id, set up a clientHello message that
		// contains all the cipherSuites specified by the user

		if (sessionId == null) {
			this.sessionId = new SessionId();
			// Cloned, so later changes to the caller's array do not alter the message.
			this.cipherSuites = (short[]) cipherSuites.clone();
			compressionMethods = new CompressionMethod[] {CompressionMethod.NULL};
		} else {
			// maybe session resumption attempt. We check that the
			// cipherSuite of the session being resumed is included in
			// the set of ciphers specified by the user.

			this.sessionId = sessionId;
			// When resuming, the session's own cipher suite must be offered. If it is absent, it
			// is appended at the end, so {a, b} with session suite c becomes {a, b, c}. The
			// session's compression method replaces NULL.
			short b = con.writeSecurity.cipherSuiteId;
			boolean bb = false;
			this.cipherSuites = null;
			for (int i = 0; i < cipherSuites.length && !bb; i++) {
				if (b == cipherSuites[i]) {
					bb = true;
					this.cipherSuites = (short[]) cipherSuites.clone();
				}
			}
			// cipherSuite of session being resumed wasn't the same
			// as one we've been asked to use before. Add it to our list
			// and resume the session.
			if (this.cipherSuites == null) {
				this.cipherSuites = new short[cipherSuites.length + 1];
				System.arraycopy(cipherSuites, 0, this.cipherSuites, 0, cipherSuites.length);
				this.cipherSuites[cipherSuites.length] = b;
			}
			compressionMethods = new CompressionMethod[] {con.compressionMethod};
		}
	}

	/**
	 *  Constructor.
	 *
	 *  @param in Parses the next client hello message
	 *  @param len The length of the message body
	 */
	public ClientHello(InputStream in, int len) throws IOException {
		// Must be set before read(), which uses it to size the extensions.
		this.messageLength = len;
		read(in);
	}

	/**
	 *  Returns the type of handshake message.
	 *
	 *  @return The constant value 1
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Implements the getProtocolVersion method in HelloMessage.
	 */
	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Implements the getSessionId method in HelloMessage.
	 */
	public SessionId getSessionId() {
		return sessionId;
	}

	/**
	 * Implements the getRandom method in HelloMessage.
	 */
	public Random2 getRandom() {
		return random;
	}

	/**
	 * Implements the getCipherSuites method in HelloMessage.
	 */
	public short[] getCipherSuites() {
		return cipherSuites;
	}

	/**
	 *  Writes the message body.
	 */
	public void encodeTo(OutputStream out) throws IOException {
		protocolVersion.encodeTo(out);
		random.encodeTo(out);
		sessionId.encodeTo(out);

		// output cipher suites
		ByteUtil.writeShort((short) (2 * cipherSuites.length), out);

		for (int i = 0; i < cipherSuites.length; i++) {
			ByteUtil.writeShort(cipherSuites[i], out);
		}
		// output compression methods
		out.write(compressionMethods.length);
		for (int i = 0; i < compressionMethods.length; i++) {
			compressionMethods[i].encodeTo(out);
		}
		// write out extensions if present
		if (extensions != null) {
			out.write(extensions);
		}
	}

	/**
	 *  Reads the message body.
	 */
	public void read(InputStream in) throws IOException {
		protocolVersion = new ProtocolVersion(in);
		random = new Random2(in);
		sessionId = new SessionId(in);

		// The prefix is in bytes, so 0x0006 means three suites.
		int cipherSuiteLength = (ByteUtil.readShort(in) & 0xFFFF) / 2;

		cipherSuites = new short[cipherSuiteLength];

		for (int i = 0; i < cipherSuites.length; i++) {
			cipherSuites[i] = ByteUtil.readShort(in);
		}

		compressionMethods = new CompressionMethod[ByteUtil.readByte(in) & 0xFF];

		for (int i = 0; i < compressionMethods.length; i++) {
			compressionMethods[i] = new CompressionMethod(in);
		}

		// now check for extensions - read them into a byte array
		// we don't implement extensions, but we should skip them
		extensions = null;
		// Whatever the declared length has left after the known fields is taken as extensions.
		// Each compression method is counted at the size of CompressionMethod.NULL.
		int extensionsLength = messageLength - getEncodedLength();
		if (extensionsLength > 0) {
			extensions = ByteUtil.readBytes(in, extensionsLength);
		}
	}

	// this is the body of the message. It does not include the
	// handshake header
	public int getEncodedLength() {
		// The 2 is the cipher-suite length prefix and the 1 is the compression-method count byte.
		return protocolVersion.getEncodedLength() +
				random.getEncodedLength() + sessionId.getEncodedLength() +
				2 + 2 * cipherSuites.length +
				1 + compressionMethods.length * CompressionMethod.NULL.getEncodedLength() +
				(extensions == null ? 0 : extensions.length);
	}

	/**
	 *  Returns a human-readable string representation of the
	 *  current state of this object.
	 *
	 *  @return a <code>String</code> representation of this object
	 */
	public String toString() {
		String s = "Version = " + protocolVersion +
				", random = " + random +
				", sessionID = " + sessionId +
				", cipherSuites = " + cipherSuites.length + " {";

		for (int i = 0; i < cipherSuites.length; i++) {
			s += Integer.toString(cipherSuites[i], 16);
			if (i < cipherSuites.length - 1)
				s += ", ";
			else
				s += "}, ";
		}
		s += "compressionMethods = " + compressionMethods.length + " {";
		for (int i = 0; i < compressionMethods.length; i++) {
			s += Integer.toString(compressionMethods[i].code, 16);
			if (i < compressionMethods.length - 1)
				s += ", ";
			else
				s += "}";
		}

		// dump extensions info
		if (extensions != null) {
			s += "extensions=" + ByteUtil.toHex(extensions);
		}

		return s;
	}


	/**
	 * Clears only the random and the session id; suites and extensions are left as they are.
	 */
	public void clear() {
		if (random != null) {
			random.clear();
		}
		if (sessionId != null) {
			sessionId.clear();
		}
	}

	


}
