package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherEngine;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.ParameterizedAlgID;
import com.ixvetro.crypto.NullCipher;
import com.ixvetro.crypto.RC2AlgorithmIdentifier;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/*
 * This couples a cipher engine with its MAC and applies the SSL/TLS
 * record protection (MAC, padding and encryption).
 */

public class SSLCipher {

    /**
     * Indicates if the client may export this key.
     */

    public boolean exportable;

    /**
     * This is the effective key size in the exportable case.
     */

    public int keySize;

    /**
     * This is the size of the IV required by this cipher.
     * If no IV is required, this size shall be 0.
     */

    public int ivSize;

    /**
     * Keeps the cipher algorithm identifier for initialization once
     * all parameters are known.
     */

    protected AlgorithmIdentifier cipherAlgorithm;


    /**
     * This is the cipher, defined appropriately.
     */

    protected CipherEngine cipherEngine;


    /**
     * This is the MAC employed by the cipher.
     */

    protected SSLMac mac;

    /**
     * The payload of the last <code>protect</code> or
     * <code>unprotect</code> call.
     */

    protected byte[] lastPayload;

    /**
     * The MAC of the last <code>protect</code> or
     * <code>unprotect</code> call.
     */

    public byte[] lastMac;

    /**
     * Tells if the last <code>unprotect</code> call
     * verified the MAC correctly.
     */

    public boolean macVerified;

    protected ProtocolVersion version;

    protected ConnectionState context;


    /**
     * A null cipherAlgorithm gets a NullCipher at once. Otherwise cipherEngine stays null until
     * initWrite or initRead creates it from the key.
     */
    protected void init (AlgorithmIdentifier cipherAlgorithm,
			     boolean exportable,
			     int keySize,
			     int ivSize,
			     int macType,
			     ProtocolVersion v,
			     ConnectionState c)
	throws AlgorithmException {
	this.cipherAlgorithm = cipherAlgorithm;
	if (cipherAlgorithm == null) {
		cipherEngine = new NullCipher();
	}
	this.exportable = exportable;
	this.keySize = keySize;
	this.ivSize = ivSize;
	this.mac = SSLMac.create (macType, v, c);
	version = v;
	context = c;

    }



    /**
     * This creates an SSLCipher for the given cipher algorithm,
     * export settings and MAC type.
     *
     * @param cipherAlgorithm  the algorithm identifier for the
     *                         encryption.
     * @param exportable       if exportable encryption is required
     * @param keySize          the effective key size in the exportable case
     * @param ivSize           the size of the iv, as described above
     * @param macType          the macType for this MAC - NULL, MD5, SHA 1
     * @param v                the SSL version in use
     * @param c                the SSLContext employed
     * @exception AlgorithmException The cipher or MAC implementation
     *                               could not be created.
     */

    public static SSLCipher create (AlgorithmIdentifier cipherAlgorithm,
			     boolean exportable,
			     int keySize,
			     int ivSize,
			     int macType,
			     ProtocolVersion v,
			     ConnectionState c)
	throws AlgorithmException {
	SSLCipher ret;

	// TLSv1 always gets a plain SSLCipher. Otherwise cipherClass is used only when it is set,
	// macType is non-zero and an algorithm is given.
	if (v.equals (ProtocolVersion.TLSv1)) {
		ret = new SSLCipher ();
	} else {
		if (cipherClass == null ||
			macType == 0 || cipherAlgorithm == null)
			ret = new SSLCipher ();
		else {
			// Reflection failures are wrapped, so callers only ever see AlgorithmException.
			try {
			    ret = (SSLCipher)cipherClass.newInstance();
			} catch (IllegalAccessException e) {
			    throw new AlgorithmException (e.toString());
			}
			catch (InstantiationException e) {
			    throw new AlgorithmException (e.toString());
			}
			catch (ClassCastException e) {
			    throw new AlgorithmException (e.toString());
			}
		}
	}
	ret.init (cipherAlgorithm, exportable, keySize, ivSize,
			macType, v, c);
	return ret;
    }


    /**
     * The length of this Mac's output.
     *
     * @see SSLMac#getMacSize
     * @return the length of the output from this MAC
     */


    public int getMacLength()
    {
	return mac.getMacSize();
    }



    /**
     * This sets up the cipher and MAC for the write direction from
     * the given key material.
     */

