package com.ixvetro.crypto;

/**
 * State info when SHA digests data.
 */
final class SHAState extends DigestBase.DigestState {
    /**
     * Five 32-bit chaining words, updated after each 64-byte block.
     */
    int[] hashWords;
    /**
     * Sixteen 32-bit words, the 64 bytes of one block read as words.
     */
    int[] wordBuffer;
    /**
     * A 16-word ring for the message schedule. It is scratch and is rebuilt for every block.
     */
    int[] expandedWords;
    /**
     * Bytes of an unfinished block, at most 64. With countLow at 104 bits, (104 >>> 3) & 63 = 13
     * bytes are waiting here.
     */
    byte[] byteBuffer;
    /**
     * Together with countHigh, this is the 64-bit message length in bits. Bits 3 to 8 give the
     * number of bytes buffered.
     */
    int countLow;
    int countHigh;
    /**
     * Kept so that clone can build a new state on the same SHA instance.
     */
    private final SHA owner;

    SHAState(SHA sha) {
        // This state is an inner class of DigestBase, so it needs an enclosing instance, which is
        // supplied here.
        sha.super();
        this.owner = sha;
        this.hashWords = new int[5];
        this.wordBuffer = new int[16];
        this.expandedWords = new int[16];
        this.byteBuffer = new byte[64];
        this.reset();
    }

    /**
     * Reset the object to the initial state.
     */
    public void reset() {
        // The standard SHA-1 initial hash values. reset() does not clear byteBuffer: with a count
        // of 0, later updates overwrite it before reading from it.
        this.hashWords[0] = 1732584193;
        this.hashWords[1] = -271733879;
        this.hashWords[2] = -1732584194;
        this.hashWords[3] = 271733878;
        this.hashWords[4] = -1009589776;
        this.countHigh = this.countLow = 0;
    }

    /**
     * Return a copy of this instance.
     */
    public Object clone() {
        // The constructor allocates new arrays, so the copy shares no buffer with this state.
        SHAState copy = new SHAState(this.owner);
        this.copyTo(copy);
        return copy;
    }

    /**
     * Copy this instance to that parameter.
     *
     * @param other that instance
     */
    public void copyTo(DigestBase.DigestState other) {
        // Only an exact SHAState is accepted. A subclass or another digest's state throws, and a
        // null argument throws NullPointerException.
        if (this.getClass() != other.getClass()) {
            throw new IllegalArgumentException("SHAState required");
        } else {
            SHAState target = (SHAState) other;
            target.countLow = this.countLow;
            target.countHigh = this.countHigh;
            // wordBuffer and expandedWords are not copied because each block rebuilds them before
            // they are read.
            System.arraycopy(this.byteBuffer, 0, target.byteBuffer, 0, this.byteBuffer.length);
            System.arraycopy(this.hashWords, 0, target.hashWords, 0, this.hashWords.length);
        }
    }
}
