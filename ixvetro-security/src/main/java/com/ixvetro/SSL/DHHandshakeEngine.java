/*
 * Builds and sends the client side's messages for a handshake using a key exchange with
 * Diffie-Hellman parameters, and checks the client certificate chain the session has received.
 * Each send method builds one handshake message from session and handshake state, wraps it in a
 * HandshakeRecord and passes it to the connection, then logs it if session logging is on.
 * sendCertificateVerify and sendFinished both take their input from
 * handshakeConfig.takeBuffered(). initKeyBlockGenerator always selects the TLS key calculator.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.IOException;

class DHHandshakeEngine 
	extends HandshakeEngine {

    public DHHandshakeEngine (RecordLayer    connection,
			      HandshakeParams    params,
			      HelloMessage    clientHello,
			      ServerHello      serverHello,
			      boolean          resumed,
			      ConnectionState  context)
      throws IOException {
    super (connection, params, clientHello, serverHello, resumed, context);
  }

  void sendClientKeyExchange () throws IOException {
    // A keyExchangeType of 0 returns before anything is built or buffered, so clientKeyExchange
    // keeps whatever value it had before.
    if (connection.getSession().writeSecurity.keyExchangeType == 0) {
      // not doing client key exchange
      return;
    }

    clientKeyExchange = ClientKeyExchange.createKeyExchange 
      (ProtocolVersion.TLSv1);

    // Type 2 builds the message from the prime, generator and public value in the server's key
    // exchange, so serverKeyExchange must be non-null here. Any other type encrypts to a public
    // key: the certificate key in readSpec when the server sent no key exchange, otherwise the RSA
    // key it carried.
    if (connection.getSession().writeSecurity.keyExchangeType == 2) {
      clientKeyExchange.initFromDhParams (serverKeyExchange.getPrime(),
					  serverKeyExchange.getGenerator(),
					  serverKeyExchange.getPublicValue(),	
					  handshakeConfig.cipher,
					  context);
    }
    else
      clientKeyExchange.initFromKey ((serverKeyExchange == null) ?
				     connection.getSession().readSpec.getPublicKey() :
				     serverKeyExchange.getRsaPublicKey(),
				     handshakeConfig.negotiatedVersion,	
				     handshakeConfig.cipher,
				     context);

    connection.bufferMessage (new HandshakeRecord (clientKeyExchange), 
			      handshakeConfig);
    if (connection.getSession().logEnabled)
      connection.getSession().logLine ("ClientKeyExchange sent: " + clientKeyExchange);
  }


  void sendCertificateVerify () throws IOException {
    // The message is built from the buffered handshake data, the session cipher and the private
    // key in writeSpec.
    certificateVerify = new MasterSecret ( handshakeConfig.takeBuffered(),
	      				   connection.getSession().cipher,
				           connection.getSession().writeSpec.privateKey,
				           handshakeConfig.cipher,
				           context,
					   connection.getSession());

    connection.bufferMessage (new HandshakeRecord (certificateVerify),
			      handshakeConfig);
    if (connection.getSession().logEnabled)
      connection.getSession().logLine ("CertificateVerify sent: "+certificateVerify);
  }

  void sendFinished () throws IOException {

    finished = new TLSFinished (handshakeConfig.clientMode,
				handshakeConfig.takeBuffered(), 
				connection.getSession().cipher,	
				context);
    // An alert already waiting in the input is read into the buffer and turned into a fatal
    // unexpectedMessage alert. When that happens, Finished is never sent.
    if (connection.hasBufferedInput() && connection.isNextAlert ()) {
      connection.fillReadBuffer();
      throw new ProtocolAlertException ("Unexpected message", "SSL_TLS",
	new Alert (AlertLevel.fatal, AlertDescription.unexpectedMessage));    
    }

    connection.sendAndNotify (new HandshakeRecord (finished),
			      handshakeConfig);
    if (connection.getSession().logEnabled)
      connection.getSession().logLine ("Finished sent: "+finished);
  }


  void processClientCertificate () throws IOException {
    // The message is rejected unless params.clientMode is true and serverCertType is nonzero.
    if (!handshakeConfig.params.clientMode ||
	connection.getSession().writeSecurity.serverCertType == 0) {
      throw new ProtocolAlertException ("Unexpected message", "SSL_TLS",
	new Alert (AlertLevel.fatal, AlertDescription.unexpectedMessage));
    }

    // An empty chain clears readSpec and returns. No type check or chain verification runs in that
    // case.
    if (connection.getSession().readSpec.certificates.size() == 0) {  // empty certificate
      connection.getSession().readSpec = null;
      if (connection.getSession().logEnabled)
        connection.getSession().logLine ("The client certificate chain is empty.");
      return;
    }

    // The public key's algorithm OID must equal one of three identifiers: the RSA one or either
    // DSA one. Any other OID raises a fatal unsupportedCertificate alert before the chain is
    // verified.
    if (!((AlgorithmIdentifier)connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(
	  StandardAlgorithmIds.rsaIdentifier.oid) &&
	  !((AlgorithmIdentifier)connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(
	  StandardAlgorithmIds.dsaLegacyIdentifier.oid) &&
        !((AlgorithmIdentifier)connection.getSession().readSpec.getPublicKey().getAlgorithmId()).oid.equals(
	  StandardAlgorithmIds.dsaIdentifier.oid)) {
      throw new ProtocolAlertException("Certificate of type "+
			  connection.getSession().readSpec.getPublicKey().getAlgorithmId()+
			  " was received instead of RSA or DSA", "SSL_TLS",
	new Alert (AlertLevel.fatal, AlertDescription.unsupportedCertificate));
    }

    if (connection.getSession().logEnabled)
      connection.getSession().logLine ("Client certificate received: "+connection.getSession().readSpec);

    verifyCertificateChain(connection.getSession().readSpec);

    // This runs only after verifyCertificateChain returns without throwing, and it replaces
    // negotiatedVersion with the connection's read parameters.
    handshakeConfig.negotiatedVersion = connection.getReadParams();
  }


  void initKeyBlockGenerator () throws IOException {
    keyBlockGenerator = KeyCalculator.createKeyCalculator (ProtocolVersion.TLSv1,
		    		                           context, connection.getSession()); 
  }
}
