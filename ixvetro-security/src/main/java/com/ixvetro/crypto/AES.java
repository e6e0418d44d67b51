package com.ixvetro.crypto;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.KeyEncodingUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 *
 * The Advanced Encryption Standard (AES) block cipher algorithm, based on
 * the Rijndael algorithm.
 * <p>
 * Only 128-bit blocks are supported; the key size can be 128, 192, or
 * 256 bits.<hr>
 */
public final class AES extends BlockCipher
{
    private AlgorithmIdentifier algId = null;

    /**
     * Parameter Nb, the number of 32-bit words in a block.
     */
    private int blockWords;

    /**
     * Parameter Nk, the number of 32-bit words in the key.
     */
    private int keyWords;

    /**
     * Parameter Nr, the number of rounds computed.
     */
    private int rounds;

    /**
     * The expanded key.
     */
    private int encKeys[];

    /**
     * The expanded key with InvMixColumn applied to the inner round keys.
     */
    private int decKeys[];

    /**
     * Keys to use on the last encrypt round.
     */
    private byte encLastKey[];

    /**
     * Keys to use on the last decrypt round.
     */
    private byte decLastKey[];

    /**
     * These states are block states, one word per column.
     */
    private int state0;

    private int state1;

    private int state2;

    private int state3;

    private int spare1;

    private int spare2;

    private int spare3;

    private int spare4;

    private int decryptTemp0;

    private int decryptTemp1;

    private int decryptTemp2;

    private int decryptTemp3;

    private int spare5;

    private int spare6;

    private int spare7;

    private int spare8;



    /**
     * GF(2^8) products: gfMulTable[x][z] is x * 2^z, 0 <= x <= 255,
     * 0 <= z <= 7.  For instance, gfMulTable[4][1] == gfMul(4, 2) == 8.<hr>
     */
    private static int gfMulTable[][] = new int[256][8];

    /**
     * The Rijndael round constants.<hr>
     */
    private static final int roundConstants[] = new int[30];

    /**
     * The forward S-box.<hr>
     */
    private static final int sBox[] = new int[256];

    /**
     * The inverse S-box.<hr>
     */
    private static final int invSBox[] = new int[256];

    /**
     * The first table for the optimized implementation of the forward AES
     * round (S-box combined with MixColumn).<hr>
     */
    private static final int encTable0[] = new int[256];

    /**
     * The second table for the optimized implementation of the forward AES
     * round.  Same as encTable0 with the bytes rotated.<hr>
     */
    private static final int encTable1[] = new int[256];

    /**
     * The third table for the optimized implementation of the forward AES
     * round.  Same as encTable0 with the bytes rotated.<hr>
     */
    private static final int encTable2[] = new int[256];

    /**
     * The fourth table for the optimized implementation of the forward AES
     * round.  Same as encTable0 with the bytes rotated.<hr>
     */
    private static final int encTable3[] = new int[256];

    /**
     * The first table for the optimized implementation of the inverse AES
     * round (inverse S-box combined with InvMixColumn).<hr>
     */
    private static final int decTable0[] = new int[256];

    /**
     * The second table for the optimized implementation of the inverse AES
     * round.  Same as decTable0 with the bytes rotated.<hr>
     */
    private static final int decTable1[] = new int[256];

    /**
     * The third table for the optimized implementation of the inverse AES
     * round.  Same as decTable0 with the bytes rotated.<hr>
     */
    private static final int decTable2[] = new int[256];

    /**
     * The fourth table for the optimized implementation of the inverse AES
     * round.  Same as decTable0 with the bytes rotated.<hr>
     */
    private static final int decTable3[] = new int[256];

    /**
     * The table used to mix (by applying the the AES [Inv]MixColumn
     * matrix) the word-keyed inverse keys to create the final & mixed
     * decryption keys.
     */
    private static final int invMixTable0[] = new int[256];

    /**
     * The table used to mix (by applying the the AES [Inv]MixColumn
     * matrix) the word-keyed inverse keys to create the final & mixed
     * decryption keys.
     */
    private static final int invMixTable1[] = new int[256];

    /**
     * The table used to mix (by applying the the AES [Inv]MixColumn
     * matrix) the word-keyed inverse keys to create the final & mixed
     * decryption keys.
     */
    private static final int invMixTable2[] = new int[256];

    /**
     * The table used to mix (by applying the the AES [Inv]MixColumn
     * matrix) the word-keyed inverse keys to create the final & mixed
     * decryption keys.
     */
    private static final int invMixTable3[] = new int[256];

    /**
     * Optional stream that receives the block state after each round.
     */
    private ObjectOutputStream traceStream = null;

    /**
     * The tables are shared by all instances and filled once, when the class loads.
     */
    static
    {
        initTables();
    }

    private static void initTables()
    {
        // prepare the tables used during key expansion:
        initMulTable();
        // Calls gfMul, so it must run after initMulTable.
        initRoundConstants();
        // The encryption and decryption tables read sBox and invSBox, so this must run before
        // them.
        initSBox();
        // prepare the tables used by the block encryption functions:
        initEncTables();
        // prepare the tables used by the block decryption functions:
        initDecTables();
        initInvMixTables();
    }

    /**
     * fill mulTable with appropriate values for Rijndael GF(2^8).<br>
     * For example, gfMulTable[3][1] = gfMul(3, 2) = 6.
     */
    private static void initMulTable()
    {
        int x;
        int order;
        for (x = 0; x < 256; x++)
        {
            // The entry for z = 0 is x times 1.
            gfMulTable[x][0] = x;
            for (order = 1; order < 8; order++)
            {
                // With the top bit clear, the shift stays below 0x100. Otherwise x^8 is replaced
                // by 0x1b. For example, 0x80 * 2 gives 0x1b.
                if ((gfMulTable[x][order - 1] >> 7 & 0x1) == 0)
                {
                    gfMulTable[x][order] = gfMulTable[x][order - 1] << 1;
                }
                else
                {
                    gfMulTable[x][order] = (((gfMulTable[x][order - 1] << 1) ^ 0x1b) & 0xff);
                }
            }
        }
    }

