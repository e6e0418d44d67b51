package com.ixvetro.crypto;

import com.ixvetro.utils.ByteUtil;

/**
 * Class that implements a HMAC.
 */
public final class HMAC extends DigestBase {
    private AlgorithmIdentifier alg;
    private byte[] key;
    private byte[] pad1;
    private byte[] pad2;
    private int keyOffset;
    private int keyLength;
    private DigestBase digest1;
    private DigestBase digest2;
    /**
     * Digest states captured just after absorbing the key XOR 0x36 and key XOR 0x5C blocks. reset
     * and finish restore from them, so the key is processed only once.
     */
    private DigestState inner;
    private DigestState outer;

    /**
     * Constructor.
     */
    public HMAC () {
    }


    /**
     * Constructor.
     * @param alg The algorithm identifier of the digest to use.
     * @param key The key for the HMAC.
     * @exception AlgorithmException A problem occurred.
     */
    public HMAC (AlgorithmIdentifier alg, byte[] key, int offset, int length) throws AlgorithmException {
        this.key = key;
        keyOffset = offset;
        keyLength = length;
        digest1 = DigestBase.getInstance (alg);
        digest2 = DigestBase.getInstance (alg);
        computePads ();
    }

    /**
     * Constructor.
     * @param alg The algorithm identifier of the digest to use.
     * @param key The key for the HMAC.
     * @exception AlgorithmException A problem occurred.
     */
    public HMAC (AlgorithmIdentifier alg, byte[] key) throws AlgorithmException {
        // Pass as offset and length the range of the entire key array.
        this (alg, key, 0, key.length);
    }

    /**
     * Used only by clone, which fills in the digests, pads and states itself.
     */
    private HMAC (byte[] key, int offset, int length) {
        this.key = key;
        keyOffset = offset;
        keyLength = length;
    }

    /**
     * Set the algorithm to use.
     */
    public void setAlgorithm (AlgorithmIdentifier algId) throws AlgorithmException {
        if (algId.oid.equals (StandardAlgorithmIds.ecPublicIdentifier.oid))
            alg = StandardAlgorithmIds.hmacSha1Identifier;
        else if (algId.oid.equals (StandardAlgorithmIds.ecPrivateIdentifier.oid))
            alg = StandardAlgorithmIds.hmacSha384Identifier;
        else
            throw new AlgorithmException ("Unrecognized algorithm identifier for HMAC: " +
                algId.toString ());

        digest1 = DigestBase.getInstance (alg);
        digest2 = DigestBase.getInstance (alg);

        // With no key yet, an empty key range is stored and the pads are not computed, so inner
        // and outer stay unset until setKey or setKeyRange.
        if (key == null) {
            key = new byte[0];
            keyOffset = 0;
            keyLength = 0;
        }
        else
        computePads ();

        // The caller's identifier is kept, not the one mapped into alg.
        super.algorithmId = algId;
    }

    /**
     * Return the algorithm identifier.
     */
    public AlgorithmIdentifier getAlgorithmId () {
        return super.algorithmId;
    }

    /**
     * Set the key.
     * @param key The key to use for the HMAC.
     */
    public void setKeyRange (byte[] key, int offset, int length) {
        this.key = key;
        keyOffset = offset;
        keyLength = length;
        computePads ();
    }

    public void setKey (byte[] key) {
        setKeyRange (key, 0, key.length);
    }

    /**
     * Reset the computation.
     */
    public void reset () {
        // Returns both digests to the post-pad states, so the next input starts a fresh MAC under
        // the same key.
        digest1.setState (inner);
        digest2.setState (outer);
        super.finished = false;
    }

    private void computePads () {
        int blocksize = digest1.getBlockSize ();
        int outputsize = digest2.getDigestLength ();

        byte[] k;

        // Key is longer than pad, so compress it
        if (keyLength > blocksize) {
            digest1.reset ();
            digest1.updateRange (key, keyOffset, keyLength);
            digest1.finish ();
            k = digest1.digest;
            digest1.reset ();
        }

        // Key fits in the pad, so copy it
        else {
            k = new byte[keyLength];
            System.arraycopy (key, keyOffset, k, 0, keyLength);
        }

        super.digest = new byte[outputsize];
        pad1 = new byte[blocksize];
        pad2 = new byte[blocksize];

        // Fill the pads with 0x36 and 0x5C
        ByteUtil.fill (pad1, (byte)0x36);
        ByteUtil.fill (pad2, (byte)0x5c);
        // Pad bytes past the key length keep plain 0x36 or 0x5C, which is the same as zero-padding
        // the key to the block size.
        for (int i = 0, j = 0; i < k.length; i++, j++) {
            pad1[i] ^= k[j];
            pad2[i] ^= k[j];
        }

        digest1.reset ();
        digest1.update (pad1);
        digest2.reset ();
        digest2.update (pad2);
        // The states are cloned so that later updates to digest1 and digest2 cannot alter the
        // saved key states.
        inner = (DigestState)digest1.getState ().clone ();
        outer = (DigestState)digest2.getState ().clone ();
        super.finished = false;
    }

    /**
     * Update the digest with a byte of data.
     * @param input The byte to be signed.
     */
    public void update (byte input) {
        // Message bytes go only to the inner digest. The outer digest receives the inner result in
        // finish.
        digest1.update (input);
        super.finished = false;
    }


    /**
     * Update the data from a byte array.
     * @param input The buffer holding input bytes to digest.
     * @param offset The offset of the bytes to be signed.
     * @param length The number of bytes to be signed.
     */
    public void updateRange (byte[] input, int offset, int length) {
        digest1.updateRange (input, offset, length);
        super.finished = false;
    }

    /**
     * Finish the HMAC.
     * Fills the array.
     */
    public void finish () {
        // The inner digest is saved before finishing. After the MAC is produced, more data can
        // continue the same message.
        DigestBase saveState = (DigestBase)digest1.clone ();

        digest1.finish ();
        // Outer hash = H(outer pad state, inner digest).
        digest2.update (digest1.digest);

        digest2.finish ();
        System.arraycopy (digest2.digest, 0, super.digest, 0, super.digest.length);
        super.finished = true;

        // digest2 returns to the outer pad state so the next finish starts a fresh outer hash.
        digest1 = saveState;
        digest2.setState (outer);
    }

    /**
     * Return the algorithm name.
     */
    public String getAlgorithmName () {
        return new StringBuffer ("HMAC-").append (digest2.getAlgorithmName ()).toString ();
    }

    /**
     * Return the block size of the underlying digest function.
     */
    public int getBlockSize () {
        return digest1.getBlockSize ();
    }


    /**
     * Return the output length of the underlying digest function.
     */
    public int getDigestLength () {
        return digest2.getDigestLength ();
    }

    public Object clone () {
        // The copy keeps the same key array reference. Everything else is cloned.
        HMAC hc = new HMAC (key, keyOffset, keyLength);
        hc.digest1 = (DigestBase)digest1.clone ();
        hc.digest2 = (DigestBase)digest2.clone ();
        hc.inner = (DigestState)inner.clone ();
        hc.outer = (DigestState)outer.clone ();
        hc.pad1 = (byte [])pad1.clone ();
        hc.pad2 = (byte [])pad2.clone ();
        hc.digest = (byte [])digest.clone ();
        hc.finished = finished;
        return hc;
    }

    /**
     * HMAC holds two digest states, so none is exposed as a single state.
     */
    protected DigestState getState () {
        return null;
    }

    /**
     * This class does not operate on DigestState, so this method is not supported.
     */
    protected void setState (DigestState state) {
        throw new RuntimeException ("setState not valid for HMAC class");
    }
}
