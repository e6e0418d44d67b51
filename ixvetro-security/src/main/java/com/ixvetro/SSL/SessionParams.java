/*
 * Holds what is needed to resume one session: its id, protocol version, master secret,
 * certificates, and either a V3 cipher suite or a V2 cipher kind with initialization data. The
 * constructors and getters build new SessionId and ProtocolVersion objects and clone the peer
 * certificate and the secret. A cipherKindV2 of zero marks a V3 session, and clone() relies on
 * that to pick a constructor. SessionCache sets the expiry and checks isValid, which also respects
 * the peer certificate's end date.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.utils.ByteUtil;

import java.io.Serializable;
import java.util.Date;

public class SessionParams implements Serializable, Cloneable {
  public final SessionId sessionId;
  public final ProtocolVersion protocolVersion;
  public final EncodedKey masterSecret;
  public final short cipherSuite;
  private int cipherKindV2;
  private byte[] initData;
  public final CertificateChain peerCertificate;
  public CertificateChain localCertificate;

  private long expiryTime;
  public String cacheKey;


  public SessionParams(SessionId sessionId,
		       ProtocolVersion protocolVersion, CertificateChain localCertificate,
		       CertificateChain peerCertificate, short cipherSuite,
		       EncodedKey masterSecret) {
    // A null id becomes a new SessionId.
    this.sessionId = sessionId != null ?
	new SessionId(sessionId.getSessionIdBytes()) : new SessionId();
    this.protocolVersion = new ProtocolVersion(
	protocolVersion.major, protocolVersion.minor);
    this.localCertificate = localCertificate;
    this.peerCertificate = peerCertificate != null ?
	(CertificateChain) peerCertificate.clone() : null;
    this.cipherSuite = cipherSuite;
    // A null secret becomes an empty EncodedKey, so masterSecret is never null after either
    // constructor.
    this.masterSecret = masterSecret != null ?
	(EncodedKey) masterSecret.clone() :
	new EncodedKey(new byte[0]);
    // Zero marks this as a V3 session.
    this.cipherKindV2 = 0;
  }

  public SessionParams(SessionId sessionId,
		       ProtocolVersion protocolVersion, CertificateChain localCertificate,
		       CertificateChain peerCertificate, int cipherKind,
		       byte[] initData, EncodedKey masterSecret) throws CloneNotSupportedException {
    this.sessionId = sessionId != null ?
	new SessionId(sessionId.getSessionIdBytes()) : new SessionId();
    this.protocolVersion = new ProtocolVersion(
	protocolVersion.major, protocolVersion.minor);
    this.localCertificate = localCertificate;
    this.peerCertificate = peerCertificate != null ?
	(CertificateChain) peerCertificate.clone() : null;
    // V2 sessions carry cipher suite 0 and use cipherKindV2 instead.
    this.cipherSuite = 0;
    this.masterSecret = masterSecret != null ?
	(EncodedKey) masterSecret.clone() :
	new EncodedKey(new byte[0]);
    this.cipherKindV2 = cipherKind;
    this.initData = initData != null ?
	(byte[]) initData.clone() : null;
  }

  public SessionId getSessionId() {
    return new SessionId(sessionId.getSessionIdBytes());
  }

  public ProtocolVersion getProtocolVersion() {
    return new ProtocolVersion(protocolVersion.major,
				protocolVersion.minor);
  }

  public CertificateChain getPeerCertificate() {
    return peerCertificate != null ? (CertificateChain) peerCertificate.clone() : null;
  }

  public EncodedKey getMasterSecret() {
    return (EncodedKey) masterSecret.clone();
  }

  void setExpiry(long interval) {
    //Given an interval, set the expiry time as interval
    //milliseconds from now.
    expiryTime = ((new Date()).getTime()) + interval;
  }

  /**
   * Valid until whichever comes first, the cache expiry or the first certificate's notAfter: a
   * cache expiry 24 hours away and a certificate ending in 2 hours give 2 hours. An expiry never
   * set stays 0, so the session reports invalid.
   */
  boolean isValid() {
    long expire = expiryTime;
    if ((peerCertificate != null) &&
	(peerCertificate.certificates != null) &&
	(peerCertificate.certificates.size() > 0)) {
      long certExp = peerCertificate.getFirstCertificate().getNotAfter().getTime();
      //Whichever comes first: cache expiry or certificate expiry
      expire = expiryTime < certExp ? expiryTime : certExp;
    }

    return (new Date()).getTime() < expire;
  }

  /**
   * Clears the held secret object; SessionCache calls this when it clears its tables, and finalize
   * calls it too.
   */
  public void wipeSecret() {
    if (masterSecret != null) {
      masterSecret.clear();
    }
  }

  public void finalize() {
    wipeSecret();
  }

  public String toString() {
    return (new StringBuffer("(SessionParams){"))
	.append("sessionID={").append(sessionId)
	.append("}, protocolVersion={").append(protocolVersion)
	.append("}, masterSecret={").append(masterSecret)
	.append("}, cipherSuite=")
	.append(Integer.toString(cipherSuite, 16))
	.append(", cipherKindV2=").append(cipherKindV2)
	.append(", initializationData={").append(ByteUtil.toHex(initData))
	.append("}, peerCertificate={").append(peerCertificate)
	.append("}").append("}").toString();
  }

  public Object clone() throws CloneNotSupportedException
  {
    Object clone = null;
    // The copy gets neither an expiry nor a cacheKey, so isValid reports false until setExpiry is
    // called; localCertificate is cloned here, although the constructors keep the reference they
    // are given.
    if (this.cipherKindV2 == 0)
    {
	//It's a v3 session
	clone = new SessionParams(new SessionId((byte[]) this.sessionId.getSessionIdBytes().clone()),
			  new ProtocolVersion(this.protocolVersion.major, this.protocolVersion.minor),
			  localCertificate != null ? (CertificateChain) this.localCertificate.clone() : null,
			  peerCertificate != null ? (CertificateChain) this.peerCertificate.clone() : null,
			  this.cipherSuite,
			  this.masterSecret != null ? (EncodedKey) this.masterSecret.clone() : new EncodedKey(new byte[0]));
    }
    else
    {
	//It's a v2 session
	clone = new SessionParams(new SessionId((byte[]) this.sessionId.getSessionIdBytes().clone()),
			  new ProtocolVersion(this.protocolVersion.major, this.protocolVersion.minor),
			  localCertificate != null ? (CertificateChain) this.localCertificate.clone() : null,
			  peerCertificate != null ? (CertificateChain) this.peerCertificate.clone() : null,
			  this.cipherKindV2,
			  this.initData != null ? (byte[]) this.initData.clone() : null,
			  this.masterSecret != null ? (EncodedKey) this.masterSecret.clone() : new EncodedKey(new byte[0]));
    }
    return clone;
  }
}