    /**
     * fill roundConstants with the successive powers of 2 in GF(2^8),
     * starting at index 1.<hr>
     */
    private static void initRoundConstants()
    {
        int x = 1;
        int z;

        // Fills indices 1 to 29 and leaves index 0 at zero. The values run 0x01, 0x02, 0x04 ...
        // 0x80, 0x1b, 0x36, held in the high byte.
        for (z = 2; z <= 30; z++)
        {
            roundConstants[z - 1] = ByteUtil.toInt((byte)x, (byte)0, (byte)0, (byte)0);
            x = gfMul(2, x & 0xff);
        }
    }

    /**
     * fill sBox and invSBox with appropriate values for Rijndael GF(2^8).<br>
     * For example, sBox[0x01] = 0x7c, invSBox[0x7c] = 0x01.<hr>
     */
    private static void initSBox()
    {
        int x;
        int y;

        for (x = 0; x < 256; x++)
        {
            y = gfInv(x);
            // Each set bit of the inverse adds 0x1f rotated left by that bit's position, followed
            // by the constant 0x63. For example, x = 0 gives y = 0 and sBox[0] = 0x63.
            sBox[x] = (y >> 0 & 0x01) * 0x1f ^ (y >> 1 & 0x01) * 0x3e ^
                      (y >> 2 & 0x01) * 0x7c ^ (y >> 3 & 0x01) * 0xf8 ^
                      (y >> 4 & 0x01) * 0xf1 ^ (y >> 5 & 0x01) * 0xe3 ^
                      (y >> 6 & 0x01) * 0xc7 ^ (y >> 7 & 0x01) * 0x8f ^
                      0x63;
            // sBox is a permutation of 0 to 255, so every invSBox entry is written exactly once.
            invSBox[sBox[x]] = x;
        }
    }

    /**
     * fill encTable[0:3] as described for the member tables.<hr>
     */
    private static void initEncTables()
    {
        int x;

        byte a;
        byte p2;
        byte p3;

        for (x = 0; x < 256; x++)
        {
            a = (byte) sBox[x];
            p2 = (byte) gfMul(sBox[x], 2);
            p3 = (byte) gfMul(sBox[x], 3);

            // The bytes are ordered so the >>> 24 lookups in encryptBlock2 land on the high byte.
            // Each word is one S-box output times the MixColumn column (2, 1, 1, 3). The other
            // three tables are this word rotated right by 8, 16 and 24 bits.
            encTable0[x] = ByteUtil.toInt(p2, a, a, p3);
            encTable1[x] = ByteUtil.toInt(p3, p2, a, a);
            encTable2[x] = ByteUtil.toInt(a, p3, p2, a);
            encTable3[x] = ByteUtil.toInt(a, a, p3, p2);
        }
    }

    /**
     * fill decTable[0:3] as described for the member tables.<hr>
     */
    private static void initDecTables()
    {
        int x;

        byte a;
        byte p2;
        byte p3;
        byte p4;

        for (x = 0; x < 256; x++)
        {
            // The InvMixColumn coefficients are 14, 9, 13 and 11, applied to the inverse S-box
            // output.
            a = (byte) gfMul(invSBox[x], 14);
            p2 = (byte) gfMul(invSBox[x], 9);
            p3 = (byte) gfMul(invSBox[x], 13);
            p4 = (byte) gfMul(invSBox[x], 11);

            decTable0[x] = ByteUtil.toInt(a, p2, p3, p4);
            decTable1[x] = ByteUtil.toInt(p4, a, p2, p3);
            decTable2[x] = ByteUtil.toInt(p3, p4, a, p2);
            decTable3[x] = ByteUtil.toInt(p2, p3, p4, a);
        }
    }

    private static void initInvMixTables()
    {
        int x;
        byte a;
        byte p2;
        byte p3;
        byte p4;

        for (x = 0; x < 256; x++)
        {
            // These use the same coefficients as decTable0 to decTable3 but without the inverse
            // S-box, because they transform round-key bytes, not state bytes.
            a = (byte) gfMul(x, 14);
            p2 = (byte) gfMul(x, 9);
            p3 = (byte) gfMul(x, 13);
            p4 = (byte) gfMul(x, 11);

            invMixTable0[x] = ByteUtil.toInt(a, p2, p3, p4);
            invMixTable1[x] = ByteUtil.toInt(p4, a, p2, p3);
            invMixTable2[x] = ByteUtil.toInt(p3, p4, a, p2);
            invMixTable3[x] = ByteUtil.toInt(p2, p3, p4, a);
        }
    }

    /**
     * Construct and initialize AES in the default configuration
     * Nb = Bc = 4, Nk = Bk = 4, ECB mode.
     */
    public AES()
    {
        // Sizes the schedule arrays for AES-128 ECB, so the fields are allocated before init picks
        // the real shape.
        setBlockKeyMode(4, 4, 0);
    }

    /**
     * Initiate the cipher.  This method causes the cipher to expand the
     * key, so it's not |that| cheap to call it.<br>
     * @param algId     the Algorithm Identifier object to initialize with
     * @param key       the secret key contents, and specifications (must not
     *                  be null)
     * @throws AlgorithmException if the algId does not specify this exact
     *                  algorithm.
     * @throws CryptoArgumentException if a problem is encountered while
     *                  setting the key into cipher
     */
    public void init(AlgorithmIdentifier algId, KeyObject key)
                throws AlgorithmException, CryptoArgumentException
    {
        // chip away at the args:
        if (!( key instanceof EncodedKey ))
        {
            throw new CryptoArgumentException("The key is not an instance of SymmetricKey");
        }

        if (key == null)
        {
            throw new CryptoArgumentException("Key cannot be null");
        }

        checkAlgorithmId(algId);
        checkKeySize(algId, (EncodedKey) key);

        // get ready to fill in the cipher:
        super.algorithmParams = null;

        // clear any previous IV:
        try
        {
                // Clears the IV so that setIv, when the algId carries no IV, generates a new one
                // instead of reusing the one from the previous init.
                setIV((byte[]) null);
        }
        catch (CipherException e)
        {
            throw new AlgorithmException(e.getMessage());
        }

        // set up the cipher's variables (and the iv, if the algId is a CBC one):
        configureFromId(algId);

        // expandKey below reads initialState, so this step must come first. configureFromId must
        // run before both, because it reallocates the schedule arrays.
        super.setParams((EncodedKey) key);

        expandKey((EncodedKey) super.initialState);

        // clear the objects for use:
        clearOperation();

        // ready to cipher.
        state = CipherState.INITIALIZED;
    }

