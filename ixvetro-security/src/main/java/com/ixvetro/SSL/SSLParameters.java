/*
 * Holds one connection's SSL settings and handshake flags as public mutable fields. It also
 * supplies default cipher suite lists, DH parameters, compression methods and a chain validator.
 * clone() is Object's shallow copy, so clones share the same arrays, vectors, validator and
 * stores.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.DistinguishedName;
import com.ixvetro.cert.CertificateStore;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomSource;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

public class SSLParameters implements Cloneable
{
    public boolean verifyPeer = true;
    public boolean clientMode;
    public boolean resumeSession;
    public short[] supportedCipherSuites = {
        5, 4, 53, 47, 10, 56, 50, 19
    };	
    public short[] extendedCipherSuites = {
        5, 4, 53, 47, 10, 9, 100, 98, 8, 3, 6, 2, 1, 57, 51, 22, 21, 20, 56, 50, 19, 18, 17, 58, 52, 24,
        27, 26, 25, 23
    };	
    public int[] cipherKeyParams = {
        65664, 
        131200,
        196736
    }; 
    /**
     * Same three values as cipherKeyParams with the last two swapped.
     */
    private int[] alternateKeyParams = {
        65664, 
        196736,
        131200
    }; 
    public CertificateChain localCerts;
    public CertificateChain peerCerts;
    public Vector certChains;
    public boolean strictCertCheck;
    public CertificateStore certificateStore;
    public boolean verifyChain;
    public byte[][] rawCertificates;
    /**
     * Built with the no-argument constructor, so a trusted root is required unless another
     * validator is assigned.
     */
    public CertChainValidator certValidator = new CertChainValidator();
    public DistinguishedName[] trustedCerts = {};
    public byte[] compressionMethods = { 1, 
        2 };
    public BigInteger dhPrime = new BigInteger
    	("120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059");
    public BigInteger dhGenerator = BigInteger.valueOf(4);
    private static HostSessionStore defaultFactory = new SessionCache();
    /**
     * Copied from defaultFactory when each instance is created, so setDefaultFactory affects only
     * instances built afterwards.
     */
    public HostSessionStore factory = defaultFactory; 
    public IdSessionStore eventListener;
    public boolean listenerSet;
    public SessionParams sessionState;
    public RandomSource signerEngine;
    public RSAPrivateKey privateKey;
    public boolean handshakeStarted;
    public boolean keysChanged;
    public boolean handshakeFinished;
    public OutputStream debugStream = System.out;
    public boolean sslv2Allowed;
    public boolean clientAuth = false;
    public boolean sendCertificate;
    public boolean verifyServer = true;
    public boolean renegotiable;
    public boolean sessionReusable;
    public void setCertificateChain (CertificateChain cc)
    {
        // Replaces any earlier list with a vector holding only cc.
        certChains = new Vector();
        certChains.addElement (cc);
    }
    public void setEventListener (IdSessionStore listener)
    {
        eventListener = listener;
        // Records that setEventListener was called, even with a null listener.
        listenerSet = true;
    }
    public static void setDefaultFactory (HostSessionStore f)
    {
        defaultFactory = f;
    }
    public static HostSessionStore getDefaultFactory()
    {
        return defaultFactory;
    }
    public SSLParameters() 
    {
        debugStream = System.out;
    }
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen because the class implements Cloneable; the checked exception is
            // turned into an InternalError.
            throw new InternalError (ex.toString());
        }
    }
    ProtocolVersion createParams () throws IOException
    {
        return new ProtocolVersion (clientAuth,
                                    verifyServer, sendCertificate);
    }

    public void resetFlags()
    {
        // Sets the five state flags to true together.
        renegotiable = true;
        sessionReusable = true;
        handshakeStarted = true;
        keysChanged = true;
        handshakeFinished = true;
    }
}
