/*
 * Holds the mutable part of an MD5 computation (pending input bytes, word scratch, four chaining
 * words and the running bit count) as a state object that MD5 copies, swaps and exports.
 */
package com.ixvetro.crypto;

final class MD5State extends DigestBase.DigestState {
    private final MD5 owner;
    /**
     * Holds 64 bytes of pending input, filled from index 0 up to bufferIndex.
     */
    byte[] buffer;
    /**
     * Rebuilt from buffer before every transform, which is why copyTo leaves it out.
     */
    int[] words;
    int[] digest;
    /**
     * Total input length in bits, written into the final block by finish.
     */
    long bitCount;
    int bufferIndex;    // next byte to write in buffer
    
    MD5State (MD5 owner) {
        // A qualified superclass constructor call, required because DigestState is an inner class
        // of DigestBase and needs an enclosing instance.
        owner.super ();
        this.owner = owner;
        buffer = new byte [64];
        words = new int [16];
        digest = new int [4];
        reset ();
    }
    
    public void reset () {
        // Load magic initialization constants.
        digest[0] = 0x67452301;
        digest[1] = 0xEFCDAB89;
        digest[2] = 0x98BADCFE;
        digest[3] = 0x10325476;
        bufferIndex = 0;
        bitCount = 0;
    }
    
    public Object clone () {
        MD5State other = new MD5State (owner);
        copyTo (other);
        return other;
    }
    
    public void copyTo (DigestBase.DigestState otherState) {
        // Rejects any other DigestState before the cast below.
        if (getClass () != otherState.getClass ())
            throw new IllegalArgumentException ("MD5State required");
        MD5State other = (MD5State) otherState;
        other.bitCount = bitCount;
        other.bufferIndex = bufferIndex;
        System.arraycopy (buffer, 0, other.buffer, 0, 64);
        System.arraycopy (digest, 0, other.digest, 0, 4);
    }
}
