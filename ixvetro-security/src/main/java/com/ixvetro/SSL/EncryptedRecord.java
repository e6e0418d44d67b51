/*
 * Reads and writes encrypted records on a connection, using the session's cipher state and the
 * HashContext's read and write sequence numbers. Sending is encrypt, which protects the compressed
 * fragment, then encodeTo, which writes the header and ciphertext and advances the write sequence.
 * Receiving is decode for normal records or readSslv2Record for SSLv2-framed ones; both unprotect
 * the data, check the MAC and advance the read sequence only on success. readPacket,
 * writeHandshake and the peek methods handle SSLv2 hellos and look ahead on a BufferedInputStream
 * without consuming data.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.ByteArrayOutput;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.Encodable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class EncryptedRecord
	extends CompressedRecord implements Encodable {

	public SSLConnection session;
	public HashContext listener;

	private byte[] encryptedFragment;
	private byte[] receivedFragment;

	public EncryptedRecord(ProtocolVersion version, SSLConnection session, HashContext listener) throws IOException {
		super(version, session.compressionMethod);
		this.session = session;
		this.listener = listener;
	}

	/**
	 * Uses listener.writeSequence, which only encodeTo increments, so calling encrypt twice before
	 * encodeTo protects both records with the same sequence number.
	 */
	public void encrypt(int contentType, byte[] fragment) throws CipherException, IOException {
		setCompressedRecord(contentType, fragment);
		encryptedFragment = session.readSecurity.writeCipher.protect(getCompressedFragment(), listener.writeSequence, contentType, getCompressedFragment().length);
		// 18432 is 1024 above the 17408 compressed limit.
		if (encryptedFragment.length > 18432) {
			throw new IllegalStateException("SSLCipherText.fragment too large.");
		}
		if (session.logEnabled) {
			session.logLine("MAC: "+ByteUtil.toHex(session.readSecurity.writeCipher.lastMac)+
					"\nSending "+encryptedFragment.length+" bytes : "+ByteUtil.toHex(encryptedFragment));
		}
	}

	/**
	 * Requires a BufferedInputStream, because of the casts and the mark/reset calls.
	 */
	public void decode(InputStream in) throws IOException
	{
		short len;
		try {
			//make sure there is something in the stream before proceeding
			if (peekByte((BufferedInputStream) in) == -1) {
				// Thrown on end of stream before any byte of a new record is consumed.
				throw new MissingCloseNotifyException("Tried to receive another message, but stream has no more data.");
			}
			// The mark limit 18438 covers the 5-byte header plus the 18432-byte maximum body, so a
			// reset after a partial read still reaches the start of the record.
			in.mark(18438);

			// The first header byte is stored in fragmentLength and later passed to unprotect.
			fragmentLength = in.read();
			header = new ProtocolVersion(in);
			len = ByteUtil.readShort(in);

			// A short is signed, so a length field above 32767 reads as negative and is rejected
			// along with anything above 18432.
			if (len < 0 || len > 18432) {
			   throw new ProtocolAlertException("Input SSLCipherText.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.recordOverflow));
			}

			receivedFragment = new byte[len];

			ByteUtil.readFully(receivedFragment, in);
			// Moves the mark past the whole record, so a later reset does not replay it.
			in.mark(18438);
		}
		catch (InterruptedIOException e) {
			//Will be throwed by stream.read()
			((BufferedInputStream)in).reset();
			// Before the rethrow, the stream is reset to the mark, so an interrupted read such as
			// a timeout leaves the partly read record in the stream for the next call.
			throw e;
		}
		try {
			// A CipherException becomes decryptionFailed for TLS1 and handshakeFailure for SSL3.
			this.setFragment(session.readSecurity.readCipher.unprotect(receivedFragment, listener.readSequence, fragmentLength));
		} catch (CipherException e) {
			ProtocolAlertException pae = new ProtocolAlertException(e.toString(), "TLS1",  new Alert(AlertLevel.fatal, AlertDescription.decryptionFailed));
			pae.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			throw pae;
		}
		// macVerified is the read cipher's flag after the unprotect call above; a failed check
		// throws before the read sequence advances.
		if (!session.readSecurity.readCipher.macVerified) {
			throw new ProtocolAlertException("Received Bad MAC", "SSL_TLS", new Alert(AlertLevel.fatal, AlertDescription.badRecordMac), 1);
		}
		if (session.logEnabled) {
			session.logLine("Received "+len+" bytes: "+ByteUtil.toHex(receivedFragment)+
					"\nReceived MAC: "+ByteUtil.toHex(session.readSecurity.readCipher.lastMac));
		}

		listener.incrementReadSequence();

	}

	// for use in SSLv2-format reads
		public void readSslv2Record(InputStream in) throws IOException
	{
		// Expects the same BufferedInputStream and mark/reset handling as decode.
		int len;
		try {
			//make sure there is something in the stream before proceeding
			if (peekByte((BufferedInputStream)in) == -1) {
				throw new MissingCloseNotifyException("Tried to receive another message, but stream has no more data.");
			}
			in.mark(18438);

// This is SSLv2 packet, sslv2.len = (byte0&0x7F << 8) + byte1
			len = ( ByteUtil.readByte(in) & 0x007F ) << 8;
			// Example: header bytes 0x80 0x2E give len 46, with the high bit masked off; after the
			// type byte and the version, len minus 3 = 43 bytes remain for tmp_receivedFragment.
			len |= ByteUtil.readByte(in) & 0x00FF;
			if (len > 18432)
			   throw new ProtocolAlertException("Input SSLCipherText.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.recordOverflow));
			if (len < 3)
			   throw new IOException("Input SSLv2 record too short.");
			fragmentLength = in.read();
			header = new ProtocolVersion(in);
			ByteArrayOutput bab = new ByteArrayOutput();

			byte[] tmp_receivedFragment = new byte[len-3];
			ByteUtil.readFully(tmp_receivedFragment,in);
			bab.write(fragmentLength);
			header.encodeTo(bab);
			bab.write(tmp_receivedFragment);
			// The type byte, the encoded version and the body are joined again, so unprotect
			// receives the whole record body with those header bytes included.
			receivedFragment = bab.toByteArray();
		}
		catch (InterruptedIOException e) {
			//Will be throwed by stream.read()
			((BufferedInputStream)in).reset();
			throw e;
		}
		try {
			this.setFragment(session.readSecurity.readCipher.unprotect(receivedFragment, listener.readSequence, fragmentLength));
		} catch (CipherException e) {
			ProtocolAlertException pae = new ProtocolAlertException(e.toString(),"TLS1", new Alert(AlertLevel.fatal, AlertDescription.decryptionFailed));
			pae.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			throw pae;
		}
		if (session.logEnabled) {
			session.logLine("SSL2 packet received = "+len+" bytes: "+ByteUtil.toHex(receivedFragment)+
					"\nReceived MAC: "+ByteUtil.toHex(session.readSecurity.readCipher.lastMac));
		}

		// Unlike decode, the MAC flag is checked after logging; the read sequence still advances
		// only when the MAC is verified.
		if (!session.readSecurity.readCipher.macVerified) {
			throw new ProtocolAlertException("Received Bad MAC", "SSL_TLS", new Alert(AlertLevel.fatal, AlertDescription.badRecordMac));
		} else {
		    	listener.incrementReadSequence();
			return;
		}

	}

	// Reads an SSLv2-format record. With the high bit of the first byte set
	// the header is two bytes long; otherwise a third header byte gives the
	// number of trailing bytes, which are read after the data and discarded.
	//
	// Only the ServerHello case is handled.
	protected ServerHelloV2 readPacket(InputStream in) throws IOException
	{
		byte[] packet;
		int mediumLength = 0;
		try {
			// 32769 covers a two-byte header plus the largest 15-bit length, 32767.
			in.mark(32769);
			int x = in.read();

			int rawLength;

			if (x == -1) {
				throw new IOException("InputStream has no more data to be read");
			}

		   	if (((byte) x & 0x80) != 0) 
				{
				// two-byte header
					rawLength = ((((int)x)&0x7F) << 8) | in.read();
                                }
			else 
				{
				// three-byte header
					rawLength = ((((int)x)&0x3F) << 8) | in.read();
					mediumLength = in.read();
					// Example: bytes 0x00 0x40 0x08 give 64 minus 8 = 56 data bytes; the 8
					// trailing bytes are then read and dropped.
					rawLength = rawLength - mediumLength;
				}

			// The result is negative when the trailing count exceeds the header length.
			if (rawLength < 0) {
				throw new IOException("Invalid SSLv2 record length");
			}

			packet = new byte[rawLength];
			try {
				ByteUtil.readFully(packet, in); 
				if (mediumLength > 0) {
					byte[] mbuf = new byte[mediumLength];
					ByteUtil.readFully(mbuf, in);
				}
			}    
			catch (IOException e) {
				// On a short read, the stream goes back to the mark so the consumed bytes return
				// to the stream before the new IOException.
				in.reset();
				throw new IOException(new StringBuffer("Stream closed before entire record could be received.  expected ").append(rawLength).append(" bytes").toString());
			}   
		}
		catch (InterruptedIOException e) {
			//Will be throwed by stream.read()
			in.reset();
			throw e;
		}
		ServerHelloV2 sh = new ServerHelloV2();
		try {
			sh.read(new ByteArrayInputStream(packet));
		}
		catch (IOException e) {
			// A ServerHelloV2 parse failure also resets, leaving the raw record in the stream.
			in.reset();
			throw e;
		}
		return sh;
	}

	/**
	 * Requires encrypt to have set encryptedFragment. The write sequence advances only after the
	 * record is written and flushed.
	 */
	public void encodeTo(OutputStream out) throws IOException {
		out.write(contentType);
		this.version.encodeTo(out);
		ByteUtil.writeShort(encryptedFragment.length, out);
		out.write(encryptedFragment);
		out.flush();
		listener.incrementWriteSequence();
	}

	// for SSL v2 compatible hello
	public void writeHandshake(OutputStream out, ClientHelloV2 hs) throws IOException {
		// Example: ln 46 gives 0x80 0x2E. The high bit marks a two-byte SSLv2 header, so ln must
		// fit in 15 bits.
		int ln = hs.getEncodedLength();
		ByteArrayOutput builder = new ByteArrayOutput();
		byte[] buf = new byte[2];
		buf[0] = (byte)0x80;
		buf[0] |= (byte)(ln >> 8);
		buf[1] = (byte)ln;
		builder.write(buf);
		hs.encodeTo(builder);
		out.write(builder.toByteArray());
		out.flush();
		listener.incrementWriteSequence();
	}

	/**
	 * Counts only the ciphertext, not the header, and is 0 before encrypt has run.
	 */
	public int getEncodedLength() {
		return encryptedFragment == null? 0 : encryptedFragment.length;
	}

	/**
	 * Marks, reads one byte and resets, so it returns the next byte or -1 without consuming it; it
	 * also replaces any mark the caller had set.
	 */
	public static int peekByte(BufferedInputStream in) throws IOException {
		in.mark(6);
		try {
			return in.read();
		} finally {
			in.reset();
		}
	}

	// Looks at the next record header without consuming it and returns the
	// length of its data after MAC and IV, -1 if the header is incomplete.
	public int peekRecordLength(BufferedInputStream in) throws IOException {
		in.mark(18438);
		short length;
		int iv;
		try {
		    int x;
		    int y;
		    // content type and protocol version
		    if (in.read() == -1) {
			return -1;
		    }
		    if (in.read() == -1) {
			return -1;
		    }
		    if (in.read() == -1) {
			return -1;
		    }
		    x = in.read();
		    if (x == -1) {
			return -1;
		    }
		    y = in.read();
		    if (y == -1) {
			return -1;
		    }
		    // The fourth and fifth header bytes form the body length.
		    length = ByteUtil.toShort(x, y);
		    // When fewer bytes than length are buffered, the loop skips what is available until
		    // the body is covered, returning 0 once nothing more is available; the reset in
		    // finally restores the stream either way.
		    int available = in.available();
		    if (available < length) {
			for (int offset = available; offset < length; offset += available) {
			    in.skip(available);
			    available = in.available();
			    if (available == 0) {
				return 0;
			    }
			}
		    }
		    SSLCipher ce = session.readSecurity.readCipher;
		    // Example with a 20-byte MAC and a 16-byte IV: length 48 gives 28, minus 16 is 12.
		    // Length 30 gives 10, which is not above 16, so 1 is returned. With ivSize 0 or 1, the
		    // result is the length minus the MAC.
		    iv = (short)(length - ce.getMacLength());
		    if (ce.ivSize > 1) {
			if (iv<=ce.ivSize) {
			    return iv>0?1:0;
			}
			return iv-ce.ivSize;
		    }
		    return iv;

		} finally {
			in.reset();
		}
	}
}
