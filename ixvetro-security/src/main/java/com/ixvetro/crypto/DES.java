/*
 * Implements an eight-byte block cipher with a sixteen-round key schedule. It plugs into
 * BlockCipher through encryptBlock and decryptBlock, which both run the static cryptBlock, one
 * with the forward subkey array and one with the reversed array. A key arrives through either init
 * overload or setParams, is stored in the superclass, and is expanded by loadKeySchedule into two
 * 32-word schedules. An AlgorithmIdentifier then chooses mode 0 or mode 1, which is recorded in
 * super.blockSize; mode 1 also installs the IV carried by the identifier. Both schedules and the
 * two-word work buffer are instance state used by every block call, and reset zeroes all three, so
 * a key must be loaded again before the next block.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.KeyEncodingUtil;

public final class DES extends BlockCipher
{

    /**
     * Defaults to mode 0, the mode that toString reports without the "-CBC" suffix.
     */
    public DES()
    {
        this(0);
    }

    /**
     * Accepts only mode 0 or 1. Both branches allocate the same two-int work buffer that
     * cryptBlock reuses for every block, and any other value throws IllegalArgumentException
     * naming the mode.
     */
    public DES(int mode)
    {
        // Passes 8 to the superclass, the same eight bytes that loadWords reads and storeWords
        // writes for each block.
        super(8);
        if(mode == 0)
        {
            setMode(mode);
            workBlock = new int[2];
        } else
        if(mode == 1)
        {
            setMode(mode);
            workBlock = new int[2];
        } else
        {
            throw new IllegalArgumentException((new StringBuffer("invalid cipher mode ")).append(mode).toString());
        }
    }

    public void init(AlgorithmIdentifier algID, KeyObject initState)
        throws AlgorithmException, CryptoArgumentException
    {
        // Rejects any key that is not an EncodedKey, because the cast below and loadKeySchedule
        // both need its keyData bytes.
        if(!(initState instanceof EncodedKey))
            throw new CryptoArgumentException("The key is not an instance of SymmetricKey");
        if(initState == null)
            throw new CryptoArgumentException("Key cannot be null");
        // Calls the superclass setParams directly rather than this class's override, so resetChain
        // does not run here. The key lands in super.initialState, which the next line expands into
        // both schedules.
        super.setParams((EncodedKey)initState);
        loadKeySchedule((EncodedKey)super.initialState);
        // Clears the operation and algorithmParams before the IV is reset, so the reset and the
        // identifier handling below act only after the new key schedules are in place.
        clearOperation();
        super.algorithmParams = null;
        try
        {
            // A CipherException from clearing the superclass IV is rethrown as AlgorithmException
            // with the same message, matching this method's declared exceptions.
            setIV((byte[])null);
        }
        catch(CipherException ex)
        {
            throw new AlgorithmException(ex.getMessage());
        }
        // The identifier is applied after the IV was cleared, so in mode 1 the IV from the
        // identifier is the one that remains. State is then set to INITIALIZED last, overwriting
        // the IV_SET that setIv may have just stored.
        applyAlgorithmId(algID);
        state = CipherState.INITIALIZED;
    }

    /**
     * The mode number itself is stored in super.blockSize, which toString reads back, treating 1
     * as "-CBC".
     */
    private void setMode(int cipherMode)
    {
        if(cipherMode == 0)
        {
            super.blockSize = cipherMode;
        } else
        if(cipherMode == 1)
        {
            super.blockSize = cipherMode;
            // Mode 1 needs an IV, so setIv(null) keeps the current IV if there is one and
            // otherwise generates a random one.
            setIv(null);
        } else
        {
            throw new IllegalArgumentException((new StringBuffer("invalid cipher mode ")).append(cipherMode).toString());
        }
    }

    /**
     * Reads algif.oid, so algif must not be null. When the oid equals
     * StandardAlgorithmIds.sha1Identifier's oid, mode 0 is selected. When it equals
     * sha1WithRsaIdentifier's oid, mode 1 is selected and the IV bytes come from
     * KeyEncodingUtil.toBytes(algif). Any other oid throws AlgorithmException naming the
     * identifier.
     */
    private void applyAlgorithmId(AlgorithmIdentifier algif)
        throws AlgorithmException
    {
        if(algif.oid.equals(StandardAlgorithmIds.sha1Identifier.oid))
            setMode(0);
        else
        if(algif.oid.equals(StandardAlgorithmIds.sha1WithRsaIdentifier.oid))
        {
            setMode(1);
            // Runs after setMode(1) has already set or kept an IV, so these bytes replace it.
            setIv(KeyEncodingUtil.toBytes(algif));
        } else
        {
            throw new AlgorithmException((new StringBuffer("Unknown AlgorithmIdentifier ")).append(algif).append(" for DES").toString());
        }
    }

    /**
     * Picks the IV in three cases. A non-null argument is used as given. A null argument with an
     * existing IV re-applies that IV. A null argument with no IV draws blockSize2 random bytes
     * from getParams(). The error message is chosen to match the case.
     */
    private void setIv(byte iv[])
    {
        byte currentIv[] = getIV();
        String errMsg = "couldn't reset cipher IV";
        if(iv != null)
            errMsg = "couldn't set IV provided with algID";
        else
        if(currentIv != null)
            iv = currentIv;
        else
        if(currentIv == null)
        {
            // The array length is super.blockSize2, not the mode number stored in super.blockSize.
            iv = getParams().nextBytes(new byte[super.blockSize2]);
            errMsg = "couldn't randomize cipher IV";
        }
        try
        {
            setIV(iv);
        }
        catch(CipherException e)
        {
            // Any CipherException from setIV becomes an unchecked IllegalStateException whose text
            // is the chosen message, a colon, and the cause's text.
            throw new IllegalStateException((new StringBuffer(String.valueOf(errMsg))).append(":  ").append(e.toString()).toString());
        }
        // Reached only after setIV succeeded.
        state = CipherState.IV_SET;
    }

    /**
     * Allocates fresh 32-int arrays on every call, two words per round for sixteen rounds,
     * replacing any arrays that reset zeroed. keyData is read up to byte index 7, so it needs at
     * least eight bytes.
     */
    private void loadKeySchedule(EncodedKey theKey)
        throws CryptoArgumentException
    {
        encryptKeys = new int[32];
        decryptKeys = new int[32];
        generateSubkeys(theKey.keyData, encryptKeys, true);
        generateSubkeys(theKey.keyData, decryptKeys, false);
    }

    /**
     * Same work as encryptBlock, but with the reversed schedule, so running one after the other
     * with the same key returns the input.
     */
    protected void decryptBlock(byte cipherText[], int offset, byte plainText[], int blockOffset)
        throws CipherException
    {
        cryptBlock(cipherText, offset, plainText, blockOffset, decryptKeys, workBlock);
    }

    /**
     * Uses the shared workBlock, so one instance cannot process two blocks at the same time.
     */
    protected void encryptBlock(byte plainText[], int offset, byte cipherText[], int blockOffset)
        throws CipherException
    {
        cryptBlock(plainText, offset, cipherText, blockOffset, encryptKeys, workBlock);
    }

    /**
     * After this call both schedules are all zero until init or setParams loads a key again.
     */
    public void reset()
    {
        super.reset();
        ByteUtil.fill(encryptKeys, 0);
        ByteUtil.fill(decryptKeys, 0);
        ByteUtil.fill(workBlock, 0);
    }

    public String toString()
    {
        // For example, mode 1 with a key present gives "DES-CBC; key set", and mode 0 without
        // shared params gives "DES".
        return (new StringBuffer("DES")).append(super.blockSize == 1 ? "-CBC" : "").append(getSharedParams() == null ? "" : "; key set").toString();
    }

    /**
     * Changes only the mode and IV through the identifier and clears the operation. It keeps the
     * loaded key schedules and, unlike the two-argument init, does not set state to INITIALIZED.
     */
    public void init(AlgorithmIdentifier algidInit)
        throws AlgorithmException
    {
        applyAlgorithmId(algidInit);
        clearOperation();
    }

    /**
     * Re-keys the cipher: the superclass stores the key, both schedules are rebuilt from
     * super.initialState, and the operation and the chain are reset.
     */
    public void setParams(EncodedKey newParams)
        throws CryptoArgumentException
    {
        super.setParams(newParams);
        loadKeySchedule((EncodedKey)super.initialState);
        clearOperation();
        resetChain();
    }

    /**
     * Builds sixteen pairs of subkey words from an eight-byte key. The key bits are first selected
     * through permutedChoice1. Then, for each round, each 28-bit half is rotated by keyShifts[i]
     * and 48 bits are selected through permutedChoice2 into eight 6-bit groups in kn. When e is
     * false, the round pairs are reversed for decryption.
     */
    static void generateSubkeys(byte key[], int keygen[], boolean e)
    {
        int pc1m[] = new int[56];
        int pcr[] = new int[56];
        int kn[] = new int[8];
        for(int j = 0; j < 56; j++)
        {
            // Table entries are 1-based and count bits from the most significant bit of key[0].
            // For example, entry 57 gives l=56, which tests key[7] & bitMasks[0] (128), the top
            // bit of the last byte.
            int l = permutedChoice1[j] - 1;
            pc1m[j] = (key[l >> 3] & bitMasks[l & 7]) == 0 ? 0 : 1;
        }

        for(int i = 0; i < 16; i++)
        {
            // kn collects the bits with OR, so it must start at zero for every round.
            ByteUtil.fill(kn, 0);
            for(int j = 0; j < 56; j++)
            {
                // keyShifts holds total rotation amounts, not per-round steps, so every round
                // rotates pc1m from its original order. Each half wraps within itself. For
                // example, with i=1 (shift 2) and j=27, l=29 is at least 28, so pcr[27]=pc1m[1].
                // With i=15 (shift 28) and j=55, l=83 gives pc1m[55].
                int l = j + keyShifts[i];
                pcr[j] = pc1m[l < (j >= 28 ? 56 : 28) ? l : l - 28];
            }

            for(int j = 0; j < 48; j++)
            {
                if(pcr[permutedChoice2[j] - 1] != 0)
                {
                    int l = j % 6;
                    // bitMasks[l]>>2 maps positions 0..5 to 32, 16, 8, 4, 2, 1, so each kn entry
                    // holds one 6-bit group. For example, j=7 goes to kn[1] with 64>>2=16.
                    kn[j / 6] |= bitMasks[l] >> 2;
                }
            }

            // Each kn value is at most 63, so each occupies the low six bits of its own byte. The
            // even word packs groups 0, 2, 4, 6 from the top byte down, and the odd word packs 1,
            // 3, 5, 7. cryptBlock relies on exactly this byte order when choosing spBoxes.
            keygen[2 * i] = kn[0] << 24 | kn[2] << 16 | kn[4] << 8 | kn[6];
            keygen[2 * i + 1] = kn[1] << 24 | kn[3] << 16 | kn[5] << 8 | kn[7];
        }

        // the decryption schedule uses the round subkeys in reverse order
        if(!e)
        {
            // i runs 0, 2, ..., 14, swapping pair (i, i+1) with (30-i, 31-i). For example, i=0
            // exchanges words 0-1 with 30-31, and i=14 exchanges 14-15 with 16-17, so no pair is
            // swapped twice.
            for(int i = 0; i < 16; i += 2)
            {
                int tmp = keygen[i];
                keygen[i] = keygen[30 - i];
                keygen[30 - i] = tmp;
                tmp = keygen[i + 1];
                keygen[i + 1] = keygen[31 - i];
                keygen[31 - i] = tmp;
            }

        }
        // Zeroes the temporary arrays that held key bits before returning.
        ByteUtil.fill(pc1m, 0);
        ByteUtil.fill(pcr, 0);
        ByteUtil.fill(kn, 0);
    }

    /**
     * Reads eight bytes from inOffset as two big-endian ints. The & 0xff stops sign extension of
     * negative bytes from setting the high bits. For example, byte 0x80 contributes 0x80000000 in
     * the first shift, not 0xFFFFFF80 spread across the word.
     */
    private static void loadWords(byte incoming[], int inOffset, int work[])
    {
        work[0] = (incoming[inOffset++] & 0xff) << 24 | (incoming[inOffset++] & 0xff) << 16 | (incoming[inOffset++] & 0xff) << 8 | incoming[inOffset++] & 0xff;
        work[1] = (incoming[inOffset++] & 0xff) << 24 | (incoming[inOffset++] & 0xff) << 16 | (incoming[inOffset++] & 0xff) << 8 | incoming[inOffset++] & 0xff;
    }

    /**
     * Writes the inverse of loadWords: two big-endian ints back to eight bytes from outOffset. The
     * byte casts keep only the low eight bits of each shift.
     */
    private static void storeWords(byte outgoing[], int outOffset, int words[])
    {
        outgoing[outOffset++] = (byte)(words[0] >> 24);
        outgoing[outOffset++] = (byte)(words[0] >> 16);
        outgoing[outOffset++] = (byte)(words[0] >> 8);
        outgoing[outOffset++] = (byte)words[0];
        outgoing[outOffset++] = (byte)(words[1] >> 24);
        outgoing[outOffset++] = (byte)(words[1] >> 16);
        outgoing[outOffset++] = (byte)(words[1] >> 8);
        outgoing[outOffset++] = (byte)words[1];
    }

    /**
     * Uses >>> so the bits wrapping around are not filled with sign bits. Callers pass amounts
     * between 1 and 20.
     */
    private static int rotateLeft(int value, int rotation)
    {
        return value << rotation | value >>> 32 - rotation;
    }

    /**
     * Mirror of rotateLeft, using the unsigned shift for the same reason.
     */
    private static int rotateRight(int value, int rotation)
    {
        return value >>> rotation | value << 32 - rotation;
    }

    /**
     * Rearranges the bits of the two halves through five masked exchanges, each combined with a
     * rotation. The tail of cryptBlock applies the same masks in reverse order with opposite
     * rotations to undo it.
     */
    private static void initialPermutation(int blockWork[])
    {
        blockWork[1] = rotateLeft(blockWork[1], 4);
        // tmp keeps only the bits where the two words differ under the mask. XOR-ing tmp into both
        // words swaps exactly those bits and leaves the rest untouched.
        int tmp = (blockWork[0] ^ blockWork[1]) & 0xf0f0f0f0;
        blockWork[0] ^= tmp;
        blockWork[1] = rotateRight(blockWork[1] ^ tmp, 20);
        tmp = (blockWork[0] ^ blockWork[1]) & -65536;
        blockWork[0] ^= tmp;
        blockWork[1] = rotateRight(blockWork[1] ^ tmp, 18);
        tmp = (blockWork[0] ^ blockWork[1]) & 0x33333333;
        blockWork[0] ^= tmp;
        blockWork[1] = rotateRight(blockWork[1] ^ tmp, 6);
        tmp = (blockWork[0] ^ blockWork[1]) & 0xff00ff;
        blockWork[0] ^= tmp;
        blockWork[1] = rotateLeft(blockWork[1] ^ tmp, 9);
        tmp = (blockWork[0] ^ blockWork[1]) & 0xaaaaaaaa;
        blockWork[0] = rotateLeft(blockWork[0] ^ tmp, 1);
        blockWork[1] ^= tmp;
    }

    /**
     * Performs the DES encryption or decryption algorithm in a single chunk.
     * Note: this method does not save and restore cipher state.
     * @param incoming Either a complete block's worth of bytes to be decrypted or encrypted.
     * @param ioffset Offset in <i>incoming</i> array at which input bytes begin.
     * @param outgoing An array into which the decrypted of encrypted result will be placed.
     * @param ooffset The index in <i>outgoing</i> array to begin copying output to.
     * @param schedule An array containing the appropriate DES subkeys for encryption or decryption.
     * @param work An array used to hold intermediate DES cipher state.
     */
    static void cryptBlock(byte incoming[], int ioffset, byte outgoing[], int ooffset, int schedule[], int work[])
    {
        // work is overwritten from the input first, so whatever it held before does not affect the
        // result.
        loadWords(incoming, ioffset, work);
        initialPermutation(work);
        // Each iteration runs two rounds: the first updates work[0] from work[1] with schedule
        // words 4i and 4i+1, and the second updates work[1] from work[0] with words 4i+2 and 4i+3.
        // This alternation replaces explicit half swaps, and eight iterations use all 32 words,
        // with iteration 7 reading words 28 to 31.
        for(int i = 0; i < 8; i++)
        {
            // Even schedule words carry 6-bit groups 0, 2, 4, 6 from the top byte down. The
            // lookups therefore take the top byte to spBoxes[0] and the bottom byte to spBoxes[6].
            // The & 0x3f also discards the sign bits that >> copies in.
            int j = rotateRight(work[1], 4) ^ schedule[4 * i];
            work[0] ^= spBoxes[6][j & 0x3f] ^ spBoxes[4][j >> 8 & 0x3f] ^ spBoxes[2][j >> 16 & 0x3f] ^ spBoxes[0][j >> 24 & 0x3f];
            // The odd word pairs with the unrotated half and reaches spBoxes 1, 3, 5, 7 in the
            // same top-to-bottom order.
            j = work[1] ^ schedule[4 * i + 1];
            work[0] ^= spBoxes[7][j & 0x3f] ^ spBoxes[5][j >> 8 & 0x3f] ^ spBoxes[3][j >> 16 & 0x3f] ^ spBoxes[1][j >> 24 & 0x3f];
            j = rotateRight(work[0], 4) ^ schedule[4 * i + 2];
            work[1] ^= spBoxes[6][j & 0x3f] ^ spBoxes[4][j >> 8 & 0x3f] ^ spBoxes[2][j >> 16 & 0x3f] ^ spBoxes[0][j >> 24 & 0x3f];
            j = work[0] ^ schedule[4 * i + 3];
            work[1] ^= spBoxes[7][j & 0x3f] ^ spBoxes[5][j >> 8 & 0x3f] ^ spBoxes[3][j >> 16 & 0x3f] ^ spBoxes[1][j >> 24 & 0x3f];
        }

        // Undoes initialPermutation step by step, using the same masks in reverse order with each
        // rotation inverted.
        work[1] = rotateRight(work[1], 1);
        int tmp = (work[0] ^ work[1]) & 0xaaaaaaaa;
        work[1] ^= tmp;
        work[0] = rotateRight(work[0] ^ tmp, 9);
        tmp = (work[0] ^ work[1]) & 0xff00ff;
        work[1] ^= tmp;
        work[0] = rotateLeft(work[0] ^ tmp, 6);
        tmp = (work[0] ^ work[1]) & 0x33333333;
        work[1] ^= tmp;
        work[0] = rotateLeft(work[0] ^ tmp, 18);
        tmp = (work[0] ^ work[1]) & -65536;
        work[1] ^= tmp;
        work[0] = rotateLeft(work[0] ^ tmp, 20);
        tmp = (work[0] ^ work[1]) & 0xf0f0f0f0;
        work[1] ^= tmp;
        work[0] = rotateRight(work[0] ^ tmp, 4);
        // Exchanges the halves before writing, because the final round leaves them in the opposite
        // order from the one the output needs.
        tmp = work[0];
        work[0] = work[1];
        work[1] = tmp;
        storeWords(outgoing, ooffset, work);
    }

    /**
     * Forward subkey schedule, 32 words, built by loadKeySchedule and zeroed by reset.
     */
    private int encryptKeys[];
    /**
     * Same subkeys as encryptKeys but with the round pairs reversed, so decryptBlock can share
     * cryptBlock.
     */
    private int decryptKeys[];
    /**
     * Two-int scratch buffer holding the block halves during cryptBlock; it is allocated in the
     * constructor and reused by every block.
     */
    private int workBlock[];
    /**
     * 56 one-based bit positions into the eight-byte key. The largest entry, 63, reaches byte 7,
     * and the first 28 and the last 28 entries form the two halves that generateSubkeys rotates
     * separately.
     */
    private static final int permutedChoice1[] = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 
        42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 
        27, 19, 11, 3, 60, 52, 44, 36, 63, 55, 
        47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 
        30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 
        13, 5, 28, 20, 12, 4
    };
    /**
     * Total rotation per round, for sixteen rounds. Each entry is added to the original position
     * rather than to the previous round's result.
     */
    private static final int keyShifts[] = {
        1, 2, 4, 6, 8, 10, 12, 14, 15, 17, 
        19, 21, 23, 25, 27, 28
    };
    /**
     * 48 one-based positions into the rotated 56-bit array, read six at a time into the eight kn
     * groups.
     */
    private static final int permutedChoice2[] = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 
        21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 
        27, 20, 13, 2, 41, 52, 31, 37, 47, 55, 
        30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 
        34, 53, 46, 42, 50, 36, 29, 32
    };
    /**
     * Single-bit masks indexed from the most significant bit: index 0 gives 128 and index 7 gives
     * 1.
     */
    private static final int bitMasks[] = {
        128, 64, 32, 16, 8, 4, 2, 1
    };
    /**
     * Eight lookup tables of 64 ints each, indexed by the 6-bit values that cryptBlock extracts
     * from each byte.
     */
    private static final int spBoxes[][];

    static 
    {
        // Fills each 64-entry table and then assigns the whole array to spBoxes at the end.
        // Indexes not assigned keep Java's default value of zero.
        int tmp[][] = new int[8][];
        int elem[] = new int[64];
        elem[0] = 0x1010400;
        elem[2] = 0x10000;
        elem[3] = 0x1010404;
        elem[4] = 0x1010004;
        elem[5] = 0x10404;
        elem[6] = 4;
        elem[7] = 0x10000;
        elem[8] = 1024;
        elem[9] = 0x1010400;
        elem[10] = 0x1010404;
        elem[11] = 1024;
        elem[12] = 0x1000404;
        elem[13] = 0x1010004;
        elem[14] = 0x1000000;
        elem[15] = 4;
        elem[16] = 1028;
        elem[17] = 0x1000400;
        elem[18] = 0x1000400;
        elem[19] = 66560;
        elem[20] = 66560;
        elem[21] = 0x1010000;
        elem[22] = 0x1010000;
        elem[23] = 0x1000404;
        elem[24] = 65540;
        elem[25] = 0x1000004;
        elem[26] = 0x1000004;
        elem[27] = 65540;
        elem[29] = 1028;
        elem[30] = 0x10404;
        elem[31] = 0x1000000;
        elem[32] = 0x10000;
        elem[33] = 0x1010404;
        elem[34] = 4;
        elem[35] = 0x1010000;
        elem[36] = 0x1010400;
        elem[37] = 0x1000000;
        elem[38] = 0x1000000;
        elem[39] = 1024;
        elem[40] = 0x1010004;
        elem[41] = 0x10000;
        elem[42] = 66560;
        elem[43] = 0x1000004;
        elem[44] = 1024;
        elem[45] = 4;
        elem[46] = 0x1000404;
        elem[47] = 0x10404;
        elem[48] = 0x1010404;
        elem[49] = 65540;
        elem[50] = 0x1010000;
        elem[51] = 0x1000404;
        elem[52] = 0x1000004;
        elem[53] = 1028;
        elem[54] = 0x10404;
        elem[55] = 0x1010400;
        elem[56] = 1028;
        elem[57] = 0x1000400;
        elem[58] = 0x1000400;
        elem[60] = 65540;
        elem[61] = 66560;
        elem[63] = 0x1010004;
        tmp[0] = elem;
        elem = new int[64];
        elem[0] = 0x80108020;
        elem[1] = 0x80008000;
        elem[2] = 32768;
        elem[3] = 0x108020;
        elem[4] = 0x100000;
        elem[5] = 32;
        elem[6] = 0x80100020;
        elem[7] = 0x80008020;
        elem[8] = 0x80000020;
        elem[9] = 0x80108020;
        elem[10] = 0x80108000;
        elem[11] = 0x80000000;
        elem[12] = 0x80008000;
        elem[13] = 0x100000;
        elem[14] = 32;
        elem[15] = 0x80100020;
        elem[16] = 0x108000;
        elem[17] = 0x100020;
        elem[18] = 0x80008020;
        elem[20] = 0x80000000;
        elem[21] = 32768;
        elem[22] = 0x108020;
        elem[23] = 0x80100000;
        elem[24] = 0x100020;
        elem[25] = 0x80000020;
        elem[27] = 0x108000;
        elem[28] = 32800;
        elem[29] = 0x80108000;
        elem[30] = 0x80100000;
        elem[31] = 32800;
        elem[33] = 0x108020;
        elem[34] = 0x80100020;
        elem[35] = 0x100000;
        elem[36] = 0x80008020;
        elem[37] = 0x80100000;
        elem[38] = 0x80108000;
        elem[39] = 32768;
        elem[40] = 0x80100000;
        elem[41] = 0x80008000;
        elem[42] = 32;
        elem[43] = 0x80108020;
        elem[44] = 0x108020;
        elem[45] = 32;
        elem[46] = 32768;
        elem[47] = 0x80000000;
        elem[48] = 32800;
        elem[49] = 0x80108000;
        elem[50] = 0x100000;
        elem[51] = 0x80000020;
        elem[52] = 0x100020;
        elem[53] = 0x80008020;
        elem[54] = 0x80000020;
        elem[55] = 0x100020;
        elem[56] = 0x108000;
        elem[58] = 0x80008000;
        elem[59] = 32800;
        elem[60] = 0x80000000;
        elem[61] = 0x80100020;
        elem[62] = 0x80108020;
        elem[63] = 0x108000;
        tmp[1] = elem;
        elem = new int[64];
        elem[0] = 520;
        elem[1] = 0x8020200;
        elem[3] = 0x8020008;
        elem[4] = 0x8000200;
        elem[6] = 131592;
        elem[7] = 0x8000200;
        elem[8] = 131080;
        elem[9] = 134217736;
        elem[10] = 134217736;
        elem[11] = 131072;
        elem[12] = 0x8020208;
        elem[13] = 131080;
        elem[14] = 0x8020000;
        elem[15] = 520;
        elem[16] = 0x8000000;
        elem[17] = 8;
        elem[18] = 0x8020200;
        elem[19] = 512;
        elem[20] = 131584;
        elem[21] = 0x8020000;
        elem[22] = 0x8020008;
        elem[23] = 131592;
        elem[24] = 0x8000208;
        elem[25] = 131584;
        elem[26] = 131072;
        elem[27] = 0x8000208;
        elem[28] = 8;
        elem[29] = 0x8020208;
        elem[30] = 512;
        elem[31] = 0x8000000;
        elem[32] = 0x8020200;
        elem[33] = 0x8000000;
        elem[34] = 131080;
        elem[35] = 520;
        elem[36] = 131072;
        elem[37] = 0x8020200;
        elem[38] = 0x8000200;
        elem[40] = 512;
        elem[41] = 131080;
        elem[42] = 0x8020208;
        elem[43] = 0x8000200;
        elem[44] = 134217736;
        elem[45] = 512;
        elem[47] = 0x8020008;
        elem[48] = 0x8000208;
        elem[49] = 131072;
        elem[50] = 0x8000000;
        elem[51] = 0x8020208;
        elem[52] = 8;
        elem[53] = 131592;
        elem[54] = 131584;
        elem[55] = 134217736;
        elem[56] = 0x8020000;
        elem[57] = 0x8000208;
        elem[58] = 520;
        elem[59] = 0x8020000;
        elem[60] = 131592;
        elem[61] = 8;
        elem[62] = 0x8020008;
        elem[63] = 131584;
        tmp[2] = elem;
        elem = new int[64];
        elem[0] = 8396801;
        elem[1] = 8321;
        elem[2] = 8321;
        elem[3] = 128;
        elem[4] = 8396928;
        elem[5] = 8388737;
        elem[6] = 8388609;
        elem[7] = 8193;
        elem[9] = 8396800;
        elem[10] = 8396800;
        elem[11] = 8396929;
        elem[12] = 129;
        elem[14] = 8388736;
        elem[15] = 8388609;
        elem[16] = 1;
        elem[17] = 8192;
        elem[18] = 0x800000;
        elem[19] = 8396801;
        elem[20] = 128;
        elem[21] = 0x800000;
        elem[22] = 8193;
        elem[23] = 8320;
        elem[24] = 8388737;
        elem[25] = 1;
        elem[26] = 8320;
        elem[27] = 8388736;
        elem[28] = 8192;
        elem[29] = 8396928;
        elem[30] = 8396929;
        elem[31] = 129;
        elem[32] = 8388736;
        elem[33] = 8388609;
        elem[34] = 8396800;
        elem[35] = 8396929;
        elem[36] = 129;
        elem[39] = 8396800;
        elem[40] = 8320;
        elem[41] = 8388736;
        elem[42] = 8388737;
        elem[43] = 1;
        elem[44] = 8396801;
        elem[45] = 8321;
        elem[46] = 8321;
        elem[47] = 128;
        elem[48] = 8396929;
        elem[49] = 129;
        elem[50] = 1;
        elem[51] = 8192;
        elem[52] = 8388609;
        elem[53] = 8193;
        elem[54] = 8396928;
        elem[55] = 8388737;
        elem[56] = 8193;
        elem[57] = 8320;
        elem[58] = 0x800000;
        elem[59] = 8396801;
        elem[60] = 128;
        elem[61] = 0x800000;
        elem[62] = 8192;
        elem[63] = 8396928;
        tmp[3] = elem;
        elem = new int[64];
        elem[0] = 256;
        elem[1] = 34078976;
        elem[2] = 34078720;
        elem[3] = 0x42000100;
        elem[4] = 524288;
        elem[5] = 256;
        elem[6] = 0x40000000;
        elem[7] = 34078720;
        elem[8] = 0x40080100;
        elem[9] = 524288;
        elem[10] = 33554688;
        elem[11] = 0x40080100;
        elem[12] = 0x42000100;
        elem[13] = 0x42080000;
        elem[14] = 524544;
        elem[15] = 0x40000000;
        elem[16] = 33554432;
        elem[17] = 0x40080000;
        elem[18] = 0x40080000;
        elem[20] = 0x40000100;
        elem[21] = 0x42080100;
        elem[22] = 0x42080100;
        elem[23] = 33554688;
        elem[24] = 0x42080000;
        elem[25] = 0x40000100;
        elem[27] = 0x42000000;
        elem[28] = 34078976;
        elem[29] = 33554432;
        elem[30] = 0x42000000;
        elem[31] = 524544;
        elem[32] = 524288;
        elem[33] = 0x42000100;
        elem[34] = 256;
        elem[35] = 33554432;
        elem[36] = 0x40000000;
        elem[37] = 34078720;
        elem[38] = 0x42000100;
        elem[39] = 0x40080100;
        elem[40] = 33554688;
        elem[41] = 0x40000000;
        elem[42] = 0x42080000;
        elem[43] = 34078976;
        elem[44] = 0x40080100;
        elem[45] = 256;
        elem[46] = 33554432;
        elem[47] = 0x42080000;
        elem[48] = 0x42080100;
        elem[49] = 524544;
        elem[50] = 0x42000000;
        elem[51] = 0x42080100;
        elem[52] = 34078720;
        elem[54] = 0x40080000;
        elem[55] = 0x42000000;
        elem[56] = 524544;
        elem[57] = 33554688;
        elem[58] = 0x40000100;
        elem[59] = 524288;
        elem[61] = 0x40080000;
        elem[62] = 34078976;
        elem[63] = 0x40000100;
        tmp[4] = elem;
        elem = new int[64];
        elem[0] = 0x20000010;
        elem[1] = 0x20400000;
        elem[2] = 16384;
        elem[3] = 0x20404010;
        elem[4] = 0x20400000;
        elem[5] = 16;
        elem[6] = 0x20404010;
        elem[7] = 0x400000;
        elem[8] = 0x20004000;
        elem[9] = 0x404010;
        elem[10] = 0x400000;
        elem[11] = 0x20000010;
        elem[12] = 0x400010;
        elem[13] = 0x20004000;
        elem[14] = 0x20000000;
        elem[15] = 16400;
        elem[17] = 0x400010;
        elem[18] = 0x20004010;
        elem[19] = 16384;
        elem[20] = 0x404000;
        elem[21] = 0x20004010;
        elem[22] = 16;
        elem[23] = 0x20400010;
        elem[24] = 0x20400010;
        elem[26] = 0x404010;
        elem[27] = 0x20404000;
        elem[28] = 16400;
        elem[29] = 0x404000;
        elem[30] = 0x20404000;
        elem[31] = 0x20000000;
        elem[32] = 0x20004000;
        elem[33] = 16;
        elem[34] = 0x20400010;
        elem[35] = 0x404000;
        elem[36] = 0x20404010;
        elem[37] = 0x400000;
        elem[38] = 16400;
        elem[39] = 0x20000010;
        elem[40] = 0x400000;
        elem[41] = 0x20004000;
        elem[42] = 0x20000000;
        elem[43] = 16400;
        elem[44] = 0x20000010;
        elem[45] = 0x20404010;
        elem[46] = 0x404000;
        elem[47] = 0x20400000;
        elem[48] = 0x404010;
        elem[49] = 0x20404000;
        elem[51] = 0x20400010;
        elem[52] = 16;
        elem[53] = 16384;
        elem[54] = 0x20400000;
        elem[55] = 0x404010;
        elem[56] = 16384;
        elem[57] = 0x400010;
        elem[58] = 0x20004010;
        elem[60] = 0x20404000;
        elem[61] = 0x20000000;
        elem[62] = 0x400010;
        elem[63] = 0x20004010;
        tmp[5] = elem;
        elem = new int[64];
        elem[0] = 0x200000;
        elem[1] = 69206018;
        elem[2] = 67110914;
        elem[4] = 2048;
        elem[5] = 67110914;
        elem[6] = 2099202;
        elem[7] = 69208064;
        elem[8] = 69208066;
        elem[9] = 0x200000;
        elem[11] = 67108866;
        elem[12] = 2;
        elem[13] = 67108864;
        elem[14] = 69206018;
        elem[15] = 2050;
        elem[16] = 67110912;
        elem[17] = 2099202;
        elem[18] = 0x200002;
        elem[19] = 67110912;
        elem[20] = 67108866;
        elem[21] = 69206016;
        elem[22] = 69208064;
        elem[23] = 0x200002;
        elem[24] = 69206016;
        elem[25] = 2048;
        elem[26] = 2050;
        elem[27] = 69208066;
        elem[28] = 2099200;
        elem[29] = 2;
        elem[30] = 67108864;
        elem[31] = 2099200;
        elem[32] = 67108864;
        elem[33] = 2099200;
        elem[34] = 0x200000;
        elem[35] = 67110914;
        elem[36] = 67110914;
        elem[37] = 69206018;
        elem[38] = 69206018;
        elem[39] = 2;
        elem[40] = 0x200002;
        elem[41] = 67108864;
        elem[42] = 67110912;
        elem[43] = 0x200000;
        elem[44] = 69208064;
        elem[45] = 2050;
        elem[46] = 2099202;
        elem[47] = 69208064;
        elem[48] = 2050;
        elem[49] = 67108866;
        elem[50] = 69208066;
        elem[51] = 69206016;
        elem[52] = 2099200;
        elem[54] = 2;
        elem[55] = 69208066;
        elem[57] = 2099202;
        elem[58] = 69206016;
        elem[59] = 2048;
        elem[60] = 67108866;
        elem[61] = 67110912;
        elem[62] = 2048;
        elem[63] = 0x200002;
        tmp[6] = elem;
        elem = new int[64];
        elem[0] = 0x10001040;
        elem[1] = 4096;
        elem[2] = 0x40000;
        elem[3] = 0x10041040;
        elem[4] = 0x10000000;
        elem[5] = 0x10001040;
        elem[6] = 64;
        elem[7] = 0x10000000;
        elem[8] = 0x40040;
        elem[9] = 0x10040000;
        elem[10] = 0x10041040;
        elem[11] = 266240;
        elem[12] = 0x10041000;
        elem[13] = 266304;
        elem[14] = 4096;
        elem[15] = 64;
        elem[16] = 0x10040000;
        elem[17] = 0x10000040;
        elem[18] = 0x10001000;
        elem[19] = 4160;
        elem[20] = 266240;
        elem[21] = 0x40040;
        elem[22] = 0x10040040;
        elem[23] = 0x10041000;
        elem[24] = 4160;
        elem[27] = 0x10040040;
        elem[28] = 0x10000040;
        elem[29] = 0x10001000;
        elem[30] = 266304;
        elem[31] = 0x40000;
        elem[32] = 266304;
        elem[33] = 0x40000;
        elem[34] = 0x10041000;
        elem[35] = 4096;
        elem[36] = 64;
        elem[37] = 0x10040040;
        elem[38] = 4096;
        elem[39] = 266304;
        elem[40] = 0x10001000;
        elem[41] = 64;
        elem[42] = 0x10000040;
        elem[43] = 0x10040000;
        elem[44] = 0x10040040;
        elem[45] = 0x10000000;
        elem[46] = 0x40000;
        elem[47] = 0x10001040;
        elem[49] = 0x10041040;
        elem[50] = 0x40040;
        elem[51] = 0x10000040;
        elem[52] = 0x10040000;
        elem[53] = 0x10001000;
        elem[54] = 0x10001040;
        elem[56] = 0x10041040;
        elem[57] = 266240;
        elem[58] = 266240;
        elem[59] = 4160;
        elem[60] = 4160;
        elem[61] = 0x40040;
        elem[62] = 0x10000000;
        elem[63] = 0x10041000;
        tmp[7] = elem;
        spBoxes = tmp;
    }
}