    /**
     * Check to see that the AlgorithmIdentifier specifies this algorithm.<hr>
     * @param algId     the Algorithm Identifier to be checked out.
     * @throws AlgorithmException if the algId does not specify this algorithm.
     */
    private void checkAlgorithmId(AlgorithmIdentifier algId) throws AlgorithmException
    {
        if (!algId.oid.equals(StandardAlgorithmIds.aes128EcbIdentifier.oid) &&
            !algId.oid.equals(StandardAlgorithmIds.aes128CbcIdentifier.oid) &&
            !algId.oid.equals(StandardAlgorithmIds.aes192EcbIdentifier.oid) &&
            !algId.oid.equals(StandardAlgorithmIds.aes192CbcIdentifier.oid) &&
            !algId.oid.equals(StandardAlgorithmIds.aes256EcbIdentifier.oid) &&
            !algId.oid.equals(StandardAlgorithmIds.aes256CbcIdentifier.oid))
        {
            throw new AlgorithmException("Unknown (or unsupported) AES algorithm identifier " + algId);
        }
    }

    /**
     * Check to see that the EncodedKey specifies a valid key size for this
     * alg ID.<hr>
     * @param algId     the Algorithm Identifier to check against.
     * @param key       the key object containing the bytes with which to
     *                  check.
     * @throws CryptoArgumentException if the key size does not match the
     *                  size specified in the AlgorithmIdentifier.
     */
    private void checkKeySize(AlgorithmIdentifier algId, EncodedKey key)
                    throws CryptoArgumentException
    {
        byte[] secretKey = key.keyData;

        // The key must be 16, 24 or 32 bytes (128, 192 or 256 bits), matching the size in the
        // identifier.
        if (!(((algId.oid.equals(StandardAlgorithmIds.aes128EcbIdentifier.oid)) &&
               (secretKey.length == 16)) ||
             ((algId.oid.equals(StandardAlgorithmIds.aes128CbcIdentifier.oid)) &&
               (secretKey.length == 16)) ||
             ((algId.oid.equals(StandardAlgorithmIds.aes192EcbIdentifier.oid)) &&
               (secretKey.length == 24)) ||
             ((algId.oid.equals(StandardAlgorithmIds.aes192CbcIdentifier.oid)) &&
               (secretKey.length == 24)) ||
             ((algId.oid.equals(StandardAlgorithmIds.aes256EcbIdentifier.oid)) &&
               (secretKey.length == 32)) ||
             ((algId.oid.equals(StandardAlgorithmIds.aes256CbcIdentifier.oid)) &&
               (secretKey.length == 32))))
        {
            throw new CryptoArgumentException("Key size did not match size specified in the AlgorithmIdentifier");
        }
    }

    /**
     * Set the AES in a certain block size and key length.  The blocking
     * parameter should be the number times 32 bits in the block, so the AES
     * standard's Nb = 4 means blocks that are 4 times 32, or 128 bits.
     * @param blockingParam  word count of each block, which must be one of
     *                       4, 6, or 8
     * @param keyLengthWords number times 32 that the secret key is, valid
     *                       values are 4, 6, or 8
     *
     * @throws IllegalArgumentException if either of the two parameters
     *                            are not 4, 6, or 8
     */
    private void setBlockAndKeySize(int blockingParam, int keyLengthWords)
    {
        if ((blockingParam != 4) && (blockingParam != 6) && (blockingParam != 8))
        {
            throw new IllegalArgumentException("invalid Nb value " + blockingParam);
        }

        if ((keyLengthWords != 4) && (keyLengthWords != 6) && (keyLengthWords != 8))
        {
            throw new IllegalArgumentException("invalid Nk value " + keyLengthWords);
        }

        // set the blocking param first:
        this.blockWords = blockingParam;
        // blockSize2 is the block length in bytes. For example, Nb = 4 gives 16.
        super.blockSize2 = blockingParam * 4;

        this.keyWords = keyLengthWords;

        // The round count depends on the larger of Nb and Nk: 10 when both are 4, 12 when the
        // larger is 6, and 14 when either is 8.
        if ((blockingParam == 8) || (keyLengthWords == 8))
        {
            rounds = 14;
        }
        else if ((blockingParam == 4) && (keyLengthWords == 4))
        {
            rounds = 10;
        }
        else
        {
            rounds = 12;
        }

        // Old schedules are zeroed before the arrays are replaced, so key material is not left in
        // the discarded arrays.
        if (encKeys != null)
        {
            ByteUtil.fill(encKeys, 0);
        }

        if (decKeys != null)
        {
            ByteUtil.fill(decKeys, 0);
        }

        if (encLastKey != null)
        {
            ByteUtil.fill(encLastKey, (byte) 0);
        }

        if (decLastKey != null)
        {
            ByteUtil.fill(decLastKey, (byte) 0);
        }

        // There is one round key per round plus the initial one. For example, (10 + 1) * 4 = 44
        // words for AES-128, and (14 + 1) * 4 = 60 for AES-256.
        encKeys = new int[((rounds + 1) * blockingParam)];
        decKeys = new int[((rounds + 1) * blockingParam)];
        encLastKey = new byte[4 * blockingParam];
        decLastKey = new byte[4 * blockingParam];
    }

