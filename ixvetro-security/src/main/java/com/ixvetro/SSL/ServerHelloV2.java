/*
 * Holds an SSLv2 server hello and converts it to and from bytes. read checks the type byte, fills
 * the session-hit flag, certificate type and version, then reads three 2-byte lengths followed by
 * the certificate bytes, 3-byte cipher kinds and connection id they size. encodeTo writes the same
 * fields in the same order, and getEncodedLength totals them. clear zeroes the arrays and swaps in
 * empty ones.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.KeyHolder;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** total length = 11 + certificate #bytes + #ciphers*3 + connID #bytes */
public class ServerHelloV2 extends ServerHello {

    private byte[] connectionId; // connection id data

    private boolean sessionIdHit; // if server picked the client's

    // sessionID

    private int certificateType;

    private KeyHolder certificate;

    /**
     * Each kind is a 24-bit value on the wire, so the encoded block is three times the count.
     */
    private int[] cipherKinds;

    private byte[] certificateData;

    /**
     * Empty arrays let getEncodedLength work before read; it then reports the 11 header bytes
     * alone.
     */
    public ServerHelloV2() {
        certificateData = new byte[0];
        cipherKinds = new int[0];
        connectionId = new byte[0];
    }

    public void clear() {
        // Old arrays are overwritten with zeros before being replaced; the version is left
        // unchanged.
        ByteUtil.fill(certificateData, (byte) 0);
        ByteUtil.fill(cipherKinds, 0);
        ByteUtil.fill(connectionId, (byte) 0);
        certificateData = new byte[0];
        cipherKinds = new int[0];
        connectionId = new byte[0];
        certificate = null;
        certificateType = 0;
    }

    public ProtocolVersion getVersion() {
        return super.version;
    }

    public String toString() {
        final StringBuffer buff = new StringBuffer("(ServerHelloV2){");
        buff.append(new StringBuffer("SessionIDHit=").append(sessionIdHit)
                .append(", ").toString());
        buff.append(new StringBuffer("CertificateType=").append(certificateType)
                .append(", ").toString());
        buff.append(new StringBuffer("ServerVersion=").append(super.version)
                .append(", ").toString());
        // The raw certificate bytes are shown in hex unless a parsed certificate is held.
        if (certificate == null)
            buff.append(new StringBuffer("CertificateData=").append(
            
                    ByteUtil.toHex(certificateData)).append(", ")
                    .toString());
        else
            buff.append(new StringBuffer("CertificateData={").append(
                    certificate).append("}, ").toString());
        buff.append("CipherKinds={");
        for (int x = 0; x < cipherKinds.length; x++) {
            buff.append(cipherKinds[x]);
            if (x + 1 != cipherKinds.length)
                buff.append(", ");
        }
        buff.append("}, ");
        buff.append(new StringBuffer("ConnectionIDData=").append(
        
                ByteUtil.toHex(connectionId)).append("}").toString());
        return buff.toString();
    }

    public void read(final InputStream in) throws IOException {
        // The type byte is checked first, so a different message fails before any field changes.
        final byte msgType = (byte) in.read();
        // 4: SSLv2 server hello
        if (msgType != 4)
            throw new IOException(new StringBuffer(
                    "Attempted to fill a ServerHelloMessageV2 object with a different type message: ")
                    .append(msgType).toString());
        // Any non-zero byte counts as a hit.
        if (in.read() == 0)
            sessionIdHit = false;
        else
            sessionIdHit = true;
        certificateType = in.read();
        // An existing version object is refilled; otherwise one is built from the stream.
        if (super.version == null)
            super.version = new ProtocolVersion(in);
        else
            super.version.read(in);
        final int certLength = ByteUtil.readShort(in) & 0xFFFF;
        final int cipherLength = ByteUtil.readShort(in) & 0xFFFF;
        final int connIDLength = ByteUtil.readShort(in) & 0xFFFF;
        certificate = null;
        certificateData = new byte[certLength];
        // The cipher length counts bytes and each kind takes 3, so 9 bytes give 3 kinds.
        cipherKinds = new int[cipherLength / 3];
        connectionId = new byte[connIDLength];
        // The data follows all three lengths in the order certificate, ciphers, connection id, as
        // encodeTo writes them.
        ByteUtil.readFully(certificateData, in);
        for (int x = 0; x < cipherKinds.length; x++)
            cipherKinds[x] = ByteUtil.readInt24(in);
        ByteUtil.readFully(connectionId, in);
    }

    public int getEncodedLength() {
        // The 11 fixed bytes are type, hit flag and certificate type at one byte each, the
        // version, and three 2-byte lengths; 100 certificate bytes, 2 kinds and 16 id bytes give
        // 11+100+6+16 = 133.
        return 11 + certificateData.length + cipherKinds.length * 3
                + connectionId.length;
    }

    public void encodeTo(final OutputStream out) throws IOException {
        out.write(4);
        if (sessionIdHit)
            out.write(1);
        else
            out.write(0);
        out.write(certificateType);
        super.version.encodeTo(out);
        ByteUtil.writeShort(certificateData.length, out);
        // The cipher block length is written in bytes, count times 3, which is what read divides
        // by 3.
        ByteUtil.writeShort(cipherKinds.length * 3, out);
        ByteUtil.writeShort(connectionId.length, out);
        out.write(certificateData);
        for (int x = 0; x < cipherKinds.length; x++)
            ByteUtil.writeInt24(cipherKinds[x], out);
        out.write(connectionId);
    }

}
