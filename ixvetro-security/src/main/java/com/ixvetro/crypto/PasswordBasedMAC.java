package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;

import java.math.BigInteger;

/**
 * A message digest computed as an HMAC over data, using
 * a key derived from a password.
 */

public class PasswordBasedMAC extends DigestBase {
    public static final AlgorithmIdentifier pbkdf2Oid =
        StandardAlgorithmIds.hmacSha384Identifier;
    public static final AlgorithmIdentifier hmacOid = 
        StandardAlgorithmIds.ecPrivateIdentifier;
    private byte[] salt;
    private AlgorithmIdentifier digestId;
    private int iterationCount;
    private AlgorithmIdentifier macId;
    private RandomSource random;
    public byte[] password;
    private byte[] derivedKey;
    private DigestBase digester;
    private DigestBase mac;
    
    /**
     * Sets the parameters used to compute this MAC.
     * Without encoded parameters, defaults are used.
     * The derived key is discarded and the digest and MAC
     *  algorithms are recreated from the new parameters.
     * @param paramId the algorithm identifier holding the parameters
     */
    public void setAlgorithm (AlgorithmIdentifier paramId) throws AlgorithmException {
    	ASN1ObjectIdentifier oid = paramId.oid;
        
        // Only this one outer identifier is accepted; the MAC algorithm itself is carried in the
        // parameters.
        if (!oid.equals (StandardAlgorithmIds.passwordBasedMacIdentifier.oid))
            throw new AlgorithmException ("Invalid algorithm OID: " + oid);
        
        ASN1Element elem = paramId.parameters;
        
        // Encoded parameters supply the salt, digest identifier, iteration count and MAC
        // identifier; they are also cached as the value getAlgorithmId returns.
        if (elem != null) {
        	ElGamalPublicKeyInfo pki = new ElGamalPublicKeyInfo (elem);
            
            salt = pki.keyBytes;
            digestId = pki.keyAlgorithm;
            iterationCount = pki.keyValue.intValue ();
            setMacAlgorithm (pki.keyParameters);
            super.cachedParameters = pki;
        } else {
            // Without a random source the salt stays null and is generated later by deriveKey.
            if (random != null) {
                salt = new byte [8];
                random.nextBytes (salt);
            } else {
                salt = null;
            }
            digestId = pbkdf2Oid;
            iterationCount = 1024;
            macId = hmacOid;
            super.cachedParameters = null;
        }
        // clean up state
        derivedKey = null;
        digester = DigestBase.getInstance (digestId);
        mac = DigestBase.getInstance (macId);
        super.digest = new byte [mac.getDigestLength ()];
        finished = false;
    }
    
    /**
     * @inheritDoc
     * @return the MAC parameters, or the bare algorithm identifier
     *  if the parameters are incomplete
     */
    public AlgorithmIdentifier getAlgorithmId () {
        if (cachedParameters == null) {
            try {
                // Generating the salt here fixes it, so the key derived later uses the same salt
                // that the returned parameters carry.
                if (salt == null && random != null) {
                    salt = new byte [8];
                    random.nextBytes (salt);
                }
                if (salt != null && digestId != null && iterationCount > 0 && 
                        macId != null)
                    cachedParameters = new ElGamalPublicKeyInfo (
                            salt, digestId,
                            BigInteger.valueOf (iterationCount), 
                            macId);
                else {
                    // Incomplete parameters are not cached, so a later call can still build the
                    // full encoding.
                    return StandardAlgorithmIds.passwordBasedMacIdentifier;
                }
            } catch (AlgorithmException e) {
                throw new IllegalStateException (e.toString ());
            }
        }
        return cachedParameters;
    }
    
    /**
     * Specifies the HMAC algorithm to be used by this password-based MAC.
     * @param macAlgorithmId the identifier of a supported MAC algorithm
     */
    public void setMacAlgorithm (AlgorithmIdentifier macAlgorithmId) throws AlgorithmException {
        ASN1ObjectIdentifier oid = macAlgorithmId.oid;
        if (!oid.equals (StandardAlgorithmIds.ecPrivateIdentifier.oid) && !oid.equals (StandardAlgorithmIds.ecPublicIdentifier.oid))
            throw new AlgorithmException ("Unsupported MAC algorithm: " + oid);
        this.macId = macAlgorithmId;
    }
    
