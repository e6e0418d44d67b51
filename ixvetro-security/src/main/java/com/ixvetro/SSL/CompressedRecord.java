/*
 * Holds a record's data between the plain and encrypted layers, and accepts only the null
 * compression method, so compressed data equals plain data. Outgoing data enters through
 * setCompressedRecord and incoming decrypted data through setFragment. Each checks a 17408-byte
 * limit and then hands off to PlainRecord, whose 16384-byte check also applies.
 */
package com.ixvetro.SSL;

import java.io.IOException;

class CompressedRecord
	extends PlainRecord {

		private CompressionMethod compression;

	/**
	 * Rejects any method whose code differs from NULL's before the record can be used. The TLS1
	 * alert is internalError and the SSL3 alert is handshakeFailure.
	 */
	CompressedRecord(ProtocolVersion version,CompressionMethod c) throws IOException {
	    super(version);
	    compression = c;
	    if (compression.code != CompressionMethod.NULL.code) {
		ProtocolAlertException a = new ProtocolAlertException("Unrecognized compression method",
								      "TLS1", 
								      new Alert(AlertLevel.fatal, AlertDescription.internalError),
								      2);
		a.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
		throw a;
	    }
		
	}

	void setCompressedRecord(int contentType, byte[] fragment) throws IOException {
		if (fragment.length > 17408) { //1024 (MAX_COMPRESSION_OVERHEAD)+16384
			ProtocolAlertException a = new ProtocolAlertException("Input SSLCompressed.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.internalError));
			 a.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			throw a;
		}
		this.setPlainRecord(contentType, fragment);
	}

	/**
	 * Returns plainFragment unchanged, because the only accepted method leaves data as it is.
	 */
	public byte[] getCompressedFragment() {
		return plainFragment;
	}

	/**
	 * This is the receive path, so the alerts are recordOverflow and decompressionFailure, unlike
	 * the internalError and handshakeFailure pair used when sending.
	 */
	public void setFragment(byte[] compressedFragment) throws IOException {
		if (compressedFragment.length > 17408) {
			ProtocolAlertException a = new ProtocolAlertException("Input SSLCompressed.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.recordOverflow));
			a.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.decompressionFailure));
			throw a;
		}
		super.setFragment(compressedFragment);
	}
}
