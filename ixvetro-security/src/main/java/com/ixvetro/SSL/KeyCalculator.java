/*
 * Abstract key derivation used during a handshake, plus a factory that picks the concrete class.
 * In the shown subclasses, the calls follow this order: setPremasterSecret stores the secret,
 * computeMasterSecret reads it, deriveKeyBlock fills the client and server MAC keys, cipher keys
 * and IVs, the getters return those values, and clear drops them. Both subclasses read context to
 * create digests or run the PRF, and read logger to decide whether to log.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;

import java.io.IOException;

public abstract class KeyCalculator {
  /**
   * When this is set and the version is not TLSv1, the factory builds an instance by reflection
   * instead of using the SSL 3 calculator.
   */
  private static Class implementationClass = null;

  public SSLConnection logger;
  public ConnectionState context;

  protected KeyCalculator () { }

  protected KeyCalculator (ConnectionState context, SSLConnection logger) {
    this.context = context;
    this.logger = logger;
  }

  static KeyCalculator createKeyCalculator (ProtocolVersion  version,
					    ConnectionState  context,
					    SSLConnection     logger)
      throws IOException {

    // Selection order: TLSv1 always gets TlsKeyCalculator. Other versions get Ssl3KeyCalculator,
    // unless implementationClass is set.
    if (version.equals (ProtocolVersion.TLSv1)) 
      return new TlsKeyCalculator (context, logger);    

    if (implementationClass == null) 
      return new Ssl3KeyCalculator (context, logger);

    try {
      // The class needs an accessible no-argument constructor. context and logger are assigned
      // after construction, so the constructor itself cannot use them.
      KeyCalculator keyCalculator = (KeyCalculator) implementationClass.newInstance ();
      keyCalculator.context = context;
      keyCalculator.logger = logger;
      return keyCalculator;	  
    }
    catch (IllegalAccessException e) {
      // Each reflection failure becomes a ProtocolAlertException. Under TLS1 it carries a fatal
      // internalError, and setAlert adds a fatal handshakeFailure under SSL3.
      ProtocolAlertException ex = new ProtocolAlertException ("Unable to instantiate " + 
			       implementationClass.getName() + ":" + e.toString (), 
			       "TLS1", 
			       new Alert (AlertLevel.fatal, AlertDescription.internalError), 
			       2);
      ex.setAlert ("SSL3", new Alert (AlertLevel.fatal, AlertDescription.handshakeFailure));			
      throw ex;
    }    
    catch (InstantiationException e) {
      ProtocolAlertException ex = new ProtocolAlertException ("Unable to instantiate " + 
			       implementationClass.getName() + ":" + e.toString (), 
			       "TLS1", 
			       new Alert (AlertLevel.fatal, AlertDescription.internalError), 
			       2);
      ex.setAlert ("SSL3", new Alert (AlertLevel.fatal, AlertDescription.handshakeFailure));			
      throw ex;
    }
    catch (ClassCastException e) {
      ProtocolAlertException ex = new ProtocolAlertException ("Class does not implement CkiSecretsV3.", 
			       "TLS1", 
			       new Alert (AlertLevel.fatal, AlertDescription.internalError), 
			       2);
      ex.setAlert ("SSL3", new Alert (AlertLevel.fatal, AlertDescription.handshakeFailure));			
      throw ex;
    }      
  }

  protected abstract void setPremasterSecret (EncodedKey premaster) throws IOException;

  protected abstract EncodedKey computeMasterSecret (Random2 clientRandom, Random2 serverRandom)
    throws IOException;

  /**
   * isClientSide decides which of localRandom and peerRandom is treated as the client random. The
   * getters below return the values set by the most recent call.
   */
  protected abstract void deriveKeyBlock (EncodedKey masterSecret,
					  CipherSuite cipherSuite,
					  boolean isClientSide, Random2 localRandom, Random2 peerRandom) 
    throws IOException;

  protected abstract EncodedKey getClientMacKey ();

  protected abstract EncodedKey getServerMacKey ();

  protected abstract EncodedKey getClientKey ();

  protected abstract EncodedKey getServerKey ();

  protected abstract byte[] getClientIv ();
	
  protected abstract byte[] getServerIv ();

  /**
   * This reports the isClientSide value passed to the last deriveKeyBlock call.
   */
  protected abstract boolean isClient ();

  protected abstract void clear ();
}
