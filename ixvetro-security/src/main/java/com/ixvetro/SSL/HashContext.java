package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.utils.ByteUtil;

/**
 * HashContext: Internal class for holding hash algorithms and state
 */
public final class HashContext
{
    public Random2 peerRandom;
    public Random2 localRandom;
    public EncodedKey clientWriteKey;
    public EncodedKey serverWriteKey;
    public EncodedKey clientWriteIv;
    public EncodedKey serverWriteIv;

    public byte[] clientMacSecret;
    public byte[] serverMacSecret;

    /**
     * Each direction has its own counter, reset independently.
     */
    public long readSequence;
    public long writeSequence;

    /**
     * The counter wraps to 0 on the step that would reach Long.MAX_VALUE. From Long.MAX_VALUE - 1
     * the next value is 0, so it never goes negative.
     */
    public void incrementReadSequence()
    {
        readSequence++;
        if (readSequence > (Long.MAX_VALUE - 1)) {
            readSequence = 0;
        }
    }

    public void incrementWriteSequence()
    {
        writeSequence++;
        if (writeSequence > (Long.MAX_VALUE - 1)) {
            writeSequence = 0;
        }
    }

    public void resetReadSequence()
    {
        readSequence = 0;
    }

    public void resetWriteSequence()
    {
        writeSequence = 0;
    }

    /**
     * Copies the keys from the calculator, swapping the two sides
     * when isClient() is false.
     */
    public void setKeys(KeyCalculator keys)
    {
        // When isClient() is false every pair is swapped, so the client and server fields hold the
        // other side's values.
        if (keys.isClient()) {
            clientWriteKey = keys.getClientMacKey();
            serverWriteKey = keys.getServerMacKey();
            clientWriteIv = keys.getServerKey();
            serverWriteIv = keys.getClientKey();
            clientMacSecret = keys.getServerIv();
            serverMacSecret = keys.getClientIv();
        } else {
            clientWriteKey = keys.getServerMacKey();
            serverWriteKey = keys.getClientMacKey();
            clientWriteIv = keys.getClientKey();
            serverWriteIv = keys.getServerKey();
            clientMacSecret = keys.getClientIv();
            serverMacSecret = keys.getServerIv();
        }
    }

    /**
     * Clears the engines, keys and MAC secrets.
     */
    public void clear()
    {
        // Engines and key objects are cleared only when set. The MAC secret arrays are zeroed in
        // place.
        if (peerRandom != null) {
            peerRandom.clear();
        }

        if (localRandom != null) {
            localRandom.clear();
        }

        if (clientWriteKey != null) {
            clientWriteKey.clear();
        }

        if (serverWriteKey != null) {
            serverWriteKey.clear();
        }

        if (clientWriteIv != null) {
            clientWriteIv.clear();
        }

        if (serverWriteIv != null) {
            serverWriteIv.clear();
        }

        ByteUtil.fill(clientMacSecret, (byte)0);
        ByteUtil.fill(serverMacSecret, (byte)0);
    }

}
