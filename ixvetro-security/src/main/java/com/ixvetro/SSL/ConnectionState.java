/*
 * Factory through which the SSL code obtains cipher engines, digests, signatures, Diffie-Hellman
 * objects and random sources, each method passing its arguments to the matching crypto library
 * factory. getInstance returns a plain ConnectionState when implementationClass is null. Otherwise
 * it builds an instance of that class reflectively, so overriding methods in that class change
 * what every caller receives.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.CipherEngine;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.KeyObject;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.Signature;

import java.io.IOException;
import java.math.BigInteger;

public class ConnectionState
{
    /**
     * When set, this must name a class with an accessible no-argument constructor that extends
     * ConnectionState; otherwise getInstance fails with an alert exception.
     */
    private static Class implementationClass;
    
    public static ConnectionState getInstance() throws IOException
    {
        if (implementationClass == null)
        {
            return new ConnectionState();
        }
        try
        {
            // Each reflective failure becomes a fatal ProtocolAlertException carrying an
            // internalError alert for TLS1, plus a handshakeFailure alert registered for SSL3
            // through setAlert.
            return (ConnectionState)implementationClass.newInstance();
        }
        catch (IllegalAccessException iae)
        {
            ProtocolAlertException pae = new ProtocolAlertException("Unable to instantiate " +
                implementationClass.getName() + ":" + iae.toString(), "TLS1",
                    new Alert(AlertLevel.fatal, AlertDescription.internalError),2);
            pae.setAlert("SSL3",new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
            throw pae;
        }
        catch (InstantiationException ie)
        {
            ProtocolAlertException pae = new ProtocolAlertException("Unable to instantiate " +
                implementationClass.getName() + ":" + ie.toString(), "TLS1",
                    new Alert(AlertLevel.fatal, AlertDescription.internalError),2);
            pae.setAlert("SSL3",new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
            throw pae;
        }
        catch (ClassCastException cce)
        {
            ProtocolAlertException pae = new ProtocolAlertException("Class does not implement  " +
                implementationClass.getName() + ":" + cce.toString(), "TLS1",
                    new Alert(AlertLevel.fatal, AlertDescription.internalError),2);
            pae.setAlert("SSL3",new Alert(AlertLevel.fatal, AlertDescription.handshakeFailure));
            throw pae;
        }
    }
    
    public CipherEngine createSignature(AlgorithmIdentifier cipherSpec,
        KeyObject key) throws AlgorithmException, CryptoArgumentException,
            CipherException
    {
        return CipherEngine.getInstance(cipherSpec, key);
    }
    
    public DigestBase createHash(AlgorithmIdentifier digestAlg)
        throws AlgorithmException
    {
        return DigestBase.getInstance(digestAlg);
    }
    
    public Signature createKeyCipher(CipherConfig kp) throws CryptoStateException
    {
        return Signature.getInstance(kp);
    }
    
    public Signature createKeyCipher(ParameterizedCipher privateKey) throws CryptoParseException
    {
        return Signature.getInstance(privateKey);
    }
    
    public DiffieHellman createDiffieHellman(BigInteger p, BigInteger g,
        RandomSource random) throws AlgorithmException
    {
        return DiffieHellman.createWithParams(p,g,random);
    }
    
    /**
     * Falls back to RandomSource.getInstance() only when no source is supplied; a given source is
     * returned unchanged.
     */
    public RandomSource defaultParams(RandomSource r)
    {
        if (r == null)
        {
            return RandomSource.getInstance();
        }
        return r;
    }
}
