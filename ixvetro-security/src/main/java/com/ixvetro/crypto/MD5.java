/*
 * Computes 16-byte MD5 digests incrementally: update and updateRange fill the 64-byte buffer in
 * the current MD5State, and each full block is decoded into sixteen little-endian words and mixed
 * by transformBlock into the four chaining words. A full buffer is processed only when more input
 * arrives, so finish pads the message, appends the 64-bit bit count and runs the last transform
 * itself. finish first saves a copy of the live state in spareState and then swaps the two, so the
 * unpadded state becomes current and later updates continue the same message. clone, getState and
 * setState move state through MD5State.copyTo.
 */
package com.ixvetro.crypto;

/**
 * Implementation of the MD5 message digest.
 */

public final class MD5 extends DigestBase {
    // Per-step rotation amounts.
    private static final int S11 = 7, S12 = 12, S13 = 17, S14 = 22;
    private static final int S21 = 5, S22 = 9, S23 = 14, S24 = 20;
    private static final int S31 = 4, S32 = 11, S33 = 16, S34 = 23;
    private static final int S41 = 6, S42 = 10, S43 = 15, S44 = 21;

    /**
     * Live state, replaced by the unpadded copy at the end of each finish.
     */
    private MD5State state;
    /**
     * Scratch state that finish overwrites with a copy before padding, so its contents at any
     * other time are never read for hashing.
     */
    private MD5State spareState;
    
    /** Constructs an MD5 digester. */
    public MD5() {
        // Each MD5State allocates its own buffer, words and chaining words and loads the initial
        // values, so both states start ready to hash.
        state = new MD5State (this);
        spareState = new MD5State (this);
        digest = new byte [16];
        finished = false;
    }
    
    /**
     * @inheritDoc
     */
    public AlgorithmIdentifier getAlgorithmId () {   
    	return StandardAlgorithmIds.hmacSha1Identifier;
    }

    /** @return 64 */
    public int getBlockSize () {
        return 64;
    }
    
    /** Resets this digester to start computing another digest. */
    public void reset () {
        // Only the live state is reset; spareState needs no reset because finish overwrites it
        // before reading it.
        if (state != null)
            state.reset ();
        finished = false;
    }
    
    /** Adds a byte to the digest. */
    public void update (byte b) {
        byte[] buffer = state.buffer;
        int[] words = state.words;
        
        // A full buffer is transformed only when another byte arrives, not when it fills, so after
        // the 64th byte bufferIndex stays at 64 until the next update or until finish handles the
        // block.
        if (state.bufferIndex == buffer.length) {
            decodeWords (buffer, words);
            transformBlock ();
            state.bufferIndex = 0;
        }
        buffer[state.bufferIndex++] = b;
        // bitCount counts bits, not bytes, and finish later writes it as the 64-bit length field.
        state.bitCount += 8;   // ignore overflow on a BitCount this big
        finished = false;
    }
    
    /**
     * Adds a byte range to the digest.
     */
    public void updateRange (byte[] buf, int offset, int count) {
        finished = false;
        byte[] buffer = state.buffer;
        int[] words = state.words;
        int blockSize = buffer.length;
        
        // Update bit count.  (Let overflow roll over.)
        state.bitCount += (count << 3);
        // Example: bufferIndex 60 and count 10 give partial 4; those 4 bytes complete and
        // transform the block, then the second pass copies the remaining 6 bytes and leaves
        // bufferIndex at 6.
        while (count > 0) {
            int partial = blockSize - state.bufferIndex;
            
            // If the remaining data doesn't fill the buffer,
            // save what's left and return.
            if (count < partial) {
                System.arraycopy (buf, offset, buffer, state.bufferIndex,
                                  count);
                state.bufferIndex += count;
                return;
            }
            
            // Otherwise, complete the current block, transform it,
            //  and adjust input data position and length.
            System.arraycopy (buf, offset, buffer, state.bufferIndex,
                              partial);
            // When count equals partial, the block is transformed at once and bufferIndex returns
            // to 0, unlike update(byte), which defers a full block.
            count -= partial;
            offset += partial;
            decodeWords (buffer, words);
            transformBlock ();
            state.bufferIndex = 0;
        }
    }