    /**
     * Set the mode that this cipher will operate and update any
     * automatically maintained parameters.
     * @param mode the mode this cipher is to assume, 0 for ECB or 1 for CBC
     * @throws IllegalArgumentException if the mode is neither 0 nor 1
     */
    private void setMode(int mode)
    {
        if (mode == 0)
        {
            // super.blockSize carries the mode, 0 for ECB and 1 for CBC. getAlgorithmId reads it
            // back to choose the identifier.
            super.blockSize = 0;
        }
        else if (mode == 1)
        {
            super.blockSize = 1;
            // A CBC cipher needs an IV as soon as the mode is set. setIv supplies one if none is
            // given.
            setIv((byte[]) null);
        }
        else
        {
            throw new IllegalArgumentException("invalid cipher mode " + mode + " for AES");
        }
    }

    /**
     * Helper to set the block, key size, and mode correctly
     * @param blockingParam  word count of each block
     * @param keyLenWords    number times 32 that the secret key is, valid
     *                       values are 4, 6, or 8
     * @param mode 0 for ECB or 1 for CBC
     */
    private void setBlockKeyMode(int blockingParam, int keyLenWords, int mode)
    {
        setBlockAndKeySize(blockingParam, keyLenWords);
        setMode(mode);
    }

    /**
     * Given the AlgorithmIdentifier, do what sort of internal param changes
     * must be done.<br>
     * The AlgorithmIdentifier specifies the algorithm OID; for the CBC
     * identifiers, the parameters carry the IV.<hr>
     * @param algId     the Algorithm Identifier to configure with
     * @throws AlgorithmException if the algId does not specify this algorithm.
     */
    private void configureFromId(AlgorithmIdentifier algId)
        throws AlgorithmException
    {
        if (algId.oid.equals(StandardAlgorithmIds.aes128EcbIdentifier.oid))
        {
            setBlockKeyMode(4, 4, 0);
        }
        else if (algId.oid.equals(StandardAlgorithmIds.aes192EcbIdentifier.oid))
        {
            setBlockKeyMode(4, 6, 0);
        }
        else if (algId.oid.equals(StandardAlgorithmIds.aes256EcbIdentifier.oid))
        {
            setBlockKeyMode(4, 8, 0);
        }
        else if (algId.oid.equals(StandardAlgorithmIds.aes128CbcIdentifier.oid))
        {
            // The CBC branches skip setMode because setIv sets blockSize to 1 itself. An
            // identifier without an IV passes null, which falls back to the earlier IV or a random
            // one.
            setBlockAndKeySize(4, 4);
            setIv(KeyEncodingUtil.toBytes(algId));
        }
        else if (algId.oid.equals(StandardAlgorithmIds.aes192CbcIdentifier.oid))
        {
            setBlockAndKeySize(4, 6);
            setIv(KeyEncodingUtil.toBytes(algId));
        }
        else if (algId.oid.equals(StandardAlgorithmIds.aes256CbcIdentifier.oid))
        {
            setBlockAndKeySize(4, 8);
            setIv(KeyEncodingUtil.toBytes(algId));
        }
        else
        {
            throw new AlgorithmException("Unknown (or unsupported) AES algorithm identifier " + algId);
        }
    }

    /**
     * Switch this cipher to CBC mode and set up its IV: the given bytes if
     * non-null, else the previously set IV, else freshly generated random
     * bytes.<hr>
     * @param ivBytes     the input bytes to set the IV to (see above)
     */
    private void setIv(byte[] ivBytes)
    {
        // Read before anything changes, so an earlier IV can be reused when none is supplied.
        byte[] initV = getIV();
        super.blockSize = 1;
        byte[] param = ivBytes;
        String message = "couldn't reset cipher IV";

        if (param != null)
        {
            // an IV was supplied.
            message = "couldn't set IV provided with algID";
        }
        else if (initV != null)
        {
            // no IV supplied, but one was previously set, so reset it.
            param = initV;
            message = "couldn't reset cipher IV";
        }
        else if (initV == null)
        {
            // none presented before, get some.
            param = new byte[super.blockSize2];
            // The random IV is one block long, 16 bytes when blockWords is 4.
            param = getParams().nextBytes(param);
            message = "couldn't randomize cipher IV";
        }

        try
        {
            setIV(param);
        }
        catch (CipherException e)
        {
            throw new IllegalStateException(message + ":  " + e.toString());
        }

        state = CipherState.IV_SET;
    }

