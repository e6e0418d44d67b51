/*
 * Holds one connection's session id, certificate chains, cipher suites, compression method, master
 * secret and log writer. Both suites start as the id-0 suite. install builds a new write suite
 * from a pending SessionParams after clearing the old state, and release clears everything without
 * dropping the references.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class keeps the current session, certificates, cipher suites,
 * compression method and master secret of a connection.
 */

public final class SSLConnection {

    public boolean isClient;

    /**
     * Logging services.
     */

    private PrintWriter logWriter;
    public boolean logEnabled = false;

    public void logLine(String s) {
	// Neither logging method checks logEnabled. The writer was built with autoflush, so println
	// flushes, while logText's print may stay buffered until the next println.
	logWriter.println(s);
    }


    public void logText(String s) {
	logWriter.print(s);
    }


    public SessionId currentState;
    public CertificateChain readSpec;
    public CertificateChain writeSpec;
    public CompressionMethod compressionMethod;
    public CipherSuite readSecurity, writeSecurity;
    public EncodedKey cipher;

    private ConnectionState sslContext;


    public SSLConnection (boolean isClient,
		   ConnectionState sslContext,
		   boolean logEnabled,
		   OutputStream logFile) throws IOException {
	this.isClient = isClient;
	this.sslContext = sslContext;

	compressionMethod = CompressionMethod.NULL;
	readSecurity = new CipherSuite (sslContext);
	// Two separate instances, so resetting one leaves the other's ciphers untouched.
	writeSecurity = new CipherSuite (sslContext);
	this.logWriter = new PrintWriter (logFile, true);
	this.logEnabled = logEnabled;
    }


    public SessionParams createPendingState (ProtocolVersion v) {
	return new SessionParams (currentState,
				  v,
				  writeSpec,
				  readSpec,
				  readSecurity.cipherSuiteId,
				  cipher);
    }



    public void install (SessionParams pendingState)
    throws IOException {
	// The old session, write suite and master secret are cleared before the replacements are
	// stored, so any other holder of those objects sees them wiped.
	if (currentState != null)
	    currentState.clear();
	if (writeSecurity != null)
	    writeSecurity.reset();
	if (cipher != null)
	    cipher.clear();
	this.currentState = pendingState.getSessionId();
	this.writeSpec = pendingState.localCertificate;
	this.readSpec = pendingState.getPeerCertificate();
	this.writeSecurity = new CipherSuite (
			    pendingState.cipherSuite,
			    pendingState.getProtocolVersion(),
			    sslContext);
	this.compressionMethod = CompressionMethod.NULL;
	this.cipher = pendingState.getMasterSecret();
    }



    /**
     * Clears the session, both cipher suites and the master secret.
     */

    public void release () {
	if (currentState != null)
	    currentState.clear();
	if (readSecurity != null)
	    readSecurity.reset();
	if (writeSecurity != null)
	    writeSecurity.reset();
	if (cipher != null)
	    cipher.clear();
    }

}