    /** Finishes digest computation. */
    public void finish () {
        // The length must come from this copy, because the padding and length bytes below go
        // through update and raise state.bitCount.
        state.copyTo (spareState);
        byte[] buffer = state.buffer;
        int[] words = state.words;
        
        // After padding, bufferIndex is 56, leaving exactly eight bytes for the length.
        padMessage ();
        // The length goes in least significant byte first; each byte cast keeps the low eight bits
        // of its shifted value.
        update ((byte) spareState.bitCount);
        update ((byte) (spareState.bitCount >> 8));
        update ((byte) (spareState.bitCount >> 16));
        update ((byte) (spareState.bitCount >> 24));
        update ((byte) (spareState.bitCount >> 32));
        update ((byte) (spareState.bitCount >> 40));
        update ((byte) (spareState.bitCount >> 48));
        update ((byte) (spareState.bitCount >> 56));
        
        // The eight length bytes bring bufferIndex to 64 without triggering update's transform, so
        // the last block is decoded and transformed here.
        decodeWords (buffer, words);
        transformBlock ();
        // Writes the four chaining words into the 16-byte digest, little-endian.
        encodeWords (state.digest, digest);
        finished = true;
        
        // Swap in the copy taken before padding, so that updates can
        //  continue after finish; the padded state becomes the spare.
        MD5State tmp = state;
        state = spareState;
        spareState = tmp;
    }
    
    /** @return "MD5" */
    public String getAlgorithmName () {
        return "MD5";
    }
    
    /** @return 16 */
    public int getDigestLength () {
        return 16;
    }
    
    /** Copies the state, the digest and the finished flag. */
    public Object clone () {
        // spareState is not copied because finish overwrites it before reading it.
        MD5 other = new MD5 ();
        state.copyTo (other.state);
        System.arraycopy (digest, 0, other.digest, 0,
                          digest.length);
        other.finished = finished;
        return other;
    }
    
    protected DigestState getState () {
        return state;
    }
    
    protected void setState (DigestState otherState) {
        // copyTo throws IllegalArgumentException unless otherState is an MD5State.
        otherState.copyTo (state);
        finished = false;
    }
    
    // Decodes little-endian ubyte[] buffer into int[] words.
    private void decodeWords (byte buffer[], int words[]) {
        // Reads four bytes per word with the lowest address as the lowest byte; masking with
        // 0x00FF stops negative bytes from sign-extending. Example: bytes 01 02 03 04 give
        // 0x04030201.
        int wordCount = words.length;
        int buf_idx = 0;
        
        for (int i = 0; i < wordCount; i++) {
            words [i] = (buffer[buf_idx++] & 0x00FF) |
                        (buffer[buf_idx++] & 0x00FF) << 8 |
                        (buffer[buf_idx++] & 0x00FF) << 16 |
                        (buffer[buf_idx++] & 0x00FF) << 24;
        }
    }
    
    // encode little-endian int[] words into ubyte[] buffer.
    private void encodeWords (int[] words, byte[] buffer) {
        int wordCount = words.length;
        int buf_idx = 0;
        
        for (int i = 0; i < wordCount; i++) {
            // Inverse of decodeWords: the byte casts keep the low eight bits, so 0x04030201 is
            // written as 01 02 03 04.
            buffer[buf_idx++] = (byte) words[i];
            buffer[buf_idx++] = (byte) (words[i] >> 8);
            buffer[buf_idx++] = (byte) (words[i] >> 16);
            buffer[buf_idx++] = (byte) (words[i] >> 24);
        }
    }
    
    // Rotates value left by shift bits.
    private static int rotateLeft (int value, int shift) {
        // The unsigned shift fills with zeros, so the bits shifted out on the left come back in on
        // the right; every shift used here lies between 4 and 21.
        return (value << shift) | (value >>> (32 - shift));
    }
    
    // Round 1: F(q, r, s) = (q & r) | (~q & s)
    private static int roundF (int p, int q, int r, int s, int[] words,
                               int word_idx, int shift, int M_plus_T) {
        // Each round helper adds its bit function, the message word and the step constant to p,
        // rotates the sum and adds q; callers rotate the roles of a, b, c and d so that each
        // result replaces one variable.
        int transform = (q & r) | (~q & s);
        transform += words[word_idx];
        transform += M_plus_T;
        int value = p + transform;
        value = rotateLeft (value, shift);
        return value + q;
    }
    
