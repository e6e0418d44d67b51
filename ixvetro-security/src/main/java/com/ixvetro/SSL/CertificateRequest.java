/*
 * Models the certificate request handshake message, which carries a list of one-byte certificate
 * type codes and a list of distinguished names for acceptable authorities. An instance is built
 * from given arrays, or filled by read from the wire layout. encodeTo writes that layout back: a
 * one-byte type count and the types, then a two-byte total length, then each name behind its own
 * two-byte length. Both getEncodedLength and the length that encodeTo writes come from
 * caListLength, so they always agree.
 */
package com.ixvetro.SSL;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.DistinguishedName;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CertificateRequest extends HandshakeMessage {
    private byte[] certificateTypes;
    /**
     * Must be non-null, though it may be empty, before encodeTo, getEncodedLength or toString is
     * called, because each of them loops over its length.
     */
    public DistinguishedName[] certificateAuthorities;
    
    public CertificateRequest(InputStream in) throws IOException {
	read(in);
    }

    /**
     * Keeps the given arrays themselves without copying them, so later changes to those arrays
     * show up in the encoding.
     */
    public CertificateRequest(byte[] certTypes, DistinguishedName[] certCAs) {
	certificateTypes = certTypes;
	certificateAuthorities = certCAs;
    }
    
    public int getType() { return 13; }
    
    public void read(InputStream in) throws IOException {
	// The count byte is masked, so 0xFF gives 255 type codes rather than a negative array size.
	certificateTypes = new byte[ByteUtil.readByte(in) & 0xff];
	ByteUtil.readFully(certificateTypes, in);
	int remaining;
	ObjectList list = new ObjectList();
	
	// remaining is the number of unread bytes in the authority list, and each name takes 2 + len
	// of it.
	remaining = ByteUtil.readShort(in) & 0xffff;
	while (remaining>0) {
	    int len;
	    // Fewer than two bytes left cannot hold a name's length prefix.
	    if (remaining < 2) {
		throw new ProtocolAlertException("Incorrect message format", "TLS1",
						 new Alert(AlertLevel.fatal, AlertDescription.decodeError));
	    }
	    len = ByteUtil.readShort(in) & 0xffff;
	    // Worked example: with remaining 10, a name of len 6 passes and leaves 2. A following len
	    // of 1 would need 3 bytes, more than 2, so it raises decodeError. A len of 0 is also
	    // rejected, which keeps certBytes[0] valid in readCertificate.
	    if (len == 0 || 2 + len > remaining) {
		throw new ProtocolAlertException("Incorrect message format", "TLS1",
						 new Alert(AlertLevel.fatal, AlertDescription.decodeError));
	    }
	    remaining -= 2 + len;
	    list.add(readCertificate(in, len));
	}
	
	certificateAuthorities = new DistinguishedName[list.count];
	list.copyTo(certificateAuthorities);
    }
    
    public void encodeTo(OutputStream out) throws IOException {
	// Writes only the low byte of the count, so the array must hold at most 255 codes for read to
	// parse it back.
	out.write(certificateTypes.length);
	out.write(certificateTypes);
	// The (short) cast keeps the low 16 bits, so the list must encode to at most 65535 bytes.
	ByteUtil.writeShort((short) caListLength(), out);
	for (int i=0; i<certificateAuthorities.length; i++) {
	    writeCertificate(certificateAuthorities[i], out);
	}
    }
    
    /**
     * Example: two names that encode to 40 and 60 bytes give 42 + 62 = 104.
     */
    private int caListLength() {
	int encLength = 0;
	for (int i=0; i<certificateAuthorities.length; i++) {
	    encLength += encodedLength(certificateAuthorities[i]);
	}
	
	return encLength;
    }
    
    private int encodedLength(DistinguishedName name) {
	return 2 + name.getEncodedLength();
    }
    
    public int getEncodedLength() {
	// Example: 2 type codes and that 104-byte list give 1 + 2 + 2 + 104 = 109.
	return 1 + certificateTypes.length + 2 + caListLength();
    }
    
    public String toString() {
	String[] certKeyTypes = { "",
				  "rsa_sign",
				  "dss_sign",
				  "rsa_fixed_dh",
				  "dss_fixed_dh",
				  "rsa_ephemeral_dh",
				  "dss_ephemeral_dh",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "",
				  "fortezza_dms"
	};

	StringBuffer buf = new StringBuffer();
	// Looks up each type byte, read unsigned, in the name table; values past the table print as
	// numbers.
	buf.append(new StringBuffer("certTypes = {").append(certificateTypes.length > 0 ? typeName(certKeyTypes, certificateTypes[0]) : "").toString());
	
	for (int i=1; i<certificateTypes.length; i++) {
	    buf.append(new StringBuffer(", ").append(typeName(certKeyTypes, certificateTypes[i])).toString());
	}
	
	buf.append("}, CAs = \n");
	
	for (int i=0; i<certificateAuthorities.length; i++) {
	    buf.append(new StringBuffer(String.valueOf(String.valueOf(certificateAuthorities[i]))).append(";\n").toString());
	}
	
	return buf.toString();
    }
    
    private static String typeName(String[] names, byte type) {
	// Masking makes a byte of 0xFF read as 255, which is past the table's end, so the method
	// returns "255".
	int t = type & 0xff;
	return t < names.length ? names[t] : String.valueOf(t);
    }
    
    private DistinguishedName readCertificate(InputStream in, int len) throws IOException {
	byte[] certBytes = new byte[len];
	ByteUtil.readFully(certBytes, in);
	
	// prepend a SEQUENCE header when the encoding does not start with one
	ByteArrayOutput out = new ByteArrayOutput();
	// 0x30 is the DER SEQUENCE tag. Other bytes are treated as the contents of a len-byte sequence
	// and get a header, so DistinguishedName.read sees a complete element.
	if (certBytes[0] != 0x30) {
	    ASN1Sequence.createHeader(len).encodeTo(out);
	}
	out.write(certBytes);
	
	ByteArrayInputStream stream = new ByteArrayInputStream(out.toByteArray());
	DistinguishedName cert = new DistinguishedName();
	cert.read(stream);
	return cert;
    }

    private void writeCertificate(DistinguishedName cert, OutputStream out) throws IOException {
	ByteUtil.writeShort((short) cert.getEncodedLength(), out);
	cert.encodeTo(out);
    }


}
