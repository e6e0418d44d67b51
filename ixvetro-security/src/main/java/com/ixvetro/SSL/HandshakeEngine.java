/*
 * Drives one SSL handshake after the hello exchange, in either the client or the server role, over
 * a RecordLayer. doHandshake picks the role, and each role runs a fixed sequence: exchange
 * certificate, key exchange and certificate request messages, derive the master secret, install
 * the key block, switch each direction's cipher around the ChangeCipherSpec messages, and exchange
 * Finished. Per-handshake state lives in the message fields and in the connection's session, where
 * writeSecurity holds the suite being negotiated and readSecurity the one in force until the
 * switch. Completed full handshakes can be stored in a session cache.
 */
package com.ixvetro.SSL;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.DistinguishedName;
import com.ixvetro.cert.IssuerAndSerial;
import com.ixvetro.cert.PathBuilder;
import com.ixvetro.cert.X509Oids;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RsaKey;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.util.Vector;

class HandshakeEngine {
    
    protected HandshakeParams handshakeConfig;
    protected HelloMessage clientHello;
    protected ServerHello serverHello;
    protected ClientKeyExchange clientKeyExchange;
    protected ConnectionState context;
    
    protected ServerKeyExchange serverKeyExchange;
    public CertificateRequest certificateRequest;
    protected KeyMaterialBase certificateVerify;
    protected ServerHelloDone serverHelloDone;
    protected FinishedBase finished;
    
    protected RecordLayer connection;
    
    /**
     * True when the hellos agreed to resume a session. The abbreviated flow then skips all
     * certificate and key exchange messages and works from the session's existing master secret.
     */
    private boolean resumed;
    /**
     * Created once in the constructor for SSLv3. generateKeys gives it the premaster secret, and
     * installKeyBlock derives the keys from it and then clears it.
     */
    protected KeyCalculator keyBlockGenerator;
    
    // params used for client-side caching of sessions
    private String serverName;
    /**
     * Together with serverName, this forms the key for client-side cache entries; both stay unset
     * until setServerEndpoint is called.
     */
    private int serverPort;
    
    public HandshakeEngine(RecordLayer connection, HandshakeParams handshake, 
			   HelloMessage clientHello, ServerHello serverHello, boolean resumed, 
			   ConnectionState context)
	throws IOException
    {
	this.connection = connection;
	this.handshakeConfig = handshake;
	this.clientHello = clientHello;
	this.serverHello = serverHello;
	this.resumed = resumed;
	this.context = context;
	
	// instantiate the key block generator
	this.initKeyBlockGenerator();
    }
    
    public void doHandshake() throws IOException {
	if (handshakeConfig.clientMode) {
	    this.runClientHandshake();
	}
	else {
	    this.runServerHandshake();
	}
    }
    
    /**
     * Full client flow: read the server's messages up to ServerHelloDone, then answer with
     * Certificate and ClientKeyExchange. Keys are derived before CertificateVerify because that
     * message is built from the new master secret. The write cipher switches first (non-final) and
     * the read cipher second (final), matching the order in which the two ChangeCipherSpec
     * messages travel.
     */
    private void runClientHandshake() throws IOException {
	if (!this.resumed) {
	    this.receiveServerMessages();
	    /*
	     * Send a certificate if the server requested one.
	     */
	    if (handshakeConfig.resumeAllowed) {
		// resumeAllowed is set by requestClientCertificate only after a CertificateRequest
		// arrived, which also guarantees that certificateRequest is non-null inside
		// sendCertificate.
		this.sendCertificate();
	    }
	    this.sendClientKeyExchange();
	    this.generateKeys();
	    
	    // writeSpec is non-null only when sendCertificate chose a chain, so no CertificateVerify
	    // follows a no_certificate alert.
	    if (handshakeConfig.resumeAllowed 
		&& this.connection.getSession().writeSpec != null) 
	    {
		this.sendCertificateVerify();
	    }
	    
	    // Sends everything buffered so far before the key switch, so these messages go out ahead
	    // of the ChangeCipherSpec and Finished that follow.
	    this.connection.flushBuffer();
	    this.installKeyBlock();
	    this.sendChangeCipherSpec();
	    this.activateWriteCipher(false); // not the final toggle of write
					     // cipher
	    this.sendFinished();
	    this.receiveChangeCipherSpec();
	    this.activateReadCipher(true);
	    this.receiveFinished();
	    /*
	     * At this point we want to add the session to the cache if this
	     * handshake is complete.
	     */
	    if (handshakeConfig.params.listenerSet) {
		this.addClientSessionToCache();
	    }
	}
	else {
	    // Abbreviated client flow: the server speaks first, so the client receives
	    // ChangeCipherSpec and Finished before sending its own, and here the read switch is the
	    // non-final one.
	    this.installKeyBlock();
	    this.receiveChangeCipherSpec();
	    this.activateReadCipher(false);
	    this.receiveFinished();
	    this.sendChangeCipherSpec();
	    this.activateWriteCipher(true);
	    this.sendFinished();
	}
    }
    