    // Round 2:
    private static int roundG (int p, int q, int r, int s, int[] words,
                               int word_idx, int shift, int M_plus_T) {
        // Takes bits of q where s is 1 and bits of r where s is 0: a 1 bit in s gives r ^ (q ^ r)
        // = q, and a 0 bit gives r.
        int transform = r ^ ((q ^ r) & s);
        transform += words[word_idx];
        transform += M_plus_T;
        int value = p + transform;
        value = rotateLeft (value, shift);
        return value + q;
    }
    
    // Round 3:
    private static int roundH (int p, int q, int r, int s, int[] words,
                               int word_idx, int shift, int M_plus_T) {
        // Bitwise parity of the three words.
        int transform = (q ^ r) ^ s;
        transform += words[word_idx];
        transform += M_plus_T;
        int value = p + transform;
        value = rotateLeft (value, shift);
        return value + q;
    }
    
    // Round 4:
    private static int roundI (int p, int q, int r, int s, int[] words,
                               int word_idx, int shift, int M_plus_T) {
        // The complement of s is ORed with q before the XOR with r.
        int transform = r ^ (q | (~s));
        transform += words[word_idx];
        transform += M_plus_T;
        int value = p + transform;
        value = rotateLeft (value, shift);
        return value + q;
    }
    
    // Pads message in preparation for transformBlock:
    //  appends 0x80 and zero bytes up to the length field.
    private void padMessage () {
        // The marker byte goes in first, so afterwards bufferIndex ranges from 1 to 64.
        update ((byte) 0x80);
        // Example: index 60 after the marker needs 4 zeros to end this block and 56 in the next,
        // 60 in all; at index 64 the count is 56, and updateRange, seeing partial 0, transforms
        // the full block before copying the zeros.
        if (state.bufferIndex > 56)
            update (new byte [(state.buffer.length - state.bufferIndex) + 56]);
        else if (state.bufferIndex < 56)
            update (new byte [56 - state.bufferIndex]);
        // lastly, bufferIdx = 56
    }
    
