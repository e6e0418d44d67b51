/*
 * Computes and checks record MACs with a two-pass padded digest keyed by separate read and write
 * secrets, and builds the same style of digest for finished and certificate checks. The
 * constructor picks the digest by macType, which also indexes the static pad tables. writeTo and
 * readFrom must store the secrets before computeMac or verifyMac use them. With macType 0 both
 * digests are null, so the MAC methods return null and verification rejects any non-null received
 * MAC. release drops the digests and zeroes the secrets.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/**
 * PrfFunction: A wrapper for SSL v3 MAC algorithms.
 */
public class PrfFunction extends SSLMac
{
    /**
     * Indexed by macType: slot 1 holds 48-byte pads, slot 2 holds 40-byte pads, and slot 0 stays
     * null because type 0 never reaches a digest.
     */
    public static byte[][] innerPads;
    public static byte[][] outerPads;

    // initialize the static inner and outer pads
    static {
        innerPads = new byte[3][];
        outerPads = new byte[3][];

        // 48-byte SSL v3 pads
        innerPads[1] = new byte[48];
        outerPads[1] = new byte[48];
        ByteUtil.fill(innerPads[1], (byte)0x36);
        ByteUtil.fill(outerPads[1], (byte)0x5C);

        // 40-byte SSL v3 pads
        innerPads[2] = new byte[40];
        outerPads[2] = new byte[40];
        ByteUtil.fill(innerPads[2], (byte)0x36);
        ByteUtil.fill(outerPads[2], (byte)0x5C);
    }

    private DigestBase innerHash;
    private DigestBase outerHash;

    private byte[] writeSecret;
    private byte[] readSecret;

    public PrfFunction() {}

    public PrfFunction(int macType, ConnectionState connectionState) 
	throws AlgorithmException
    {
	super(macType, connectionState);

	// Two digest objects of the same algorithm are made: outerHash serves the write-side and
	// handshake methods, innerHash only verifyMac, so verifying never touches the outgoing
	// digest's state.
	if (macType == 1) {
	    innerHash = (DigestBase)connectionState.createHash
		(StandardAlgorithmIds.hmacSha1Identifier);
	    outerHash = (DigestBase)connectionState.createHash
		(StandardAlgorithmIds.hmacSha1Identifier);
	} else if (macType == 2) {
	    innerHash = (DigestBase)connectionState.createHash
		(StandardAlgorithmIds.hmacSha256Identifier);
	    outerHash = (DigestBase)connectionState.createHash
		(StandardAlgorithmIds.hmacSha256Identifier);
	} else if (macType == 0) {
	    innerHash = null;
	    outerHash = null;

	} else {
	    throw new AlgorithmException("Unrecognized hashing algorithm");
	}
    }

    /**
     * Stores a copy of the write MAC secret.
     */
    public void writeTo(EncodedKey key) throws IOException
    {
	// A copy is kept, so later changes to the key's array do not alter the secret; a null key
	// leaves an empty secret rather than null.
	if (key != null) {
	    writeSecret = new byte[key.keyData.length];
	    System.arraycopy(key.keyData, 0, writeSecret, 0, writeSecret.length);
	} else {
	    writeSecret = new byte[0];
	}
    }

    /**
     * Stores a copy of the read MAC secret.
     */
    public void readFrom(EncodedKey key) throws IOException
    {
	if (key != null) {
	    readSecret = new byte[key.keyData.length];
	    System.arraycopy(key.keyData, 0, readSecret, 0, readSecret.length);
	} else {
	    readSecret = new byte[0];
	}
    }