    /**
     * Produce the expanded key necessary for this block cipher to run, and
     * the InvMixColumn-transformed round keys used by the inverse cipher
     * (refer to FIPS-197 for the details).<hr>
     */
    private void expandKey(EncodedKey ek) throws CryptoArgumentException
    {
        byte key[] = ek.keyData;
        // Converts the key length to bits. For example, a 24-byte key gives 192, which maps to Nk
        // = 6.
        int nk = key.length << 3;

        if (nk == 128)
        {
            nk = 4;
        }
        else if (nk == 192)
        {
            nk = 6;
        }
        else if (nk == 256)
        {
            nk = 8;
        }
        else
        {
            nk = -1;
        }

        if (nk < 0)
        {
            throw new CryptoArgumentException("invalid keysize " + key.length * 8);
        }

        // The actual key length overrides the Nk chosen from the identifier. Resizing reallocates
        // the arrays before they are filled below.
        if (nk != keyWords)
        {
            setBlockAndKeySize(this.blockWords, nk);
        }

        int i;
        int tempWord;

        // Produces blockWords * (rounds + 1) words. For AES-128 that is 44: four copied from the
        // key, then 40 derived.
        for (i = 0; i < (this.blockWords * (rounds + 1)); i++)
        {
            if (i < keyWords)
            {
                encKeys[i] = ByteUtil.toInt(key[(i * 4)],
                                        key[(i * 4 + 1)],
                                        key[(i * 4 + 2)],
                                        key[(i * 4 + 3)]);
            }
            else
            {
                tempWord = encKeys[i - 1];

                // The round constant index is i / keyWords. For AES-128, i = 4 uses
                // roundConstants[1] = 0x01000000, and i = 40 uses roundConstants[10] = 0x36000000.
                if ((i % keyWords) == 0) // RotWord, SubWord and round constant
                {
                    // (int) ((byte) (x >> 24)) & 0xff is to undo the sign
                    // extension that happens when a byte is put into an int.
                    tempWord = subWord(((((byte) (tempWord >> 24)) & 0xff)) |
                                       ((((byte) (tempWord >>  0)) & 0xff) <<  8) |
                                       ((((byte) (tempWord >>  8)) & 0xff) << 16) |
                                       ((((byte) (tempWord >> 16)) & 0xff) << 24)) ^ roundConstants[i / keyWords];
                }
                else if ((keyWords > 6) && ((i % keyWords) == 4))
                {
                    tempWord = subWord(tempWord);
                }

                // xor with the word one key length back.
                encKeys[i] = encKeys[i - keyWords] ^ tempWord;
            }

            // precompute the InvMixColumn round keys for the inverse cipher.
            if ((i < this.blockWords) || (i >= (this.blockWords * rounds)))
            {
                decKeys[i] = encKeys[i];
            }
            else
            {
                byte[] t = ByteUtil.intToBytes(encKeys[i]);
                decKeys[i] = (invMixTable0[t[0] & 0xff] ^
                              invMixTable1[t[1] & 0xff] ^
                              invMixTable2[t[2] & 0xff] ^
                              invMixTable3[t[3] & 0xff]);
            }
        }

        // keep the last-round keys as bytes for the final round.
        ByteUtil.intsToBytes(encKeys, rounds * this.blockWords, encLastKey, 0, this.blockWords);
        ByteUtil.intsToBytes(decKeys, 0, decLastKey, 0, this.blockWords);
    }

    /**
     * Process one block using the inverse round tables.  Only 128-bit
     * blocks are supported.
     * @param inBuf     the input bytes
     * @param inOfs     the offset within inBuf to start at
     * @param outBuf    the output buffer
     * @param outOfs    the offset within outBuf to start at
     */
    protected void decryptBlock(byte[] inBuf, int inOfs, byte[] outBuf, int outOfs)
                          throws CipherException
    {
        if (blockWords == 4)
        {
            decryptBlock2(inBuf, inOfs, outBuf, outOfs);
        }
        else if (blockWords == 6)
        {
            throw new CipherException("not implemented for blocksize 192");
        }
        else if (blockWords == 8)
        {
            throw new CipherException("not implemented for blocksize 256");
        }
        else
        {
            throw new CipherException("invalid blocksize " + blockWords);
        }
    }

    /**
     * Process one block using the forward round tables.  Only 128-bit
     * blocks are supported.
     */
    protected void encryptBlock(byte[] inBuf, int inOfs, byte[] outBuf, int outOfs)
                                throws CipherException
    {
        if (blockWords == 4)
        {
            encryptBlock2(inBuf, inOfs, outBuf, outOfs);
        }
        else if (blockWords == 6)
        {
            throw new CipherException("not implemented for blocksize 192");
        }
        else if (blockWords == 8)
        {
            throw new CipherException("not implemented for blocksize 256");
        }
        else
        {
            throw new CipherException("invalid blocking parameter " + blockWords);
        }
    }

    /**
     * Returns a string representing this algorithm.<hr>
     * @return this algorithm name.
     */
    public String getAlgorithmName()
    {
        // For example, keyWords = 6 gives "AES-192".
        return "AES-" + (32 * keyWords);
    }

    /**
     * Returns an AlgorithmIdentifier object for this algorithm.<hr>
     * @return an algorithm identifier.
     */
    public AlgorithmIdentifier getAlgorithmId()
    {
        if (blockWords == 4)
        {
            if (super.blockSize == 0)
            {
                if (keyWords == 4)
                {
                    return StandardAlgorithmIds.aes128EcbIdentifier;
                }
                else if (keyWords == 6)
                {
                    return StandardAlgorithmIds.aes192EcbIdentifier;
                }
                else if (keyWords == 8)
                {
                    return StandardAlgorithmIds.aes256EcbIdentifier;
                }
            }
            else if (super.blockSize == 1)
            {
                if (keyWords == 4)
                {
                    return new ParameterizedAlgID(StandardAlgorithmIds.aes128CbcIdentifier, getIV());
                }
                else if (keyWords == 6)
                {
                    return new ParameterizedAlgID(StandardAlgorithmIds.aes192CbcIdentifier, getIV());
                }
                else if (keyWords == 8)
                {
                    return new ParameterizedAlgID(StandardAlgorithmIds.aes256CbcIdentifier, getIV());
                }
            }
        }

        // Returned for any other combination, including the all-zero sizes left by reset.
        return null;
    }

    /**
     * Purge contents of algorithm-specific fields.<hr>
     */
    public void reset()
    {
        super.reset();
        this.rounds = 0;
        this.keyWords = 0;
        this.blockWords = 0;
        super.blockSize2 = 0;

        // The arrays stay allocated but zeroed, so no key material remains after reset.
        ByteUtil.fill(encKeys, 0);
        ByteUtil.fill(decKeys, 0);
        ByteUtil.fill(encLastKey, (byte) 0);
        ByteUtil.fill(decLastKey, (byte) 0);
        this.spare4 = this.spare3 = this.spare2 = this.spare1 = 0;
        // state is numbers 0-3
        this.state3 = this.state2 = this.state1 = this.state0 = 0;

        this.spare8 = this.spare7 = this.spare6 = this.spare5 = 0;
        // tmp is numbers 0-3
        this.decryptTemp3 = this.decryptTemp2 = this.decryptTemp1 = this.decryptTemp0 = 0;

        if (traceStream != null)
        {
            // off to the garbage collector:
            traceStream = null;
        }
    }

