package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/**
 * TlsPrf: A wrapper for SSL/TLS MAC algorithms.
 */
class TlsPrf extends SSLMac
{
    /**
     * md5Hmac is keyed by writeTo and drives computeMac and pHash. shaHmac is keyed by readFrom
     * and drives verifyMac.
     */
    private HMAC md5Hmac;
    private HMAC shaHmac;
    private byte[] md5Secret;
    private byte[] shaSecret;

    private static final ProtocolVersion sequenceCode = 
	ProtocolVersion.TLSv1;

    public TlsPrf(int macType, ConnectionState connectionState) 
	throws AlgorithmException
    {
	super(macType, connectionState);

	// macType 0 leaves both HMACs null, so computeMac returns null, verifyMac fails for a non-null
	// MAC, and pHash returns null. Any type other than 0, 1 or 2 throws.
	if (macType == 1) {
	    md5Hmac = (HMAC)connectionState.createHash
		(StandardAlgorithmIds.ecPublicIdentifier);
	    shaHmac = (HMAC)connectionState.createHash
		(StandardAlgorithmIds.ecPublicIdentifier);
	} else if (macType == 2) {
	    md5Hmac = (HMAC)connectionState.createHash
		(StandardAlgorithmIds.ecPrivateIdentifier);
	    shaHmac = (HMAC)connectionState.createHash
		(StandardAlgorithmIds.ecPrivateIdentifier);
	} else if (macType != 0) {
	    throw new AlgorithmException("Unrecognized hashing algorithm");
	}
    }

    /**
     * Set the new secret key for this Mac function.
     */
    public void writeTo(EncodedKey key) throws IOException
    {
	byte[] secretLocal = null;

	if (key != null) {
            secretLocal = new byte[key.keyData.length];
            System.arraycopy(key.keyData, 0, secretLocal, 0, secretLocal.length);
        }

	// With macType 0 or a null key, only the stored copy is dropped and the HMAC is not rekeyed.
	// Otherwise setKey runs only when the secret differs from the stored copy.
	if (macType == 0 || secretLocal == null) {
	    md5Secret = null;
        } else if ((md5Secret == null && secretLocal != null) ||
                   (md5Secret != null && 
                    secretLocal != null && 
                    !ByteUtil.areEqual(secretLocal, md5Secret))) {
            md5Hmac.setKey(secretLocal);
            md5Secret = (byte[])secretLocal.clone();
        }
    }

    /**
     * Set the new secret key for this Mac function.
     */
    public void readFrom(EncodedKey key) throws IOException
    {
	byte[] secretLocal = null;

	if (key != null) {
	    secretLocal = new byte[key.keyData.length];
	    System.arraycopy(key.keyData, 0, secretLocal, 0, secretLocal.length);
	}

	// Same rule as writeTo, applied to the read side's HMAC and stored copy.
	if (macType == 0 || secretLocal == null) {
	    shaSecret = null;
	} else if ((shaSecret == null && secretLocal != null) ||
	    (shaSecret != null && secretLocal != null &&
	     !ByteUtil.areEqual(secretLocal, shaSecret)))
	{
	    shaHmac.setKey(secretLocal);
	    shaSecret = (byte[])secretLocal.clone();
	}
    }

    /**
     * Get the digest based on the given input parameters.
     *
     * @param type the message type for the pending fragment
     * @param length the length of the data in the pending fragment
     * @param fragment the plaintext fragment
     *
     * @return the digest based on the given input parameters
     */
    public byte[] computeMac(long sequenceNumber, int type, int length, 
			     byte fragment[])
    {
	if (md5Hmac == null) {
	    return null;
	}

	// The input order is sequence number, type byte, version bytes, length, then fragment. The
	// short cast keeps the low 16 bits, so a length of 70000 is hashed as 4464.
	md5Hmac.reset();
	md5Hmac.updateLong(sequenceNumber);
	md5Hmac.update((byte)type);
	md5Hmac.update(ByteUtil.toBytes(sequenceCode));
	md5Hmac.updateShort((short)length);
	md5Hmac.update(fragment);

	md5Hmac.finish();
	
	return md5Hmac.digest;

    }

    private byte[] computeShaMac(long sequenceNumber, int type, int length, 
				 byte fragment[])
    {
	if (shaHmac == null) {
	    return null;
	}

	shaHmac.reset();
	shaHmac.updateLong(sequenceNumber);
	shaHmac.update((byte)type);
	shaHmac.update(ByteUtil.toBytes(sequenceCode));
	shaHmac.updateShort((short)length);
	shaHmac.update(fragment);

	shaHmac.finish();
	
	return shaHmac.digest;

    }