    /**
     * Full server flow: the server's flight is buffered and flushed once, then the client's
     * Certificate and ClientKeyExchange are read. Keys are generated before CertificateVerify is
     * received. The read cipher switches first (non-final) and the write cipher last (final).
     */
    private void runServerHandshake() throws IOException {
	if (!this.resumed) {
	    this.sendServerCertificate();
	    this.sendServerKeyExchange();
	    this.sendCertificateRequest();
	    this.sendServerHelloDone();
	    
	    this.connection.flushBuffer();
	    this.receiveClientCertificate();
	    this.generateKeys();
	    this.receiveCertificateVerify();
	    this.installKeyBlock();
	    this.receiveChangeCipherSpec();
	    this.activateReadCipher(false); // not the final toggle of read
					    // cipher
	    this.receiveFinished();
	    this.sendChangeCipherSpec();
	    this.activateWriteCipher(true);
	    this.sendFinished();
	    /*
	     * At this point we want to add the session to the cache if this
	     * handshake is complete.
	     */
	    if (handshakeConfig.params.listenerSet) {
		this.addServerSessionToCache();
	    }
	}
	else {
	    // Abbreviated server flow: the server sends ChangeCipherSpec and Finished first, so its
	    // write switch is the non-final one.
	    this.installKeyBlock();
	    this.sendChangeCipherSpec();
	    this.activateWriteCipher(false);
	    this.sendFinished();
	    this.receiveChangeCipherSpec();
	    this.activateReadCipher(true);
	    this.receiveFinished();
	}
    }
    