    /**
     * Computes the MAC of an outgoing fragment with the write secret.
     */
    public byte[] computeMac(
                                 long sequenceNumber, int type, int length, byte fragment[])
    {
	if (outerHash == null) {
	    return null;
	}

	// First pass: secret, inner pad, sequence number, type byte, length cast to short (only its
	// low 16 bits count), then the fragment.
	outerHash.reset();
	outerHash.update(writeSecret);
	outerHash.update(innerPads[macType]);
	outerHash.updateLong(sequenceNumber);
	outerHash.update((byte)type);
	outerHash.updateShort((short)length);
	outerHash.update(fragment);

	outerHash.finish();
	
	// The inner digest is taken before the second reset and fed into the outer pass after the
	// secret and outer pad.
	byte[] savedDigest = outerHash.digest;
	
	outerHash.reset();
	outerHash.update(writeSecret);
	outerHash.update(outerPads[macType]);
	outerHash.update(savedDigest);

	outerHash.finish();

	return outerHash.digest;
    }

    /**
     * Verifies the MAC of an incoming fragment with the read secret.
     */
    public boolean verifyMac( 
               byte[] read, long sequenceNumber, int type, int length, byte fragment[])
    {
	byte[] compute = null;

	if (innerHash != null) {
	    innerHash.reset();
	    innerHash.update(readSecret);
	    innerHash.update(innerPads[macType]);
	    innerHash.updateLong(sequenceNumber);
	    innerHash.update((byte)type);
	    innerHash.updateShort((short)length);
	    innerHash.update(fragment);
	    
	    innerHash.finish();
	
	    byte[] savedDigest = innerHash.digest;
	
	    innerHash.reset();
	    innerHash.update(readSecret);
	    innerHash.update(outerPads[macType]);
	    innerHash.update(savedDigest);
	    
	    innerHash.finish();
	    
	    compute = 	innerHash.digest;
	}

	// A missing computed MAC with a received one present fails; otherwise the arrays must match,
	// and both are printed to standard output on a mismatch.
	if ((compute == null && read != null) ||
	    !ByteUtil.areEqual(compute, read))
	{	    
	    System.out.println("input mac: " + ByteUtil.toHex(read) + 
			       ", comp MAC: " + ByteUtil.toHex(compute));
	    return false;
	}

	return true;
    }

    /**
     * Computes the padded two-pass digest of the seed, label and secret.
     */
    public byte[] computeFinishedMac(EncodedKey clientSecret, byte[] tlsLabel, byte[] seed)
    {
	// clientSecret must be non-null, because its key data is read before the macType 0 check.
	byte[] tlsSecret = clientSecret.keyData;
	if (outerHash == null) {
	    return null;
	}

	// The inner pass orders seed, label, secret, then inner pad; computeCertificateMac uses the
	// same layout without the label.
	outerHash.reset();
	outerHash.update(seed);
	outerHash.update(tlsLabel);
	outerHash.update(tlsSecret);
	outerHash.update(innerPads[macType]);
	
	outerHash.finish();
	
	byte[] savedDigest = outerHash.digest;
	
	outerHash.reset();
	outerHash.update(tlsSecret);
	outerHash.update(outerPads[macType]);
	outerHash.update(savedDigest);
	
	outerHash.finish();
	
	return outerHash.digest;
    }



    /**
     * Computes the padded two-pass digest of the seed and secret.
     */
    public byte[] computeCertificateMac(EncodedKey clientSecret, byte[] seed)
    {
	byte[] tlsSecret = clientSecret.keyData;

	if (outerHash == null) {
	    return null;
	}

	outerHash.reset();
	outerHash.update(seed);
	outerHash.update(tlsSecret);
	outerHash.update(innerPads[macType]);
	outerHash.finish();

	byte[] savedDigest = outerHash.digest;
	
	outerHash.reset();
	outerHash.update(tlsSecret);
	outerHash.update(outerPads[macType]);
	outerHash.update(savedDigest);
	
	outerHash.finish();
	
	return outerHash.digest;
    }

    /**
     * Release all data buffers associated with this Mac function.
     */
    public void release()
    {
	// After release the MAC methods return null and verification rejects any non-null received
	// MAC, since the digests are gone.
	outerHash = null;
	innerHash = null;

	ByteUtil.fill(writeSecret, (byte)0);
	ByteUtil.fill(readSecret, (byte)0);
    }

}