    // Transforms the 16 decoded words in state.words and adds the
    //  result into the state digest fields (state.digest [0-3]).
    private void transformBlock () {
        // Works on local copies of the chaining words; the state changes only through the
        // additions at the end.
        int a = state.digest[0];
        int b = state.digest[1];
        int c = state.digest[2];
        int d = state.digest[3];
        int[] words = state.words;
        
        /* Round 1 */
        a = roundF (a, b, c, d, words, 0, S11, 0xd76aa478);
        // Round 1 takes the words in order 0 to 15; the other rounds use other fixed orders.
        d = roundF (d, a, b, c, words, 1, S12, 0xe8c7b756);
        c = roundF (c, d, a, b, words, 2, S13, 0x242070db);
        b = roundF (b, c, d, a, words, 3, S14, 0xc1bdceee);
        a = roundF (a, b, c, d, words, 4, S11, 0xf57c0faf);
        d = roundF (d, a, b, c, words, 5, S12, 0x4787c62a);
        c = roundF (c, d, a, b, words, 6, S13, 0xa8304613);
        b = roundF (b, c, d, a, words, 7, S14, 0xfd469501);
        a = roundF (a, b, c, d, words, 8, S11, 0x698098d8);
        d = roundF (d, a, b, c, words, 9, S12, 0x8b44f7af);
        c = roundF (c, d, a, b, words, 10, S13, 0xffff5bb1);
        b = roundF (b, c, d, a, words, 11, S14, 0x895cd7be);
        a = roundF (a, b, c, d, words, 12, S11, 0x6b901122);
        d = roundF (d, a, b, c, words, 13, S12, 0xfd987193);
        c = roundF (c, d, a, b, words, 14, S13, 0xa679438e);
        b = roundF (b, c, d, a, words, 15, S14, 0x49b40821);
        
        /* Round 2 */
        a = roundG (a, b, c, d, words, 1, S21, 0xf61e2562);
        // Round 2 steps the word index by 5 modulo 16 from 1: 1, 6, 11, 0, 5 and so on.
        d = roundG (d, a, b, c, words, 6, S22, 0xc040b340);
        c = roundG (c, d, a, b, words, 11, S23, 0x265e5a51);
        b = roundG (b, c, d, a, words, 0, S24, 0xe9b6c7aa);
        a = roundG (a, b, c, d, words, 5, S21, 0xd62f105d);
        d = roundG (d, a, b, c, words, 10, S22, 0x02441453);
        c = roundG (c, d, a, b, words, 15, S23, 0xd8a1e681);
        b = roundG (b, c, d, a, words, 4, S24, 0xe7d3fbc8);
        a = roundG (a, b, c, d, words, 9, S21, 0x21e1cde6);
        d = roundG (d, a, b, c, words, 14, S22, 0xc33707d6);
        c = roundG (c, d, a, b, words, 3, S23, 0xf4d50d87);
        b = roundG (b, c, d, a, words, 8, S24, 0x455a14ed);
        a = roundG (a, b, c, d, words, 13, S21, 0xa9e3e905);
        d = roundG (d, a, b, c, words, 2, S22, 0xfcefa3f8);
        c = roundG (c, d, a, b, words, 7, S23, 0x676f02d9);
        b = roundG (b, c, d, a, words, 12, S24, 0x8d2a4c8a);
        
        /* Round 3 */
        a = roundH (a, b, c, d, words, 5, S31, 0xfffa3942);
        // Round 3 steps by 3 modulo 16 from 5: 5, 8, 11, 14, 1 and so on.
        d = roundH (d, a, b, c, words, 8, S32, 0x8771f681);
        c = roundH (c, d, a, b, words, 11, S33, 0x6d9d6122);
        b = roundH (b, c, d, a, words, 14, S34, 0xfde5380c);
        a = roundH (a, b, c, d, words, 1, S31, 0xa4beea44);
        d = roundH (d, a, b, c, words, 4, S32, 0x4bdecfa9);
        c = roundH (c, d, a, b, words, 7, S33, 0xf6bb4b60);
        b = roundH (b, c, d, a, words, 10, S34, 0xbebfbc70);
        a = roundH (a, b, c, d, words, 13, S31, 0x289b7ec6);
        d = roundH (d, a, b, c, words, 0, S32, 0xeaa127fa);
        c = roundH (c, d, a, b, words, 3, S33, 0xd4ef3085);
        b = roundH (b, c, d, a, words, 6, S34, 0x04881d05);
        a = roundH (a, b, c, d, words, 9, S31, 0xd9d4d039);
        d = roundH (d, a, b, c, words, 12, S32, 0xe6db99e5);
        c = roundH (c, d, a, b, words, 15, S33, 0x1fa27cf8);
        b = roundH (b, c, d, a, words, 2, S34, 0xc4ac5665);
        
        /* Round 4 */
        a = roundI (a, b, c, d, words, 0, S41, 0xf4292244);
        // Round 4 steps by 7 modulo 16 from 0: 0, 7, 14, 5, 12 and so on.
        d = roundI (d, a, b, c, words, 7, S42, 0x432aff97);
        c = roundI (c, d, a, b, words, 14, S43, 0xab9423a7);
        b = roundI (b, c, d, a, words, 5, S44, 0xfc93a039);
        a = roundI (a, b, c, d, words, 12, S41, 0x655b59c3);
        d = roundI (d, a, b, c, words, 3, S42, 0x8f0ccc92);
        c = roundI (c, d, a, b, words, 10, S43, 0xffeff47d);
        b = roundI (b, c, d, a, words, 1, S44, 0x85845dd1);
        a = roundI (a, b, c, d, words, 8, S41, 0x6fa87e4f);
        d = roundI (d, a, b, c, words, 15, S42, 0xfe2ce6e0);
        c = roundI (c, d, a, b, words, 6, S43, 0xa3014314);
        b = roundI (b, c, d, a, words, 13, S44, 0x4e0811a1);
        a = roundI (a, b, c, d, words, 4, S41, 0xf7537e82);
        d = roundI (d, a, b, c, words, 11, S42, 0xbd3af235);
        c = roundI (c, d, a, b, words, 2, S43, 0x2ad7d2bb);
        b = roundI (b, c, d, a, words, 9, S44, 0xeb86d391);
        
        // put results back into state a, b, c, d
        state.digest[0] += a;
        // Each addition wraps modulo 2^32, and keeping the earlier values in the sum carries every
        // earlier block into the next.
        state.digest[1] += b;
        state.digest[2] += c;
        state.digest[3] += d;
    }
}
