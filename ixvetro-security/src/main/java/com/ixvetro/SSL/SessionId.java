package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.Encodable;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  This class represents the SSL v2 and v3 <code>SessionId</code> object.
 *  The class cannot store any more than 32 bytes at once.
 */
public class SessionId implements Encodable {

    private byte[] sessionIdBytes;
    
    /**
     *  Creates an empty session ID.
     */
    public SessionId() {
        sessionIdBytes = new byte[0];
    }

    /**
     *  Creates and fills in a session id using data from an
     *  <code>InputStream</code>.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if a problem occurs while reading from
     *                         the <code>InputStream</code>, or if
     *                         the session ID length stored in the stream
     *                         is larger than 32
     */
    public SessionId(InputStream in) throws IOException {
        read(in);
    }

    /**
     *  Constructs a session id using random data. The session ID is
     *  a 4-byte timestamp, followed by 28 random bytes.
     *
     *  @param source The <code>RandomSource</code> to use
     */
    public SessionId(RandomSource source) {
        // 4 bytes of seconds since 1970, cast to int, followed by 28 random bytes: 32 in all, the
        // largest length this class accepts.
        sessionIdBytes = new byte[32];

        System.arraycopy(ByteUtil.intToBytes((int) (System.currentTimeMillis() / 1000)), 0, sessionIdBytes, 0, 4);

        byte[] rest = new byte[28];
        source.nextBytes(rest);
        System.arraycopy(rest, 0, sessionIdBytes, 4, 28);
    }

    /**
     *  Creates a <code>SessionId</code> from an existing
     *  <code>byte</code> array.
     *
     *  @param b The <code>byte</code> array the session ID is
     *           formed from.
     */
    public SessionId(byte[] b) {
        // The array is kept, not copied, so later changes to b, or a call to clear(), are seen
        // through both references.
        if (b.length > 32) throw new IllegalStateException("SessionID too long: " + b.length);
        sessionIdBytes = b;
    }

    /**
     *  Returns a copy of the internal byte array of this session ID.
     */
    public byte[] getSessionIdBytes() {
        try {
        	// A copy is returned so callers cannot change the stored id.
        	return (byte[]) sessionIdBytes.clone();
        }
       
        catch (Throwable thrown) {
           // Rethrows the caught throwable unchanged, without wrapping. The declared return type
           // only lets the call be written after throw.
           throw rethrow2(thrown);
        }
        
    }

    /**
     *  Writes the <code>SessionId</code> object to an
     *  <code>OutputStream</code>.
     *  This method writes a 1-byte length followed by
     *  the Session Id data itself.
     *
     *  @param out An <code>OutputStream</code> to write to
     *
     *  @exception IOException if writing to the <code>OutputStream</code>
     *                         throws an <code>IOException</code>
     */
    public void encodeTo(OutputStream out) throws IOException {
        // The length fits in one byte because it is never more than 32.
        out.write(sessionIdBytes.length);
        out.write(sessionIdBytes);
    }

    /**
     *  Reads the <code>SessionId</code> object in from an
     *  <code>InputStream</code>.
     *
     *  @param in An <code>InputStream</code> to read from
     *
     *  @exception IOException if reading from the <code>InputStream</code>
     *                         throws an <code>IOException</code> or the
     *                         session id length is larger than 32 bytes
     */
    public void read(InputStream in) throws IOException {
        // The length byte is unsigned, 0 to 255. Anything over 32 is rejected before allocating,
        // and 0 gives an empty id.
        int length = ((int) ByteUtil.readByte(in)) & 0xFF;
        if (length > 32) throw new AlertException("Session ID too long: " + length);
        sessionIdBytes = new byte[length];
        ByteUtil.readFully(sessionIdBytes, in);
    }

    /**
     *  Checks to see if the <code>SessionId</code>
     *  is empty (does not have a length).
     *
     *  @return <code>true</code> if it is empty,
     *          else <code>false</code>
     */
    public boolean isEmpty() {
        return (sessionIdBytes.length == 0);
    }

    /**
     *  Returns the length of the encoded Session ID field.
     *
     *  @return The number of bytes needed to hold a
     *    tagged <CODE>SessionId</CODE> accurately
     */
    public int getEncodedLength() {
        // One length byte plus the id, so a 32-byte id encodes to 33 bytes.
        return sessionIdBytes.length + 1;
    }

    /**
     *  Returns a human-readable string representation of the
     *  current state of this object.
     *
     *  @return a <code>String</code> representation of this object
     */
    public String toString() {

        return "Length = " + sessionIdBytes.length + " " + ByteUtil.toHex(sessionIdBytes);
    }

    /**
     *  Checks to see if this <code>SessionId</code> is equal to
     *  another <code>SessionId</code>.
     *
     *  @return <code>true</code> if they are equal, else
     *          <code>false</code>
     */
    public boolean equals(Object o) {
        if (!(o instanceof SessionId)) return false;
        // Compares contents, not identity.
        return ByteUtil.areEqual(sessionIdBytes, ((SessionId) o).getSessionIdBytes());
    }

    /**
     *  Clears out sensitive information.
     */
    public void clear() {
        // Zero-fills in place; the length is kept.
        ByteUtil.fill(sessionIdBytes, (byte) 0);
    }
    
    private static <T extends Throwable> RuntimeException rethrow2(Throwable thrown) throws T {
       throw (T)thrown;
    }

}
