/*
 * Runs one SSL/TLS handshake for a connection, on the client or the server side as
 * params.clientMode says. handshake() first runs the hello exchange: negotiateSession on a client
 * (send a hello, read the server's, then resume or adopt the server's suite), doV3Handshake on a
 * server (read the client hello, settle the version, check the cache, pick a suite, send a server
 * hello). It then passes both hellos and resumedSession to a HandshakeEngine, which does the rest.
 * When a hello shows SSLv2, the exchange goes to the socket's SSLv2 path instead and the shortcut
 * flag ends handshake() early. Most failures close the connection and clear the stored messages;
 * an interrupted read or write is passed through without either.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InterruptedIOException;

class ClientHandshake {
  /**
   * Handshake-wide settings built in the constructor; both the hello steps here and the engine
   * read and update it.
   */
  public HandshakeParams params;
  private RecordLayer connection;
  private ConnectionState provider;
  private SSLInputStream callback;

  /**
   * On the client, the hello this object sent (V2 or V3 form); on the server, the hello it
   * received or was given through processMessage, in which case doV3Handshake does not read
   * another.
   */
  private HelloMessage clientHello;
  /**
   * Read from the peer on the client side, where it may hold a ServerHelloV2, or built by
   * sendServerHello on the server side.
   */
  private ServerHello serverHello;
  private SessionId newSessionId;
  private HandshakeEngine engine;

  /**
   * Cleared at the start of handshake() and set only when it finishes, the SSLv2 shortcut
   * included, so it stays false after a failure.
   */
  public boolean handshakeDone;

  public boolean inProgress;
  /**
   * Set by startHandshake when called from the read path; the hello steps then skip queued
   * non-handshake records, and a client sends and expects no V2 hello.
   */
  private boolean helloRequested;
  /**
   * True only while startHandshake's handshake() call runs; sendClientHello then offers no cached
   * session.
   */
  private boolean rehandshake = false;

  private boolean resumedSession;

  private String host;
  private int port;
  /**
   * Set once the exchange is handed to the socket's SSLv2 path; handshake() then returns without
   * building an engine.
   */
  private boolean shortcut = false;
  /**
   * Session the client offers for resumption, taken from the parameters or from the host-and-port
   * store.
   */
  private SessionParams cachedSession;
  private SSLConnection2 socket;

  /**
   * Client form: also keeps the server host and port, which handshake() passes to the engine with
   * setServerEndpoint.
   */
  public ClientHandshake(RecordLayer conn, SSLParameters params, String host,
		  int port, boolean clientMode, ConnectionState provider, SSLConnection2 sock) throws IOException {
    this(conn, params, clientMode, provider, sock);
    this.params.host = host;
    this.host = host;
    this.port = port;
    socket = sock;
  }

  public ClientHandshake(RecordLayer conn, SSLParameters params,
			 boolean clientMode, ConnectionState provider, SSLConnection2 sock) throws IOException {
    this.connection = conn;
    this.provider = provider;
    socket = sock;
    this.params = new HandshakeParams(params, clientMode, provider);
  }


  public void handshake() throws IOException {
    try {
      handshakeDone = false;
      inProgress = true;
      resumedSession = false;

      // Both paths leave clientHello, serverHello and resumedSession set, and those are what the
      // engine is built from.
      if (params.clientMode) {
	negotiateSession();
      }
      else {
	doV3Handshake();
      }

      if (shortcut) {
	handshakeDone = true;
	inProgress = false;
	return;
      }

      // The engine class follows the write version the hello steps left on the connection: TLSv1
      // gets DHHandshakeEngine, any other version the base HandshakeEngine.
      if (connection.getWriteParams().equals(ProtocolVersion.TLSv1))
	engine = new DHHandshakeEngine(connection,params,clientHello,serverHello, resumedSession, provider);
      else
	engine = new HandshakeEngine(connection, params, clientHello,serverHello, resumedSession, provider);

      if (params.clientMode) {
	engine.setServerEndpoint(host, port);
      }

      engine.doHandshake();

      inProgress = false;
      handshakeDone = true;
    }
    catch (ProtocolAlertException pae) {
      // At most one alert goes out: under TLSv1 the SSL_TLS alert if present, else the TLS1 one;
      // under any other version the SSL_TLS alert, else the SSL3 one.
      if (connection.getWriteParams().equals(ProtocolVersion.TLSv1)) {
	if (pae.getSslTlsAlert() != null)
	  connection.sendMessage(pae.getSslTlsAlert());
	else if (pae.getTls1Alert() != null)
	  connection.sendMessage(pae.getTls1Alert());
      }
      else  {
	if (pae.getSslTlsAlert() != null) {
	  connection.sendMessage(pae.getSslTlsAlert());
	}
	else if (pae.getSsl3Alert() != null) {
	  connection.sendMessage(pae.getSsl3Alert());
	}
      }
      connection.close();
      cleanup();
      // The exception's code picks the rethrown type: 0 gives AlertException, 1 gives
      // SSLFatalException, any other value a RuntimeException; the connection is already closed in
      // all three cases.
      if (pae.code == 0) {
	throw new AlertException(pae.toString());
      } else if (pae.code == 1) {
	throw new SSLFatalException(pae.toString());
      } else {
	throw new RuntimeException(pae.toString());
      }
    }
    catch (AlertException ae) {
      // On a client whose server asked for a certificate, a certificate-related alert becomes
      // SSLAlertFatal carrying the server's accepted authorities; on that branch the connection is
      // not closed and cleanup() is not run.
      if (params.clientMode && 
	      (((AlertException) ae).alertDescription != null) &&
	      (engine != null) &&
	      (engine.certificateRequest != null) &&
	      ((((AlertException)ae).alertDescription.code == AlertDescription.noCertificate.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.badCertificate.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.unsupportedCertificate.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.certificateRevoked.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.certificateExpired.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.certificateUnknown.code ||
	       ((AlertException)ae).alertDescription.code == AlertDescription.unknownCa.code))) {
	SSLAlertFatal fatal = new SSLAlertFatal (ae.toString());
	fatal.certificates = engine.certificateRequest.certificateAuthorities;
	throw fatal;
      } else {
	connection.close();
	cleanup();
	throw ae;
      }
    } catch (InterruptedIOException ie) { 
      throw ie;
    } catch (IOException ie) {
      connection.close();
      cleanup();
      throw ie;
    }
  }

  /**
   * notFromRead false means the call comes from the read path: a server then sends a hello request
   * first, and either side sets helloRequested. The flags and callback are reset only when
   * handshake() returns normally.
   */
  public void startHandshake(boolean notFromRead, SSLInputStream in)
  throws IOException {
    this.callback = in;

    if (!notFromRead && !params.clientMode)
      sendHelloRequest();

    if (!notFromRead) {
      helloRequested = true;
    }

    rehandshake = true;
    handshake();
    rehandshake = false;
    helloRequested = false;
    callback = null;
  }

  /**
   * Takes a client hello already read elsewhere, so doV3Handshake skips its own read, and appends
   * the record's bytes to the handshake buffer; the record must be a HandshakeRecord holding a
   * HelloMessage or the casts fail.
   */
  public void processMessage(SslRecord hello) throws IOException {
    clientHello = (HelloMessage)((HandshakeRecord)hello).message;
    params.writeInput(ByteUtil.toBytes(hello));
  }

  private void negotiateSession() throws IOException {
    sendClientHello();
    if (helloRequested) {
      connection.skipNonHandshakeRecords(callback);
    }
    readServerHello();

    // An SSLv2 server hello is accepted only when clientAuth is set and the SSLv2 path is
    // available; it then goes to the socket with the cached session. Any other SSLv2 reply fails,
    // and the message says whether clientAuth was set.
    if (serverHello instanceof ServerHelloV2 && params.params.clientAuth &&
	SSLConnection2.isSSL2Available()) {
      socket.delegateSSL2Session((ClientHelloV2) clientHello, (ServerHelloV2) serverHello, cachedSession);
      shortcut = true;
      return;
    }
    else if (serverHello instanceof ServerHelloV2) {
      if (params.params.clientAuth) {
	throw new AlertException("SSL v2 not supported");
      }
      else {
	throw new AlertException("SSL v2 not allowed");
      }
    }

    // Resumption needs all of these: a non-empty session id on the connection that equals the one
    // the server echoed, a server version equal to the write version, and a server suite equal to
    // the current write suite. Failing any one, the server's id, version and suite are adopted
    // instead.
    if (connection.getSession().currentState != null &&
	!connection.getSession().currentState.isEmpty() &&
	connection.getSession().currentState.equals(((ServerHello)serverHello).sessionId) &&
	serverHello.getVersion().equals(connection.getWriteParams()) &&
	((ServerHello)serverHello).cipherSuite == connection.getSession().writeSecurity.cipherSuiteId)
    {
      resumedSession = true;
      if (connection.getSession().logEnabled)
      {
	connection.getSession().logLine(new StringBuffer("Resuming session ").append(connection.getSession().currentState).toString());
	connection.getSession().logLine(new StringBuffer("Using session params ").append(connection.getSession().createPendingState(connection.getWriteParams())).toString());
      }
    }
    else {
	applyCipherSuiteFromServer();
    }
  }

  private void doV3Handshake()
      throws IOException {
    // Resets these here as well, so the method works the same when reached without handshake()'s
    // own resets.
    inProgress = true;
    resumedSession = false;
    if (helloRequested) {
      connection.skipNonHandshakeRecords(callback);
    }
    if (clientHello == null)
      receiveClientHello();

    // A V2-form client hello goes to the SSLv2 path when clientAuth is set and SSLv2 is available,
    // and then only for version SSLv2, for TLSv1 with verifyServer and sendCertificate both off,
    // or for SSLv3 with verifyServer off; any other V2 hello carries on as a V3 handshake.
    if (clientHello instanceof ClientHelloV2 &&
	params.params.clientAuth &&
	SSLConnection2.isSSL2Available()) {
      if (clientHello.getProtocolVersion().equals(ProtocolVersion.SSLv2)) {
	socket.delegateSSL2((ClientHelloV2) clientHello);
	shortcut = true;
	return;
      }
      else if (clientHello.getProtocolVersion().equals(ProtocolVersion.TLSv1) &&
	       params.params.verifyServer == false &&
	       params.params.sendCertificate == false) {
	socket.delegateSSL2((ClientHelloV2) clientHello);
	shortcut = true;
	return;
      }
      else if (clientHello.getProtocolVersion().equals(ProtocolVersion.SSLv3) &&
	      params.params.verifyServer == false) {
	socket.delegateSSL2((ClientHelloV2) clientHello);
	shortcut = true;
	return;
      }
    }
    negotiateVersion();

    // Must follow negotiateVersion, which copies the client's session id onto the connection; that
    // id is the cache key, and a hit sets resumedSession.
    lookupCachedSession();

    // A new session id is made only when not resuming: from the handshake's random source when
    // listenerSet is on, otherwise with the no-argument SessionId constructor.
    if (params.params.listenerSet && !resumedSession){
	newSessionId = new SessionId(params.cipher);
	connection.getSession().currentState = newSessionId;
    }
    else if (!resumedSession)
    {
      connection.getSession().currentState = new SessionId();
    }

    // sendServerHello reads the write cipher suite, so on a new session chooseCipherSuite has to
    // run first.
    if (!resumedSession)
      chooseCipherSuite();
    else if (connection.getSession().logEnabled)
      connection.getSession().logLine(new StringBuffer("Resuming session ").append(connection.getSession().currentState).toString());

    sendServerHello();
  }

  private void sendHelloRequest() throws IOException {
    connection.sendMessage(new HandshakeRecord(new HelloRequest()));
    if (connection.getSession().logEnabled) {
      connection.getSession().logLine("Hello Request sent");
    }
  }

  private void sendClientHello() throws IOException {
	SSLParameters p = params.params;
	// A first handshake offers the session from the parameters or, when there is none and
	// listenerSet is on, looks one up by host and port in the configured store, falling back to a
	// shared default SessionCache that is created on first use. A renegotiation offers none.
	if (!rehandshake) {
      cachedSession = p.sessionState; //Try what we've been given already
	  if ((cachedSession == null && p.listenerSet))
      {
	    HostSessionStore fac = p.factory;
        if (fac == null) {
	  fac = SSLParameters.getDefaultFactory();
	  if (fac == null) {
	    fac = new SessionCache();
	    SSLParameters.setDefaultFactory(fac);
	  }
        }
        if (connection.getSession().logEnabled)
		  connection.getSession().logLine(new StringBuffer("Checking for a session on: Server: ").append(socket.host).append(" Port: ").append(socket.getPort()).toString());
        cachedSession = fac.get(socket.host, socket.getPort());
      }
	}
	else cachedSession = null;

    // A V2-form hello is sent only when either clientAuth with SSLv2 available or verifyPeer is
    // set, no hello request is pending, and there is no cached session or it is an SSLv2 one;
    // otherwise a V3 hello is built on the current write version.
    if (((p.clientAuth && SSLConnection2.isSSL2Available()) ||
	(p.verifyPeer)) &&
	helloRequested == false &&
	(cachedSession == null ||
	 cachedSession.getProtocolVersion().equals(ProtocolVersion.SSLv2)))
    {
	buildV2ClientHello();

        if (connection.getSession().logEnabled)
          connection.getSession().logLine(new StringBuffer("Sending V2 client hello: ").append(clientHello).toString());

	connection.writeHandshakeMessage((ClientHelloV2)clientHello, params);
	connection.getPeerInfo().localRandom = clientHello.getRandom();
	params.negotiatedVersion = clientHello.getProtocolVersion();
    }
    else {
	//Feed the cached SessionParams, if any, to the ConnectionState.
      if (cachedSession != null)
      {
        connection.setSessionState(cachedSession);
      }

      // The V3 hello is built after any cached session is loaded into the connection, and it takes
      // its session id from the connection's current state.
      clientHello = new ClientHello(connection.getWriteParams(), p.supportedCipherSuites,
					    params.cipher, connection.getSession().currentState, connection.getSession());
      connection.getPeerInfo().localRandom = clientHello.getRandom();

      connection.sendAndNotify(new HandshakeRecord((ClientHello)clientHello),params);

      // For a V3 hello the negotiated version starts as the write version; the V2 branch uses the
      // version buildV2ClientHello chose.
      params.negotiatedVersion = connection.getWriteParams();
      if (connection.getSession().logEnabled)
        connection.getSession().logLine(new StringBuffer("V3 client hello sent: ").append(clientHello).toString());
    }
  }

  private void sendServerHello() throws IOException {
    serverHello = new ServerHello(params.cipher);
    // Takes the write version, cipher suite and session id that negotiateVersion and either
    // chooseCipherSuite or a resumed session left on the connection.
    serverHello.setValues(connection.getWriteParams(), connection.getSession().writeSecurity.cipherSuiteId, connection.getSession().currentState);

    connection.getPeerInfo().localRandom = serverHello.random;
 	  
	connection.sendAndNotify(new HandshakeRecord(serverHello),params);

    if (connection.getSession().logEnabled)
      connection.getSession().logLine(new StringBuffer("Server hello sent: ").append(serverHello).toString());
  }

  /**
   * isNextHandshake picks the reader: readRecord expects a record of type 22 wrapping a message of
   * type 1, readPlainMessage a record that is itself of type 1 and a HelloMessage.
   */
  private void receiveClientHello() throws IOException {
    if (connection.isNextHandshake()) {
	readRecord();
    }
	else {
	readPlainMessage();
    }
  }

  private void readPlainMessage() throws IOException {
    SslRecord record = connection.receiveMessageDirect(params);

    // A wrong type raises a fatal unexpectedMessage alert, which handshake()'s catch sends before
    // closing.
    if (record.getType() != 1) {
      throw new ProtocolAlertException("Unexpected message",
				       "SSL_TLS", new Alert(AlertLevel.fatal,
	  AlertDescription.unexpectedMessage));
    }

    clientHello = (HelloMessage) record;
  }

  private void readRecord() throws IOException {
    SslRecord clientMsg = connection.receiveMessage(params);

    if (clientMsg.getType() != 22 ||
	((HandshakeRecord) clientMsg).message.getType() != 1) {
      throw new ProtocolAlertException("Unexpected message",
				       "SSL_TLS", new Alert(AlertLevel.fatal,
	  AlertDescription.unexpectedMessage));
    }

    clientHello = (HelloMessage) ((HandshakeRecord) clientMsg).message;
  }

  private void readServerHello() throws IOException {
	SSLParameters p = params.params;

    // The V2 probe runs under the same conditions as sending a V2 hello, without the
    // cached-session test.
    if (((p.clientAuth && SSLConnection2.isSSL2Available()) ||
		(p.verifyPeer)) &&
		helloRequested == false)
    {
	// When a V2 hello is next, a failed V2 read falls back to a V3 read; when isNextHelloMessage
	// reports instead, the reply is treated as an SSLv2 no-cipher error.
	if (connection.isNextSslv2Hello()) {
	    try {
		if (connection.getSession().logEnabled)
		  connection.getSession().logLine("Attempting to receive a V2 Server Hello");

		readV2ServerHello();

		if (connection.getSession().logEnabled)
		  connection.getSession().logLine(new StringBuffer("Received message: ").append(serverHello).toString());
	    }
	    catch (IOException ie) {
		//Attempt to recover
		
		if (connection.getSession().logEnabled)
		  connection.getSession().logLine("Failed to receive a V2 Server Hello, Attempting to receive a V3 ServerHello");
		
		readV3ServerHello();
	    }
	}
	else if (connection.isNextHelloMessage()) {
	    //Assume that the server didn't have any cipher kinds in common
	    throw new IOException("Received an SSLv2 NO_CIPHER error message indicating that the server did not have any cipher kinds in common with this client.");
	}
	else {
	    //Attempt to receive a V3 ServerHello
	    readV3ServerHello();
	}
    }
    else {
	readV3ServerHello();
    }
  }

  private void readV2ServerHello() throws IOException {
    serverHello = connection.readNextRecord();
  }

  private void readV3ServerHello() throws IOException {
    SslRecord serverMsg = connection.receiveMessage(params);

    // Only a record of type 22 wrapping a message of type 2 is accepted.
    if (serverMsg.getType() != 22 ||
	((HandshakeRecord) serverMsg).message.getType() != 2) {
      throw new ProtocolAlertException("Unexpected message",
				       "SSL_TLS", new Alert(AlertLevel.fatal,
	  AlertDescription.unexpectedMessage));
    }

    serverHello = (ServerHello) ((HandshakeRecord) serverMsg).message;
    // The peer random is stored before the version check, so it is set even when the version is
    // then rejected.
    connection.getPeerInfo().peerRandom = serverHello.random;

    // A version the local flags do not allow fails with a TLS1 protocolVersion alert and an SSL3
    // handshakeFailure alert; handshake() sends the one that fits the write version.
    if (params.supportsVersion(serverHello.getVersion())) {
      if (connection.getSession().logEnabled) {
	connection.getSession().logLine("Proceeding with SSL3 handshake");
	connection.getSession().logLine(new StringBuffer("state.sessionID = ").append(connection.getSession().currentState).append(", ").append("serverHello.sessionID = ").append(((ServerHello)serverHello).sessionId).append(", ").append("state.currentCS.cipherSuite = ").append(connection.getSession().writeSecurity.cipherSuiteId).append(", ").append("sh.cipherSuite = ").append(((ServerHello)serverHello).cipherSuite).toString());
      }
    }
    else {
      ProtocolAlertException pae = new ProtocolAlertException("Unacceptable protocol version",
			       "TLS1", new Alert(AlertLevel.fatal,
	  AlertDescription.protocolVersion));
      pae.setAlert("SSL3", new Alert(AlertLevel.fatal,
				AlertDescription.handshakeFailure));
      throw pae;
    }
  }

  private void lookupCachedSession() throws IOException {
	// Runs only with listenerSet and an event listener, and only when the client offered a
	// non-empty session id.
	if(!params.params.listenerSet || params.params.eventListener == null) return;
    if(connection.getSession().currentState.isEmpty()) return;

    if (connection.getSession().logEnabled)
      connection.getSession().logLine(new StringBuffer("Checking whether ").append(connection.getSession().currentState).append(" is in cache").toString());
    SessionParams sp = params.params.eventListener.get(connection.getSession().currentState);

    if (sp != null) {
      if (connection.getSession().logEnabled)
	connection.getSession().logLine("Session in cache");
      // A cached session is resumed only if the client still lists its cipher suite; otherwise the
      // handshake goes on as a new session under the id already set.
      if (params.contains(clientHello.getCipherSuites(), sp.cipherSuite)) {
	resumedSession = true;
	if (connection.getSession().logEnabled)
	  connection.getSession().logLine(new StringBuffer("Using session params ").append(sp).toString());
	connection.setSessionState(sp);
      }
    }
  }

  private void chooseCipherSuite() throws IOException {
    int chosen = -1;
    short[] clientSuites = clientHello.getCipherSuites();
    short[] serverSuites = params.params.extendedCipherSuites;

    // The client's order wins: each client suite in turn is looked for in the server list, and the
    // first match ends both loops. Client {0x0A, 0x2F} and server {0x2F, 0x0A} give 0x0A.
    for (int i = 0; i < clientSuites.length && chosen == -1; i++) {
      for (int j = 0; j < serverSuites.length && chosen == -1; j++) {
            if (clientSuites[i] == serverSuites[j]) {
              // The mask turns the signed short into its unsigned value, so (short)0xC02F becomes
              // 49199 rather than a negative number, and (short)0xFFFF becomes 65535 rather than
              // the -1 that means no match.
              chosen = clientSuites[i] & 65535;
        }
      }
    }

    if (chosen != -1) {
      if (connection.getSession().logEnabled)
	connection.getSession().logLine(new StringBuffer("Using ciphersuite ").append(Integer.toString(chosen, 16)).toString());
      connection.getSession().writeSecurity = new CipherSuite(chosen,
						connection.getWriteParams(), provider);
      // The certificates kept as writeSpec follow the suite's serverCertType: type 3 uses
      // peerCerts when present, any other type uses localCerts.
      if (connection.getSession().writeSecurity.serverCertType == 3 && params.params.peerCerts != null)  {
          connection.getSession().writeSpec = params.params.peerCerts;
      } else {
          connection.getSession().writeSpec = params.params.localCerts;
      }
    }
    else
    {
	throw new ProtocolAlertException("Unsupported ciphersuites requested",
					 "SSL_TLS", new Alert(AlertLevel.fatal,
	     AlertDescription.handshakeFailure));
    }
  }

  private void negotiateVersion() throws IOException {
    if (!params.supportsVersion(clientHello.getProtocolVersion())) {
      ProtocolAlertException pae = new ProtocolAlertException("Unacceptable protocol version",
			       "TLS1", new Alert(AlertLevel.fatal,
	  AlertDescription.protocolVersion));
      pae.setAlert("SSL3", new Alert(AlertLevel.fatal,
				AlertDescription.handshakeFailure));
      throw pae;
    }
    // The write version is the highest one the flags allow that is not above the client's, and the
    // client's random and session id are copied onto the connection for the steps that follow.
    connection.setWriteParams(params.selectVersion(clientHello.getProtocolVersion()));
    params.negotiatedVersion = clientHello.getProtocolVersion();
    connection.getPeerInfo().peerRandom = clientHello.getRandom();
    connection.getSession().currentState = clientHello.getSessionId();
  }

  private void applyCipherSuiteFromServer() throws IOException {
    connection.getSession().currentState = serverHello.sessionId;
    connection.setWriteParams(serverHello.getVersion());

    // On the client side isSupported checks against supportedCipherSuites, the list the V3 hello
    // offered.
    if (params.isSupported(serverHello.cipherSuite)) {
      if (connection.getSession().logEnabled)
	connection.getSession().logLine(new StringBuffer("Using ciphersuite ").append(Integer.toString(serverHello.cipherSuite,16)).toString());
      connection.getSession().writeSecurity = new CipherSuite(serverHello.cipherSuite,
						connection.getWriteParams(), provider);
    }
    else {
      throw new ProtocolAlertException("Unsupported ciphersuites requested",
				       "SSL_TLS", new Alert(AlertLevel.fatal,
	  AlertDescription.handshakeFailure));
    }
  }

  public void cleanup() throws IOException {
    // Each part is skipped when it was never created, so this can run after a failure at any step.
    if (clientHello != null)
      clientHello.clear();
    if (serverHello != null)
      serverHello.clear();
    if (engine != null)
      engine.cleanupMessages();
  }

  private void buildV2ClientHello() throws IOException {
    ClientHelloV2 hello = new ClientHelloV2();
    ProtocolVersion version = null;
    ConnectionState conn = this.provider;
    SSLParameters p = this.params.params;
	
	SessionId id;
    //Set the SessionId
    if (cachedSession != null)
    {
      // Offering the cached session's id lets the server resume it.
      id = cachedSession.getSessionId();
      if (connection.getSession().logEnabled) connection.getSession().logLine(new StringBuffer("Attempting to resume session: ").append(id).toString());
    }
    else
    {
      id = new SessionId();
    }

    //Choose the highest enabled protocol version: 3.1, then 3.0, then 2
    if (p.sendCertificate)
    {
	version = new ProtocolVersion(3, 1);
    }
    else if (p.verifyServer)
    {
	version = new ProtocolVersion(3, 0);
    }
    else if (p.clientAuth)
    {
	version = new ProtocolVersion(0, 2);
    }

    // Reached when sendCertificate, verifyServer and clientAuth are all off.
    if (version == null)
    {
	throw new IOException("No protocol versions were allowed in SSLParams,unable to perform handshake");
    }

    //Set the CipherKinds.  V3 cipher suites are listed too when a V3
    //version is enabled
    int[] cipherKinds = null;
    // Two V2 kinds and three V3 suites give a five-entry list: the kinds at indexes 0 and 1, the
    // suites as unsigned values at 2 to 4.
    if (p.clientAuth && (p.verifyServer || p.sendCertificate))
    {
	//List both the V2 cipher kinds and the V3 cipher suites
	int[] kinds = p.cipherKeyParams;
	short[] suites = p.supportedCipherSuites;

	cipherKinds = new int[kinds.length + suites.length];

	System.arraycopy(kinds, 0, cipherKinds, 0, kinds.length);
	for (int i = 0, ck = kinds.length; i < suites.length; i++, ck++)
	{
	    cipherKinds[ck] = suites[i] & 0xffff;
	}
    }
    else if (!p.clientAuth)
    {
	//Only the V3 cipher suites
	short[] suites = p.supportedCipherSuites;

	cipherKinds = new int[suites.length];
	for (int i = 0; i < suites.length; i++)
	{
	    cipherKinds[i] = suites[i] & 0xffff;
	}
    }
    else
    {
	//Only the SSLv2 cipher kinds
	cipherKinds = (int[]) p.cipherKeyParams.clone();
    }

    hello.setCipherKinds(cipherKinds);

    hello.sessionId = id;

    hello.protocolVersion = version;

    RandomSource rand = conn.defaultParams((RandomSource) null);
    byte[] challenge = null;

    //The challenge is supposed to be at least 16 bytes,padded to no more
    //than 32 bytes using a random value
    if (p.handshakeStarted && p.clientAuth)
    {
	if (challenge == null)
	{
	    int size = 16;
	    challenge = new byte[size];
	}
    }
    else
    {
	//Set the challenge length to 16 bytes + (0 to 16) random bytes
	byte[] len = new byte[1];
	rand.nextBytes(len);
	// Random byte 0xC8 masks to 72, and 72 % 17 = 4, giving a 20-byte challenge; the length always
	// falls between 16 and 32.
	int bytes = len[0] & 0x7f;
	bytes %= 17;
	challenge = new byte[16 + bytes];
    }
    // Random bytes fill the challenge in both branches, the fixed 16-byte case included.
    rand.nextBytes(challenge);
    hello.setChallenge(challenge);

    clientHello = hello;
  }

}
