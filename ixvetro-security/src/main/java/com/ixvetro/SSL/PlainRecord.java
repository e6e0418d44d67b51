/*
 * Base record holding the content type, the version, the received header and two fragment fields.
 * setPlainRecord fills plainFragment for sending and setFragment fills fragment for receiving.
 * Both reject more than 16384 bytes, with internalError and handshakeFailure alerts on the send
 * side and recordOverflow and decompressionFailure on the receive side.
 */
package com.ixvetro.SSL;

import java.io.IOException;

class PlainRecord {

	public int contentType;
	public ProtocolVersion version;
	public ProtocolVersion header;
	/**
	 * EncryptedRecord stores the first byte of a received record header here.
	 */
	public int fragmentLength;
	public byte[] plainFragment;
	public byte[] fragment;

	PlainRecord(ProtocolVersion version) {
		this.version = version;
	}

	void setPlainRecord(int contentType, byte[] fragment) throws IOException {
		if (fragment.length > 16384) {
			ProtocolAlertException a = new ProtocolAlertException("Input SSLPlainText.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.internalError));
			a.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
			throw a;
		}
		this.plainFragment = fragment;
		this.contentType = contentType;
	}

	void setFragment(byte[] fragment) throws IOException {
		if (fragment.length > 16384) {
			ProtocolAlertException a = new ProtocolAlertException("Input SSLPlainText.fragment too large.", "TLS1", new Alert(AlertLevel.fatal, AlertDescription.recordOverflow));
			a.setAlert("SSL3", new Alert(AlertLevel.fatal, AlertDescription.decompressionFailure));
			throw a;
		}
		this.fragment = fragment;
	}
}
