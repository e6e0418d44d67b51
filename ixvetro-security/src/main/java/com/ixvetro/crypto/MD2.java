/*
 * Computes an MD2 digest by collecting input in a 16-byte buffer inside an MD2State. processBlock
 * mixes each full buffer into the running state and checksum. finish pads and closes a copy of the
 * work, appends the checksum as a last block and copies the state into digest. getState and
 * setState let callers snapshot and restore progress.
 */
package com.ixvetro.crypto;

public final class MD2 extends DigestBase {
    private static final int SBOX[] = {
        41, 46, 67, 201, 162, 216, 124, 1, 61, 54, 84, 161, 236, 240, 6, 19,
        98, 167, 5, 243, 192, 199, 115, 140, 152, 147, 43, 217, 188, 76, 130, 202,
        30, 155, 87, 60, 253, 212, 224, 22, 103, 66, 111, 24, 138, 23, 229, 18,
        190, 78, 196, 214, 218, 158, 222, 73, 160, 251, 245, 142, 187, 47, 238, 122,
        169, 104, 121, 145, 21, 178, 7, 63, 148, 194, 16, 137, 11, 34, 95, 33,
        128, 127, 93, 154, 90, 144, 50, 39, 53, 62, 204, 231, 191, 247, 151, 3,
        255, 25, 48, 179, 72, 165, 181, 209, 215, 94, 146, 42, 172, 86, 170, 198,
        79, 184, 56, 210, 150, 164, 125, 182, 118, 252, 107, 226, 156, 116, 4, 241,
        69, 157, 112, 89, 100, 113, 135, 32, 134, 91, 207, 101, 230, 45, 168, 2,
        27, 96, 37, 173, 174, 176, 185, 246, 28, 70, 97, 105, 52, 64, 126, 15,
        85, 71, 163, 35, 221, 81, 175, 58, 195, 92, 249, 206, 186, 197, 234, 38,
        44, 83, 13, 110, 133, 40, 132, 9, 211, 223, 205, 244, 65, 129, 77, 82,
        106, 220, 55, 200, 108, 193, 171, 250, 36, 225, 123, 8, 12, 189, 177, 74,
        120, 136, 149, 139, 227, 99, 232, 109, 233, 203, 213, 254, 59, 0, 29, 57,
        242, 239, 183, 14, 102, 88, 208, 228, 166, 119, 114, 248, 235, 117, 75, 10,
        49, 68, 80, 180, 143, 237, 31, 26, 219, 153, 141, 51, 159, 17, 131, 20
    };

    private static final byte[] ZERO_BLOCK = new byte[16];
    private MD2State state = new MD2State (this);

    /**
     * Constructor.
     */
    public MD2 () {
        super.digest = new byte[16];
        super.finished = false;
    }

    /**
     * Reset the computation.
     */
    public void reset () {
        if (state != null)
            state.reset ();
        super.finished = false;
    }

    /**
     * Return the algorithm identifier.
     */
    public AlgorithmIdentifier getAlgorithmId () {
        return StandardAlgorithmIds.md2Identifier;
    }

    /**
     * Return the block size of the underlying digest function.
     */
    public int getBlockSize () {
        return 16;
    }


    /**
     * Return the output length of the underlying digest function.
     */
    public int getDigestLength () {
        return 16;
    }


    /**
     * Update the digest with a byte of data.
     * @param input The byte to digest.
     */
    public void update (byte input) {
        int index = state.bufferPos;
        // The position wraps through & 0xf: a byte written at index 15 sets bufferPos to 0, which
        // triggers processBlock.
        state.bufferPos = (state.bufferPos + 1) & 0xf;
        state.buffer[index] = input;
        if (state.bufferPos == 0)
            processBlock ();
        super.finished = false;
    }


    /**
     * Finish the digest.
     * Fills the array.
     */
    public void finish () {
        // Finishing works on the live state and then puts back this clone, so update can continue
        // the same message afterwards.
        MD2State save = (MD2State)state.clone ();
        // Padding always adds 1 to 16 bytes of value pad: with 13 bytes buffered it adds three 3s,
        // and with an empty buffer a whole block of 16s.
        int pad = 16 - state.bufferPos;
        for (int i = 0; i < pad; i++)
            update ((byte)pad);

        byte[] checksum = new byte[16];
        // The checksum is copied first because feeding it through update runs processBlock, which
        // rewrites state.checksum.
        System.arraycopy (state.checksum, 0, checksum, 0, 16);
        update (checksum);
        System.arraycopy (state.state, 0, digest, 0, 16);
        state = save;
        super.finished = true;
    }

    public String getAlgorithmName () {
        return "MD2";
    }


    private void processBlock () {
        // The 48-byte work block is the state, the input block and their XOR, in that order.
        byte[] buf = new byte[48];
        System.arraycopy (state.state, 0, buf, 0, 16);
        System.arraycopy (state.buffer, 0, buf, 16, 16);
        for (int j = 0; j < 16; j++)
            buf[32 + j] = (byte) (state.state[j] ^ state.buffer[j]);
        int t = 0;
        // There are eighteen passes; t chains from byte to byte and gains the pass number between
        // passes, modulo 256.
        for (int j = 0; j < 18; j++) {
            for (int k = 0; k < 48; k++) {
                buf[k] ^= SBOX[t];
                t = buf[k] & 0xff;
            }
            t = (t + j) & 0xff;
        }
        System.arraycopy (buf, 0, state.state, 0, 16);
        // Since & binds tighter than ^, the index is the unsigned buffer byte XOR t, which stays
        // within 0 to 255.
        t = state.checksum[15] & 0xff;
        for (int j = 0; j < 16; j++) {
            state.checksum[j] ^= SBOX[state.buffer[j] & 0xff ^ t];
            t = state.checksum[j] & 0xff;
        }
    }

    public Object clone () {
        MD2 md2 = new MD2 ();
        md2.state = (MD2State)state.clone ();
        System.arraycopy (digest, 0, md2.digest, 0, digest.length);
        md2.finished = finished;
        return md2;
    }

    /**
     * Returns the live state, not a copy.
     */
    protected DigestState getState () {
        return state;
    }

    /**
     * Copy the given state into this digest's state.
     */
    protected void setState (DigestState state) {
        // Copies values into the existing state, so the given object stays separate from this
        // digest.
        state.copyTo (this.state);
        super.finished = false;
    }

    /**
     * MD2State.reset uses this shared zero array as a copy source, so nothing may write into it.
     */
    static byte[] getZeroBlock () {
        return ZERO_BLOCK;
    }
}
