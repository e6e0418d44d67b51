package com.ixvetro.SSL;

/**
 *  Encapsulates the common features of
 *  the SSLv3 and SSLv2 client hello messages.
 */
public interface HelloMessage {

    /** Returns the protocol version */
    ProtocolVersion getProtocolVersion ();

    /** Returns the random field */
    Random2 getRandom ();

    /** Returns any session ID in the hello */
    SessionId getSessionId ();

    /** Returns the cipher suites in the hello */
    short[] getCipherSuites ();

    /** Clears sensitive information */
    public void clear ();
    
 }
