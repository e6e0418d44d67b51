/*
 * Computes SHA-1 digests over bytes fed one at a time or in ranges, buffering a partial 64-byte
 * block in a SHAState and compressing each full block into five 32-bit hash words. update and
 * updateRange keep a 64-bit message length in bits, split across countHigh and countLow, and pass
 * every completed block to processBlock. finish pads the buffered tail, puts the bit length in the
 * last two words, runs the final compression inline and writes the 20-byte big-endian result into
 * the inherited digest array. Two SHAState objects are kept: finish snapshots the running state
 * into the spare, pads and compresses the live one, then swaps them so the pre-padding state is
 * current again.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;

/**
 * A byte-oriented SHA-1 message-digest algorithm.
 */
final public class SHA extends DigestBase {
    /**
     * The live running state, holding the hash words, the 64-byte partial block and the bit count.
     * Every method reads it through this field rather than a cached local, because finish replaces
     * the reference with the spare.
     */
    private SHAState state = new SHAState(this);

    /*
     * Holds a copy of the running state while finish() pads and completes the other one.
     */
    private SHAState spareState = new SHAState(this);

    public SHA() {
        // Sized for five 32-bit hash words, which finish serializes here through wordsToBytes.
        // Both state fields are already built and reset by their initializers before this body
        // runs.
        super.digest = new byte[20];
        super.finished = false;
    }

    public AlgorithmIdentifier getAlgorithmId() {
        return new AlgorithmIdentifier(StandardAlgorithmIds.hmacSha384Identifier.oid, new ASN1Null());
    }

    /**
     * Block size in bytes, matching the 64-byte byteBuffer and the "& 63" masks that turn the bit
     * count into a buffer index.
     */
    public int getBlockSize() {
        return 64;
    }

    /**
     * Bitwise select: z ^ (x & (y ^ z)) takes y's bit where x is 1 and z's bit where x is 0. For
     * x=1100, y=1010, z=0110: y^z=1100, &x=1100, ^z=1010.
     */
    private static int ch(int x, int y, int z) {
        return z ^ x & (y ^ z);
    }

    /**
     * Used for rounds 20 to 39; parityLate computes the same expression for rounds 60 to 79.
     */
    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * Each result bit is 1 when at least two inputs have a 1 there. For x=1100, y=1010, z=0110:
     * x&y=1000, z&(x|y)=0110, giving 1110.
     */
    private static int majority(int x, int y, int z) {
        return x & y | z & (x | y);
    }