    /**
     * (Non-JavaDoc)<hr>
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getAlgorithmName();
    }

    /**
     * Re-initialize.<hr>
     */
    public void init(AlgorithmIdentifier algorithmId) throws AlgorithmException
    {
        AlgorithmIdentifier thisId = getAlgorithmId();

        // When the identifier is unchanged, reconfiguring is skipped, and only CBC without
        // parameters gets a new random IV.
        if (thisId.oid.equals(algorithmId.oid))
        {
            byte[] thisAlgParams = KeyEncodingUtil.toBytes(thisId);
            byte[] targetAlgParams = KeyEncodingUtil.toBytes(algorithmId);

            if ((thisAlgParams == null) && (targetAlgParams == null))
            {
                if (algorithmId.oid.equals(StandardAlgorithmIds.aes128CbcIdentifier.oid) ||
                    algorithmId.oid.equals(StandardAlgorithmIds.aes192CbcIdentifier.oid) ||
                    algorithmId.oid.equals(StandardAlgorithmIds.aes256CbcIdentifier.oid))
                {
                    // specifying an CBC cipher, randomize another iv:
                    setIv((byte[]) null);
                }
            }
            else if ((thisAlgParams == null) || (targetAlgParams == null))
            {
                configureFromId(algorithmId);
            }
            else
            {
                if (!ByteUtil.areEqual(thisAlgParams, targetAlgParams))
                {
                    configureFromId(algorithmId);
                }
            }
        }
        else
        {
            configureFromId(algorithmId);
        }

        // configureFromId may have reallocated and zeroed the schedule arrays, so the stored key
        // is expanded again.
        if (super.initialState != null)
        {
            try
            {
                expandKey((EncodedKey) super.initialState);
            }
            catch (CryptoArgumentException e)
            {
                throw new AlgorithmException(e.getMessage());
            }
        }

        clearOperation();
        resetChain();
    }

    /**
     * Initialize with a new key and expand it.<hr>
     * @param params the new key.
     * @throws CryptoArgumentException if the key cannot be used
     */
    public void setParams(EncodedKey params) throws CryptoArgumentException
    {
        super.setParams(params);
        expandKey((EncodedKey) super.initialState);
        clearOperation();
        resetChain();
    }

    /**
     * The forward AES rounds applied to a block of 128 bits.<hr>
     */
    private void encryptBlock2(byte[] inBuf, int inOfs, byte[] outBuf, int outOfs)
    {
        // Input bytes are packed with byte 0 as the high byte. The XOR with the first round key is
        // the initial AddRoundKey.
        state0 = ByteUtil.toInt(inBuf[inOfs + 0],
                            inBuf[inOfs + 1],
                            inBuf[inOfs + 2],
                            inBuf[inOfs + 3]) ^ encKeys[0];
        state1 = ByteUtil.toInt(inBuf[inOfs + 4],
                            inBuf[inOfs + 5],
                            inBuf[inOfs + 6],
                            inBuf[inOfs + 7]) ^ encKeys[1];
        state2 = ByteUtil.toInt(inBuf[inOfs + 8],
                            inBuf[inOfs + 9],
                            inBuf[inOfs + 10],
                            inBuf[inOfs + 11]) ^ encKeys[2];
        state3 = ByteUtil.toInt(inBuf[inOfs + 12],
                            inBuf[inOfs + 13],
                            inBuf[inOfs + 14],
                            inBuf[inOfs + 15]) ^ encKeys[3];

        int tmp0;
        int tmp1;
        int tmp2;
        int tmp3;
        int i;

        // Runs rounds - 1 full rounds (9 for AES-128). The last round has no MixColumn and is done
        // byte by byte below.
        for (i = 1; i < rounds; i++)
        {
            // Copies are needed because every new state word reads all four old words.
            tmp0 = state0;
            tmp1 = state1;
            tmp2 = state2;
            tmp3 = state3;

            // ShiftRows is folded into the lookups: row r comes from column (c + r) mod 4, so
            // state0 uses tmp0, tmp1, tmp2 and tmp3.
            state0 = ((encTable0[((tmp0 >>> 24) & 0xff)]) ^
                      (encTable1[((tmp1 >>> 16) & 0xff)]) ^
                      (encTable2[((tmp2 >>>  8) & 0xff)]) ^
                      (encTable3[((tmp3 >>>  0) & 0xff)])) ^ encKeys[i * 4 + 0];

            state1 = ((encTable0[((tmp1 >>> 24) & 0xff)]) ^
                      (encTable1[((tmp2 >>> 16) & 0xff)]) ^
                      (encTable2[((tmp3 >>>  8) & 0xff)]) ^
                      (encTable3[((tmp0 >>>  0) & 0xff)])) ^ encKeys[i * 4 + 1];

            state2 = ((encTable0[((tmp2 >>> 24) & 0xff)]) ^
                      (encTable1[((tmp3 >>> 16) & 0xff)]) ^
                      (encTable2[((tmp0 >>>  8) & 0xff)]) ^
                      (encTable3[((tmp1 >>>  0) & 0xff)])) ^ encKeys[i * 4 + 2];

            state3 = ((encTable0[((tmp3 >>> 24) & 0xff)]) ^
                      (encTable1[((tmp0 >>> 16) & 0xff)]) ^
                      (encTable2[((tmp1 >>>  8) & 0xff)]) ^
                      (encTable3[((tmp2 >>>  0) & 0xff)])) ^ encKeys[i * 4 + 3];



            // One int[4] is written per inner round. The final round is not traced.
            if (traceStream != null)
            {
                try
                {
                    // write the round state:
                    traceStream.writeObject(new int[] { state0, state1, state2, state3 });
                }
                catch (IOException e)
                {
                    throw new RuntimeException("iv trace mode broken:  " + e);
                }
            }
        }

        // The final round is SubBytes, ShiftRows and AddRoundKey only. The source columns rotate
        // the same way as in the loop.
        outBuf[outOfs + 0]  = (byte) (sBox[(state0 >>> 24) & 0xff] ^ encLastKey[0]);
        outBuf[outOfs + 1]  = (byte) (sBox[(state1 >>> 16) & 0xff] ^ encLastKey[1]);
        outBuf[outOfs + 2]  = (byte) (sBox[(state2 >>>  8) & 0xff] ^ encLastKey[2]);
        outBuf[outOfs + 3]  = (byte) (sBox[(state3 >>>  0) & 0xff] ^ encLastKey[3]);

        outBuf[outOfs + 4]  = (byte) (sBox[(state1 >>> 24) & 0xff] ^ encLastKey[4]);
        outBuf[outOfs + 5]  = (byte) (sBox[(state2 >>> 16) & 0xff] ^ encLastKey[5]);
        outBuf[outOfs + 6]  = (byte) (sBox[(state3 >>>  8) & 0xff] ^ encLastKey[6]);
        outBuf[outOfs + 7]  = (byte) (sBox[(state0 >>>  0) & 0xff] ^ encLastKey[7]);

        outBuf[outOfs + 8]  = (byte) (sBox[(state2 >>> 24) & 0xff] ^ encLastKey[8]);
        outBuf[outOfs + 9]  = (byte) (sBox[(state3 >>> 16) & 0xff] ^ encLastKey[9]);
        outBuf[outOfs + 10] = (byte) (sBox[(state0 >>>  8) & 0xff] ^ encLastKey[10]);
        outBuf[outOfs + 11] = (byte) (sBox[(state1 >>>  0) & 0xff] ^ encLastKey[11]);

        outBuf[outOfs + 12] = (byte) (sBox[(state3 >>> 24) & 0xff] ^ encLastKey[12]);
        outBuf[outOfs + 13] = (byte) (sBox[(state0 >>> 16) & 0xff] ^ encLastKey[13]);
        outBuf[outOfs + 14] = (byte) (sBox[(state1 >>>  8) & 0xff] ^ encLastKey[14]);
        outBuf[outOfs + 15] = (byte) (sBox[(state2 >>>  0) & 0xff] ^ encLastKey[15]);
    }