    public void initWrite (HashContext context) throws IOException {
	try {
		// setIv must run first, because it replaces cipherAlgorithm with the IV-carrying
		// identifier that the next call uses.
		setIv (context.writeIv);
		if (cipherEngine == null)
			cipherEngine = this.context.createSignature (
			cipherAlgorithm, context.writeKey);
		else
			cipherEngine.init (cipherAlgorithm,
					context.writeKey);
		mac.writeTo (context.writeMacKey);
	} catch (AlgorithmException e) {
		// Every setup failure is fatal: internal_error under TLS1, handshake_failure under SSL3.
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
	catch (CryptoArgumentException e) {
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
	catch (CipherException e) {
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
    }


    /**
     * This sets up the cipher and MAC for the read direction from
     * the given key material.
     */

    public void initRead (HashContext context) throws IOException {
	try {
		// Mirrors initWrite, using the read-side IV, key and MAC key.
		setIv (context.readIv);
		if (cipherEngine == null)
			cipherEngine = this.context.createSignature (
			cipherAlgorithm, context.readKey);
		else
			cipherEngine.init (cipherAlgorithm, context.readKey);
		mac.readFrom (context.readMacKey);
	} catch (AlgorithmException e) {
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
	catch (CryptoArgumentException e) {
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
	catch (CipherException e) {
		ProtocolAlertException e1 =
		    new ProtocolAlertException(
			e.toString(),
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					      AlertDescription.handshakeFailure));
		throw e1;
	}
    }


    ////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////
    //       PROTECTION

    /**
     * This operation protects the given plaintext: it computes the MAC
     * from the record sequence number seq_num, the record type and the
     * length host_length, appends it to the plaintext, pads for block
     * ciphers and encrypts the result.
     * <p>
     * @return the protected record data
     */


    public byte[] protect (byte[] plaintext,
		    long seq_num, int type, int host_length)
	throws CipherException {
	
	// The MAC covers the plaintext before padding; padAndEncrypt appends this lastMac after the
	// payload.
	this.lastMac = mac.computeMac (seq_num, type, host_length, plaintext);

	return padAndEncrypt (plaintext);

    }



    /**
     * Block layout: plaintext | MAC | padding | one padding-length byte. Stream layout: plaintext
     * | MAC. A null plaintext or MAC counts as zero length.
     */
    private byte[] padAndEncrypt (byte[] plaintext)
	throws CipherException {

	int payload_length = plaintext!=null ? plaintext.length : 0;
	int mac_length = lastMac != null ? lastMac.length : 0;

	this.lastPayload = plaintext;
	this.lastMac = lastMac;

	byte[] msg;
	int blockSize = cipherEngine.getBlockSize();

	if (blockSize > 1) {
	    // Example: payload 10, MAC 20, plus the length byte gives 31. With block size 8, padding
	    // is 8 - 31 % 8 = 1, so the record is 32 bytes.
	    int total_length = payload_length +
		mac_length + 1;
	    int padding_length = blockSize -
		total_length % blockSize;
	    // When total_length is already a multiple of the block size, the length byte alone
	    // completes the block.
	    if (padding_length == blockSize)
		padding_length = 0;
	    msg = new byte[total_length+padding_length];
	    if (plaintext!= null)
		System.arraycopy (plaintext, 0, msg, 0, 
			payload_length);

	    if (lastMac != null)
		System.arraycopy (lastMac, 0, msg, 
			payload_length, mac_length);

	    // Next the TLS1 padding is filled
	    if (version.equals (ProtocolVersion.TLSv1))
		for (int i=payload_length + mac_length;
			i < payload_length + mac_length + padding_length;
			++i)
		    msg[i] = (byte)padding_length;
	    else
	       for (int i=payload_length  + mac_length;
			i < payload_length + mac_length +
			padding_length;
			++i)
		    msg[i] = (byte)0 ;
	    // The final byte always holds padding_length, whatever the version; only the filler bytes
	    // differ (TLS1 repeats the length, SSL3 uses zeros).
	    msg [payload_length + mac_length + padding_length] =
		(byte)padding_length;
	} else {		// stream cipher
	    msg = new byte[payload_length+mac_length];
	    if (plaintext!= null)
		System.arraycopy (plaintext, 0, msg, 0, 
			payload_length);
	    if (lastMac != null)
		System.arraycopy (lastMac, 0, msg, 
			payload_length, mac_length);
	}

	msg = cipherEngine.encrypt (msg);
	return msg;
    }





    //////////////////////////////////////////////////////////
    //    UNPROTECTION
    ///////////////////////////////////////////////////////

    /**
     * This operation unprotects the given ciphertext: it decrypts it,
     * strips the padding and the MAC, and verifies the MAC against the
     * record sequence number seq_num and the record type. The result of
     * the verification is kept in <code>macVerified</code>.
     * <p>
     * @return the plaintext payload
     * @exception IOException if the padding is incorrect
     */

    public byte[] unprotect (byte[] ciphertext,
		  long seq_num, int type)
    throws CipherException, IOException {
	// decryptAndStrip sets lastMac as a side effect, so it must run before verifyMac reads it. A
	// bad MAC does not throw; callers must check macVerified.
	lastPayload = decryptAndStrip (ciphertext, getMacLength());

	macVerified = mac.verifyMac (this.lastMac, seq_num, type,
			lastPayload!=null ? lastPayload.length : 0, 
			lastPayload);
	return lastPayload;
    }





    private byte[] decryptAndStrip (byte[] ciphertext, int mac_length)
    throws CipherException, IOException {

	byte[] tmp = cipherEngine.decrypt(ciphertext);
	int payload_length;

	// Analyze data and extract MAC

	if (cipherEngine.getBlockSize() > 1) {
	    // The padding byte is always with us
	    int i;
	    // The last byte is read unsigned (0..255). Empty input counts as 0, so payload_length goes
	    // negative and the record is rejected.
	    int pad_length = tmp.length > 0 ? ((int)tmp[tmp.length-1])&255 : 0;
	    // Example: 32 bytes, MAC 20, padding 1 gives 32 - 20 - 1 - 1 = 10 payload bytes.
	    payload_length = tmp.length - mac_length - pad_length -1;
	    if (payload_length < 0)
		throw new ProtocolAlertException (
			"Incorrect padding values", "TLS1",
			new Alert (AlertLevel.fatal,
				AlertDescription.decryptionFailed));
	    // Only TLSv1 checks the filler contents; SSL3 accepts any filler bytes.
	    if ((version.equals (ProtocolVersion.TLSv1))) {
		// Now verify the padding
		for (i=payload_length+mac_length;
		i<payload_length+mac_length+pad_length;++i) {
		    if (tmp[i] != (byte)pad_length)
			throw new ProtocolAlertException (
				"Incorrect padding values", "TLS1",
				new Alert (AlertLevel.fatal,
					AlertDescription.decryptionFailed));

		}
	    }

	} else {
	    // Everything before the trailing mac_length bytes is payload.
	    payload_length = tmp.length - mac_length;
	    if (payload_length < 0)
		throw new ProtocolAlertException (
			"Incorrect record length", "TLS1",
			new Alert (AlertLevel.fatal,
				AlertDescription.decryptionFailed));
	}


	lastPayload = new byte[payload_length];
	System.arraycopy (tmp, 0, lastPayload, 0, payload_length);
	// With a null MAC (length 0), lastMac is left null and verifyMac receives null.
	if (mac_length != 0) {
	    lastMac = new byte[mac_length];
	    System.arraycopy (tmp, payload_length, lastMac, 0,
		mac_length);
	} else lastMac = null;
	
	return lastPayload;
	
    }


    ////////////////////////////////////////////////////////////
    //              UTILITY METHODS
    ///////////////////////////////////////////////////////
    /**
     * Return a String containing cipher algorithm name related info.
     */

    public String toString () {
	return cipherEngine + " IVSize: " + ivSize + 
	    " isExportable: " + exportable + " MAC: " +
	    mac.toString();
    }



    /**
     * Zeroes the last payload and MAC and drops the engine. Any NullCipher set by init is dropped
     * too, so the next initWrite or initRead goes through createSignature.
     */
    public void clear () {
	if (cipherEngine != null)
		cipherEngine.reset();
	if (mac != null)
		mac.release();
	cipherEngine = null;
	ByteUtil.fill (lastPayload, (byte)0);
	ByteUtil.fill (lastMac, (byte)0);
    }

    /**
     * Only when ivSize > 0: RC2 gets its own identifier type carrying the IV, and other ciphers
     * keep their OID with the IV attached. With ivSize 0, cipherAlgorithm is left unchanged.
     */
    private void setIv (byte [] iv) {
	if (ivSize > 0 && cipherAlgorithm.oid.equals (
		StandardAlgorithmIds.rc2CbcIdentifier.oid))
	    cipherAlgorithm = new RC2AlgorithmIdentifier (iv, 0);
	else if (ivSize > 0)
	    cipherAlgorithm = new ParameterizedAlgID (
		cipherAlgorithm.oid, iv);
    }



    static private Class cipherClass = null;
}