    private static int parityLate(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * The shift count comes first. Callers pass only 1, 5 and 30, all within 1 to 31, where the
     * two shifts cover disjoint bits.
     */
    private static int rotateLeft(int bits, int value) {
        return value << bits | value >>> 32 - bits;
    }

    /**
     * The schedule is a 16-slot ring. Before the write, slot round&15 still holds the word from 16
     * rounds back, so the new word is the left-rotation by 1 of words t-16, t-14, t-8 and t-3. For
     * round 16 it XORs slots 0, 2, 8 and 13 and stores the result in slot 0. Calls must therefore
     * come in increasing round order from 16.
     */
    private static int expandWord(int[] schedule, int round) {
        schedule[round & 15] = rotateLeft(1, schedule[round & 15] ^ schedule[round - 14 & 15] ^ schedule[round - 8 & 15] ^ schedule[round - 3 & 15]);
        return schedule[round & 15];
    }

    /**
     * Adds the old register, the rotated new head, the round function, the round constant and the
     * schedule word. int overflow wraps the sum mod 2^32, which is the arithmetic the rounds rely
     * on.
     */
    private static int step(int a, int e, int f, int k, int w) {
        return e + rotateLeft(5, a) + f + k + w;
    }

    /**
     * Reset the state of this object.
     */
    public void reset() {
        // The null check only matters if reset runs before the field initializers, for example
        // when called from a superclass constructor. byteBuffer is not cleared, because after the
        // count returns to 0 each buffer byte is written before it is read.
        if (this.state != null) {
            this.state.reset();
        }

        super.finished = false;
    }

    /**
     * Compresses 64 bytes starting at offset into state.hashWords in place; the caller must supply
     * that many bytes.
     */
    private void processBlock(byte[] block, int offset) {
        int[] hash = this.state.hashWords;
        int[] words = this.state.wordBuffer;
        int[] schedule = this.state.expandedWords;
        bytesToWords(block, offset, words, 0, 64);
        // The first 16 schedule words are the block itself. wordBuffer stays unchanged while the
        // ring is overwritten by expandWord.
        System.arraycopy(words, 0, schedule, 0, 16);
        int a = hash[0];
        int b = hash[1];
        int c = hash[2];
        int d = hash[3];
        // The rounds are unrolled without shifting the five registers. Each step writes its result
        // into the variable passed as the second argument, which holds the oldest value, and the
        // following line rotates the previous head by 30. The variable roles therefore cycle with
        // a period of five rounds. Rounds 0 to 19 use ch with the first round constant.
        int e = step(a, hash[4], ch(b, c, d), 1518500249, schedule[0]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[1]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[2]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[3]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[4]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[5]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[6]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[7]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[8]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[9]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[10]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[11]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[12]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[13]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[14]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[15]);
        b = rotateLeft(30, b);
        // From round 16 onward, each schedule word is generated on demand, overwriting the ring
        // slot of the word 16 rounds back.
        d = step(e, d, ch(a, b, c), 1518500249, expandWord(schedule, 16));
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, expandWord(schedule, 17));
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, expandWord(schedule, 18));
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, expandWord(schedule, 19));
        c = rotateLeft(30, c);
        // Rounds 20 to 39 switch to parity and the second round constant.
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 20));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 21));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 22));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 23));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 24));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 25));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 26));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 27));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 28));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 29));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 30));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 31));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 32));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 33));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 34));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 35));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 36));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 37));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 38));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 39));
        c = rotateLeft(30, c);
        // Rounds 40 to 59 use majority and the third constant.
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 40));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 41));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 42));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 43));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 44));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 45));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 46));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 47));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 48));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 49));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 50));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 51));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 52));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 53));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 54));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 55));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 56));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 57));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 58));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 59));
        c = rotateLeft(30, c);
        // Rounds 60 to 79 use parityLate and the fourth constant.
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 60));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 61));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 62));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 63));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 64));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 65));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 66));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 67));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 68));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 69));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 70));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 71));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 72));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 73));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 74));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 75));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 76));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 77));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 78));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 79));
        c = rotateLeft(30, c);
        // This feed-forward adds the working registers to the chaining value mod 2^32. Because 80
        // is a multiple of 5, a to e are back in their starting roles and pair with hash[0] to
        // hash[4].
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
        hash[4] += e;
    }

    /**
     * Update the running message digest with a section of input.
     *
     * @param input Where the input resides.
     * @param offset The index where hashing begins.
     * @param length How many data bytes to hash.
     */
    public void updateRange(byte[] input, int offset, int length) {
        // The old low word of the bit count is kept so the carry can be detected and the buffer
        // fill level computed from the count before this call.
        int count = this.state.countLow;
        // length << 3 adds the low 32 bits of the byte count times 8; any bits shifted out are
        // added at the countHigh step below.
        this.state.countLow += length << 3;
        // unsigned comparison detects the carry out of the low word
        if ((this.state.countLow ^ Integer.MIN_VALUE) < (count ^ Integer.MIN_VALUE)) {
            // For example, countLow -8 (unsigned 4294967288) plus 8 becomes 0. After flipping the
            // sign bit, 0 compares below the old value, so one carry goes to countHigh.
            ++this.state.countHigh;
        }

        // These are the bits of length*8 above bit 31. A length of 536870912 adds 0 to countLow
        // and 1 to countHigh.
        this.state.countHigh += length >>> 29;
        // The number of bytes already buffered is the old bit count divided by 8, mod 64.
        count = count >>> 3 & 63;
        if (count != 0) {
            // The test is strict, so exactly filling the block takes the compress path. For
            // example, with 10 bytes buffered and length 60, 70 is at least 64: 54 bytes complete
            // and compress the block, and 6 remain.
            if (count + length < 64) {
                System.arraycopy(input, offset, this.state.byteBuffer, count, length);
                return;
            }

            int remaining = 64 - count;
            System.arraycopy(input, offset, this.state.byteBuffer, count, remaining);
            processBlock(this.state.byteBuffer, 0);
            offset += remaining;
            length -= remaining;
        }

        // Whole 64-byte blocks are compressed straight from input without copying.
        if (length >= 64) {
            do {
                processBlock(input, offset);
                offset += 64;
                length -= 64;
            } while (length >= 64);
        }

        // The leftover 0 to 63 bytes go to the start of the buffer. This is correct because the
        // buffer is empty here: either nothing was pending or it was just flushed.
        System.arraycopy(input, offset, this.state.byteBuffer, 0, length);
    }

    /**
     * Update the running digest with one input byte.
     *
     * @param input The input byte.
     */
    public void update(byte input) {
        int count = this.state.countLow;
        this.state.countLow += 8;
        // unsigned comparison detects the carry out of the low word
        if ((this.state.countLow ^ Integer.MIN_VALUE) < (count ^ Integer.MIN_VALUE)) {
            ++this.state.countHigh;
        }

        // This is the buffer index for this byte. After 63 bytes, countLow was 504 and the index
        // is 63, so this byte completes the block.
        count = count >>> 3 & 63;
        this.state.byteBuffer[count] = input;
        if (count == 63) {
            processBlock(this.state.byteBuffer, 0);
        }
    }

    /**
     * Produce the final digest byte stream.
     */
    public void finish() {
        // The snapshot is taken before padding mutates the buffer and hash words; the swap at the
        // end restores it as the live state.
        this.state.copyTo(this.spareState);
        int index = this.state.countLow >>> 3 & 63;
        int pos = index;
        // The byte -128 is 0x80: a single 1 bit followed by zeros, marking the end of the message.
        this.state.byteBuffer[pos++] = -128;
        // These are the bytes left in the block after the marker. The last 8 of them must hold the
        // 64-bit length.
        int padLength = 63 - index;
        // For example, index 56 gives padLength 7, leaving no room for the length: the 7 bytes are
        // zeroed, the block is compressed, and bytes 0 to 55 are zeroed to form an extra block.
        // Index 55 gives padLength 8, which zeroes nothing, leaving the marker at 55 and the
        // length in bytes 56 to 63.
        if (padLength < 8) {
            fill(this.state.byteBuffer, pos, padLength, (byte) 0);
            processBlock(this.state.byteBuffer, 0);
            fill(this.state.byteBuffer, 0, 56, (byte) 0);
        } else {
            // Bytes 56 to 63 are left as they are, because words 14 and 15 are replaced by the
            // count right after conversion.
            fill(this.state.byteBuffer, pos, padLength - 8, (byte) 0);
        }

        int[] hash = this.state.hashWords;
        int[] words = this.state.wordBuffer;
        int[] schedule = this.state.expandedWords;
        // The final block is compressed inline rather than through processBlock so that the length
        // words can be set after the bytes are converted.
        bytesToWords(this.state.byteBuffer, 0, words, 0, 64);
        // This stores the big-endian 64-bit bit length, high word first. A 3-byte message gives
        // countHigh 0 and countLow 24.
        words[14] = this.state.countHigh;
        words[15] = this.state.countLow;
        System.arraycopy(words, 0, schedule, 0, 16);
        int a = hash[0];
        int b = hash[1];
        int c = hash[2];
        int d = hash[3];
        // These are the same 80 unrolled rounds as in processBlock, so any change to one must be
        // mirrored in the other.
        int e = step(a, hash[4], ch(b, c, d), 1518500249, schedule[0]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[1]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[2]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[3]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[4]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[5]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[6]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[7]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[8]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[9]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[10]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, schedule[11]);
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, schedule[12]);
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, schedule[13]);
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, schedule[14]);
        c = rotateLeft(30, c);
        e = step(a, e, ch(b, c, d), 1518500249, schedule[15]);
        b = rotateLeft(30, b);
        d = step(e, d, ch(a, b, c), 1518500249, expandWord(schedule, 16));
        a = rotateLeft(30, a);
        c = step(d, c, ch(e, a, b), 1518500249, expandWord(schedule, 17));
        e = rotateLeft(30, e);
        b = step(c, b, ch(d, e, a), 1518500249, expandWord(schedule, 18));
        d = rotateLeft(30, d);
        a = step(b, a, ch(c, d, e), 1518500249, expandWord(schedule, 19));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 20));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 21));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 22));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 23));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 24));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 25));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 26));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 27));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 28));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 29));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 30));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 31));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 32));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 33));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 34));
        c = rotateLeft(30, c);
        e = step(a, e, parity(b, c, d), 1859775393, expandWord(schedule, 35));
        b = rotateLeft(30, b);
        d = step(e, d, parity(a, b, c), 1859775393, expandWord(schedule, 36));
        a = rotateLeft(30, a);
        c = step(d, c, parity(e, a, b), 1859775393, expandWord(schedule, 37));
        e = rotateLeft(30, e);
        b = step(c, b, parity(d, e, a), 1859775393, expandWord(schedule, 38));
        d = rotateLeft(30, d);
        a = step(b, a, parity(c, d, e), 1859775393, expandWord(schedule, 39));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 40));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 41));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 42));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 43));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 44));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 45));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 46));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 47));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 48));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 49));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 50));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 51));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 52));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 53));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 54));
        c = rotateLeft(30, c);
        e = step(a, e, majority(b, c, d), -1894007588, expandWord(schedule, 55));
        b = rotateLeft(30, b);
        d = step(e, d, majority(a, b, c), -1894007588, expandWord(schedule, 56));
        a = rotateLeft(30, a);
        c = step(d, c, majority(e, a, b), -1894007588, expandWord(schedule, 57));
        e = rotateLeft(30, e);
        b = step(c, b, majority(d, e, a), -1894007588, expandWord(schedule, 58));
        d = rotateLeft(30, d);
        a = step(b, a, majority(c, d, e), -1894007588, expandWord(schedule, 59));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 60));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 61));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 62));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 63));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 64));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 65));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 66));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 67));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 68));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 69));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 70));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 71));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 72));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 73));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 74));
        c = rotateLeft(30, c);
        e = step(a, e, parityLate(b, c, d), -899497514, expandWord(schedule, 75));
        b = rotateLeft(30, b);
        d = step(e, d, parityLate(a, b, c), -899497514, expandWord(schedule, 76));
        a = rotateLeft(30, a);
        c = step(d, c, parityLate(e, a, b), -899497514, expandWord(schedule, 77));
        e = rotateLeft(30, e);
        b = step(c, b, parityLate(d, e, a), -899497514, expandWord(schedule, 78));
        d = rotateLeft(30, d);
        a = step(b, a, parityLate(c, d, e), -899497514, expandWord(schedule, 79));
        c = rotateLeft(30, c);
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
        hash[4] += e;
        // The five hash words become 20 big-endian bytes in the inherited digest array.
        wordsToBytes(this.state.hashWords, 0, super.digest, 0, 20);
        super.finished = true;
        // After the swap, the pre-padding snapshot is live again, so later updates extend the
        // unpadded message. The padded state becomes the spare, which the next finish overwrites
        // through copyTo.
        SHAState swap = this.state;
        this.state = this.spareState;
        this.spareState = swap;
    }

    /**
     * Get the canonical name of the algorithm.
     */
    public String getAlgorithmName() {
        return "SHA";
    }

    /**
     * Return the size of this algorithm's message digest, in bytes.
     */
    public int getDigestLength() {
        // This equals the five 32-bit hash words and the 20-byte array allocated in the
        // constructor.
        return 20;
    }

    /**
     * Return a copy of this instance.
     */
    public Object clone() {
        // The new instance starts reset, then copyTo overwrites its counts, buffer and hash words.
        // Its spareState is not copied because finish refills it before use.
        SHA copy = new SHA();
        this.state.copyTo(copy.state);
        // The digest bytes and the finished flag are copied so that a finished clone reports the
        // same result.
        System.arraycopy(super.digest, 0, copy.digest, 0, super.digest.length);
        copy.finished = super.finished;
        return copy;
    }

    /**
     * Utility to convert a sequence of consecutive bytes to big-endian 32-bit words.
     */
    private static void bytesToWords(byte[] bytes, int offset, int[] words, int wordOffset, int length) {
        // length is in bytes and is consumed four at a time, so it must be a multiple of 4. "&
        // 255" removes sign extension: the bytes {0, 0, 1, -1} give 511.
        int out = wordOffset;

        for (int pos = offset; pos < offset + length; pos += 4) {
            words[out++] = (bytes[pos] & 255) << 24 | (bytes[pos + 1] & 255) << 16 | (bytes[pos + 2] & 255) << 8 | bytes[pos + 3] & 255;
        }

    }

    /**
     * Utility to convert a sequence of words to a sequence of consecutive bytes.
     */
    private static void wordsToBytes(int[] words, int wordOffset, byte[] bytes, int offset, int length) {
        // length is converted from bytes to words. The offset parameter is reused to hold each
        // word once out has captured the start position. For example, the word 511 becomes the
        // bytes 0, 0, 1, -1.
        int out = offset;
        length >>= 2;

        for (int i = 0; i < length; ++i) {
            offset = words[wordOffset + i];
            bytes[out++] = (byte) (offset >> 24);
            bytes[out++] = (byte) (offset >> 16);
            bytes[out++] = (byte) (offset >> 8);
            bytes[out++] = (byte) offset;
        }

    }

    /**
     * length is a count; adding offset turns it into the end index. A length of 0 writes nothing.
     */
    private static void fill(byte[] bytes, int offset, int length, byte value) {
        length += offset;

        for (int i = offset; i < length; ++i) {
            bytes[i] = value;
        }

    }

    /**
     * This returns the live state object, not a copy, so changes a caller makes affect this
     * digest.
     */
    protected DigestState getState() {
        return this.state;
    }

    /**
     * This copies into the existing state object and keeps the reference. SHAState.copyTo throws
     * IllegalArgumentException unless other is exactly a SHAState. The finished flag is cleared
     * because the restored state is mid-message.
     */
    protected void setState(DigestState other) {
        other.copyTo(this.state);
        super.finished = false;
    }
}
