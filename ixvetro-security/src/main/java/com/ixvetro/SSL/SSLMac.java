package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.IOException;

public abstract class SSLMac {
    /**
     * Indexed by macType: 0 gives a 0-byte MAC, 1 a 16-byte one and 2 a 20-byte one.
     */
    public static final int macSizes[] =  {0, 16, 20};
    public static final AlgorithmIdentifier hashAlgorithms[] =
			{null,
			StandardAlgorithmIds.hmacSha1Identifier,
			StandardAlgorithmIds.hmacSha384Identifier
			};
    public int macType;
    public ConnectionState context;


    protected SSLMac () {}

    protected SSLMac (int macType, ConnectionState context) {
	this.macType = macType;
	this.context = context;
    }


    /**
     * TLSv1 always gets TlsPrf, whatever macType. Otherwise macType 0, or type 1 or 2 whose
     * implementation class field is null, gets PrfFunction; the remaining cases create the class
     * by reflection.
     */
    public static SSLMac create (int macType, ProtocolVersion v, 
	ConnectionState c) throws AlgorithmException {
	if (v.equals (ProtocolVersion.TLSv1))
		return new TlsPrf (macType, c);
	if (((macType == 1 && md5ImplClass == null) ||
		macType == 0) ||
		(macType == 2 && sha1ImplClass == null))
		return new PrfFunction(macType, c);
	else {
		Class cl = (macType == 1) ? md5ImplClass :
			sha1ImplClass;
		SSLMac mac = null;
		try {
			// Reflective creation uses the no-argument constructor, so context and macType are
			// assigned afterwards. Any creation failure, or a class that is not an SSLMac, becomes
			// AlgorithmException.
			mac = (SSLMac)cl.newInstance();
		} catch (IllegalAccessException e) {
			throw new AlgorithmException (e.toString());
		} catch (InstantiationException e) {
			throw new AlgorithmException (e.toString());
		} catch (ClassCastException e) {
			throw new AlgorithmException (e.toString());
		}
		mac.context = c;
		mac.macType = macType;
		return mac;
	}
    }

    /**
     * This sets the MAC secret for the write direction.
     */


    public abstract void writeTo (EncodedKey key) throws IOException;

    /**
     * This sets the MAC secret for the read direction.
     */
    public abstract void readFrom (EncodedKey key) throws IOException;


    /**
     * This operation computes the MAC of the plaintext in the 
     * buffer. It can be called once the data is given and 
     * before the plaintext is encrypted. 
     * @return the computed MAC.
     */

    public abstract byte[] computeMac (long seq_number, int type,
		    int host_length, byte[] data);

    /**
     * This operation verifies that the MAC the buffer to be unprotected
     * produces when given the plaintext.
     *@return true: plaintext and provided Mac match.
     *@return false: plaintext and stored mac (in buffer) do not match.
     */

    public abstract boolean verifyMac (byte[] ourMac,
			    long seq_number, int type,
			    int host_length, byte[] data);


    /**
     * This gets the size of the output of this MAC function. 
     * @return the output size.
     */

    public int getMacSize () {
	// A macType outside 0..2 throws ArrayIndexOutOfBoundsException here.
	return macSizes[macType];
    }


    /**
     * This converts the MAC function to string.
     */

    public String toString()
    {
	if (macType == 0) return "NULL";
	else if (macType == 1) return "MD5";
	else if (macType == 2) return "SHA 1";
	else return "UNKNOWN";
    }

    public abstract void release ();


    private static Class md5ImplClass;
    private static Class sha1ImplClass;

}