    /**
     * Verify the Mac digest given the input parameters.
     *
     * @param sequenceNumber the uint64 sequence number of this message
     * @param type the message type for the pending fragment
     * @param length the length of the data in the pending fragment
     * @param fragment the plaintext fragment
     *
     * @return true iff the mac digest is verified; false otherwise
     */
    public boolean verifyMac(byte[] read, long sequenceNumber, int type, 
			     int length, byte fragment[])
    {
	// Verification uses shaHmac, which is keyed by readFrom, not the HMAC behind computeMac.
	byte[] compute = computeShaMac
	    (sequenceNumber, type, length, fragment);

	// A null computed MAC against a non-null read MAC fails without calling areEqual.
	if ((compute == null && read != null) ||
	    !ByteUtil.areEqual(compute, read))
	{
	    return false;
	}

	return true;
    }

    /*
     * P_hash expansion function.
     */
    private byte[] pHash(EncodedKey secret, 
			 byte[] tlsLabel, byte[] seed, int outputLength)
    {
	if (md5Hmac == null) {
	    return null;
	}

	byte clientSecret[] = secret.keyData;
	// The half length rounds up. A 48-byte secret gives 24 bytes, and a 47-byte secret also gives
	// 24, so the halves then share the middle byte.
	int secretLength = (clientSecret.length + 1) / 2;;
	byte halfSecret[] = new byte[secretLength];

	// Type 1 takes the leading half and type 2 the trailing half. Both run through md5Hmac, whose
	// algorithm was chosen by macType in the constructor.
	if (macType == 1) {
	    System.arraycopy
		(clientSecret, 0, halfSecret, 0, halfSecret.length);
	} else if (macType == 2) {
	    System.arraycopy
		(clientSecret, (clientSecret.length-halfSecret.length), 
		 halfSecret, 0, halfSecret.length);
	}

	/*
	 * Perform the inner expansions.
	 */
	md5Hmac.setKey(halfSecret);
	md5Hmac.reset();
	md5Hmac.update(tlsLabel);
	md5Hmac.update(seed);
	md5Hmac.finish();
	// A is the first chain value, computed over label and seed only.
	byte[] A = md5Hmac.computeDigest();

	/*
	 * Now, expand for the requested length.
	 */
	byte[] returnVal = new byte[outputLength];
	int index = 0;
	int remaining = outputLength;
	int amount = 0;

	// Each round appends one digest over A, label and seed. The last round copies only what is
	// still needed: with a 20-byte digest and 48 requested, the rounds give 20, 20 and 8 bytes.
	while (remaining > 0) {
	    md5Hmac.reset();
	    md5Hmac.update(A);
	    md5Hmac.update(tlsLabel);
	    md5Hmac.update(seed);
	    md5Hmac.finish();

	    amount = (md5Hmac.digest.length > remaining ?
		      remaining : md5Hmac.digest.length);
	    System.arraycopy(md5Hmac.digest, 0, returnVal, index, amount);
	    index += amount;
	    remaining -= amount;

	    // A advances only when another round follows. A and the digest come from the same HMAC, so
	    // their lengths match.
	    if (remaining > 0) {
		md5Hmac.reset();
		md5Hmac.update(A);
		md5Hmac.finish();

		int curLength = md5Hmac.digest.length;
		System.arraycopy(md5Hmac.digest, 0, A, 0, curLength);
	    }
	}
	
	return returnVal;
    }

    /*
     * PRF: combines the P_hash outputs of both MAC types.
     */
    public static byte[] prf(EncodedKey secret, 
			     byte[] tlsLabel, byte[] seed, int outputLength,
			     ConnectionState state) 
	throws AlgorithmException
    {
	// Each instance expands its own half of the secret. Both outputs are outputLength long, so the
	// XOR covers every byte.
	TlsPrf md5PRF = new TlsPrf(1, state);
	TlsPrf shaPRF = new TlsPrf(2, state);

	int index = 0;
	byte[] md5ReturnVal = md5PRF.pHash
	    (secret, tlsLabel, seed, outputLength);
	byte[] shaReturnVal = shaPRF.pHash
	     (secret, tlsLabel, seed, outputLength);

	/*
	 * The final PRF to return is the xor of the two pseudorandom
	 * values.
	 */
	for (index = 0; index< md5ReturnVal.length; index++) {
	    // The result overwrites the first output in place.
	    md5ReturnVal[index] ^= shaReturnVal[index];
	}

	return md5ReturnVal;
    }

    /**
     * Release all data buffers associated with this Mac function.
     */
    public void release()
    {
	md5Hmac = null;
	shaHmac = null;

	// The stored copies are zeroed in place. With the HMACs dropped, computeMac then returns null.
	if (md5Secret != null) {
	    ByteUtil.fill(md5Secret, (byte)0);
	}

	if (shaSecret != null) {
	    ByteUtil.fill(shaSecret, (byte)0);
	}
    }

}