    /**
     * The inverse AES rounds applied to a block of 128 bits.<hr>
     */
    private void decryptBlock2(byte[] inBuf, int inOfs, byte[] outBuf, int outOfs)
    {
        // Decryption starts from the last round key, which is stored plain, at words 40 to 43 for
        // AES-128.
        state0 = ByteUtil.toInt(inBuf[inOfs + 0],
                            inBuf[inOfs + 1],
                            inBuf[inOfs + 2],
                            inBuf[inOfs + 3]) ^ decKeys[4 * rounds + 0];
        state1 = ByteUtil.toInt(inBuf[inOfs + 4],
                            inBuf[inOfs + 5],
                            inBuf[inOfs + 6],
                            inBuf[inOfs + 7]) ^ decKeys[4 * rounds + 1];
        state2 = ByteUtil.toInt(inBuf[inOfs + 8],
                            inBuf[inOfs + 9],
                            inBuf[inOfs + 10],
                            inBuf[inOfs + 11]) ^ decKeys[4 * rounds + 2];
        state3 = ByteUtil.toInt(inBuf[inOfs + 12],
                            inBuf[inOfs + 13],
                            inBuf[inOfs + 14],
                            inBuf[inOfs + 15]) ^ decKeys[4 * rounds + 3];

        int i;

        // Counts down from rounds - 1 to 1, using the inner keys that already have InvMixColumn
        // applied.
        for (i = rounds - 1; i > 0; i--)
        {
            decryptTemp0 = state0;
            decryptTemp1 = state1;
            decryptTemp2 = state2;
            decryptTemp3 = state3;

            // Inverse ShiftRows takes row r from column (c - r) mod 4, so state0 uses temp0,
            // temp3, temp2 and temp1.
            state0 = (	decTable0[(decryptTemp0 >>> 24) & 0xff ] ^
                    	decTable1[(decryptTemp3 >>> 16) & 0xff ] ^
                    	decTable2[(decryptTemp2 >>>  8) & 0xff ] ^
                   	decTable3[(decryptTemp1 >>>  0) & 0xff ] ^
                    	decKeys[ i * 4 + 0 ]);

            state1 = (	decTable0[(decryptTemp1 >>> 24) & 0xff ] ^
                    	decTable1[(decryptTemp0 >>> 16) & 0xff ] ^
                    	decTable2[(decryptTemp3 >>>  8) & 0xff ] ^
                    	decTable3[(decryptTemp2 >>>  0) & 0xff ] ^
                    	decKeys[ i * 4 + 1 ]);

            state2 = (	decTable0[(decryptTemp2 >>> 24) & 0xff ] ^
                    	decTable1[(decryptTemp1 >>> 16) & 0xff ] ^
                    	decTable2[(decryptTemp0 >>>  8) & 0xff ] ^
                    	decTable3[(decryptTemp3 >>>  0) & 0xff ] ^
                    	decKeys[ i * 4 + 2 ]);

            state3 = (	decTable0[(decryptTemp3 >>> 24) & 0xff ] ^
                    	decTable1[(decryptTemp2 >>> 16) & 0xff ] ^
                    	decTable2[(decryptTemp1 >>>  8) & 0xff ] ^
                    	decTable3[(decryptTemp0 >>>  0) & 0xff ] ^
                    	decKeys[ i * 4 + 3 ]);

            if (traceStream != null)
            {
                try
                {
                    // write the round state:
                    traceStream.writeObject(new int[] { state0, state1, state2, state3 });
                }
                catch (IOException e)
                {
                    throw new RuntimeException("iv trace mode broken:  " + e);
                }
            }
        }

        // The final step is InvSubBytes with the rows shifted back, then the first round key held
        // in decLastKey.
        outBuf[outOfs + 0]  = (byte) (invSBox[(state0 >>> 24) & 0xff] ^ decLastKey[0]);
        outBuf[outOfs + 1]  = (byte) (invSBox[(state3 >>> 16) & 0xff] ^ decLastKey[1]);
        outBuf[outOfs + 2]  = (byte) (invSBox[(state2 >>>  8) & 0xff] ^ decLastKey[2]);
        outBuf[outOfs + 3]  = (byte) (invSBox[(state1 >>>  0) & 0xff] ^ decLastKey[3]);

        outBuf[outOfs + 4]  = (byte) (invSBox[(state1 >>> 24) & 0xff] ^ decLastKey[4]);
        outBuf[outOfs + 5]  = (byte) (invSBox[(state0 >>> 16) & 0xff] ^ decLastKey[5]);
        outBuf[outOfs + 6]  = (byte) (invSBox[(state3 >>>  8) & 0xff] ^ decLastKey[6]);
        outBuf[outOfs + 7]  = (byte) (invSBox[(state2 >>>  0) & 0xff] ^ decLastKey[7]);

        outBuf[outOfs + 8]  = (byte) (invSBox[(state2 >>> 24) & 0xff] ^ decLastKey[8]);
        outBuf[outOfs + 9]  = (byte) (invSBox[(state1 >>> 16) & 0xff] ^ decLastKey[9]);
        outBuf[outOfs + 10] = (byte) (invSBox[(state0 >>>  8) & 0xff] ^ decLastKey[10]);
        outBuf[outOfs + 11] = (byte) (invSBox[(state3 >>>  0) & 0xff] ^ decLastKey[11]);

        outBuf[outOfs + 12] = (byte) (invSBox[(state3 >>> 24) & 0xff] ^ decLastKey[12]);
        outBuf[outOfs + 13] = (byte) (invSBox[(state2 >>> 16) & 0xff] ^ decLastKey[13]);
        outBuf[outOfs + 14] = (byte) (invSBox[(state1 >>>  8) & 0xff] ^ decLastKey[14]);
        outBuf[outOfs + 15] = (byte) (invSBox[(state0 >>>  0) & 0xff] ^ decLastKey[15]);
    }