    /**
     * Acts only for suites that are not anonymous. It fails with handshake_failure if no chain is
     * configured, or if the chain's public key algorithm does not match the certificate type (RSA
     * for 1, either DSA identifier for 3). The chain is buffered, not sent.
     */
    void sendServerCertificate() throws IOException {
	// authType: 0 = anonymous, 1 = RSA, 3 = DSA
	if (this.connection.getSession().writeSecurity.serverCertType != 0) {
	    if (this.connection.getSession().writeSpec == null) {
		throw new ProtocolAlertException("No server certificate set", "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.handshakeFailure));
	    }
	    
	    // if an RSA cipher has been selected, and the server certificate 
	    // does not contain an RSA key, abort
	    if (this.connection.getSession().writeSecurity.serverCertType 
		== 1
		&& !((AlgorithmIdentifier)this.connection.getSession().writeSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.rsaIdentifier.oid))
	    {
		throw new ProtocolAlertException("RSA server certificate expected, " 
						 + this.connection.getSession().writeSpec.getPublicKey().getAlgorithmId() 
						 + " present", 
						 "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.handshakeFailure));
	    }
	    
	    // if a DSA cipher has been selected, and the server certificate 
	    // does not contain a DSA key, abort
	    if (this.connection.getSession().writeSecurity.serverCertType 
		== 3
		&& !((AlgorithmIdentifier)this.connection.getSession().writeSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaLegacyIdentifier.oid)
		&& !((AlgorithmIdentifier)this.connection.getSession().writeSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaIdentifier.oid))
	    {
		throw new ProtocolAlertException("DSA server certificate expected, " 
						 + this.connection.getSession().writeSpec.getPublicKey().getAlgorithmId() 
						 + " present", 
						 "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.handshakeFailure));
	    }
	    
	    this.connection.bufferMessage(new HandshakeRecord(this.connection.getSession().writeSpec), 
		handshakeConfig);
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Server certificate sent: "
						  + this.connection.getSession().writeSpec);
	    }
	}
    }
    
    /**
     * Diffie-Hellman suites always send this message, built from the configured prime and
     * generator, the server chain and both randoms. RSA suites send it only in the export case
     * below, and every other case sends nothing.
     */
    void sendServerKeyExchange() throws IOException {
	// keyExchange: 0 = none, 1 = RSA, 2 = Diffie-Hellman
	if (this.connection.getSession().writeSecurity.keyExchangeType
	    == 2) {
	    // generate Diffie-Hellman exchange keys
	    this.serverKeyExchange = new ServerKeyExchange(this.handshakeConfig.cipher,
		this.handshakeConfig.params.dhPrime,
		this.handshakeConfig.params.dhGenerator, this.connection.getSession().writeSecurity,
		this.connection.getSession().writeSpec, this.connection.getPeerInfo().localRandom, 
		this.connection.getPeerInfo().peerRandom, this.context);
	    this.connection.bufferMessage(new HandshakeRecord(this.serverKeyExchange), 
		handshakeConfig);
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Server key exchange sent: "
						  + this.serverKeyExchange);
	    }
	}
	else {
	    // Example: an exportable RSA suite with keySize 512 and a 1024-bit certificate modulus
	    // takes this branch when a private key is configured. With a 512-bit modulus, or with no
	    // configured key, no message is sent.
	    if (this.connection.getSession().writeSecurity.keyExchangeType
		== 1
		&& this.connection.getSession().writeSecurity.writeCipher.exportable
		&& ByteUtil.bitLength(
		    ((RsaKey)(RSAPublicKey)this.connection.getSession().writeSpec.getFirstCertificate().getPublicKey()).modulus)
		> this.connection.getSession().writeSecurity.writeCipher.keySize
		&& this.handshakeConfig.params.privateKey != null) {
		// The certificate key is too long for an exportable suite,
		// so the configured RSA key is sent as the exchange key.
		RSAPrivateKey tempPrivateKey = this.handshakeConfig.params.privateKey;
		RSAPublicKey tempPublicKey = new RSAPublicKey(((RsaKey)tempPrivateKey).modulus, tempPrivateKey.privateExponent);
		this.serverKeyExchange = new ServerKeyExchange(tempPublicKey, this.connection.getSession().writeSecurity,
		    this.connection.getSession().writeSpec, this.connection.getPeerInfo().localRandom, 
		    this.connection.getPeerInfo().peerRandom, this.context);
		this.connection.bufferMessage(new HandshakeRecord(this.serverKeyExchange), 
		    handshakeConfig);
		if (this.connection.getSession().logEnabled) {
		    this.connection.getSession().logLine("Server key exchange sent: "
						      + this.serverKeyExchange);
		}
	    }
	}
    }
    
    /**
     * A request is buffered only when params.clientMode is set and the suite is not anonymous;
     * otherwise nothing is sent.
     */
    void sendCertificateRequest() throws IOException {
	if (this.handshakeConfig.params.clientMode) {
	    if (this.connection.getSession().writeSecurity.serverCertType != 0) {
		this.certificateRequest = new CertificateRequest(this.handshakeConfig.params.compressionMethods, 
		    this.handshakeConfig.params.trustedCerts);
		this.connection.bufferMessage(new HandshakeRecord(this.certificateRequest), 
		    handshakeConfig);
		if (this.connection.getSession().logEnabled) {
		    this.connection.getSession().logLine("Certificate request sent: "
						      + this.certificateRequest);
		}
	    }
	}
    }
    
    /**
     * Always buffered; the flushBuffer call in runServerHandshake sends the whole flight together.
     */
    void sendServerHelloDone() throws IOException {
	this.connection.bufferMessage(new HandshakeRecord(new ServerHelloDone()), 
	    handshakeConfig);
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("ServerHelloDone sent");
	}
    }
    
    /**
     * Chooses the chain to offer. With no chains, nothing is sent. With an empty authority list,
     * the first chain is used unless strictCertCheck is set. Otherwise the first chain whose last
     * certificate's holder name equals a listed authority is used, falling back to the first chain
     * only when strictCertCheck is off.
     */
    void sendCertificate() throws IOException {
	Vector chains = this.handshakeConfig.params.certChains;
	DistinguishedName[] authorities = this.certificateRequest.certificateAuthorities;
	boolean trusted = true;
	// try client chain for match with name in certificateRequest
	if (chains == null || chains.size() == 0) {
	    this.connection.getSession().writeSpec = null;
	}
	else if (authorities.length == 0 && this.handshakeConfig.params.strictCertCheck) {
	    this.connection.getSession().writeSpec = null;
	}
	else if (authorities.length == 0 && !this.handshakeConfig.params.strictCertCheck) {
	    this.connection.getSession().writeSpec = (CertificateChain)chains.elementAt(0);
	}
	else {
	    trusted = false;
	    // Both loops stop at the first match, so chain order decides between several matching
	    // chains. Example: with authorities [A, B] and chains whose last holders are B and then A,
	    // the first chain is picked, because it matches B before the second chain is tried.
	    for (int i = 0; i < chains.size() && trusted == false; i++) {
		CertificateChain aChain = (CertificateChain)chains.elementAt(i);
		for (int j = 0; j < authorities.length && trusted == false; j++) {
		    if (authorities[j].equals(aChain.getLastCertificate().getHolderName())) {
			this.connection.getSession().writeSpec = aChain;
			trusted = true;
		    }
		}
	    }
	    if (trusted == false && this.handshakeConfig.params.strictCertCheck) {
		this.connection.getSession().writeSpec = null;
	    }
	    else if (trusted == false 
		     && !this.handshakeConfig.params.strictCertCheck) {
		this.connection.getSession().writeSpec = (CertificateChain)chains.elementAt(0);
	    }
	}
	// A missing chain is reported at once with a warning-level no_certificate alert rather than
	// buffered, and the handshake continues.
	if (this.connection.getSession().writeSpec == null) {
	    this.connection.sendMessage(new Alert(AlertLevel.warning, 
		AlertDescription.noCertificate));
	}
	else {
	    this.connection.bufferMessage(new HandshakeRecord(this.connection.getSession().writeSpec), 
		handshakeConfig);
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Certificate sent: "
						  + this.connection.getSession().writeSpec);
	    }
	}
	this.handshakeConfig.negotiatedVersion = this.connection.getWriteParams();
    }
    
    /**
     * createKeyExchange is called with SSLv3, so the Diffie-Hellman implementation (or implClass)
     * is created rather than the TLSv1 RSA form. Nothing is sent when the suite has no key
     * exchange.
     */
    void sendClientKeyExchange() throws IOException {
	this.clientKeyExchange = 
	    ClientKeyExchange.createKeyExchange(ProtocolVersion.SSLv3);
	if (this.connection.getSession().writeSecurity.keyExchangeType
	    != 0) {
	    if (this.connection.getSession().writeSecurity.keyExchangeType
		== 2) {
		// The server's prime, generator and public value come from the ServerKeyExchange, whose
		// presence receiveServerMessages enforces for type 2.
		this.clientKeyExchange.initFromDhParams(this.serverKeyExchange.getPrime(), 
		    this.serverKeyExchange.getGenerator(), this.serverKeyExchange.getPublicValue(), 
		    this.handshakeConfig.cipher, this.context);
	    }
	    else {
		// A key received in a ServerKeyExchange takes precedence; without one, the server
		// certificate's public key is used.
		this.clientKeyExchange.initFromKey((this.serverKeyExchange == null)
		    ? this.connection.getSession().readSpec.getPublicKey()
		    : this.serverKeyExchange.getRsaPublicKey(), this.handshakeConfig.negotiatedVersion, 
		    this.handshakeConfig.cipher, this.context);
	    }
	    this.connection.bufferMessage(new HandshakeRecord(this.clientKeyExchange), 
		handshakeConfig);
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("ClientKeyExchange sent: "
						  + this.clientKeyExchange);
	    }
	}
    }
    
    /**
     * Built from the handshake messages taken from the buffer, the master secret in session.cipher
     * and the private key of the chain chosen by sendCertificate. It must therefore run after both
     * generateKeys and sendCertificate.
     */
    void sendCertificateVerify() throws IOException {
	this.certificateVerify = new KeyMaterialBase(this.handshakeConfig.takeBuffered(), 
	    this.connection.getSession().cipher, this.connection.getSession().writeSpec.privateKey, 
	    this.handshakeConfig.cipher, this.context, this.connection.getSession());
	this.connection.bufferMessage(new HandshakeRecord(this.certificateVerify), 
	    handshakeConfig);
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("CertificateVerify sent: "
					      + this.certificateVerify);
	}
    }
    
    /**
     * If the peer has already queued a record and it is an alert, that record is read and the
     * handshake fails with unexpected_message instead of switching ciphers.
     */
    void sendChangeCipherSpec() throws IOException {
	if (this.connection.hasBufferedInput()) {
	    if (this.connection.isNextAlert()) {
		this.connection.readRecord();
		throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.unexpectedMessage));
	    }
	}
	this.connection.sendMessage(new ChangeCipherSpec());
	// Records after ChangeCipherSpec are protected by the new keys, so the write sequence number
	// restarts for them.
	this.connection.getPeerInfo().resetWriteSequence();
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("ChangeCipherSpec sent");
	}
    }
    
    void sendFinished() throws IOException {
	// Computed from the handshake messages taken from the buffer and the master secret before any
	// pending input is checked; clientMode tells it which side is sending.
	this.finished = new SSL3Finished(this.handshakeConfig.clientMode, 
	    this.handshakeConfig.takeBuffered(), this.connection.getSession().cipher, this.context);
	if (this.connection.hasBufferedInput()) {
	    if (this.connection.isNextAlert()) {
		this.connection.readRecord();
		throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.unexpectedMessage));
	    }
	}
	this.connection.sendAndNotify(new HandshakeRecord(this.finished), handshakeConfig);
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Finished sent: "
					      + this.finished);
	}
    }
    
    /**
     * Client-side check of the server's chain against the suite. Anonymous suites must not send
     * one, type 3 needs either DSA identifier, and type 1 needs the RSA identifier. Any other type
     * reaches chain verification without an algorithm check.
     */
    void processServerCertificate() throws IOException {
	switch (this.connection.getSession().writeSecurity.serverCertType) {
	    case 0:
		throw new ProtocolAlertException("An anonymous server sent a certificate", 
						 "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.unexpectedMessage));
	    case 3:
		if (!((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaIdentifier.oid) 
		    && !((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaLegacyIdentifier.oid))
		{
		    throw new ProtocolAlertException("Certificate of type " 
						     + this.connection.getSession().readSpec.getPublicKey().getAlgorithmName() 
						     + " was received instead of DSA", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.unsupportedCertificate));
		}
		break;
	    case 1:
		if (!((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.rsaIdentifier.oid))
		{
		    throw new ProtocolAlertException("Certificate of type " 
						     + this.connection.getSession().readSpec.getPublicKey().getAlgorithmName() 
						     + " was received instead of RSA", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.unsupportedCertificate));
		}
		break;
	}
	this.verifyCertificateChain(this.connection.getSession().readSpec);
    }
    
    /**
     * For a certificate-based suite, a ServerKeyExchange is accepted only after the Certificate
     * message has set readSpec.
     */
    void checkServerKeyExchange() throws IOException {
	// If server key exchange is present
	// check that the server certificate is there
	if (this.connection.getSession().writeSecurity.serverCertType != 0 
	    && this.connection.getSession().readSpec == null) {
	    throw new ProtocolAlertException("ServerKeyExchange received before certificate", 
					     "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	}
    }
    
    /**
     * Anonymous servers may not ask for a certificate. Otherwise, resumeAllowed records the
     * request, so runClientHandshake answers with sendCertificate and, if a chain was chosen,
     * CertificateVerify.
     */
    void requestClientCertificate() throws IOException {
	if (this.connection.getSession().writeSecurity.serverCertType == 0) {
	    throw new ProtocolAlertException("An anonymous server is requesting a client certificate", 
					     "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	}
	this.handshakeConfig.resumeAllowed = true;
    }
    
    /**
     * Server side: a client chain is accepted only when params.clientMode is set and the suite is
     * not anonymous, and its key must be RSA or either DSA form. Any other Certificate message
     * fails with unexpected_message.
     */
    void processClientCertificate() throws IOException {
	if (this.handshakeConfig.params.clientMode 
	    && this.connection.getSession().writeSecurity.serverCertType != 0) {
	    if (!((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.rsaIdentifier.oid)
		&& !((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaLegacyIdentifier.oid)
		&& !((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(StandardAlgorithmIds.dsaIdentifier.oid))
	    {
		throw new ProtocolAlertException("Certificate of type " 
						 + this.connection.getSession().readSpec.getPublicKey().getAlgorithmId() 
						 + " was received instead of RSA or DSA", 
						 "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.unsupportedCertificate));
	    }
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Client certificate received: "
						  + this.connection.getSession().readSpec);
	    }
	    this.verifyCertificateChain(this.connection.getSession().readSpec);
	    this.handshakeConfig.negotiatedVersion = 
		    this.connection.getReadParams();
	}
	else {
	    throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	}
    }
    
    /**
     * Runs when ClientKeyExchange arrives. With params.resumeSession set, a client that sent no
     * certificate, or a no_certificate alert, fails with handshake_failure.
     */
    void checkClientCertificate() throws IOException {
	if (this.connection.getSession().readSpec == null 
	    && this.handshakeConfig.params.resumeSession) {
	    throw new ProtocolAlertException("No client certificate received", 
					     "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.handshakeFailure));
	}
    }
    
    /**
     * No message is read when the client sent no chain. Otherwise, for an RSA or DSA key, the next
     * message must be a CertificateVerify, and receiveMessage stores it in certificateVerify.
     */
    void receiveCertificateVerify() throws IOException {
	if (this.connection.getSession().readSpec != null) {
	    ASN1ObjectIdentifier oid = ((AlgorithmIdentifier)this.connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid;
	    // RSA and DSA client certificates are followed by a
	    // CertificateVerify message (type 15)
	    if (oid.equals(StandardAlgorithmIds.rsaIdentifier.oid)
		|| oid.equals(StandardAlgorithmIds.dsaLegacyIdentifier.oid)
		|| oid.equals(StandardAlgorithmIds.dsaIdentifier.oid))
		this.receiveMessage(new int[] { 15 }, 
		    this.connection.receiveMessage(handshakeConfig));
	}
    }
    
    void onServerHelloDone() throws IOException {
	// nothing to do
    }
    
    /**
     * The very next record must be ChangeCipherSpec; the read sequence number then restarts for
     * records under the new keys.
     */
    void receiveChangeCipherSpec() throws IOException {
	// record type 20: change_cipher_spec
	if (this.connection.readRecord().getType() != 20) {
	    throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	}
	this.connection.getPeerInfo().resetReadSequence();
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("ChangeCipherSpec received");
	}
    }
    
    void receiveFinished() throws IOException {
	SslRecord record = this.connection.receiveMessage(handshakeConfig);
	// record type 22: handshake; handshake type 20: finished
	if (record.getType() != 22 
	    || ((HandshakeRecord)record).message.getType() != 20) 
	{
	    throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	}
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Received " + record);
	}
    }
    
    /**
     * Server side: reads one message that may be Certificate or ClientKeyExchange. After a
     * Certificate, or a no_certificate alert that receiveMessage reports as 11, a
     * ClientKeyExchange must follow. readSpec and clientKeyExchange are cleared first, so
     * checkClientCertificate and generateKeys see only this handshake's values.
     */
    void receiveClientCertificate() throws IOException {
	if (this.connection.getSession().writeSecurity.keyExchangeType
	    != 0) {
	    this.connection.getSession().readSpec = null;
	    this.clientKeyExchange = null;
	    // 11: certificate, 16: client_key_exchange
	    int received = this.receiveMessage(new int[] { 11, 16 }, 
		this.connection.receiveMessage(handshakeConfig));
	    if (received == 11)
		this.receiveMessage(new int[] { 16 }, 
		    this.connection.receiveMessage(handshakeConfig));
	}
    }
    
    /**
     * Client side: reads the server's flight in up to four stages, each accepting only the
     * messages still allowed at that point. Each stage loops while receiveServerMessage returns 0,
     * which skips hello_request, and a stage that returns 14 skips the rest. Example: Certificate,
     * ServerKeyExchange, CertificateRequest, ServerHelloDone yield 11, 12, 13 and 14 from the four
     * stages, while Certificate then ServerHelloDone yield 11 then 14 and stop.
     */
    void receiveServerMessages() throws IOException {
	// All per-flight state is cleared first, so the checks below see only what this server sent.
	this.connection.getSession().readSpec = null;
	this.serverKeyExchange = null;
	this.certificateRequest = null;
	this.handshakeConfig.resumeAllowed = false;
	this.serverHelloDone = null;
	// 11: certificate, 12: server_key_exchange, 13: certificate_request,
	// 14: server_hello_done; 0 (hello_request) is skipped
	int received = 0;
	int[] expected = { 11, 12, 14, 0 };
	while (received == 0)
	    received = this.receiveServerMessage(expected, 
		this.connection.receiveMessage(handshakeConfig));
	// Checked after the first stage because a certificate-based suite must open its flight with
	// Certificate; a ServerHelloDone arriving first fails here.
	if (this.connection.getSession().writeSecurity.serverCertType != 0 
	    && this.connection.getSession().readSpec == null) {
	    throw new ProtocolAlertException("No certificate was received", 
					     "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.handshakeFailure));
	}
	if (received != 14) {
	    expected = new int[] { 12, 13, 14, 0 };
	    received = 0;
	    while (received == 0)
		received = this.receiveServerMessage(expected, 
		    this.connection.receiveMessage(handshakeConfig));
	}
	// Diffie-Hellman suites cannot proceed without the server's parameters, which
	// sendClientKeyExchange reads from serverKeyExchange.
	if (this.connection.getSession().writeSecurity.keyExchangeType
	    == 2
	    && this.serverKeyExchange == null) {
	    throw new ProtocolAlertException("No serverKeyExchange was received for DH", 
					     "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.handshakeFailure));
	}
	if (received != 14) {
	    expected = new int[] { 13, 14, 0 };
	    received = 0;
	    while (received == 0)
		received = this.receiveServerMessage(expected, 
		    this.connection.receiveMessage(handshakeConfig));
	}
	if (received != 14) {
	    expected = new int[] { 14, 0 };
	    received = 0;
	    while (received == 0)
		received = this.receiveServerMessage(expected, 
		    this.connection.receiveMessage(handshakeConfig));
	}
    }
    
    /**
     * Server-side dispatcher: accepts a handshake record whose type is in expected, stores the
     * message, runs its check and returns its type. A no_certificate alert is accepted whatever
     * expected holds: it clears readSpec and is reported as 11, as if an empty Certificate had
     * arrived. Any other record fails with unexpected_message.
     */
    int receiveMessage(int[] expected, SslRecord record) throws IOException {
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Message type: " + record.getType());
	}
	
	// Server only
	// check that the received message is present in the list passed in
	boolean found = false;
	HandshakeRecord handshake = null;
	if (record.getType() == 22) {
	    handshake = (HandshakeRecord)record;
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Handshake Message type: "
						  + handshake.message.getType());
	    }
	    for (int i = 0; i < expected.length && found == false; i++) {
		if (handshake.message.getType() == expected[i])
		    found = true;
	    }
	}
	else if (record.getType() == 21) {
	    // if we are expecting a certificate and alert has no_certificate,
	    // it may be ignored
	    if (((Alert)record).description == AlertDescription.noCertificate) {
		this.connection.getSession().readSpec = null;
		return 11;
	    }
	}
	if (found == false)
	    throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	switch (handshake.message.getType()) {
	    case 15:
		this.certificateVerify = (KeyMaterialBase)handshake.message;
		break;
	    case 11:
		this.connection.getSession().readSpec = (CertificateChain)handshake.message;
		this.processClientCertificate();
		break;
	    case 16:
		this.clientKeyExchange = (ClientKeyExchange)handshake.message;
		this.checkClientCertificate();
		break;
	}
	return handshake.message.getType();
    }
    
    /**
     * Client-side counterpart of receiveMessage that accepts only handshake records. A
     * hello_request (0) matches expected but hits no case, so it returns 0 and the caller's loop
     * reads again.
     */
    int receiveServerMessage(int[] expected, SslRecord record) throws IOException {
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Message type: " + record.getType());
	}
	
	// client only
	// check that the received message is present in the list passed in
	boolean found = false;
	HandshakeRecord handshake = null;
	if (record.getType() == 22) {
	    handshake = (HandshakeRecord)record;
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Handshake Message type: "
						  + handshake.message.getType());
	    }
	    for (int i = 0; i < expected.length && found == false; i++) {
		if (handshake.message.getType() == expected[i])
		    found = true;
	    }
	}
	if (found == false)
	    throw new ProtocolAlertException("Unexpected message", "SSL_TLS", 
					     new Alert(AlertLevel.fatal, 
						       AlertDescription.unexpectedMessage));
	switch (handshake.message.getType()) {
	    case 13:
		this.certificateRequest = (CertificateRequest)handshake.message;
		this.requestClientCertificate();
		break;
	    case 14:
		this.serverHelloDone = (ServerHelloDone)handshake.message;
		this.onServerHelloDone();
		break;
	    case 11:
		this.connection.getSession().readSpec = (CertificateChain)handshake.message;
		this.processServerCertificate();
		break;
	    case 12:
		this.serverKeyExchange = (ServerKeyExchange)handshake.message;
		this.checkServerKeyExchange();
		break;
	}
	return handshake.message.getType();
    }
    
    void initKeyBlockGenerator() throws IOException
    {
	this.keyBlockGenerator = 
	    KeyCalculator.createKeyCalculator(ProtocolVersion.SSLv3, 
		this.context, this.connection.getSession());
    }
    
    /**
     * Generates the master secret and initializes the key block generator.
     */
    void generateKeys() throws IOException {
	// For Diffie-Hellman, the client reuses the secret its ClientKeyExchange already computed,
	// while the server computes it from the received client value and its own key agreement. Other
	// exchanges use the ClientKeyExchange's premasterSecret field.
	if (this.connection.getSession().writeSecurity.keyExchangeType
	    != 0) {
	    if (this.connection.getSession().writeSecurity.keyExchangeType
		== 2) {
		if (this.handshakeConfig.clientMode) {
		    this.keyBlockGenerator.setPremasterSecret(this.clientKeyExchange.getEncodedSharedSecret());
		}
		else {
		    this.keyBlockGenerator.setPremasterSecret(this.clientKeyExchange.computeSharedSecret(this.serverKeyExchange.keyAgreement));
		}
	    }
	    else {
		this.keyBlockGenerator.setPremasterSecret(this.clientKeyExchange.premasterSecret);
	    }
	    // The randoms are always passed as client random, then server random: in client mode that
	    // is local then peer, and in server mode peer then local. The resulting master secret is
	    // kept in session.cipher.
	    this.connection.getSession().cipher = this.keyBlockGenerator.computeMasterSecret(this.handshakeConfig.clientMode
		? this.connection.getPeerInfo().localRandom
		: this.connection.getPeerInfo().peerRandom, (this.handshakeConfig.clientMode
		? this.connection.getPeerInfo().peerRandom
		: this.connection.getPeerInfo().localRandom));
	    
	    // Subclass key state in the ClientKeyExchange is reset once the master secret exists.
	    this.clientKeyExchange.resetSubclass();
	}
	else {
	    // no key exchange: empty master secret
	    this.connection.getSession().cipher = new EncodedKey(new byte[0]);
	}
    }
    
    /**
     * Expands the master secret into the key block for the pending suite, hands the keys to the
     * peer info and clears the generator. It must therefore run before either activate method,
     * after generateKeys or, when resuming, with the session's existing master secret.
     */
    void installKeyBlock() throws IOException {
	this.keyBlockGenerator.deriveKeyBlock(this.connection.getSession().cipher, this.connection.getSession().writeSecurity, this.handshakeConfig.clientMode, 
	    this.connection.getPeerInfo().localRandom, this.connection.getPeerInfo().peerRandom);
	this.connection.getPeerInfo().setKeys(this.keyBlockGenerator);
	this.keyBlockGenerator.clear();
    }
    
    /**
     * Initialises the pending read cipher with the new keys. In the non-final case, only the
     * current state's read cipher is replaced and writeSecurity stays pending for the write
     * switch. In the final case, the whole pending state becomes readSecurity and writeSecurity is
     * cleared, which is why the final call comes second in every flow.
     */
    void activateReadCipher(boolean isFinal) throws IOException {
	SSLCipher readCipher = this.connection.getSession().writeSecurity.readCipher;
	readCipher.initRead(this.connection.getPeerInfo());
	if (isFinal) {
	    this.connection.getSession().readSecurity.readCipher.clear();
	    this.connection.getSession().readSecurity = this.connection.getSession().writeSecurity;
	    this.connection.getSession().writeSecurity = null;
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("cipherSpec = "
						  + this.connection.getSession().readSecurity);
	    }
	}
	else {
	    this.connection.getSession().readSecurity.readCipher.clear();
	    this.connection.getSession().readSecurity.readCipher = readCipher;
	}
    }
    
    /**
     * Mirror of activateReadCipher for the write direction. In the non-final case, the installed
     * cipher is the same object held in writeSecurity, so when a later final read switch promotes
     * writeSecurity, the already initialised write cipher carries over.
     */
    void activateWriteCipher(boolean isFinal) throws IOException {
	SSLCipher writeCipher = this.connection.getSession().writeSecurity.writeCipher;
	writeCipher.initWrite(this.connection.getPeerInfo());
	if (isFinal) {
	    this.connection.getSession().readSecurity.writeCipher.clear();
	    this.connection.getSession().readSecurity = this.connection.getSession().writeSecurity;
	    this.connection.getSession().writeSecurity = null;
	    if (this.connection.getSession().logEnabled) {
		this.connection.getSession().logLine("cipherSpec = "
						  + this.connection.getSession().readSecurity);
	    }
	}
	else {
	    this.connection.getSession().readSecurity.writeCipher.clear();
	    this.connection.getSession().readSecurity.writeCipher = writeCipher;
	}
    }
    
    /**
     * An empty chain is accepted without checks. When verifyChain is set in client mode, the first
     * certificate's common name must equal serverName exactly, so setServerEndpoint must be called
     * first or every chain fails. After that, either certificateStore must find the first
     * certificate by issuer and serial in the built path, or certValidator's result code decides.
     */
    void verifyCertificateChain(CertificateChain chain) throws IOException {
	if (chain.certificates.size() == 0)
	    return;
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Verifying certificate chain: \n");
	    for (int i = 0; i < chain.certificates.size(); i++)
		this.connection.getSession().logLine(chain.certificates.elementAt(i) 
		+ "\n");
	}
	Certificate firstCert = chain.getFirstCertificate();
	if (this.handshakeConfig.params.verifyChain 
	    && this.handshakeConfig.clientMode) {
	    String expectedName = this.serverName;
	    ASN1String holderName = (ASN1String)((DistinguishedName)firstCert.getHolder()).getValue(X509Oids.commonName);
	    if (holderName == null || !(holderName.value.equals(expectedName)))
		throw new ProtocolAlertException("Certificate contains invalid host name", 
						 "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.badCertificate));
	}
	PathBuilder builder = this.handshakeConfig.params.certificateStore;
	if (builder != null) {
	    try {
		if (builder.build(null, chain.certificates).lookup(new IssuerAndSerial(firstCert.getIssuer(), firstCert.getSerialNumber())) == null)
		    throw new ProtocolAlertException("Certificate is missing", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.certificateUnknown));
	    }
	    catch (CryptoStateException cse) {
		throw new ProtocolAlertException(cse.toString(), "SSL_TLS", 
						 new Alert(AlertLevel.fatal, 
							   AlertDescription.badCertificate));
	    }
	}
	else {
	    CertChainValidator certValidator = this.handshakeConfig.params.certValidator;
	    certValidator.debugEnabled = this.handshakeConfig.params.sslv2Allowed;
	    certValidator.setLogStream(this.handshakeConfig.params.debugStream);
	    // Result codes map as follows: 0 is valid, 1 bad_certificate, 2 unsupported_certificate, 3
	    // certificate_revoked, 4 certificate_expired, and any other value certificate_unknown.
	    switch (certValidator.validateChain(chain)) {
		case 0:
		    if (this.connection.getSession().logEnabled) {
			this.connection.getSession().logLine("Certificate is valid");
		    }
		    break;
		case 1:
		    throw new ProtocolAlertException("Certificate is invalid", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.badCertificate));
		case 2:
		    throw new ProtocolAlertException("Certificate is unsupported", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.unsupportedCertificate));
		case 3:
		    throw new ProtocolAlertException("Certificate has been revoked", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.certificateRevoked));
		case 4:
		    throw new ProtocolAlertException("Certificate has expired", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.certificateExpired));
		default:
		    throw new ProtocolAlertException("Unknown error processing certificate", 
						     "SSL_TLS", 
						     new Alert(AlertLevel.fatal, 
							       AlertDescription.certificateUnknown));
	    }
	}
    }
    
    /**
     * This helper method adds session information to the server session
     * cache in the SSL parameters.  If no cache exists, a new cache will be
     * created.
     */
    public void addServerSessionToCache() {
	SSLParameters sslParams = this.handshakeConfig.params;
	if (!sslParams.listenerSet)
	    return;
	IdSessionStore sessionCache = sslParams.eventListener;
	if (sessionCache == null) {
	    if (connection.getSession().logEnabled) {
		this.connection.getSession().logLine("Creating a new ServerSessionCache instance");
	    }
	    // A cache created here is registered in the parameters, so later handshakes sharing these
	    // parameters store into the same instance.
	    sessionCache = new SessionCache();
	    sslParams.setEventListener(sessionCache);
	}
	
	SessionParams sessionParams = this.connection.getSessionState();
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Server session params added to cache: SessionID: "
					      + sessionParams.getSessionId());
	}
	// Only the session parameters are passed; unlike the client cache, no host or port is
	// involved.
	sessionCache.put(sessionParams);
    }
    
    /**
     * This helper method adds session information to the client session
     * cache in the SSL parameters, falling back to the global cache.  If no
     * cache exists, a new global cache will be created.
     */
    public void addClientSessionToCache() {
	SSLParameters sslParams = this.handshakeConfig.params;
	if (!sslParams.listenerSet)
	    return;
	HostSessionStore sessionCache = sslParams.factory;
	if (sessionCache == null) {
	    sessionCache = SSLParameters.getDefaultFactory();
	    
	    if (sessionCache == null) {
		if (this.connection.getSession().logEnabled) {
		    this.connection.getSession().logLine("Creating a new global client session cache");
		}
		sessionCache = new SessionCache();
		SSLParameters.setDefaultFactory(sessionCache);
	    }
	}
	
	SessionParams sessionParams = this.connection.getSessionState();
	if (this.connection.getSession().logEnabled) {
	    this.connection.getSession().logLine("Client Session Params added to cache: Server Name: "
					      + this.serverName + " Port: " 
					      + this.serverPort + " SessionID: " + sessionParams.getSessionId());
	}
	// Entries are keyed by serverName and serverPort, so without setServerEndpoint they are stored
	// under a null name and port 0.
	sessionCache.put(this.serverName, this.serverPort, sessionParams);
    }
    
    /**
     * Sets the server host and port under which client sessions are
     * cached by addClientSessionToCache.
     * 
     * @param serverName  the server host name
     * @param serverPort  the server host port number
     */
    public void setServerEndpoint(String serverName, int serverPort) {
	this.serverName = serverName;
	this.serverPort = serverPort;
    }
    
    /**
     * Each message is cleared only if it is set, because which ones exist depends on role,
     * resumption and suite.
     */
    void cleanupMessages() throws IOException {
	if (this.clientHello != null)
	    this.clientHello.clear();
	if (this.serverHello != null)
	    this.serverHello.clear();
	if (this.clientKeyExchange != null)
	    this.clientKeyExchange.reset();
	if (this.serverKeyExchange != null)
	    this.serverKeyExchange.clear();
	if (this.certificateVerify != null)
	    this.certificateVerify.clear();
    }
}
