package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  This class implements the SSL version 2 Client Hello message.
 */

public class ClientHelloV2 extends SslRecord implements HelloMessage {
	
	
 	/** The protocol Version used */
    public ProtocolVersion protocolVersion;
    /** a list of 3-byte cipher kinds. */
    private int[] cipherKinds;
    /** the session ID */
    public SessionId sessionId;
    /** random challenge bytes */
    private byte[] challenge;

    /**
     *  Creates an empty ClientHello Message.
     */
    public ClientHelloV2() {
        // The arrays start empty so encoding and toString work before anything is set. sessionId
        // stays null until assigned.
        cipherKinds = new int[0];
        challenge = new byte[0];
    }

    /**
     *  Creates and fills in this client hello message with data from
     *  from the given InputStream.
     *
     *  @param in the InputStream to read from
     *
     *  @exception IOException if the underlying InputStream throws an IOException
     */
    public ClientHelloV2(InputStream in) throws IOException {
        read(in);
    }

    /**
     *  Clears sensitive information.
     */
    public void clear() {
        // The old arrays are zeroed in place before being replaced. An array handed to
        // setChallenge or setCipherKinds is kept without copying, so the caller's copy is zeroed
        // too.
        ByteUtil.fill(cipherKinds, 0);
        ByteUtil.fill(challenge, (byte) 0);
        cipherKinds = new int[0];
        challenge = new byte[0];
        sessionId.clear();
    }

    /**
     *  Returns the type of protocol message.
     *
     *  @return The constant value 1
     */
    public int getType() {
        return 1;
    }

    /**
     *  Implements the getProtocolVersion method in HelloMessage.
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     *  Sets the cipher kinds used by this class.
     *
     *  @param c An array of 3-byte <code>int</code> cipher kinds
     */
    public void setCipherKinds(int[] c) {
        if (c == null) {
            cipherKinds = new int[0];
        } else {
            // Stored as given, not copied.
            cipherKinds = c;
        }
    }

    /**
     *  Implements the getSessionId method in HelloMessage.
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     *  Sets the challenge data used by this class
     *
     *  @param challenge challenge bytes
     */
    public void setChallenge(byte[] challenge) {
        if (challenge == null) {
            this.challenge = new byte[0];
        } else {
            this.challenge = challenge;
        }
    }

    /**
     *  Returns a human-readable string representation of the
     *  current state of this object.
     *
     *  @return A <code>String</code> representation of this object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("(ClientHelloV2){");

        sb.append("ProtocolVersion=" + protocolVersion + ", ");

        sb.append("CipherKinds={");
        for (int i = 0; i < cipherKinds.length; i++) {
            sb.append(cipherKinds[i]);
            if (i + 1 != cipherKinds.length) sb.append(", ");
        }
        sb.append("}, ");

        sb.append("SessionID=" + sessionId + ", ");
        sb.append("ChallengeData=" + ByteUtil.toHex(challenge) + "}");

        return sb.toString();
    }

    /**
     *  Reads the Client Hello message in from an <code>InputStream</code>,
     *  overwriting the data in this object with the new data.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if a <code>ProtocolVersion</code> error occurs
     *                         or the <code>InputStream</code> throws the Exception
     */
    public void read(InputStream in) throws IOException {

        // The first byte is the message type and must be 1.
        byte type = (byte) in.read();
        if (type != getType()) throw new IOException("Attempted to fill a ClientHelloV2 object with a different type message: " + type);

        if (protocolVersion == null) {
            protocolVersion = new ProtocolVersion(in);
        } else {
            protocolVersion.read(in);
        }

        // Three 2-byte lengths follow, in this order: cipher kinds, session id, challenge. The
        // session id must be 0 or 16 bytes long.
        int kindLen = ByteUtil.readShort(in) & 0xFFFF;
        int idLen = ByteUtil.readShort(in) & 0xFFFF;
        int challengeLen = ByteUtil.readShort(in) & 0xFFFF;

        if (idLen != 0 && idLen != 16)
            throw new AlertException("Invaild Session ID length for a SSL v2 Client Hello: " + idLen);


        // The kind length is in bytes, three per kind, so 9 means three kinds.
        cipherKinds = new int[kindLen / 3];
        byte[] idBytes = new byte[idLen];
        challenge = new byte[challengeLen];

        for (int i = 0; i < cipherKinds.length; i++) {
            cipherKinds[i] = ByteUtil.readInt24(in);
        }

        ByteUtil.readFully(idBytes, in);
        ByteUtil.readFully(challenge, in);

        sessionId = new SessionId(idBytes);


    }

    /**
     *  The length of this record, minus the standard SSL record header
     *
     *  @return The length of the body in bytes.
     */
    public int getEncodedLength() {
        // The 9 covers the type byte, the protocol version and the three 2-byte length fields.
        return 9 + cipherKinds.length * 3 + sessionId.getSessionIdBytes().length + challenge.length;
    }

    /**
     *  Writes this message to a stream, in binary format.
     *
     *  @param out An <code>OutputStream</code> to write to
     *
     *  @exception IOException if the <code>Cipher Kind</code> array cannot be encoded
     *                         or the <code>OutputStream</code> throws an <code>IOException</code>
     */
    public void encodeTo(OutputStream out) throws IOException {
        out.write(getType());
        protocolVersion.encodeTo(out);
        ByteUtil.writeShort(cipherKinds.length * 3, out);
        ByteUtil.writeShort(sessionId.getSessionIdBytes().length, out);
        ByteUtil.writeShort(challenge.length, out);
        for (int i = 0; i < cipherKinds.length; i++)
            ByteUtil.writeInt24(cipherKinds[i], out);
        out.write(sessionId.getSessionIdBytes());
        out.write(challenge);
    }

    /**
     *  Returns random data from the client hello.
     */
    public Random2 getRandom() {
        // Uses the last 32 challenge bytes, right-aligned and zero-padded on the left. A 16-byte
        // challenge fills positions 16 to 31. A 40-byte challenge contributes its bytes 8 to 39.
        byte[] randomBytes = new byte[32];

        System.arraycopy(challenge,
                Math.max(challenge.length - 32, 0),
                randomBytes,
                Math.max(32 - challenge.length, 0),
                Math.min(challenge.length, 32)
        );
        Random2 ran = new Random2();
        // A new Random2 is built on each call. Reading 32 bytes from memory is not expected to
        // fail, so the exception is dropped.
        try {
            ran.read(new ByteArrayInputStream(randomBytes));
        } catch (IOException e) {
            // ignored
        }
        return ran;
    }

    /**
     * Returns a list of the SSLv3 cipher suites in this clientHello.
     *
     * @return An array of cipher suites.
     */
    public short[] getCipherSuites() {
        // V3 suites are the kinds whose top byte is zero. 0x00C02F becomes (short)0xC02F, and V2
        // kinds are skipped. The first pass sizes the array exactly, and the second keeps the
        // original order.
        int count = 0;
        /* Count the cipher kinds whose top byte is zero */
        for (int i = 0; i < cipherKinds.length; i++) {
            if ((cipherKinds[i] & 0x00FF0000) == 0) {
                count++;
            }
        }

        short[] ciphers = new short[count];

        int i = 0;
        /* Copy them as short cipher suites */
        for (int j = 0; j < cipherKinds.length; j++) {
            if ((cipherKinds[j] & 0x00FF0000) == 0) {
                ciphers[i++] = (short) cipherKinds[j];
            }
        }

        return ciphers;
    }
}