    /**
     * Helper to do 8 bit multiplication in GF(2^8) using gfMulTable.<br>
     * For example, gfMul(4, 2) is 8.<hr>
     * @param x the first element to be mul'd
     * @param y the second element to be mul'd
     * @return the product of x and y in GF(2^8)
     */
    private static int gfMul(int x, int y)
    {
        int result = 0;

        int z;

        // XORs x * 2^z for each set bit z of y. Only bits 0 to 7 of y count, and x must be 0 to
        // 255. For example, gfMul(3, 3) = 3 ^ 6 = 5.
        for (z = 0; z < 8; z ++)
        {
            if (((y >> z) & 0x01) != 0)
            {
                result ^= gfMulTable[x][z];
            }
        }

        return result;
    }

    /**
     * Helper to compute the degree of a polynomial, for instance,
     * gfDeg(0x3f) = 5.<br>
     * @param  val the value input
     * @return the order of the highest set bit, or -1 for 0
     */
    private static int gfDeg(int val)
    {
        int z;

        for (z = 0; ((val >> z) != 0); z++)
        {
            ; // scroll 'til the bit is unset.
        }

        return z - 1;
    }

    /**
     * Helper to calculate the quotient of the polynomial division
     * a(x) / b(x) over GF(2).<hr>
     * @param a the dividend
     * @param b the divisor
     * @return the quotient
     */
    private static int gfDiv(int a, int b)
    {
        int z;
        int q = 0;

        // Stops once the remainder's degree is below the divisor's. For example, gfDiv(6, 3) = 2.
        while ((z = (gfDeg(a) - gfDeg(b))) >= 0)
        {
            a ^= (b << z); // subtract the shifted divisor
            q ^= (1 << z); // apply it to create the quotient
        }

        return q;
    }

    /**
     * Carry-less polynomial multiplication over GF(2), without reduction.<hr>
     */
    private static int polyMul(int a, int b)
    {
        int result = 0;
        int z;

        // The product is not reduced and can exceed 8 bits. For example, polyMul(0x80, 2) = 0x100.
        for (z = 0; z <= gfDeg(b); z++)
        {
            if (((b >> z) & 0x01) != 0)
            {
                result ^= (a << z);
            }
        }

        return result;
    }

    /**
     * Calculate the inverse of the argument in the Rijndael's GF(2^8),
     * using the extended Euclidean algorithm.<hr>
     */
    private static int gfInv(int inVal)
    {
        // the Rijndael reduction polynomial x^8 + x^4 + x^3 + x + 1:
        int j = 0x11b;

        // Zero has no inverse. Mapping it to 0 is what gives sBox[0] = 0x63.
        if (inVal == 0)
        {
            return 0;
        }

        int i = inVal;
        int x = 1;
        int y = 0;
        int q;
        int r;
        int t;

        // Extended Euclid: y tracks the coefficient of inVal for the current divisor j. Since
        // 0x11b is irreducible, the last non-zero remainder is 1. For example, gfInv(2) = 0x8d,
        // since 2 * 0x8d = 1.
        while (i != 0)
        {
            q = gfDiv(j, i);
            r = j ^ polyMul(i, q);
            t = y ^ polyMul(x, q);
            j = i;
            i = r;
            y = x;
            x = t;
        }

        return y;
    }

    /**
     * Helper routine for the key expansion routine.  Applies the S-Box to
     * each of the bytes in the w word, deals only in words.<hr>
     */
    private static int subWord(int w)
    {
        byte b4 = (byte)(w >> 24);
        byte b3 = (byte)(w >> 16);
        byte b2 = (byte)(w >> 8);
        byte b1 = (byte)(w >> 0);
        // The & 0xff undoes sign extension, so bytes 0x80 and above still index 128 to 255.
        byte b4o = (byte) sBox[b4 & 0xff];
        byte b3o = (byte) sBox[b3 & 0xff];
        byte b2o = (byte) sBox[b2 & 0xff];
        byte b1o = (byte) sBox[b1 & 0xff];

        return (((b1o & 0xff) << 0)  |
                ((b2o & 0xff) << 8)  |
                ((b3o & 0xff) << 16) |
                ((b4o & 0xff) << 24));
    }
}