    /**
     * Derives a key from the password and salt by digesting them and
     * then re-digesting the result for the remaining iterations.
     * A salt is generated if none is set.
     */
    private byte[] deriveKey () {
        if (salt == null) {
            // Falls back to the default RandomSource when none was set.
            if (random == null) {
                random = RandomSource.getInstance ();
            }
            salt = new byte [8];
            random.nextBytes (salt);
        }
        byte[] result = new byte [digester.getDigestLength ()];
        digester.reset ();
        digester.update (password);
        // The first digest covers the password followed by the salt; each later iteration digests
        // the previous result. Example: 1024 iterations mean one digest of password and salt and
        // 1023 re-digests. A count of 1 or less leaves only the first digest.
        digester.update (salt);
        digester.finish ();
        System.arraycopy (digester.digest, 0, result, 0, digester.digest.length);
        for (int i = 1; i < iterationCount; i++) {
            System.arraycopy (digester.digest (result), 0, result, 0,
                              digester.digest.length);
        }
        return result;
    }	
    
    /**
     * {@inheritDoc}
     * Creates the digest and MAC algorithms if they have not been
     *  created yet, and derives and sets the MAC key if not yet done.
     */
    public void reset () {
        try {
            if (digester == null) {
                digester = DigestBase.getInstance (digestId);
            }
            if (mac == null) {
                mac = DigestBase.getInstance (macId);
                super.digest = new byte [mac.getDigestLength ()];
            }
        } catch (AlgorithmException e) {
            throw new IllegalStateException (e.toString ());
        }
        // The key is derived once and reused across resets until setAlgorithm clears it. mac must
        // be an HMAC instance, or the cast throws ClassCastException.
        if (derivedKey == null) {
            // generate key
            derivedKey = deriveKey ();
            ((HMAC) mac).setKey (derivedKey);
        }
        mac.reset ();
        finished = false;
    }
    
    /** @return block length of MAC */
    public int getBlockSize () {
        return mac.getBlockSize ();
    }
    
    /** @inheritDoc Adds a byte to the digest. */
    public void update (byte b) {
        // Delegates to the MAC, so reset must have created it first.
        mac.update (b);
        finished = false;
    }
    
    /** @inheritDoc Adds a byte range to the digest. */
    public void updateRange (byte[] buf, int offset, int count) {
        mac.updateRange (buf, offset, count);
        finished = false;
    }
    
    /** @inheritDoc Finishes digest computation. */
    public void finish () {
        mac.finish ();
        // The output buffer was sized from the MAC's digest length, so the whole MAC result fits.
        System.arraycopy (mac.digest, 0, digest, 0, digest.length);
        finished = true;
    }
    
    /** @return always "PasswordBasedMac" */
    public String getAlgorithmName () {
        return "PasswordBasedMac";
    }
    
    /** @return digest length of MAC algorithm */
    public int getDigestLength () {
        return mac.getDigestLength ();
    }
    
    /** @inheritDoc Returns a copy of this digester with an equivalent state. */
    public Object clone () {
        try {
            // Every field is dereferenced, so the salt, password and derived key must all be set;
            // otherwise the NullPointerException propagates unchanged.
            PasswordBasedMAC copy = new PasswordBasedMAC ();
            copy.digest = (byte []) digest.clone ();
            copy.finished = finished;
            copy.salt = (byte []) salt.clone ();
            copy.digestId = new AlgorithmIdentifier (digestId.oid, digestId.parameters);
            copy.iterationCount = iterationCount;
            copy.macId = new AlgorithmIdentifier (macId.oid, macId.parameters);
            copy.random = random;
            copy.password = (byte []) password.clone ();
            copy.derivedKey = (byte []) derivedKey.clone ();
            copy.digester = (DigestBase) digester.clone ();
            copy.mac = (DigestBase) mac.clone ();
            return copy;
        } catch (Throwable e) {
            throw rethrowUnchecked (e);
        }
    }
    
    /**
     * No exportable state exists here, and setState always throws.
     */
    protected DigestState getState () {
        return null;
    }
    
    protected void setState (DigestState state) {
        throw new RuntimeException ("Method setState(MDState) not valid for "
                                    + "PasswordBasedMAC class");
    }
    
    // Rethrows any throwable unchanged, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unwrapped even if it is
        // checked; the return type lets callers write "throw".
        throw (T) thrown;
    }
}
